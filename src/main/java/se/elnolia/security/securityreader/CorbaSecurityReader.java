package se.elnolia.security.securityreader;

import java.io.IOException;
import java.util.Properties;

import se.elnolia.security.login.Log;
import se.elnolia.security.sls.HttpClient;

/**
 * The objective of this class is to provide
 * method for investigating corba security of remote node(s)
 * This is done by reading corbasecurity file
 * from the remote node over http.
 */
public class CorbaSecurityReader {

    private static final String SECURITY_FILE="/cello/corbasecurity";
    private static final String SECURITY_PROPERTY="CorbaSecurity";

    /**
     * Return true if remote node enforces corba security
     */
    public static boolean isNodeSecure(String node) {

        // Contruct url that contains how to get corsecurity file.
        StringBuffer urlSpec = new StringBuffer("http://").append(node).append(SECURITY_FILE);
        Log.getInstance().debug("Reading corbasecurity file from: "+urlSpec);

        // init properties
        Properties prop = new Properties();

        // Get corbasecurity file from remote node and load in to properties table
        try{
            HttpClient httpClient = new HttpClient(urlSpec.toString());
            // A read or HTTP failure is caught below and also gives false, so callers never see an
            // exception.
            prop.load(httpClient.getInputStream());
            
            // Get property CorbaSecurity from the table
            String ans=prop.getProperty(SECURITY_PROPERTY);

            // If null, the property is missing from the file
            if(ans==null)
                {
                    Log.getInstance().warning("Property "+SECURITY_PROPERTY+" not found ");
                    return false;
                }
            // Only "ON", in any case, means secure. Any other value gives false.
            return "ON".equalsIgnoreCase(ans);
        } catch (IOException e) {
            Log.getInstance().warning("Could not get read corba security file from "+node, e);
            return false;
        }
    }
}
