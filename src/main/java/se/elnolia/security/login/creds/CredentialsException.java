/*
 * Base exception for credential failures; its protected constructors limit creation to this
 * package and subclasses.
 */
package se.elnolia.security.login.creds;

import se.elnolia.security.login.LoginException;

public class CredentialsException extends LoginException {

	protected CredentialsException(String msg) {
		super(msg);
	}

	protected CredentialsException( String msg, Throwable cause) {
		super(msg, cause );
	}

	protected CredentialsException( Throwable cause ) {
		super(cause);
	}

}
