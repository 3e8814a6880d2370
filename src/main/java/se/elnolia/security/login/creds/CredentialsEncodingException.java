package se.elnolia.security.login.creds;

/**
 * Thrown when a problem occurs during encoding of credentials
 * 
 */
public class CredentialsEncodingException extends CredentialsException {

	/**
	 * Constructs a CredentialsEncodingException with the specified detail
	 * message.
	 * 
	 * @param message
	 *            the detail message
	 */

    CredentialsEncodingException(String message) {
	super(message);
    }

    /**
     * Constructs a CredentialsEncodingException with the specified detail
     * message and cause.
     * 
     * @param message
     *            the detail message
     * @param cause
     *            the cause
     */

    CredentialsEncodingException(String message, Throwable cause) {
	super(message, cause);
    }

    /**
     * Constructs a CredentialsEncodingException from a cause.
     * 
     * @param cause
     *            the cause
     */

    CredentialsEncodingException(Throwable cause) {
	super(cause);
    }
}
