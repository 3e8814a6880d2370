package se.elnolia.security.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.Subject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.elnolia.security.login.login.SlsSupport;
import se.elnolia.security.login.textmode.LoginHandlerTextMode;
import sls.SlsStandIn;

/**
 * The text mode logins and the session, through the SLS stand-in.
 */
class LoginContextTest {

    private static SlsStandIn sls;

    private static final SSLSocketFactory JVM_DEFAULT = HttpsURLConnection.getDefaultSSLSocketFactory();

    private final LoginServices services = LoginServicesFactory.getLoginServices();

    @TempDir
    File credsDir;

    @BeforeAll
    static void startSls() throws Exception {
        sls = SlsSupport.startSls();
    }

    @AfterAll
    static void stopSls() {
        sls.stop();
    }

    @BeforeEach
    void setCredentialsDirectory() {
        System.setProperty("se.elnolia.security.ssu.credsdir", credsDir.getPath());
    }

    @AfterEach
    void logout() throws Exception {
        if (services.isLoggedIn()) {
            services.logout();
        }
    }

    private File ssuCredentials() {
        return new File(credsDir, "ssucredentials.xml");
    }

    @Test
    void networkLoginStoresEncryptedCredentials() throws Exception {
        assertThrows(LoginException.class, () -> services.loginTextModeGivenDataNoRetry("alice", "wrong"));
        assertFalse(services.isLoggedIn());

        services.loginTextModeGivenDataNoRetry("alice", "secret");
        assertTrue(services.isLoggedIn());
        assertFalse(services.isSAMLogin());
        assertEquals("alice", services.getLoggedInUser());
        X509Certificate certificate = (X509Certificate) services.getCredentials().getCertificateChain()[0];
        assertTrue(certificate.getSubjectX500Principal().getName().contains("CN=alice"));
        assertEquals("elnolia.se", services.getCredentials().getProperties().getProperty("se.elnolia.security.sls.domain"));
        assertTrue(Files.readString(ssuCredentials().toPath()).contains("-----BEGIN ENCRYPTED PRIVATE KEY-----"));
        assertThrows(LoginException.class, () -> services.loginTextModeSAM("secret"));
        // the SLS's certificate is taken on the library's connections only
        assertSame(JVM_DEFAULT, HttpsURLConnection.getDefaultSSLSocketFactory());
    }

    @Test
    void jaasLogoutTakesTheCredentialsOffTheSubject() throws Exception {
        services.loginTextModeGivenDataNoRetry("alice", "secret");
        // the library's JAAS configuration, with a subject of the caller's
        Subject subject = new Subject();
        javax.security.auth.login.LoginContext jaas
            = new javax.security.auth.login.LoginContext("ssu", subject, new LoginHandlerTextMode("alice", "secret"));
        jaas.login();
        assertEquals(1, subject.getPrivateCredentials().size());
        jaas.logout();
        assertTrue(subject.getPrincipals().isEmpty());
        assertTrue(subject.getPrivateCredentials().isEmpty());
        assertTrue(subject.getPublicCredentials().isEmpty());
    }

    @Test
    void loginFromStoredFile() throws Exception {
        services.loginTextModeGivenDataNoRetry("bob", "builder");
        services.logout();
        Path stored = Files.move(ssuCredentials().toPath(), credsDir.toPath().resolve("stored.xml"));

        services.loginTextModeGivenFile(stored.toFile());
        assertTrue(services.isLoggedIn());
        assertEquals("bob", services.getLoggedInUser());
    }

    @Test
    void standAloneLoginFromSamPbe() throws Exception {
        SlsSupport.fetchSam(sls, "alice", "secret", credsDir);
        assertThrows(LoginException.class, () -> services.loginTextModeSAM("wrong"));

        services.loginTextModeSAM("secret");
        assertTrue(services.isSAMLogin());
        assertEquals("alice", services.getLoggedInUser());
    }

    @Test
    void session() throws Exception {
        assertThrows(IllegalStateException.class, () -> services.getCredentials("appA"));
        services.loginTextModeGivenDataNoRetry("alice", "secret");
        assertTrue(services.checkPassword("alice", "secret"));
        assertFalse(services.checkPassword("alice", "wrong"));
        assertThrows(LoginException.class, () -> services.checkPassword("bob", "builder"));
        // off the application server nothing is recorded
        assertSame(services.getCredentials(), services.getCredentials("appA"));
        assertEquals(Arrays.asList(ssuCredentials().getAbsolutePath()), services.getCredentialsFilePaths());
        SlsSupport.fetchSam(sls, "alice", "secret", credsDir);
        assertEquals(2, services.getCredentialsFilePaths().size());

        // a newer ssucredentials.xml ends the session
        ssuCredentials().setLastModified(ssuCredentials().lastModified() + 10000);
        assertFalse(services.isLoggedIn());
        services.loginTextModeGivenDataNoRetry("bob", "builder");
        assertEquals("bob", services.getLoggedInUser());

        services.logout();
        assertThrows(IllegalStateException.class, () -> services.getLoggedInUser());
        services.loginTextModeGivenDataNoRetry("alice", "secret");
        assertTrue(services.isLoggedIn());
    }
}
