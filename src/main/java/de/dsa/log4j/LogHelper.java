/*
 * Creates its single instance and logger when the class loads, so getInstance needs no locking.
 * Callers test a level here before they build a log message. The WARN and ERROR checks ask for the
 * logger's effective level, which log4j inherits from parent loggers.
 */
package de.dsa.log4j;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * The one logger of the MCD Java side, and the level checks its callers make before they log.
 */
public final class LogHelper {
    private static final LogHelper instance = new LogHelper();

    private final Logger logger = Logger.getLogger(LogHelper.class);

    private LogHelper() {
    }

    public static LogHelper getInstance() {
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isWarnEnabled() {
        return logger.isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled() {
        return logger.isEnabledFor(Level.ERROR);
    }
}
