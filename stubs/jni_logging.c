/*
 * Stand-in for the native parent process's JNI logging side: the two natives that
 * com.elverel.util.JNIHandler declares. Each message goes to standard error as one line,
 * "<level>: <message>".
 */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_elverel_util_JNIHandler_JNI_1LogMessage(JNIEnv *env, jclass cls, jstring level, jstring message)
{
    const char *levelName = (*env)->GetStringUTFChars(env, level, NULL);
    const char *text = message ? (*env)->GetStringUTFChars(env, message, NULL) : "";
    fprintf(stderr, "%s: %s\n", levelName, text);
    (*env)->ReleaseStringUTFChars(env, level, levelName);
    if (message)
        (*env)->ReleaseStringUTFChars(env, message, text);
}

JNIEXPORT void JNICALL Java_com_elverel_util_JNIHandler_JNI_1LogFlush(JNIEnv *env, jclass cls)
{
    fflush(stderr);
}
