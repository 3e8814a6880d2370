package se.elnolia.security.login.login;

import javax.security.auth.login.LoginException;

/**
 * Extending the LoginException class, making it possible to
 * build a causality chain of exceptions.
 * By using this class that does not add any form of user
 * meaning to the exception the actual message and
 * stacktrace from the nested exceptions can be retrieved.
 */
public class LoginCauseException extends LoginException {

    /**
     * Constructs a new exception with the specified message.
     * @param msg the detail message
     */
    protected LoginCauseException( final String msg ) {
	super(msg);
    }

    /**
     * Construct a new exception with the spesified detail message
     * and cause.
     * @param msg the detail message
     * @param cause the exception that caused this.
     */
    protected LoginCauseException( final String msg, final Throwable cause ) {
	super(msg);
	initCause(cause);
    }

}
