package se.elnolia.security.login;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The logger of the security library. All messages go to one
 * java.util.logging logger named after this package.
 */
public class Log {

    //only one instance allowed
    private static final Log instance = new Log();

    private final Logger logger = Logger.getLogger("se.elnolia.security");

    private Log() {
    }

    /**
     * Provides the logger.
     *
     * @return the only Log instance
     */
    public static Log getInstance() {
        return instance;
    }

    /**
     * Logs a debug message.
     * @param message the message
     */
    public void debug(String message) {
        logger.fine(message);
    }

    /**
     * Logs a debug message with the throwable that caused it.
     * @param message the message
     * @param cause the throwable
     */
    public void debug(String message, Throwable cause) {
        logger.log(Level.FINE, message, cause);
    }

    /**
     * Logs a configuration message.
     * @param message the message
     */
    public void config(String message) {
        logger.config(message);
    }

    /**
     * Logs an informational message.
     * @param message the message
     */
    public void info(String message) {
        logger.info(message);
    }

    /**
     * Logs a warning.
     * @param message the message
     */
    public void warning(String message) {
        logger.warning(message);
    }

    /**
     * Logs a warning with the throwable that caused it.
     * @param message the message
     * @param cause the throwable
     */
    public void warning(String message, Throwable cause) {
        logger.log(Level.WARNING, message, cause);
    }

    /**
     * Logs an error.
     * @param message the message
     */
    public void error(String message) {
        logger.severe(message);
    }

    /**
     * Logs an error with the throwable that caused it.
     * @param message the message
     * @param cause the throwable
     */
    public void error(String message, Throwable cause) {
        logger.log(Level.SEVERE, message, cause);
    }
}
