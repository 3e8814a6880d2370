package se.elnolia.security.login;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.swing.JOptionPane;

import se.elnolia.security.login.creds.Credentials;
import se.elnolia.security.login.creds.CredentialsException;
import se.elnolia.security.login.creds.CredentialsValidator;
import se.elnolia.security.login.gui.LoginHandler;
import se.elnolia.security.login.login.SLSProxy;
import se.elnolia.security.login.login.SlsConfiguration;
import se.elnolia.security.login.textmode.LoginHandlerTextMode;
import se.elnolia.security.securityreader.CorbaSecurityReader;
import se.elnolia.security.sls.SLSAddressReader;

/**
 * This class takes care of the logging in; calling the appropriate JAAS
 * modules. It should also be possible only to login once.
 */
public class LoginContext implements LoginServices {

    private static final String SAM_PBE = "sam.pbe";

    private static final String ONAPPLICATIONSERVER_PROPERTY = "se.elnolia.security.onapplicationserver";

    private static final String SSUCREDENTIALS_XML = "ssucredentials.xml";

    public static final String SSU_USER_NAME = "ssu.user.name";

    //only one instance allowed
    private static volatile LoginContext instance = null;
    //logger
    private static final Log log = Log.getInstance();
	
    private boolean isJaasInitialized = false;

    private final static char[] ssuPwd = "<ssu-password>".toCharArray();

    private final static String DEFAULT_CREDENTIALS_DIRECTORY
        = System.getProperty("user.home") + File.separator
        + "Ericsson" + File.separator + "OMSec";

    private static final String SSU_CREDENTIALS_FILEPATH_PROPERTY = "se.elnolia.security.ssu.ssucredentialfile";

    private static final String SSU_CREDS_DIR_PROPERTY = "se.elnolia.security.ssu.credsdir";

    private Map options;

    //login state and fetched credentials
    private boolean isLoggedIn = false;
    private Credentials credentials;
    private javax.security.auth.login.LoginContext jaasContext;

    /**
     * Milliseconds between touches of the cdb file.
     */
    private static final int THREAD_SLEEP_TIME = 300000;
    private File cdbFile = null;
    private int noOfApps = 0;
    private Vector applications = new Vector();
    private static CredentialsRecord loginRecord = null;
    TouchCdbFileThread touchCdbFileThread = null;

    /**
     * The sessions directory always sits under the default credentials directory, even if the
     * credentials directory property points elsewhere.
     */
    private static final String CDB_DIRECTORY = DEFAULT_CREDENTIALS_DIRECTORY  + File.separator + "sessions";

    /**
     * Snapshot of how the current credentials were obtained and the credentials file's
     * modification time at that moment, compared later by checkCredentials.
     */
    private class CredentialsRecord {
        private int loginMode;
        private long modificationTime;

        CredentialsRecord(int loginMode, long modificationTime) {
            this.loginMode = loginMode;
            this.modificationTime = modificationTime;
        }

        int getLoginMode() {
            return this.loginMode;
        }

        long getModificationTime() {
            return this.modificationTime;
        }
    }

    /* Login has been done with SAM. */
    public static final int SAM = 0;

    /* Login has been done with a SSU credentials xml file. */
    public static final int SSU = 1;

    /**
     * Indicates if no login has been completed since startup or the last logout.
     */

    private static boolean firstTimeLogin = true;

    /**
     * Package-private constructor of the LoginContext object. The fields handling the
     * first time login are initialized.
     */
    LoginContext() {
        // firstTimeLogin and loginRecord are static, so constructing any LoginContext resets them
        // for all instances.
        isJaasInitialized = false;
        isLoggedIn = false;
        firstTimeLogin = true;
        loginRecord = null;
    }

    /**
     * getInstance(boolean) method of the singleton LoginContext object. When a new LoginContext is
     * requested, the method will create a brand new LoginContext object, using the
     * constructor of the LoginContext class.
     */


