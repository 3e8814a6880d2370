package se.elnolia.security.login.login;

import javax.security.auth.login.LoginException;

import se.elnolia.security.login.creds.Credentials;

/**
 * Interface to all proxy objects that will be doing the actual login
 */
interface LoginProxy {
    boolean authenticateUser(final String username, final char[] password) throws LoginException;
    Credentials getCredentials() throws LoginException;
    void shutDown();
}
