/*
 * Authenticates a user against a list of SLS servers over HTTPS and turns the reply into
 * credentials, which are also written to a local file encoded with a given password.
 * authenticateUser tries the servers in turn from a static rotating index, then checks and removes
 * the reply's status element and keeps the rest. getCredentials parses that remaining data and
 * stores it, so it must follow a successful authenticateUser. A rejected status becomes a specific
 * LoginException subtype.
 */
package se.elnolia.security.login.login;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Properties;

import javax.security.auth.login.AccountExpiredException;
import javax.security.auth.login.CredentialExpiredException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import se.elnolia.security.login.Log;
import se.elnolia.security.login.creds.Credentials;
import se.elnolia.security.login.creds.CredentialsException;
import se.elnolia.security.login.creds.CredentialsFactory;

public class SLSProxy implements LoginProxy {
    /**
     * index and urls are static, so every instance given the same URL array starts at the server
     * where the previous request stopped.
     */
    private static int index = 0;
    private static URL[] urls = null;
    private byte[] data;
    private static Log log = Log.getInstance();
    private final File credsFile;
    private char[] ssuPwd;
            
    public SLSProxy( final URL[] urls, final File credsFile, final char[] ssuPwd ) {
	// Identity comparison: only a different array object resets the rotation to the first server.
	if ( urls != SLSProxy.urls ) {
	    SLSProxy.urls = urls;
	    index = 0;
	}
	this.credsFile = credsFile;
	this.ssuPwd = ssuPwd;
    }

    /**
     * Returns true whenever no exception is thrown, since rejections arrive as exceptions from the
     * status check. The user and password entries are blanked once the request is done.
     */
    public boolean authenticateUser( final String username, final char[] password ) throws LoginException {
	final Properties p = new Properties();
	p.put( SlsProtocol.ACTION, SlsProtocol.GET_NETWORK_MODE_CREDENTIALS2 );
	p.put( SlsProtocol.USER, username );
	p.put( SlsProtocol.PASSWORD, new String(password) );
	
	try {
	    data = doTheInquiry( p );
	} finally {
	    p.put( SlsProtocol.USER,"" );
	    p.put( SlsProtocol.PASSWORD,"" );
	}
	return true;
    }

    public Credentials getCredentials() throws LoginException {

	try {
	    // data is the reply with its responsemessage element removed, as left by authenticateUser.
	    final Credentials credentials = CredentialsFactory.getInstance("SLS").generateCredentials( new ByteArrayInputStream( data ) );
	    // store logs and returns on failure, so a failed write does not fail the login.
	    this.store( credentials );
	    return credentials;
	} catch (CredentialsException ce) {
	    log.error( "Failed to validate credentials", ce );
	    throw new LoginCauseException( "Failed to interpret credentials", ce );
	}
    }
    
    public void shutDown() {
    }

    private byte[] doTheInquiry( final Properties p ) throws LoginException {
	byte[] response = null;

	StringBuffer allError = new StringBuffer();
	allError.append( "No valid response from any of the SLS's for request: " );
	allError.append( p.getProperty( SlsProtocol.ACTION ) );


	// Each URL is tried at most once, starting at the shared index. For example, with three URLs
	// and index 2 the order is 2, 0, 1. A reply breaks out before the index advances, so the next
	// request starts at the server that answered.
	for (int i=0; i < urls.length; i++) {
	    log.debug( "Contacting " + urls[ index ] );
	    try {
		response = SendReceiveOnHttps.get( urls[ index ], p );
	    } catch (java.io.IOException e) {
		log.warning( "Failed to contact SLS: " + urls[ index ] );
		appendError( "Failed to contact", urls[ index ], e, allError );
	    }

	    if ( response != null ) {
		break;
	    }

	    index = ++index % urls.length;
	}

	// One LoginException carries the failure text gathered for every server.
	if (response == null) {
	    throw new LoginException( allError.toString() );
	}
	return interpretRespons( response );

    }

    private byte[] interpretRespons( final byte[] response ) throws FailedLoginException, AccountExpiredException, CredentialExpiredException, LoginException{

	// Offsets 17 and 18 are the lengths of "<responsemessage>" and "</responsemessage>". The
	// status is the trimmed text between the tags, and the whole element, tags included, is cut
	// from the data. Decoding and re-encoding use the platform default charset.
	StringBuffer res = new StringBuffer(new String(response));

	final int startTag = res.indexOf("<responsemessage>");
	final int endTag = res.indexOf("</responsemessage>",startTag);

	if ( startTag<0 || endTag<0 ) {
	    log.error( "No <responsemessage> found in response from : " + urls[ index ]+"\n"+res );
	    throw new LoginException( "Unkown message format received from SLS " + urls[ index ] );
	}
	interpretStausCode( res.substring( startTag+17, endTag ).trim() );

	// Strip the response message element from the returned data
	res.replace( startTag, endTag+18, "");
	return res.toString().getBytes();
    }