    public static LoginContext getInstance(boolean newGeneration) {
        // A new generation gives an unshared instance. Its constructor still resets the static
        // firstTimeLogin and loginRecord, which affects every instance, including the singleton.
        if(newGeneration) {
            return new LoginContext();
        }
        return getInstance();
    }


    /**
     * Provides a LoginContext
     *
     * @return the first LoginContext ever created
     */
    public static LoginContext getInstance() {
        // Double-checked locking. It relies on instance being volatile so that other threads never
        // see a partly constructed object.
        if (instance == null) {
            synchronized (LoginContext.class) {
                if (instance == null) {
                    instance = new LoginContext();
                }
            }
        }
        return instance;
    }



    /**
     * isFirstTimeLogin() method of the singleton LoginContext object. When the method is called and
     * returns true, it means this is the first time a user logs in after the tool has been
     * started. When false is returned, the user is logging in for the second time or more after
     * tool startup.
     */
    public static boolean isFirstTimeLogin() {
        return firstTimeLogin;
    }

    /**
     * With no record, SSU is reported, so isSAMLogin() returns false until a SAM login record is
     * set.
     */
    public static int getLoginMode() {
        if(loginRecord == null) {
            return SSU;
        }
        return loginRecord.getLoginMode();
    }


    /**
     * Deletes the SSU credentials file in the credentials directory.
     */
    public void clearCredentialsFile(){
        String credentialsDirectory = System.getProperty(SSU_CREDS_DIR_PROPERTY);
        if (credentialsDirectory == null) {
            credentialsDirectory = DEFAULT_CREDENTIALS_DIRECTORY;
        }
        File SSUCredsFile = new File(credentialsDirectory, SSUCREDENTIALS_XML);
        SSUCredsFile.delete();
    }

