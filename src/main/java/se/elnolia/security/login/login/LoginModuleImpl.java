/*
 * Implements a JAAS login module that logs a user in through one of three routes: a stored
 * network-mode credentials file, an SLS server over the network, or a local stand-alone (SAM)
 * file. initialize reads the files, server URLs and timeout from the options. login tries the
 * stored file when the state allows, and otherwise asks the callback handler for the login data
 * and picks a FileProxy or SLSProxy to authenticate. commit adds a principal and credentials from
 * that proxy to the Subject, abort and logout undo this, and the mode and file timestamp go into
 * the LoginContext's login record.
 */
package se.elnolia.security.login.login;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;
import javax.swing.JOptionPane;

import se.elnolia.security.login.Log;
import se.elnolia.security.login.LoginContext;
import se.elnolia.security.login.LoginServicesFactory;
import se.elnolia.security.login.SSULocalizer;
import se.elnolia.security.login.creds.Credentials;

public class LoginModuleImpl implements LoginModule {
    private Subject subject;
    private CallbackHandler callbackHandler;
    private static Log logger = Log.getInstance();
    private SlsPrincipal slsPrincipal;
    private Credentials credentials;

    /**
     * Chosen by login and kept until commit reads credentials from it; commit, abort and logout
     * all call shutDown on it.
     */
    private LoginProxy loginProxy;

    /**
     * loginSucceeded gates commit and abort; commitSucceeded decides whether logout removes
     * anything from the Subject.
     */
    private boolean loginSucceeded = false;
    private boolean commitSucceeded = false;

    private NameCallback nameCallback = null;
    private PasswordCallback passwordCallback = null;
    private ConfirmationCallback confirmationCallback = null;
    private ConfirmationCallback optionsCallback = null;
    /**
     * Built only while null, so later login calls on the same instance reuse the first set of
     * prompt callbacks.
     */
    private Callback[] callbacks;

    private String username;
    private URL[] urls;

    private File samFile;
    private File nmFile;

    /**
     * Fixed password used by FileProxy to read the stored network-mode file and by SLSProxy to
     * encode the file it writes.
     */
    private static final char[] ssuPwd = "<ssu-password>".toCharArray();

    // These are used for loginrecord (1 = network mode, 0 = stand alone mode)
    private int loginMode = LoginContext.SSU;
    /**
     * Timestamp of the credentials file used, recorded with loginMode; stays 0 until a file-based
     * login sets it.
     */
    private long modificationTime = 0;
    /**
     * When true, login prompts only for a password and authenticates against the SAM file; set
     * when no SLS URLs were given or when a dialog has announced SAM login.
     */
    private boolean onlySAMLoginPossible = false;

    /**
     * The options are cast without checks: SAMFile and NMFile must be File, SLSURLs a URL array
     * and SLSTimeout a Number, or a ClassCastException is thrown.
     */
    public void initialize( Subject subject, CallbackHandler callbackHandler,
                            Map sharedState, Map options ) {

        this.subject = subject;
        this.callbackHandler = callbackHandler;
        samFile = (File) options.get( "SAMFile" );
        nmFile = (File) options.get( "NMFile" );
        urls = (URL[]) options.get( "SLSURLs" );
        SendReceiveOnHttps.setTimeOut( (Number) options.get( "SLSTimeout" ) );

        // We are not able to establish network connection. We can only log in
        // using SAMfile
        if ( null == urls ) {
            this.onlySAMLoginPossible = true;
        }
    }

    /**
     * Sets the login record in the LoginContext.
     * 
     * @param mode
     *            the login mode, 1 for network mode or 0 for stand alone mode
     * @param modTime
     *            the modification time of the used credentials file
     * 
     */

    private void setLoginRecordInLC( int mode, long modTime ) {

        ( (LoginContext) LoginServicesFactory.getLoginServices() )
                .setLoginRecord( mode, modTime );
    }

