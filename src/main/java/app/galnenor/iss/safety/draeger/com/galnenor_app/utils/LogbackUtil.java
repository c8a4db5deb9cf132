/*
 * Sends logback output to drw.log under galnenor/log in the public Documents directory, and logs
 * uncaught exceptions there. reconfigureLogback must run before logging is expected in that file.
 * registerLogbackExceptionHandler wraps whatever default handler exists, so crashes are logged and
 * then handled as before.
 */
package app.galnenor.iss.safety.draeger.com.galnenor_app.utils;

import android.os.Environment;
import android.util.Log;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configures logback at runtime to write to Documents/galnenor/log/drw.log.
 */
public class LogbackUtil {

    /**
     * Throws on construction, so the class is used only through its static methods.
     */
    private LogbackUtil() {
        throw new IllegalStateException("Utility class");
    }

    public static void reconfigureLogback() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        try {
            JoranConfigurator configurator = new JoranConfigurator();
            configurator.setContext(context);
            // The reset discards the running configuration, so loading logback.xml replaces it
            // rather than adding appenders to it.
            context.reset();

            File documentsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            File logDir = new File(documentsDir, "galnenor/log");
            if (!logDir.exists()) {
                logDir.mkdirs();
            }
            File logFile = new File(logDir, "drw.log");

            // Set after the reset and before doConfigure so that the loaded configuration can
            // refer to log_path.
            context.putProperty("log_path", logFile.getAbsolutePath());

            configurator.doConfigure(LogbackUtil.class.getClassLoader().getResourceAsStream("logback.xml"));
        } catch (JoranException je) {
            Log.e("LOGBACK", je.getMessage());
        }
    }

    public static void registerLogbackExceptionHandler() {
        // Replaces the default handler; uncaught exceptions are logged with their full stack
        // trace and then passed on to the previous handler.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Skips wrapping when this handler is already installed, so repeated calls do not log each
        // exception twice.
        if (!(previous instanceof LogbackExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new LogbackExceptionHandler(previous));
        }
    }

    private static class LogbackExceptionHandler implements Thread.UncaughtExceptionHandler {

        private static final Logger LOGGER = LoggerFactory.getLogger(LogbackExceptionHandler.class);

        private final Thread.UncaughtExceptionHandler previousHandler;

        LogbackExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
            this.previousHandler = previousHandler;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            throwable.printStackTrace(pw);
            String stackTrace = sw.toString();
            // The whole stack trace is logged as a single error message.
            LOGGER.error(stackTrace);
            // When there was no earlier default handler, the exception is only logged.
            if (previousHandler != null) {
                previousHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
