package se.elnolia.security.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.elnolia.security.login.login.SlsSupport;
import sls.SlsStandIn;

/**
 * Auto login from system properties, through the SLS stand-in.
 */
class AutoLoginTest {

    @TempDir
    File credsDir;

    @Test
    void autoLoginWithUserNameAndPasswordThenWithStoredFile() throws Exception {
        SlsStandIn sls = SlsSupport.startSls();
        System.setProperty("se.elnolia.security.ssu.credsdir", credsDir.getPath());
        System.setProperty("se.elnolia.security.ssu.autologin", "true");
        LoginServices services = LoginServicesFactory.getLoginServices();

        assertThrows(LoginException.class, () -> services.login());

        System.setProperty("se.elnolia.security.ssu.slsusername", "alice");
        System.setProperty("se.elnolia.security.ssu.slspassword", "secret");
        services.login();
        assertEquals("alice", services.getLoggedInUser());
        services.logout();
        // getCredentials logs in by itself
        assertNotNull(services.getCredentials());
        assertTrue(services.isLoggedIn());
        services.logout();
        sls.stop();

        File stored = new File(credsDir, "stored.xml");
        Files.copy(new File(credsDir, "ssucredentials.xml").toPath(), stored.toPath());
        System.clearProperty("se.elnolia.security.ssu.slsusername");
        System.setProperty("se.elnolia.security.ssu.ssucredentialfile", stored.getPath());
        services.login();
        assertEquals("alice", services.getLoggedInUser());
        assertFalse(services.isSAMLogin());
    }
}
