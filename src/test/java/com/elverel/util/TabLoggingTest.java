/*
 * Checks how TabLogging sets up the root logger from the tab.logging.level, tab.logging.handler
 * and tab.logging.dir properties, and how TLogLevel maps to java.util.logging levels. Each
 * initRootLogger call replaces the root handlers, so the tests read them right after it. The last
 * test runs Example in a child JVM with the JNI handler and looks for its log line on the child's
 * stderr.
 */
package com.elverel.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TabLoggingTest
{
    @TempDir
    Path logDir;

    @AfterEach
    void restoreDefaults()
    {
        // Clearing all three properties and re-initialising puts the root logger back at its
        // defaults for the next test.
        System.clearProperty("tab.logging.level");
        System.clearProperty("tab.logging.handler");
        System.clearProperty("tab.logging.dir");
        TabLogging.initRootLogger();
    }

    private static Handler[] initWith(String handler)
    {
        // Removing the property selects the default stream handler.
        if (handler == null)
            System.clearProperty("tab.logging.handler");
        else
            System.setProperty("tab.logging.handler", handler);
        TabLogging.initRootLogger();
        return Logger.getLogger("").getHandlers();
    }

    @Test
    void initRootLoggerSetsLevelAndTheSelectedHandler() throws Exception
    {
        Logger root = Logger.getLogger("");
        assertEquals(Level.INFO, root.getLevel());
        System.setProperty("tab.logging.level", "debug");
        PrintStream stdout = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // System.out is swapped before the handler is built so that it writes into captured;
        // finally restores the real stream even when an assertion fails.
        System.setOut(new PrintStream(captured, true));
        try
        {
            assertInstanceOf(StreamHandler.class, initWith(null)[0]);
            assertEquals(Level.FINE, root.getLevel());
            // The second stdout handler still writes: closing the first one left System.out open.
            assertEquals(1, initWith("tab.logging.handler.stdout").length);
            root.info("to stdout");
            // flush moves the buffered record into captured before the check.
            root.getHandlers()[0].flush();
        }
        finally
        {
            System.setOut(stdout);
        }
        assertTrue(captured.toString().contains("to stdout"));
        // An unknown level name falls back to INFO, and an unknown handler name leaves no handler.
        System.setProperty("tab.logging.level", "debgu");
        assertEquals(0, initWith("tab.logging.handler.unknown").length);
        assertEquals(Level.INFO, root.getLevel());

        Handler[] jni = initWith("tab.logging.handler.jni");
        assertEquals(1, jni.length);
        assertTrue(jni[0] instanceof JNIHandler);

        System.setProperty("tab.logging.dir", logDir.toString());
        Handler[] file = initWith("tab.logging.handler.file");
        assertEquals(1, file.length);
        assertTrue(file[0] instanceof FileHandler);
        root.info("to the log file");
        // Re-initialising closes the file handler, so its record is on disk in tabjdbc00.txt
        // before the read.
        initWith(null);
        assertTrue(Files.readString(logDir.resolve("tabjdbc00.txt")).contains("to the log file"));
    }

    @Test
    void levelsMapBothWays()
    {
        for (TabLogging.TLogLevel level : TabLogging.TLogLevel.values())
        {
            // Every level survives the round trip except FATAL, which comes back as ERROR.
            TabLogging.TLogLevel expected = level == TabLogging.TLogLevel.FATAL ? TabLogging.TLogLevel.ERROR : level;
            assertEquals(expected, TabLogging.TLogLevel.fromJavaLevel(level.asJavaLevel()));
        }
        assertEquals(TabLogging.TLogLevel.INFO, TabLogging.TLogLevel.fromJavaLevel(Level.CONFIG));
        assertEquals(TabLogging.TLogLevel.TRACE, TabLogging.TLogLevel.fromJavaLevel(Level.FINER));
    }

    @Test
    void jniHandlerSendsRecordsToTheParent() throws Exception
    {
        // The child uses this JVM's java binary, class path and example.jni.library value.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process process = new ProcessBuilder(java,
                "-Dtab.logging.handler=tab.logging.handler.jni",
                "-Dexample.jni.library=" + System.getProperty("example.jni.library"),
                "-cp", System.getProperty("java.class.path"),
                "com.elverel.example.Example", "1,2,3.5,x")
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // stderr is read to its end before waitFor so a full pipe cannot stall the child, and the
        // text doubles as the failure message.
        String stderr = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), stderr);
        // The one row 1,2,3.5,x fills four parameters, hence the INFO record for 4 parameters.
        assertTrue(stderr.contains("INFO: Creating data inserter with 4 parameters."), stderr);
    }
}
