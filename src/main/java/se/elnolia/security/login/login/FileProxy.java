/*
 * Reads a credentials file, builds Credentials from it with the supplied password through the
 * factory for the configured type, and caches them for getCredentials. authenticateUser must run
 * first: getCredentials returns null before it and after shutDown. Read and parse failures are
 * logged and rethrown as LoginCauseException.
 */
package se.elnolia.security.login.login;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.security.auth.login.LoginException;

import se.elnolia.security.login.Log;
import se.elnolia.security.login.creds.Credentials;
import se.elnolia.security.login.creds.CredentialsException;
import se.elnolia.security.login.creds.CredentialsFactory;

final class FileProxy implements LoginProxy {
    
    private final File file;
    private final String credentialsType;
    private Credentials credentials = null;

    FileProxy( final File file, final String credentialsType ) {
	this.file = file;
	this.credentialsType = credentialsType;
    }


    /**
     * The result is never false: any read or parse failure throws instead, and the stream is
     * closed in every case.
     */
    public boolean authenticateUser(final String username, final char[] password) throws LoginException {
	FileInputStream in = null;
	try {
	    in = new FileInputStream( file );
	    credentials = CredentialsFactory.getInstance( credentialsType ).generateCredentials( in, password );
	} catch (IOException ioe) {
	    Log.getInstance().error( "Failed to read authentication data", ioe );
	    throw new LoginCauseException("Failed to read authentication data", ioe );
	} catch (CredentialsException ce) {
	    // The exception itself is logged only at debug level; error level gets just the message.
	    Log.getInstance().error( "Failed to parse credentials" );
	    Log.getInstance().debug( "Failed to parse credentials", ce );		
	    throw new LoginCauseException( "Failed to parse credentials", ce );
	} finally {
	    if (null!=in) {
		try{
		    in.close();
		} catch (IOException ioe){
		    // A close failure is logged but not thrown, so already parsed credentials stand and
		    // true is still returned.
		    Log.getInstance().error( "Failed to close FileInputStream "+file, ioe );
		} finally {
		    in = null;
		}
	    }
	}
	return true;
    }

    public Credentials getCredentials() throws LoginException {
	return credentials;
    }

    public void shutDown() {
	// Drops the cached credentials, so getCredentials returns null until the next successful
	// authenticateUser.
	credentials = null;
    }
}