    /**
     * Returns true when the stored file or the prompted data authenticates. Returns false in
     * unattended mode when the stored file did not log in. Throws on cancel, on a missing handler,
     * on I/O or unsupported callbacks, and when only SAM login is possible but no SAM file is
     * readable.
     */
    public boolean login() throws LoginException {
        boolean autoLoginUsingStoredCredentials = false;
        // Setting the ssucredentialfile property means unattended login: if the stored file does
        // not succeed, login returns false instead of prompting.
        boolean autoLoginToBeUsed = System
                .getProperty( "se.elnolia.security.ssu.ssucredentialfile" ) != null;
        boolean autoLogin = Boolean
                .getBoolean( "se.elnolia.security.ssu.autologin" );

        loginSucceeded = false;

        // Three cases pick the path. On first login the stored file is used if readable; otherwise
        // SAM-only mode applies. In SAM mode a newer SAM file forces SAM-only mode. In any other
        // case a readable stored file is tried directly.
        if ( LoginContext.isFirstTimeLogin() ) {

            // Only way to login is to use stored credentials
            // Either automatically or by entering username and password
            // to be used to login to SLS
            if ( isReadable( nmFile ) ) {
                // Thanks to short-circuiting, the SLS is only polled when autologin is off, so
                // automatic login reads the stored file without waiting on the network.
                if ( autoLogin || isSLSAvailable() ) {
                    // Login using stored user credentials
                    autoLoginUsingStoredCredentials = true;
                } else {
                    // Stored credentials does exist but it was not
                    // possible to contact SLS. SAM login is possible if SAM
                    // file is readable
                    if ( !autoLogin && isReadable( samFile ) ) {
                        // If no SAM file is readable here, no dialog appears and the prompt path
                        // below offers network mode only.
                        JOptionPane.showMessageDialog( null,
                                SSULocalizer.getString( "sls_not_responding" )
                                        + "."
                                        + SSULocalizer
                                                .getString( "login_using_SAM" ),
                                null, JOptionPane.PLAIN_MESSAGE );

                        onlySAMLoginPossible = true;
                        // Go on and use callbackhandler to log in using SAM
                        // credentials
                    }

                }
            }
        } else if ( LoginContext.getLoginMode() == LoginContext.SAM ) {
            // User is to login using a newer version of SAM file
            JOptionPane.showMessageDialog( null, SSULocalizer
                    .getString( "newer_sampbe_detected" )
                    + "."
                    + SSULocalizer.getString( "provide_login_data" ),
                    null, JOptionPane.PLAIN_MESSAGE );
            onlySAMLoginPossible = true;
            // Go on and use callbackhandler to log in using SAM credentials
        } else {
            if ( isReadable( nmFile ) ) {
                // Login using stored user credentials
                autoLoginUsingStoredCredentials = true;
            }
            // Stored credentials does not exist. Go on to log in using
            // callbackhandler. SAM login is possible
        }

        // A failing stored-file attempt only logs and leaves loginSucceeded false, so execution
        // falls through to the prompt path.
        if ( autoLoginUsingStoredCredentials ) {
            loginUsingStoredCredentials();

        }

        if ( loginSucceeded ) {

            // The record is written before returning, so the LoginContext learns the SSU mode and
            // the stored file's timestamp.
            setLoginRecordInLC( loginMode, modificationTime );
            return loginSucceeded;
        }

        // Checked only after the stored-file attempt, so a missing handler matters only when that
        // attempt failed. Because this precedes the unattended return below, that case throws here
        // rather than returning false.
        if ( null == callbackHandler ) {
            throw new LoginException(
                    "Error: no CallbackHandler available to garner "
                            + "authentication information from the user" );
        }

        // SAM mode asks only for a password and OK/Cancel; without a readable SAM file no route is
        // left.
        if ( onlySAMLoginPossible ) {
            if ( this.isReadable( samFile ) ) {
                passwordCallback = new PasswordCallback( SSULocalizer
                        .getString( "Passwd" )
                        + ": ", false );
                confirmationCallback = new ConfirmationCallback(
                        ConfirmationCallback.INFORMATION,
                        ConfirmationCallback.OK_CANCEL_OPTION,
                        ConfirmationCallback.OK );

                callbacks = new Callback[] { passwordCallback,
                        confirmationCallback };
            } else {
                throw new LoginException(
                        "Not possible to log in. Single Logon Servers are not responding"
                                + " and no Stand Alone Credentials exists." );
            }
        } else if ( callbacks == null
                && !autoLoginToBeUsed ) {
            if ( Boolean.getBoolean( "se.elnolia.security.ssu.autologindebug" ) ) {
                System.out.println( new Date().toString()
                        + " creating callbacks for given username and password" );
            }
            // The full prompt asks for username, password and OK/Cancel, plus a login-mode choice
            // when not on an application server.
            nameCallback = new NameCallback( SSULocalizer
                    .getString( "username" )
                    + ": " );
            passwordCallback = new PasswordCallback( SSULocalizer
                    .getString( "Passwd" )
                    + ": ", false );
            confirmationCallback = new ConfirmationCallback(
                    ConfirmationCallback.INFORMATION,
                    ConfirmationCallback.OK_CANCEL_OPTION,
                    ConfirmationCallback.OK );
            optionsCallback = null;
            // On an application server no mode choice is offered, so optionsCallback stays null
            // and the later check always selects network login.
            if ( !Boolean.getBoolean( "se.elnolia.security.onapplicationserver" ) ) {
                boolean canReadSAMFile = false;
                try {
                    // A SecurityException from these checks is logged and treated as unreadable,
                    // so only network mode is offered.
                    canReadSAMFile = samFile != null && samFile.isFile()
                            && samFile.canRead();
                } catch ( SecurityException se ) {
                    logger.error(
                            "Don't have permission to read " + samFile, se );
                }
                String[] loginModes;
                // Index 0 is always network mode, which the selection check later relies on;
                // stand-alone is index 1, offered only with a readable SAM file. The default
                // selection 0 picks network mode.
                if ( canReadSAMFile ) {
                    loginModes = new String[] {
                            SSULocalizer.getString( "network_mode" ),
                            SSULocalizer.getString( "stand_alone_mode" ) };
                } else {
                    loginModes = new String[] { SSULocalizer
                            .getString( "network_mode" ) };
                }

                optionsCallback = new ConfirmationCallback(
                        SSULocalizer.getString( "choose_login_mode" ),
                        ConfirmationCallback.INFORMATION,
                        loginModes, 0 );
                callbacks = new Callback[] { nameCallback, passwordCallback,
                        confirmationCallback, optionsCallback };
            } else {
                callbacks = new Callback[] { nameCallback, passwordCallback,
                        confirmationCallback };
            }
        }
        try {
            // Unattended login never prompts: reaching this point means the stored file did not
            // log in.
            if ( autoLoginToBeUsed ) {
                if ( Boolean.getBoolean("se.elnolia.security.ssu.autologindebug") ) {
                    System.out.println( new Date().toString()
                            + " Returning false because login using file "
                            + System.getProperty("se.elnolia.security.ssu.ssucredentialfile")
                            + " failed" );
                }
                return false;
            }
            // The handler fills the callbacks in place; their values are read back below.
            callbackHandler.handle( callbacks );

            int gotChoice = confirmationCallback.getSelectedIndex();
            // Any choice other than OK raises CancelledLoginException, which callers can tell
            // apart from a failed login.
            if ( gotChoice != ConfirmationCallback.OK ) {
                loginSucceeded = false;
                throw new CancelledLoginException( "Login Cancelled" );
            }

            // A null or empty name becomes ""; only a non-empty name is copied to the
            // ssu.user.name system property.
            if ( nameCallback != null ) {
                username = nameCallback.getName();
                if ( username == null ) {
                    username = "";
                }

                if ( !username.equals( "" ) ) {
                    // Update system property
                    System.setProperty( "ssu.user.name", username );
                }

            } else {
                // No username is needed in standalone mode
                username = "";
            }

            char[] passwd = passwordCallback.getPassword();
            if ( passwd == null ) {
                // treat a NULL password as an empty password
                passwd = new char[0];
            }

            // Index 0 of the options callback is network mode
            if ( onlySAMLoginPossible || ( optionsCallback != null && optionsCallback
                    .getSelectedIndex() != 0 ) ) {

                // Stand-alone login needs a SAM file on disk; without one, loginProxy is not
                // assigned here.
                if ( samFile != null && samFile.isFile() ) {

                    loginMode = LoginContext.SAM;
                    modificationTime = samFile.lastModified();

                    loginProxy = new FileProxy( samFile, "SAM" );
                    // This is the only place a SAM login writes its record, and it happens before
                    // the SAM authentication result is known.
                    setLoginRecordInLC( loginMode, modificationTime );
                } else {
                    // The sam file does not exist
                    logger
                            .error( "Prepare for Standalone Mode is not supported. Use SLS Web interface to obtain sam.pbe." );
                }
            } else {
                // For network login, commit later encodes the returned credentials into nmFile
                // with ssuPwd, so the next login can take the stored-file path.
                loginProxy = new SLSProxy( urls, nmFile, ssuPwd );
                loginMode = LoginContext.SSU;
            }

            // Without a proxy, loginSucceeded keeps the false value set at the start of login.
            if ( loginProxy != null ) {
                loginSucceeded = loginProxy.authenticateUser( username,
                        passwd );
            }
        } catch ( IOException ioe ) {
            logger.error( "Failed to login", ioe );
            // Wrapping keeps the original IOException reachable as the cause.
            throw new LoginCauseException( "Failed to login", ioe );
        } catch ( UnsupportedCallbackException uce ) {
            logger.error( "Failed to login", uce );
            throw new LoginCauseException(
                    "CallbackHandler did not support the given set of callbacks",
                    uce );
        } finally {
            // The password is cleared on every exit, including cancel and exceptions.
            if ( passwordCallback != null ) {
                passwordCallback.clearPassword();
            }
        }
        return loginSucceeded;
    }

