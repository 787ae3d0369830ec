/*
 * Configures the root java.util.logging logger from system properties when the class is first
 * loaded. initRootLogger clears existing handlers, sets the level from tab.logging.level, and
 * attaches the one handler that tab.logging.handler selects: stdout, a rotating file or JNI.
 * enableDetails then turns on krb5 debugging if the authentication detail category is requested.
 * TLogLevel translates between the level names used in properties and JNI messages and Java
 * Levels. The remaining static methods write GC and memory statistics through the root logger.
 */
package com.elverel.util;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

/**
 * JDBC Logging utility.
 *
 * This class provides functionality to manage the configuration for loggers in
 * the JDBC. In particular, it provides up to 3 different mechanisms to emit
 * messages: to console, to file locally, or to the parent process via JNI.
 *
 * Configuration is read from system properties:
 * 		(1) Handler:	where to send the log messages
 *
 * 		(2) log Level:	Derived from a tableau taxonomy of trace/debug/info et al.
 *
 * 		(3) Detail:		extra debugging categories to enable.
 *
 */

public class TabLogging {

    // log file settings
    private static final int MAX_LOG_SIZE = 15 * 1024 * 1024;
    /**
     * The file handler rotates across four files, each capped at MAX_LOG_SIZE (15 * 1024 * 1024 =
     * 15728640 bytes).
     */
    private static final int N_ROTATION= 4;
    /**
     * FileHandler expands %u to a uniqueness number and %g to the rotation generation, so the
     * first file is tabjdbc00.txt.
     */
    private static final String LOG_FILE_PATTERN = "tabjdbc%u%g.txt";

    // supported properties from client launcher
    private static final String LOG_OPT_DIR = "tab.logging.dir";
    private static final String LOG_OPT_LEVEL = "tab.logging.level";
    private static final String LOG_OPT_DETAIL = "tab.logging.detail";
    private static final String LOG_OPT_DETAIL_AUTH = "authentication";
    private static final String LOG_OPT_HANDLER = "tab.logging.handler";
    private static final String LOG_OPT_HANDLER_FILE = "tab.logging.handler.file";
    private static final String LOG_OPT_HANDLER_STDOUT = "tab.logging.handler.stdout";
    private static final String LOG_OPT_HANDLER_JNI = "tab.logging.handler.jni";
    private static final String KRB_DEBUG = "sun.security.krb5.debug";
    private static final String NATIVE_GSS_DEBUG = "sun.security.nativegss.debug";

    static {
        // Runs on first use of the class, so any caller of getLogger here gets loggers whose root
        // is already configured.
        initRootLogger();
        enableDetails();
    }

    public static void initRootLogger() {
        Logger logger = Logger.getLogger("");
        // Clearing the handlers first means a repeated call replaces the output target instead of
        // stacking duplicate handlers.
        closeAllHandlers(logger);

        String level = System.getProperty(LOG_OPT_LEVEL);
        if (level != null) {
            // The name is case-insensitive: "debug" becomes DEBUG and then FINE. An unknown name
            // falls back to INFO, as when the property is missing.
            try {
                Level logLevel = TLogLevel.valueOf(level.toUpperCase()).asJavaLevel();
                logger.setLevel(logLevel);
            } catch (IllegalArgumentException e) {
                logger.setLevel(Level.INFO);
            }
        } else {
            logger.setLevel(Level.INFO);
        }

        // logging handlers: default to stdout
        String handler = System.getProperty(LOG_OPT_HANDLER);
        // A missing property or the stdout value selects stdout. Any other unrecognized value
        // leaves the root logger with no handlers.
        if (handler == null || handler.equals(LOG_OPT_HANDLER_STDOUT)) {
            logger.addHandler(getStdoutHandler());
        } else if (handler.equals(LOG_OPT_HANDLER_FILE)) {
            logger.addHandler(getFileHandler());
        } else if (handler.equals(LOG_OPT_HANDLER_JNI)) {
            logger.addHandler(getJNIHandler());
        }
    }

    private static Handler getStdoutHandler() {
        // StreamHandler does not flush after each record, so output can lag until flush or close.
        // Closing it only flushes, so that closeAllHandlers leaves System.out open.
        return new StreamHandler(System.out, new SimpleFormatter()) {
            @Override
            public synchronized void close() {
                flush();
            }
        };
    }

