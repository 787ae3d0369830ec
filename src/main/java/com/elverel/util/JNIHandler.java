/*
 * Forwards java.util.logging output to native code: publish converts each record's level to a
 * TLogLevel name and passes it with the message to JNI_LogMessage, and flush calls JNI_LogFlush.
 * The nested stream sends its buffered text as one INFO message per flush.
 */
package com.elverel.util;

import java.io.ByteArrayOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

/**
 * Handler that routes logging to the parent process via a JNI call.
 */
public class JNIHandler extends Handler {

    static native void JNI_LogMessage(String logLevel, String msg);
    static native void JNI_LogFlush();

    private static final SimpleFormatter MESSAGE_FORMATTER = new SimpleFormatter();

    @Override
    public void close() throws SecurityException {
    }

    @Override
    public void flush() {
        JNI_LogFlush();
    }

    @Override
    public void publish(LogRecord record) {
        TabLogging.TLogLevel logLevel = TabLogging.TLogLevel.fromJavaLevel(record.getLevel());
        // The message is localized and its parameters filled in, with no further formatting.
        String msg = MESSAGE_FORMATTER.formatMessage(record);
        JNI_LogMessage(logLevel.toString(), msg);
    }

    /**
     * Stream that collects bytes and, on flush, sends them as one INFO message via JNI.
     */
    public static class JNILogOutputStream extends ByteArrayOutputStream {
        public void flush() {
            JNIHandler.JNI_LogMessage(TabLogging.TLogLevel.INFO.toString(), this.toString());
            reset();
        }
    }
}
