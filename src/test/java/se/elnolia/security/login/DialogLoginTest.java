package se.elnolia.security.login;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.elnolia.security.login.gui.Dialogs;
import se.elnolia.security.login.login.SlsSupport;
import sls.SlsStandIn;

/**
 * Login through the Swing dialog, under an X server, through the SLS stand-in.
 */
class DialogLoginTest {

    private final LoginServices services = LoginServicesFactory.getLoginServices();

    private final AtomicReference<Exception> failure = new AtomicReference<>();

    @TempDir
    File credsDir;

    private Thread loginInBackground() {
        failure.set(null);
        Thread thread = new Thread(() -> {
            try {
                services.login();
            } catch (Exception e) {
                failure.set(e);
            }
        });
        thread.start();
        return thread;
    }

    private void answer(String name, String password, int mode, String button) throws Exception {
        JDialog dialog = Dialogs.waitForDialog();
        Dialogs.fill(dialog, name, password, mode);
        Dialogs.click(dialog, button);
    }

    @Test
    void dialogLoginRetriesOnWrongPasswordAndFallsBackToStandAlone() throws Exception {
        SlsStandIn sls = SlsSupport.startSls();
        System.setProperty("se.elnolia.security.ssu.credsdir", credsDir.getPath());
        SlsSupport.fetchSam(sls, "alice", "secret", credsDir);

        Thread login = loginInBackground();
        answer("alice", "secret", 0, "Cancel");
        login.join(20000);
        assertInstanceOf(LoginException.class, failure.get());

        login = loginInBackground();
        answer("alice", "wrong", 0, "OK");
        JDialog error = Dialogs.waitForDialog();
        assertEquals("Wrong username or password", Dialogs.message(error));
        Dialogs.click(error, "OK");
        answer("alice", "secret", 0, "OK");
        login.join(20000);
        assertNull(failure.get());
        assertEquals("alice", services.getLoggedInUser());
        assertTrue(new File(credsDir, "ssucredentials.xml").isFile());

        services.logout();
        sls.stop();
        login = loginInBackground();
        JDialog message = Dialogs.waitForDialog();
        assertTrue(Dialogs.message(message).startsWith(SSULocalizer.getString("sls_not_responding")));
        Dialogs.click(message, "OK");
        answer(null, "secret", 0, "OK");
        login.join(20000);
        assertNull(failure.get());
        assertTrue(services.isSAMLogin());
    }
}
