/*
 * Raised when a chain certificate fails its validity check; only code in this package can
 * construct it.
 */
package se.elnolia.security.login.creds;

public class CredentialsExpiredException extends CredentialsException {

	CredentialsExpiredException(String msg) {
		super(msg);
	}

	CredentialsExpiredException( String msg, Throwable cause) {
		super(msg, cause );
	}

	CredentialsExpiredException( Throwable cause ) {
		super(cause);
	}

}
