package se.elnolia.security.login.login;

import javax.security.auth.login.LoginException;

/**
 * Exception signalling that the end user has cancelled the login
 * action.
 */
public class CancelledLoginException
    extends LoginException {
    /**
     * Constructs this class with a human readable message.
     * @param message a human readable message
     */
    CancelledLoginException( final String message ) {
	super( message );
    }
}
