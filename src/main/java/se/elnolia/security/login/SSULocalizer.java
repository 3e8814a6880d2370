package se.elnolia.security.login;

import java.util.ResourceBundle;

/**
 * Provides the message and prompt texts of the login, and the title of the
 * login dialog.
 */
public class SSULocalizer {

    private static final ResourceBundle bundle
        = ResourceBundle.getBundle("se.elnolia.security.login.messages");

    private static String title = "Login";

    /**
     * Returns the text for the given key.
     * @param key the key of the text
     * @return the localized text
     */
    public static String getString(String key) {
        return bundle.getString(key);
    }

    /**
     * Sets the title of the login dialog.
     * @param aTitle the title
     */
    public static void setTitle(String aTitle) {
        title = aTitle;
    }

    /**
     * Returns the title of the login dialog.
     * @return the title
     */
    public static String getTitle() {
        return title;
    }
}
