package se.elnolia.security.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import se.elnolia.security.login.login.SlsSupport;
import sls.SlsStandIn;

/**
 * The session's cdb file on an application server, through the SLS stand-in.
 */
class ApplicationServerTest {

    private static Properties load(File file) throws Exception {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    @Test
    void cdbFileRecordsTheApplications() throws Exception {
        // the sessions folder lies under user.home, read when LoginContext is loaded
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("se.elnolia.security.onapplicationserver", "true");
        System.setProperty("se.elnolia.security.ssu.credsdir", new File(home, "creds").getPath());
        SlsStandIn sls = SlsSupport.startSls();
        LoginServices services = LoginServicesFactory.getLoginServices();

        services.loginTextModeGivenDataNoRetry("alice", "secret");
        File sessions = new File(home, "Ericsson/OMSec/sessions");
        File[] cdbFiles = sessions.listFiles();
        assertEquals(1, cdbFiles.length);
        assertTrue(cdbFiles[0].getName().endsWith(".cdb"));
        Properties cdb = load(cdbFiles[0]);
        assertTrue(cdb.containsKey("hostname") && cdb.containsKey("pid"));

        X509Certificate certificate = (X509Certificate) services.getCredentials("appA").getCertificateChain()[0];
        services.getCredentials("appB");
        cdb = load(cdbFiles[0]);
        assertEquals("appA", cdb.getProperty("appname1"));
        assertEquals("appB", cdb.getProperty("appname2"));
        assertEquals(String.valueOf(certificate.getNotAfter().getTime()), cdb.getProperty("expirytime1"));
        assertTrue(cdb.containsKey("starttime2"));

        services.releaseCredentials("appA");
        cdb = load(cdbFiles[0]);
        assertNull(cdb.getProperty("appname1"));
        assertNull(cdb.getProperty("expirytime1"));
        assertNull(cdb.getProperty("starttime1"));
        assertEquals("appB", cdb.getProperty("appname2"));

        services.logout();
        assertFalse(cdbFiles[0].exists());

        // the next session, from the stored file, has a cdb file of its own
        services.login();
        services.getCredentials("appB");
        cdbFiles = sessions.listFiles();
        assertEquals(1, cdbFiles.length);
        assertEquals("appB", load(cdbFiles[0]).getProperty("appname1"));
        services.logout();
        sls.stop();
    }
}
