package se.elnolia.security.login.creds;

/**
 * Thrown if a problem occurs during parsing of credentials data.
 * 
 */
public class CredentialsParsingException extends CredentialsException {

	/**
	 * Constructs a CredentialsParsingException with the specified detail
	 * message.
	 * 
	 * @param message
	 *            the detail message
	 */

    CredentialsParsingException(String message) {
	super(message);
    }

    /**
     * Constructs a CredentialsParsingException with the specified detail
     * message and cause.
     * 
     * @param message
     *            the detail message
     * @param cause
     *            the cause
     */

    CredentialsParsingException(String message, Throwable cause) {
	super(message, cause);
    }

    /**
     * Constructs a CredentialsParsingException from a cause.
     * 
     * @param cause
     *            the cause
     */

    CredentialsParsingException(Throwable cause) {
	super(cause);
    }
}