    /**
     * Check if any of the SLS Servers are responding.
     * 
     * @return true if an SLS is responding else false
     */
    private boolean isSLSAvailable() {
        // Without URLs there is nothing to poll, so the SLS counts as unavailable.
        if ( urls != null ) {
            return SendReceiveOnHttps.poll( urls );
        }
        return false;
    }

    /**
     * Reads the stored network-mode file with the fixed password and no username, and takes the
     * user name from the JVM's user.name property. A LoginException is logged and clears
     * loginProxy; loginSucceeded then keeps its false value.
     */
    private void loginUsingStoredCredentials() {
        try {
            loginProxy = new FileProxy( nmFile, "SSU" );
            loginSucceeded = loginProxy.authenticateUser( null, ssuPwd );
            username = System.getProperty( "user.name" );
            loginMode = LoginContext.SSU;
            modificationTime = nmFile.lastModified();
        } catch ( LoginException le ) {
            if (Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) {
                System.out.println( new Date().toString()+" Failed to logon using stored ssu credentials from file "+ nmFile );
            }
            logger.error( "Failed to logon using stored ssu credentials from file " + nmFile , le );
            loginProxy = null;
        }
    }

    /**
     * Does nothing unless login succeeded. If a principal equal to the new one is already in the
     * Subject, it is only warned about and commitSucceeded is not set here, so logout will not
     * remove it.
     */
    public boolean commit() throws LoginException {

        if ( !loginSucceeded ) {
            return false;
        }

        slsPrincipal = new SlsPrincipal( username );

        try {

            if ( subject.getPrincipals().contains( slsPrincipal ) ) {
                logger.warning( slsPrincipal
                        + " already added to Subject" );
            } else {

                // The trusted certificates and properties are copied onto the principal, and the
                // same credentials object goes into both the private and the public credential
                // sets.
                credentials = loginProxy.getCredentials();
                slsPrincipal.setTrustedCertificates( credentials
                        .getTrustedCertificates() );
                slsPrincipal.setProperties( credentials.getProperties() );

                subject.getPrincipals().add( slsPrincipal );
                subject.getPrivateCredentials().add( credentials );
                subject.getPublicCredentials().add( credentials );
                logger.debug( slsPrincipal + " added to Subject" );

                // For network login, fetching the credentials has just written nmFile, so its
                // timestamp is read now for the record.
                if ( loginProxy instanceof SLSProxy ) {
                    modificationTime = nmFile.lastModified();

                    setLoginRecordInLC( loginMode, modificationTime );
                }

                commitSucceeded = true;
            }

        } finally {
            // The proxy is shut down after every commit attempt, whether it succeeded or not.
            if ( null != loginProxy ) {
                loginProxy.shutDown();
            }
        }

        return commitSucceeded;
    }

