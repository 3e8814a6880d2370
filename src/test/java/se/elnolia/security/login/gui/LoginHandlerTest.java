package se.elnolia.security.login.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.TextOutputCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JDialog;

import org.junit.jupiter.api.Test;

import se.elnolia.security.login.SSULocalizer;

class LoginHandlerTest {

    private final PasswordCallback password = new PasswordCallback("Password: ", false);

    private final ConfirmationCallback confirmation = new ConfirmationCallback(
        ConfirmationCallback.INFORMATION, ConfirmationCallback.OK_CANCEL_OPTION, ConfirmationCallback.OK);

    private Thread handle(Callback[] callbacks, AtomicReference<Exception> failure) {
        Thread thread = new Thread(() -> {
            try {
                new LoginHandler().handle(callbacks);
            } catch (Exception e) {
                failure.set(e);
            }
        });
        thread.start();
        return thread;
    }

    @Test
    void okSetsNamePasswordModeAndOk() throws Exception {
        NameCallback name = new NameCallback("User name: ");
        ConfirmationCallback modes = new ConfirmationCallback("Login mode", ConfirmationCallback.INFORMATION,
                                                              new String[] { "Network mode", "Stand alone mode" }, 0);
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread thread = handle(new Callback[] { name, password, confirmation, modes }, failure);
        JDialog dialog = Dialogs.waitForDialog();
        assertEquals(SSULocalizer.getTitle(), dialog.getTitle());
        Dialogs.fill(dialog, "alice", "secret", 1);
        Dialogs.click(dialog, "OK");
        thread.join(10000);
        assertNull(failure.get());
        assertEquals("alice", name.getName());
        assertArrayEquals("secret".toCharArray(), password.getPassword());
        assertEquals(1, modes.getSelectedIndex());
        assertEquals(ConfirmationCallback.OK, confirmation.getSelectedIndex());
    }

    @Test
    void closingTheStandAloneDialogSetsCancel() throws Exception {
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread thread = handle(new Callback[] { password, confirmation }, failure);
        Dialogs.close(Dialogs.waitForDialog());
        thread.join(10000);
        assertNull(failure.get());
        assertEquals(ConfirmationCallback.CANCEL, confirmation.getSelectedIndex());
    }

    @Test
    void otherCallbackSetsAreUnsupported() {
        LoginHandler handler = new LoginHandler();
        assertThrows(UnsupportedCallbackException.class, () -> handler.handle(new Callback[] { password }));
        assertThrows(UnsupportedCallbackException.class, () -> handler.handle(
            new Callback[] { new TextOutputCallback(TextOutputCallback.INFORMATION, "hi"), password, confirmation }));
    }
}