    private void loginTextMode(boolean loginUsedCredentials,String username, String password) throws LoginException {
        LoginHandlerTextMode lh = null;
        if(loginUsedCredentials) {
            if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " Creating a login handler for uname+password: " + username + " ********");
            if(username != null) {
                lh = new LoginHandlerTextMode(username, password);
            } else {
                lh = new LoginHandlerTextMode(password);
            }
        }
        else {
            if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " Creating a login handler for file based login");
            lh = new LoginHandlerTextMode();
        }
        try {
            javax.security.auth.login.LoginContext lc = new javax.security.auth.login.LoginContext("ssu", lh);
            lc.login();
            Subject subj = lc.getSubject();
        
            // A subject is required because the credentials are read from its private credentials.
            if (subj == null) {
                if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " Throw login exception because no subject");
                throw(new LoginException("No subject available"));
            }
            credentials = getSubjCredentials(subj);
            jaasContext = lc;
            // The cdb session file is kept only when running on an application server.
            if(Boolean.getBoolean(ONAPPLICATIONSERVER_PROPERTY)) {
                setupCdbFile();
            }

        } catch (FailedLoginException e) {
            log.warning("Failed to login", e);
            if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " Login failed");
            throw(new LoginException("Login failed",e));
        } catch (javax.security.auth.login.LoginException e) {
            log.error("Exception in login !!!", e);
            throw new LoginException("Login failed", e);
        }
    }

    private void autoLogin() throws LoginException {
        // True until a given credentials file is found to exist. While it stays true, login falls
        // back to the username and password system properties.
        boolean loginExceptionEncountered = true;
        //Check if ssu.credsfile is set by the client application
        String givenCredentialsFile = System.getProperty(SSU_CREDENTIALS_FILEPATH_PROPERTY);

        //If the property is set, check if the file exist ant use it
        if(givenCredentialsFile != null) {
            if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " The user has given a credentials file used for login " + givenCredentialsFile);
            File ssuCredFile = new File(givenCredentialsFile);
            if(ssuCredFile.exists()) {
                loginExceptionEncountered = false;
                if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " The credentials file " + givenCredentialsFile + " exists and will be used for login");
                loginTextModeGivenFile(ssuCredFile);
            }
            else {
                if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " The credentials file " + givenCredentialsFile + " does not exist");
            }
        }

        if(loginExceptionEncountered) {
            if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " No credentialsFile specified; try to login using username and password");

            String username = System.getProperty("se.elnolia.security.ssu.slsusername");
            String password = System.getProperty("se.elnolia.security.ssu.slspassword");

            if(username == null || password == null) {
                if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " Login failed because no file and no username/password was specified");
                throw new LoginException("Login failed because no file and no username/password was specified");
            }
            else {
                if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " Try to login using username " + username + " and password ********");
                loginTextModeGivenDataNoRetry(username, password);
            }
        }
    }

    private void setupCdbFile() {
	// setupCdbFile is reached from both login and credential checks. The null guard keeps one cdb
	// file and one touch thread per session.
	if(cdbFile == null) {
	    cdbFile = createCdbFile();
	    touchCdbFileThread = new TouchCdbFileThread();
	    new Thread(touchCdbFileThread).start();
	}
    }




    /**
     * Text mode login with the given user name and password, without retrying on failure.
     * The SSU credentials file is cleared before logging in.
     * @param unameFile the user name, or null to log in with the password only.
     * @param pwd the password.
     */

    public void loginTextModeGivenDataNoRetry(String unameFile, String pwd) throws LoginException {

        if (isLoggedIn) {
            throw new LoginException("Already logged in");
        }
        // The SSU credentials file is deleted before a username and password login, so a stale
        // file cannot supply credentials for it.
        clearCredentialsFile();
		
        // The JAAS configuration is built once per login cycle. Properties changed afterwards take
        // effect only after logout resets the flag.
        if (!isJaasInitialized) {
            setJAASConfiguration(null);
            isJaasInitialized = true;
        }
        loginTextMode(true,unameFile,pwd);
        if(firstTimeLogin)firstTimeLogin = false;
        isLoggedIn = true;
    }

    /**
     * Text mode login using the given credentials file.
     * @param credentialsFile a credentials file, holding all the credentials information.
     */

    public void loginTextModeGivenFile(File credentialsFile) throws LoginException {

        if (isLoggedIn) {
            throw new LoginException("Already logged in");
        }
		
        if (!isJaasInitialized) {
            if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " JAAS is not initialized");
            setJAASConfiguration(credentialsFile);
            isJaasInitialized = true;
        }
        loginTextMode(false,null,null);
        if(firstTimeLogin)firstTimeLogin = false;
        isLoggedIn = true;
    }


    /**
     * Text mode login with a password only.
     * @param pwd the password entered in the textmode login version
     */

    public void loginTextModeSAM(String pwd) throws LoginException {

        if (isLoggedIn) {
            throw new LoginException("Already logged in");
        }
		
        if (!isJaasInitialized) {
            setJAASConfiguration(null);
            isJaasInitialized = true;
        }
        loginTextMode(true,null,pwd);
        if(firstTimeLogin)firstTimeLogin = false;
        isLoggedIn = true;
    }


    /**
     * Records the mode the credentials were fetched with and the modification time of the
     * credentials file, so later checks can tell whether the file has changed since.
     * @param mode, The mode of the login, either SSU=1 or SAM=0.
     * @param modTime, The modification time of the credentials file(either ssu creds file or
     * sam.pbe).
     */

    public void setLoginRecord(int mode,long modTime){
        loginRecord = new CredentialsRecord(mode,modTime);
    }


    /**
     * Precondition: setLoginRecord must have been called first, because loginRecord is
     * dereferenced without a null check.
     */
    public long getModificationTime(){
        return loginRecord.getModificationTime();
    }


    public void setTitle(String title) {
        SSULocalizer.setTitle(title);
    }

    /**
     * Logs a used in by setting the SLS addresses and then logging in.
     */
    public void login(String sourceIP) throws LoginException {
        // The SLS addresses are put into a system property because setJAASConfiguration reads them
        // from there. This only takes effect if JAAS is not yet initialized.
        String sls = SLSAddressReader.getSLSAddresses(sourceIP);
        if (sls!=null) {
	    System.setProperty("se.elnolia.security.ssu.slsurls", sls);
	    log.info("Setting SLS URLs to "+sls);
	    login();
        } else {
	    throw new LoginException("Could not fetch SLS addresse from the node.");
	}
    }

    /**
     * Logs the user in, either automatically (when auto login is enabled) or through a
     * {@link LoginHandler LoginHandler} dialog.
     * @exception LoginException Thrown if the user is not able
     * to login, or the login attempt is cancelled.
     */

    public void login() throws LoginException {

        // An existing login never passes through unchanged: checkCurrentLogin either throws or
        // clears isLoggedIn before a fresh login is attempted.
        if (isLoggedIn) {
            checkCurrentLogin();
        }

        if(isAutoLoginEnabled()) {
            autoLogin();
        }
        else {
            defaultLogin();
        }

        if(firstTimeLogin){
            firstTimeLogin = false;
        }
        isLoggedIn = true;
    }


    /**
     * If the user is already logged in and the credentials are still fine, then no further login is
     * needed. However, if the credentials are expired in case of a SAM credentials, then the user
     * has to fetch a new sam file; in this case another login is needed, this is done by throwing a
     * LoginException. If the credentials are still fine, but not SAM credentials, then the user is
     * set to be logged out and the login process defines if the user was succesfully or
     * unsuccesfully logged in.
     */

    private void checkCurrentLogin() throws LoginException{
        boolean valid = checkCredentials();
        if(valid) {
            throw new LoginException("Already logged in");
        } else if(!valid && getLoginMode() == SAM) {
            JOptionPane.showMessageDialog( null,SSULocalizer.getString("sam_creds_expired")+". "+
                                           SSULocalizer.getString("fetch_new_sam_or_close_appl")+".",null, JOptionPane.PLAIN_MESSAGE);
            throw new LoginException("Login failed because SAM credentials are expired");
        }
        // Only invalid non-SAM credentials fall through here, which clears the flag so the
        // caller's login sequence runs again.
        isLoggedIn = false;
    }


    private boolean isAutoLoginEnabled() {
        return Boolean.getBoolean("se.elnolia.security.ssu.autologin");
    }

    private void defaultLogin() throws LoginException {
        if (!isJaasInitialized) {
            setJAASConfiguration(null);
            isJaasInitialized = true;
        }
		
        try {
            LoginHandler lh = new LoginHandler();
            javax.security.auth.login.LoginContext lc =
                new javax.security.auth.login.LoginContext("ssu", lh);
				
            // Loops until login succeeds, showing a dialog after each FailedLoginException. Any
            // other JAAS LoginException, such as one raised on cancel, leaves the loop through the
            // outer catch.
            while(true) {
                try {
                    lc.login();
                    Subject subj = lc.getSubject();
		
                    if (subj == null) {
                        throw(new LoginException("No subject available"));
                    }
                    credentials = getSubjCredentials(subj);
                    jaasContext = lc;
                    if(Boolean.getBoolean(ONAPPLICATIONSERVER_PROPERTY)) {
                        setupCdbFile();
                    }
                    break;
                } catch (FailedLoginException e) {
                    log.warning("Failed to login", e);
                    JOptionPane.showMessageDialog(null, e.getMessage(), null,
                                                  JOptionPane.ERROR_MESSAGE);
                    //go for a new try
                }
            }
        } catch (javax.security.auth.login.LoginException e) {
            log.error("Exception in login !!!", e);
            throw new LoginException("Login failed", e);
        }
    }

    /**
     * @return true if the user is logged in.
     */
    public boolean isLoggedIn() {
        // Checks the credentials on every call. Once they are found invalid, the flag stays false
        // until the next successful login.
        boolean valid = checkCredentials();
        if(!valid) {
            isLoggedIn = false;
        }
        return isLoggedIn;
    }

    private boolean checkCredentials() {
        boolean valid = false;
        String credentialsDirectory = System.getProperty(SSU_CREDS_DIR_PROPERTY);
        if (credentialsDirectory == null) {
            credentialsDirectory = DEFAULT_CREDENTIALS_DIRECTORY;
        }
        // With no login record, checkCredentials always returns false, so isLoggedIn() reports
        // false until setLoginRecord has been called.
        if(loginRecord != null) {
            File fromFile;
                    
            if(loginRecord.getLoginMode() == SAM)
                fromFile = new File(credentialsDirectory, SAM_PBE);
            else fromFile = new File(credentialsDirectory, SSUCREDENTIALS_XML);
            // The credentials count as valid only if the recorded file is absent or not modified
            // since the login record was taken. A newer file means another login replaced it, so
            // valid stays false and the caller must log in again.
            if((!fromFile.exists()) || (fromFile.exists() && (fromFile.lastModified() <= loginRecord.getModificationTime()))){
                try {
                    CredentialsValidator.checkValidity(credentials);
                    valid = true;
                    if(Boolean.getBoolean(ONAPPLICATIONSERVER_PROPERTY)) {
                        setupCdbFile();
                    }
                } catch (CredentialsException e) {
                    log.info("Credentials are invalid: "+e.getMessage());
                    //cdbfile is not created
                }
            }
        }
        return valid;
    }

    /**
     * Provides an instance of Credentials if available.
     *
     * @return the credentials of the logged in user
     * @throws IllegalStateException if not logged in
     * @throws CredentialsException if not able to provide valid credentials
     */

    public Credentials getCredentials()
        throws IllegalStateException, CredentialsException {
        if (!isLoggedIn){
            if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " The user is not logged in when CSU tries to get the credentials");
            // A credentials request can trigger auto login lazily. Success sets isLoggedIn through
            // the text-mode login methods; any failure surfaces as IllegalStateException.
            if(isAutoLoginEnabled()) {
                if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " MOShell will perform auto login!");
                try {
                    autoLogin();
                } catch (LoginException e) {
                    if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) {
                        System.out.println(new Date().toString() + " An exception when autologin attempted");
                        e.printStackTrace();
                    }
                    throw new IllegalStateException("Not logged in");
                }
            }
            else
                throw new IllegalStateException("Not logged in");
        } 
        return credentials;
    }

    /**
     * This getCredentials method also records the calling application in the cdb file.
     * @param applicationName, the name of the calling object.
     * @return the credentials of the logged in user
     * @throws IllegalStateException if not logged in
     * @throws CredentialsException if not able to provide valid credentials
     */
    public Credentials getCredentials(String applicationName) throws IllegalStateException, CredentialsException{
        if (!isLoggedIn) {
            if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " The user is not logged in when CSU tries to get the credentials");
            if(isAutoLoginEnabled()) {
                if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " MOShell will perform auto login!");
                try {
                    autoLogin();
                } catch (LoginException e) {
                    if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) {
                        System.out.println(new Date().toString() + " An exception when autologin attempted");
                        e.printStackTrace();
                    }
                    throw new IllegalStateException("Not logged in");
                }
            }
            else
                throw new IllegalStateException("Not logged in");
        }
	// Applications are recorded only when a cdb file exists, which happens only with the
	// application server property set.
	if(cdbFile != null) updateCdbFile(applicationName);
        return credentials;
    }

    /**
     * Called explicitly when the application no longer uses its credentials; the application
     * entry is removed from the cdb file.
     * @param applicationName, the name of the calling ojbect.
     * @throws IllegalStateException if not logged in
     */
    public void releaseCredentials(String applicationName) throws IllegalStateException {
        if (!isLoggedIn) {
            throw new IllegalStateException("Not logged in");
        }
        if(cdbFile != null) {
            Properties props = new Properties();
            try {
                FileInputStream f = new FileInputStream(cdbFile);
                props.load(f);
                f.close();
                int appNumber = -1;
                // Only the first entry with a matching name is removed. An application registered
                // twice needs two releases.
                for(int i = 0 ; i < applications.size() ; i++) {
                    ApplicationData data = (ApplicationData) applications.get(i);
                    if(data.getName().equals(applicationName)) {
                        appNumber = data.getNumber();
                        applications.remove(i);
                        break;
                    }
                }
                // The file is rewritten only when an entry was found. The three keys of that
                // number are removed and the rest are stored back in full.
                if(appNumber != -1) {
                    props.remove("appname"+appNumber);
                    props.remove("expirytime"+appNumber);
                    props.remove("starttime"+appNumber);
                    FileOutputStream out = new FileOutputStream(cdbFile);
                    // Properties.store rewrites the whole file, so every remaining entry must have
                    // been loaded first.
                    props.store(out,"cdbfile version 1.0");
                    out.close();
                } else {
                    log.debug("Error updating cdb-file! Application entry not found!");
                }
            } catch (IOException e) {
                log.debug("Error updating cdb-file!",e);
            }
        }
    }

    private File createCdbFile() {
        String hostname = "";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            hostname = "localhost";//fallback when the host name cannot be resolved
        }
        String pid = "";
        Properties props = new Properties();
        props.put("hostname",hostname);
        props.put("pid",pid);
        Long time = new Long(System.currentTimeMillis());
        // The file name is the current time in milliseconds plus ".cdb", placed in the sessions
        // directory under the credentials directory.
        File file = new File(CDB_DIRECTORY + File.separator + time.toString() + ".cdb");
        try {
            File dir = new File(CDB_DIRECTORY);
            // mkdirs creates missing parent directories, so the first session on a host can write
            // its file.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            FileOutputStream out = new FileOutputStream(file);
            props.store(out,"cdbfile version 1.0");
            out.close();
        } catch (IOException e) {
            log.debug("Error updating cdb-file!",e);
        }
        return(file);
    }

    private void updateCdbFile(String applicationName) {
        // Numbers start at 1 and are never reused until logout resets the counter to 0. For
        // example, the second registered application writes appname2, expirytime2 and starttime2.
        // The counter advances even if the file update then fails.
        noOfApps++;
        Properties props = new Properties();
        try {
            // The expiry recorded is the notAfter time of the first certificate in the chain, in
            // epoch milliseconds.
            X509Certificate cert = (X509Certificate)credentials.getCertificateChain()[0];
            Long exptime = new Long(cert.getNotAfter().getTime());
            Long startTime = new Long(System.currentTimeMillis());
            FileInputStream f = new FileInputStream(cdbFile);
            props.load(f);
            f.close();
            props.setProperty("appname"+noOfApps, applicationName);
            props.setProperty("expirytime"+noOfApps, exptime.toString());
            props.setProperty("starttime"+noOfApps, startTime.toString());
            // The in-memory list maps each application name to its key number, so
            // releaseCredentials can find which keys to remove.
            applications.add(new ApplicationData(applicationName, noOfApps));
            FileOutputStream out = new FileOutputStream(cdbFile);
            props.store(out,"cdbfile version 1.0");
            out.close();
	} catch (IOException e) {
            log.debug("Error updating cdb-file!",e);
        }
    }

    /**
     * Returns a unique string-id for the logged in user.
     * @return uniqueIdString a unique string id.
     * @throws IllegalStateException if not logged in
     */


    public String getUniqueID()throws IllegalStateException{
        if (!isLoggedIn) {
            throw new IllegalStateException("Not logged in");
        }
        //the user.name property is used as the id
        String uniqueIdString = System.getProperty("user.name");
        return uniqueIdString;
    }



    /**
     * Logs out of the JAAS framework.
     */
    public void logout() throws LoginException {
        if (!isLoggedIn) {
            //already logged out
            throw new IllegalStateException("Not logged in");
        }
        // The cdb cleanup depends on the property at logout time. If the property changes after
        // login, the touch thread and file are left in place.
        if(Boolean.getBoolean(ONAPPLICATIONSERVER_PROPERTY)) {
            if(touchCdbFileThread != null)
                touchCdbFileThread.shutdown();
            if(cdbFile != null)
                cdbFile.delete();
            cdbFile = null;
            noOfApps = 0;
        }
        if (jaasContext != null) {
            // JAAS is reset only when a JAAS context exists, so the next login rebuilds the
            // configuration from the current system properties.
            isJaasInitialized = false;

            try {
                jaasContext.logout();
                jaasContext = null;
            } catch (javax.security.auth.login.LoginException e) {
                throw(new LoginException("Logout failed", e));
            }
        }
        isLoggedIn = false;
        //reinitialise first time login variable
        firstTimeLogin = true;
    }


    /**
     * Sets the Jaas configuration have to reset the configuration the (for example) setup the
     * NMFile and SSUFile in case of a new host.
     */
    private void setJAASConfiguration(File gatewayCredentialsFile) throws LoginException {

        String sourceDir = System.getProperty(SSU_CREDS_DIR_PROPERTY);
        if (sourceDir == null) {
            sourceDir = DEFAULT_CREDENTIALS_DIRECTORY;
        }

        File nmFile;

        if(gatewayCredentialsFile == null) {
            if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " No credentials file specified; using credentials directory and ssucredentials.xml");
            nmFile =  new File(sourceDir, SSUCREDENTIALS_XML);
        }else {
            if(Boolean.getBoolean("se.elnolia.security.ssu.autologindebug")) System.out.println(new Date().toString() + " Using the specified credentials file " + gatewayCredentialsFile.getAbsolutePath());
            nmFile =  gatewayCredentialsFile;
        }

        options = new HashMap();

        String timeoutVal = System.getProperty("se.elnolia.security.ssu.slstimeout",
                                               "10");

        // new Integer throws NumberFormatException if the timeout property is not a decimal
        // integer. The default is 10.
        Integer slsTimeout = new Integer(timeoutVal);
        log.config("SLS Timeout set to " + slsTimeout);

        URL[] urlsToUse = new URL[0];
        String slsUrlsProp = System.getProperty("se.elnolia.security.ssu.slsurls");
        //support for failover SLS addresses; "multiple SLS addresses, seperated by ,"
        if (slsUrlsProp != null) {
            StringTokenizer st = new StringTokenizer(slsUrlsProp, ",");
            urlsToUse = new URL[st.countTokens()];
            int i = 0;
            while (st.hasMoreTokens()) {
                try {
                    urlsToUse[i++] = new URL(st.nextToken());
                } catch (MalformedURLException e) {
                    throw new LoginException(
                        "Malformed SLS URL format specified: " + slsUrlsProp, e);
                }
            }
            // SLSURLs and SLSTimeout are set only when the property is present, so later readers
            // must allow a null SLSURLs.
            options.put("SLSURLs", urlsToUse);
            options.put("SLSTimeout", slsTimeout);
        } 
        // SAMFile is offered to the login modules only if sam.pbe exists at configuration time.
        File samFile = new File(sourceDir, SAM_PBE);
        if(samFile.exists()) {
            options.put("SAMFile",samFile);
        }
        options.put("NMFile", nmFile);
        // Configuration.setConfiguration replaces the JAAS configuration for the whole JVM, not
        // just this context.
        Configuration.setConfiguration(new SlsConfiguration(options));
    }

	
    private Credentials getSubjCredentials(Subject subj) throws LoginException {
        Set creds = subj.getPrivateCredentials(Credentials.class);
		
        // Exactly one Credentials instance is required. Zero or several are treated as a failed
        // login.
        if (creds.size() != 1) {
            throw new LoginException("Wrong number of private credentials for " +
                                     subj);
        }
        return ((Credentials) creds.iterator().next());
    }

    /**
     * Returns the logged in user
     */
    public String getLoggedInUser() throws IllegalStateException {
        if (!isLoggedIn()) {
            throw new IllegalStateException("Not logged in!");
        } else {
            return System.getProperty(SSU_USER_NAME);
        }
    }

    /**
     * Checks whether a user can log in, uses SLS
     */
    public boolean checkPassword(String username, String password)
        throws LoginException, IllegalStateException {
        if (!isLoggedIn()) {
            throw new IllegalStateException("User is not logged in!");
        }
        // The comparison ignores case. username must be non-null.
        if (!username.equalsIgnoreCase(getLoggedInUser())) {
            throw new LoginException(
                "Username is not the same as the logged in user");
        }
        if (!isJaasInitialized) {
            setJAASConfiguration(null);
            isJaasInitialized = true;
        }
        // options is filled by setJAASConfiguration, which the preceding block makes sure has run
        // at least once.
        File nmFile = (File) options.get("NMFile");
        URL[] slsURLs = (URL[]) options.get("SLSURLs");
        SLSProxy proxy = new SLSProxy(slsURLs, nmFile, ssuPwd);
        try {
            return proxy.authenticateUser(username, password.toCharArray());
        } catch (javax.security.auth.login.LoginException e) {
            // Any JAAS failure during authentication is reported as a wrong password, not
            // rethrown.
            return false;
        }
    }


    public boolean isNodeSecure(String host) {
        return CorbaSecurityReader.isNodeSecure(host);
    }


    public boolean isSAMLogin() throws IllegalStateException {
        if (!isLoggedIn()) {
            throw new IllegalStateException("No user logged in yet!");
        }
        // Any mode other than SSU counts as SAM.
        return getLoginMode() != SSU; 

    }

    public List getCredentialsFilePaths() {
        ArrayList paths = new ArrayList();
        String ssuCredProp
            = System.getProperty(SSU_CREDENTIALS_FILEPATH_PROPERTY);
        if (ssuCredProp != null) {
            File ssuCredsFile = new File(ssuCredProp);
            if (ssuCredsFile.exists()) {
                paths.add(ssuCredProp);
            }
        }
        String credsDirPath = getCredentialsFileDir();
        File ssuCreds = new File(credsDirPath, SSUCREDENTIALS_XML);
        if (ssuCreds.exists()) {
            // contains compares strings, so the property value is treated as a duplicate only when
            // it is spelled exactly as the absolute path.
            if (!paths.contains(ssuCreds.getAbsolutePath())) {
                paths.add(ssuCreds.getAbsolutePath());
            }
        }
        File samFile = new File(credsDirPath, SAM_PBE);
        if (samFile.exists()) {
            paths.add(samFile.getAbsolutePath());
        }
        return paths;
    }

    String getCredentialsFileDir() {
        String sourceDir = System.getProperty(SSU_CREDS_DIR_PROPERTY);
        if (sourceDir == null) {
            return DEFAULT_CREDENTIALS_DIRECTORY;
        } else {
            return sourceDir;
        }
    }

    /**
     * Periodically updates the modification time of the cdb file while the session is active.
     */
    class TouchCdbFileThread implements Runnable {
        private volatile boolean stopped = false;

        public void run() {
            while(!stopped) {
                try {
                    synchronized(this) {
                        // stopped is rechecked while holding the monitor, so a shutdown that
                        // happens just before the wait is not missed. Otherwise the thread sleeps
                        // up to THREAD_SLEEP_TIME, 300000 ms (five minutes), between touches.
                        if(!stopped) this.wait(THREAD_SLEEP_TIME);
                    }
                } catch (InterruptedException e) {
                    // ignored; the stop flag is checked on the next iteration
                }
                // The field is read once into a local, so a logout setting it to null between the
                // check and the use cannot cause a NullPointerException.
                File file = cdbFile;
                if(file != null) {
                    file.setLastModified(System.currentTimeMillis());
                }
            }
        }

        /**
         * notify requires holding this object's monitor, so shutdown is synchronized on the same
         * object run waits on.
         */
        synchronized void shutdown() {
            stopped = true;
            this.notify();
        }
    }

    /**
     * Links an application name to the number suffix of its keys in the cdb file.
     */
    class ApplicationData {
        private String appname;
        private int number;

        ApplicationData(String appname, int number) {
            this.appname = appname;
            this.number = number;
        }

        String getName() {
            return appname;
        }

        int getNumber() {
            return number;
        }
    }
}