    public static Handler getFileHandler() {
        FileHandler ret = null;
        try {
            String logDir = System.getProperty(LOG_OPT_DIR);
            // FileHandler expands %t to the system temp directory.
            if (logDir == null) {
                // Default to OS "temp"
                logDir = "%t";
            }
            // For example, dir "logs" yields "logs/tabjdbc%u%g.txt", and FileHandler fills in the
            // placeholders.
            Path logPath = Paths.get(logDir, LOG_FILE_PATTERN);
            // Append mode keeps earlier log contents when the file is reopened.
            ret = new FileHandler(logPath.toString(), MAX_LOG_SIZE, N_ROTATION, true);
        } catch (Exception e) {
            // If the log file cannot be opened, the JVM exits with status 1, so callers never
            // receive null.
            System.err.println(e.getMessage());
            System.exit(1);
        }

        return ret;
    }

    public static Handler getJNIHandler() {
        return new JNIHandler();
    }

    /**
     * Enables krb5 debugging when tab.logging.detail lists the authentication category.
     */
    private static void enableDetails() {
        String details = System.getProperty(LOG_OPT_DETAIL);
        if (details == null) {
            return;
        }

        // Everything up to the first '=' is dropped. With no '=', indexOf returns -1 and the whole
        // string is kept. For example, "x=authentication,foo" yields the categories authentication
        // and foo.
        int i = details.indexOf("=");
        details = details.substring(i + 1);
        String[] categories = details.split(",");
        for (String category : categories) {
            // Matching is exact apart from case, so a space after a comma stops a category from
            // matching.
            if (category.equalsIgnoreCase(LOG_OPT_DETAIL_AUTH)) {
                System.setProperty(KRB_DEBUG, "true");
            }
        }
    }

    public static Logger getLogger(String category) {
        return Logger.getLogger(category);
    }

    enum TLogLevel {
        TRACE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        FATAL,
        OFF;

        /**
         * ERROR and FATAL both become SEVERE, so the mapping is lossy: FATAL round-trips through
         * fromJavaLevel as ERROR.
         */
        Level asJavaLevel() {
            if (this.equals(OFF)) {
                return Level.OFF;
            }
            else if (this.equals(FATAL) || this.equals(ERROR)) {
                return Level.SEVERE;
            }
            else if (this.equals(WARN)){
                return Level.WARNING;
            }
            else if (this.equals(INFO)) {
                return Level.INFO;
            }
            else if (this.equals(DEBUG)) {
                return Level.FINE;
            }
            else if (this.equals(TRACE)) {
                return Level.ALL;
            } else {
                return Level.INFO;
            }
        }

        /**
         * CONFIG maps to INFO, and FINER, FINEST and ALL map to TRACE. A custom Level falls back
         * to INFO, and a null level throws NullPointerException at the first equals.
         */
        static TLogLevel fromJavaLevel(Level level) {
            if (level.equals(Level.OFF)) {
                return OFF;
            }
            else if (level.equals(Level.SEVERE)){
                return ERROR;
            }
            else if (level.equals(Level.WARNING)) {
                return WARN;
            }
            else if (level.equals(Level.INFO) || level.equals(Level.CONFIG)) {
                return INFO;
            }
            else if (level.equals(Level.FINE)) {
                return DEBUG;
            }
            else if (level.equals(Level.FINER) || level.equals(Level.FINEST) || level.equals(Level.ALL)) {
                return TRACE;
            } else {
                return INFO;
            }
        }

    }

    /**
     * Each handler is closed before removal so its file is released. An exception ends
     * the loop and is ignored.
     */
    public static void closeAllHandlers(Logger logger) {
        try {
            Handler[] handlers = logger.getHandlers();
            for (Handler h: handlers) {
                h.close();
                logger.removeHandler(h);
            }
        } catch (Exception e) {

        }
    }

    public static void logGCMetrics() {
        List<GarbageCollectorMXBean> gcMXLst = ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean mx : gcMXLst) {
            String msgPattern = "Garbage Collector {0} - collection count {1}, collection time {2} ms.";
            // Produces one INFO line per collector. MessageFormat applies locale grouping to the
            // numbers, so a count of 1234 appears as 1,234.
            String msg = MessageFormat.format(msgPattern, mx.getName(), mx.getCollectionCount(), mx.getCollectionTime());
            Logger.getLogger("").log(Level.INFO, msg);
        }
    }

    public static void logMemoryMetrics() {
        MemoryMXBean mb = ManagementFactory.getMemoryMXBean();
        Logger logger = Logger.getLogger("");
        // MemoryUsage's string form reports the init, used, committed and max sizes.
        logger.log(Level.INFO, "JVM heap memory: " + mb.getHeapMemoryUsage());
        logger.log(Level.INFO, "JVM non-heap memory: " + mb.getNonHeapMemoryUsage());
    }
}
