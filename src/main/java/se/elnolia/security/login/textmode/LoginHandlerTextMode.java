package se.elnolia.security.login.textmode;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/** 
 * LoginHandler provides a default JAAS login prompt in the text mode.
 */
public class LoginHandlerTextMode implements CallbackHandler {
    
    // For batch login.    
    private String defaultUsername=null;
    private String defaultPassword=null;

    
    /**
     * Creates a new instance of LoginHandlerTextMode
     */
    public LoginHandlerTextMode() {
        // Default constructor. For normal console login.
    }
    
    /**
     * Creates a new instance of LoginHandlerTextMode  
     * for user default login.The user name is "".
     */
    public LoginHandlerTextMode(String password) {
        // Constructor for batch default login.
        defaultUsername="";
        // An empty user name makes handle select index 1 on the fourth callback, when there is
        // one.
        defaultPassword=password;        
    }
    
    /**
     * Creates a new instance of LoginHandlerTextMode    
     * for batch login. Where user and password are known.
     */
    public LoginHandlerTextMode(String username, String password) {
        // Constructor for batch default login.
        defaultUsername=username;
        defaultPassword=password;                
    }


    /**
     * Handles the callbacks passed as argument.
     * Fills in the default username and password, if set, and selects
     * the matching confirmation option.
     *
     * @param callbacks The array of callbacks passed as argument by the
     * LoginModule of the JAAS authentication schem used.
     *
     * @throws java.io.IOException Not thrown. Needed for implementing the 
     * method.
     * 
     * @throws javax.security.auth.callback.UnsupportedCallbackException Thrown 
     * if one of the callbacks is not recognized. Also thrown if the wrong
     * number of arguments to the handler is detected.
     */
    public void handle(Callback[] callbacks)
        throws IOException, UnsupportedCallbackException {
        
        // A login module must pass exactly three callbacks (name, password, confirmation) or four,
        // with a second confirmation last. No single callback is at fault for a wrong count, so
        // null is passed.
        if (callbacks.length != 3 && callbacks.length != 4) {
            throw new UnsupportedCallbackException(null);
        }
    
        if (!(callbacks[0] instanceof NameCallback))
            throw new UnsupportedCallbackException(callbacks[0]);
        if (!(callbacks[1] instanceof PasswordCallback))
            throw new UnsupportedCallbackException(callbacks[1]);
        if (!(callbacks[2] instanceof ConfirmationCallback))
            throw new UnsupportedCallbackException(callbacks[2]);
        if (callbacks.length > 3 && !(callbacks[3] instanceof ConfirmationCallback))
            throw new UnsupportedCallbackException(callbacks[3]);
                
   
    
        
        PasswordCallback passwordCallback = (PasswordCallback) callbacks[1];
        NameCallback nameCallback = (NameCallback) callbacks[0];
        ConfirmationCallback confirmationCallback =(ConfirmationCallback) callbacks[2];        
    
        // A null or empty password falls through to the interactive branch, which selects CANCEL.
        if (defaultPassword != null && defaultPassword.length()!=0) {
            
            // For batch default login, without user prompt. 
            // Don't change the following order of operations.
            
            // Check if local login must be forced.
            // The empty string indicated local login.
            if((defaultUsername == null || defaultUsername.length()==0)&& callbacks.length==4){
                ((ConfirmationCallback) callbacks[3]).setSelectedIndex(1);
            }
            // Both fields are read here before being cleared below; clearing first would pass a
            // null name and fail on the password.
            nameCallback.setName(defaultUsername);
            passwordCallback.setPassword(defaultPassword.toCharArray());
            // Defaults are used once only. A second call, such as a retry after a rejected login,
            // selects CANCEL instead of resending the same credentials.
            defaultUsername=null;
            defaultPassword=null;
            // OK is selected only after name and password are filled in.
            confirmationCallback.setSelectedIndex(ConfirmationCallback.OK);
    
        } else {
            
            // Normal interactive login by user.
            confirmationCallback.setSelectedIndex(ConfirmationCallback.CANCEL);
    
        }
    }
        
}
