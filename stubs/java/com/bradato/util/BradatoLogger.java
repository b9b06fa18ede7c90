/* Stand-in of the Bradato platform (its SDK and connector framework), which cannot be had here: only what this module calls. */
package com.bradato.util;

import com.bradato.sdk.error.ErrorCode;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logger that hands on to java.util.logging; messages are built with String.format.
 */
public class BradatoLogger {

    private final Logger logger;

    private BradatoLogger(Logger logger) {
        this.logger = logger;
    }

    public static BradatoLogger getLogger(Class<?> type) {
        return new BradatoLogger(Logger.getLogger(type.getName()));
    }

    public boolean isTraceEnabled() {
        return logger.isLoggable(Level.FINEST);
    }

    public boolean isDebugEnabled() {
        return logger.isLoggable(Level.FINE);
    }

    public void trace(String format, Object... args) {
        log(Level.FINEST, null, null, format, args);
    }

    public void debug(String format, Object... args) {
        log(Level.FINE, null, null, format, args);
    }

    public void debug(Throwable t, String message) {
        log(Level.FINE, null, t, message);
    }

    public void info(String format, Object... args) {
        log(Level.INFO, null, null, format, args);
    }

    public void warn(ErrorCode code, String format, Object... args) {
        log(Level.WARNING, code, null, format, args);
    }

    public void error(ErrorCode code, String format, Object... args) {
        log(Level.SEVERE, code, null, format, args);
    }

    public void error(ErrorCode code, Throwable t, String format, Object... args) {
        log(Level.SEVERE, code, t, format, args);
    }

    public void error(Throwable t) {
        log(Level.SEVERE, null, t, String.valueOf(t.getMessage()));
    }

    private void log(Level level, ErrorCode code, Throwable t, String format, Object... args) {
        if (logger.isLoggable(level)) {
            String message = args.length == 0 ? format : String.format(format, args);
            logger.log(level, code == null ? message : code.name() + ": " + message, t);
        }
    }
}
