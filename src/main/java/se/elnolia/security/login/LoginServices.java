package se.elnolia.security.login;

import java.io.File;
import java.util.List;

import se.elnolia.security.login.creds.Credentials;
import se.elnolia.security.login.creds.CredentialsException;

/**
 * The login services that an application uses to log a user in to the
 * network, to get the user's credentials and to log out.
 *
 * @see LoginServicesFactory
 */
public interface LoginServices {

    /**
     * Deletes the SSU credentials file in the credentials directory.
     */
    void clearCredentialsFile();

    /**
     * Text mode login with the given user name and password, without retrying on failure.
     * @param unameFile the user name, or null to log in with the password only.
     * @param pwd the password.
     */
    void loginTextModeGivenDataNoRetry(String unameFile, String pwd) throws LoginException;

    /**
     * Text mode login using the given credentials file.
     * @param credentialsFile a credentials file, holding all the credentials information.
     */
    void loginTextModeGivenFile(File credentialsFile) throws LoginException;

    /**
     * Text mode login in stand alone mode with a password only.
     * @param pwd the password of the stand alone credentials.
     */
    void loginTextModeSAM(String pwd) throws LoginException;

    /**
     * Sets the title of the login dialog.
     * @param title the title
     */
    void setTitle(String title);

    /**
     * Logs the user in through the SLS addresses that the given node holds.
     * @param sourceIP the node, as host or host:port
     */
    void login(String sourceIP) throws LoginException;

    /**
     * Logs the user in, either automatically or through the login dialog.
     */
    void login() throws LoginException;

    /**
     * @return true if the user is logged in.
     */
    boolean isLoggedIn();

    /**
     * Provides the credentials of the logged in user.
     * @return the credentials of the logged in user
     */
    Credentials getCredentials() throws IllegalStateException, CredentialsException;

    /**
     * Provides the credentials of the logged in user, recording the calling application.
     * @param applicationName the name of the calling application
     * @return the credentials of the logged in user
     */
    Credentials getCredentials(String applicationName) throws IllegalStateException, CredentialsException;

    /**
     * Tells that the application no longer uses its credentials.
     * @param applicationName the name of the calling application
     */
    void releaseCredentials(String applicationName) throws IllegalStateException;

    /**
     * @return a unique string id for the logged in user.
     */
    String getUniqueID() throws IllegalStateException;

    /**
     * Logs the user out.
     */
    void logout() throws LoginException;

    /**
     * @return the name of the logged in user
     */
    String getLoggedInUser() throws IllegalStateException;

    /**
     * Checks the password of the logged in user with the SLS.
     * @param username the logged in user
     * @param password the password to check
     * @return true if the SLS accepts the password
     */
    boolean checkPassword(String username, String password) throws LoginException, IllegalStateException;

    /**
     * @param host the node, as host or host:port
     * @return true if the node enforces CORBA security
     */
    boolean isNodeSecure(String host);

    /**
     * @return true if the user logged in in stand alone mode
     */
    boolean isSAMLogin() throws IllegalStateException;

    /**
     * @return the paths of the credentials files that exist
     */
    List getCredentialsFilePaths();
}
