import java.security.cert.X509Certificate;

import se.elnolia.security.login.LoginServices;
import se.elnolia.security.login.LoginServicesFactory;

/**
 * The README's example: logs in, with the login dialog or, when
 * se.elnolia.security.ssu.autologin is true, automatically; prints the
 * logged in user and the subject of the user's certificate; logs out.
 */
public class LoginExample {

    /**
     * Runs the example.
     * @param args not used
     */
    public static void main(String[] args) throws Exception {
        LoginServices services = LoginServicesFactory.getLoginServices();
        services.login();
        X509Certificate certificate = (X509Certificate) services.getCredentials().getCertificateChain()[0];
        System.out.println("Logged in user: " + services.getLoggedInUser());
        System.out.println("Certificate subject: " + certificate.getSubjectX500Principal().getName());
        services.logout();
    }
}
