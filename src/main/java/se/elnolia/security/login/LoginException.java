package se.elnolia.security.login;

/**
 * Thrown when a user can not be logged in or out.
 */
public class LoginException extends Exception {

    /**
     * Constructs a LoginException with the specified detail message.
     * @param message the detail message
     */
    public LoginException(String message) {
        super(message);
    }

    /**
     * Constructs a LoginException with the specified detail message and cause.
     * @param message the detail message
     * @param cause the cause
     */
    public LoginException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a LoginException from a cause.
     * @param cause the cause
     */
    public LoginException(Throwable cause) {
        super(cause);
    }
}