    /**
     * Returns false if this module never logged in. Before commit, only the flag and proxy are
     * reset; after commit, the full logout removes what commit added.
     */
    public boolean abort() throws LoginException {

        if ( !loginSucceeded ) {
            return false;
        }

        if ( !commitSucceeded ) {
            loginSucceeded = false;
            if ( null != loginProxy ) {
                loginProxy.shutDown();
            }
        } else {
            // login and commit succeeded. Do logout...
            logout();
        }
        return true;
    }

    public boolean logout() throws LoginException {

        // Only a successful commit added entries, so removal depends on it. The flags are reset in
        // every case and the proxy is shut down again.
        if ( commitSucceeded ) {
            subject.getPrincipals().remove( slsPrincipal );
            subject.getPrivateCredentials().remove( credentials );
            subject.getPublicCredentials().remove( credentials );
        }
        loginSucceeded = false;
        commitSucceeded = false;

        if ( null != loginProxy ) {
            loginProxy.shutDown();
        }

        return true;
    }

    /**
     * Checks if f is non null, exist and is readable.
     * 
     * @param f
     *            - file to be checked
     */
    private boolean isReadable( File f ) {
        // True only for an existing regular file the process can read; null gives false.
        return !( f == null || !f.isFile() || !f.canRead() );
    }

}
