package se.elnolia.security.login;

/**
 * Hands out the login services of the application.
 */
public class LoginServicesFactory {

    /**
     * Provides the login services.
     *
     * @return the LoginContext singleton
     */
    public static LoginServices getLoginServices() {
        return LoginContext.getInstance();
    }
}