    private void interpretStausCode( final String statusCode ) throws FailedLoginException, AccountExpiredException, CredentialExpiredException, LoginException {
	log.debug( "interpretStausCode: " + statusCode );
	// Each known status maps to its own exception type, so wrong password, locked account and
	// expired password can be told apart; any other code gives a plain LoginException naming the
	// server.
	if ( SlsProtocol.AUTHENTICATION_OK.equals(statusCode) ) {
	   // Everything went ok. No exception is to be thrown
	} else if ( SlsProtocol.AUTHENTICATION_FAILED.equals(statusCode) ) {
	   throw new FailedLoginException("Wrong username or password");
	} else if ( SlsProtocol.ACCOUNT_LOCKED.equals(statusCode) ) {
	    throw new AccountExpiredException("Account locked");
	} else if ( SlsProtocol.PASSWORD_EXPIRED.equals(statusCode) ) {
	    throw new CredentialExpiredException("Password expired");
	} else {
	    throw new LoginException( "Unkown status code sent from SLS " + urls[ index ] +" : " + statusCode );
	}
    }
    
    /**
     * Falls back to the exception's class name when its message is empty, so every failed server
     * leaves some text.
     */
    private static void appendError( final String prefix, final URL url, final Exception e, final StringBuffer allError ) {
	allError.append("\n"+prefix+" ");
	allError.append(url+" : ");
	String cause = e.getLocalizedMessage();
	if (cause == null || cause.trim().equals("")) {
	    allError.append(e.getClass().getName());
        } else {
	    allError.append(e.getMessage());
        }
    }

    /**
     * Writes to a temporary file in the target directory, deletes the old file and renames the
     * temporary one over it. The finally block removes the temporary file if it still exists,
     * which after a successful rename it does not.
     */
    private void store(final Credentials credentials) {
	
        if ( credsFile == null ) {
	    log.warning("Failed to store NM credentials. No filename given");
            return;
        }
        
        File tempFile;
	String tmpFileName = "";
	File dir = null;
	
        try {

	    dir = credsFile.getAbsoluteFile().getParentFile();

	    if ( !dir.isDirectory() ) {
		if ( !dir.mkdirs() ) {
		    log.error( "Failed to create directory for NM credentials: " + dir );
		    return;
		}
	    }
	    
	    tempFile = File.createTempFile("tmpFile", ".xml", dir);
	    // Permissions are restricted before the credentials are written into the file.
	    setFileProtected(tempFile);
	    tmpFileName = tempFile.getPath();
	    try (FileOutputStream fileStream = new FileOutputStream(tempFile)) {
            fileStream.write(credentials.getEncoded(ssuPwd));
            fileStream.flush();
	    }

	    if (credsFile.exists()) {
		if ( !credsFile.delete() ) {
		    log.error("Could not delete file " + credsFile.getAbsolutePath());
		}
            }

	    if ( !tempFile.renameTo(credsFile) ) {
		log.error("Could not rename temporary file to " + credsFile.getAbsolutePath());
	    }

        } catch (CredentialsException ce) {
	    log.error("Failed to encode NM credentials", ce);
	    return;
        } catch (IOException ex) {
	    log.error("Failed to store NM credentials" ,ex);
	    return;
        } finally {
	    tempFile = new File(tmpFileName);
	    if ( tempFile.exists() ) {
		if ( !tempFile.delete() ) {
		    log.info("Could not delete temporary file " + tempFile.getName() + " from dir " + dir.getAbsolutePath()); 
		}
	    }
	}
    }

    /**
     * Runs chmod 600 only when os.name contains Sun or Linux; on other systems nothing changes. A
     * non-zero exit or an exception is only logged.
     */
    private static void setFileProtected(final File aFile) {
	try {
	    String javaPlatform = System.getProperty("os.name");
	    if ((javaPlatform.indexOf("Sun")!= -1) || (javaPlatform.indexOf("Linux")!= -1)) {
		String command = "chmod 600 "+aFile.getAbsolutePath();
		Process process = Runtime.getRuntime().exec(command);	
                process.waitFor();
		if ( process.exitValue() != 0 ) {
		    log.warning( "Could not set file permissions to 600" );
		}    
	    }
	} catch ( IOException ioe ) {
	    log.warning( "Failed to change file permissions", ioe );
	} catch ( InterruptedException ine ) {
	    log.warning( "Process running chmod was interupted. Don't know if it finished it's job...", ine );
	}
    }
}
