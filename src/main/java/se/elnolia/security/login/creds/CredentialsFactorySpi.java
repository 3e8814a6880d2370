/*
 * Provider base for building Credentials from an input stream, either as read or unlocked with a
 * supplied password.
 */
package se.elnolia.security.login.creds;

import java.io.InputStream;

public abstract class CredentialsFactorySpi {

    public abstract Credentials engineGenerateCredentials(InputStream inStream)
	    throws CredentialsException;

    public abstract Credentials engineGenerateCredentials(InputStream inStream,
	    char[] password) throws CredentialsException;

}
