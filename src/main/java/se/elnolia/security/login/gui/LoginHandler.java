package se.elnolia.security.login.gui;

import java.awt.GridLayout;
import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.ConfirmationCallback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import se.elnolia.security.login.SSULocalizer;

/**
 * LoginHandler provides the JAAS login prompt as a modal Swing dialog. It
 * handles the callback sets of the login module: name, password and
 * confirmation, optionally with the login modes to choose from; or password
 * and confirmation alone for stand alone login.
 */
public class LoginHandler implements CallbackHandler {

    /**
     * Shows the login dialog and fills in the callbacks. OK sets the name, the
     * password, the chosen login mode and ConfirmationCallback.OK; Cancel or
     * closing the dialog sets ConfirmationCallback.CANCEL.
     *
     * @param callbacks the callbacks of the login module
     * @throws UnsupportedCallbackException if the set of callbacks is not
     * one of the login module's
     */
    public void handle(Callback[] callbacks)
        throws IOException, UnsupportedCallbackException {

        if (callbacks.length < 2 || callbacks.length > 4) {
            throw new UnsupportedCallbackException(null, "Unsupported number of callbacks: " + callbacks.length);
        }
        // the password comes first in stand alone login, after the name otherwise
        int passwordIndex = callbacks.length == 2 ? 0 : 1;
        for (int i = 0; i < callbacks.length; i++) {
            Class expected = i < passwordIndex ? NameCallback.class
                : (i == passwordIndex ? PasswordCallback.class : ConfirmationCallback.class);
            if (!expected.isInstance(callbacks[i])) {
                throw new UnsupportedCallbackException(callbacks[i]);
            }
        }
        NameCallback nameCallback = passwordIndex == 1 ? (NameCallback) callbacks[0] : null;
        PasswordCallback passwordCallback = (PasswordCallback) callbacks[passwordIndex];
        ConfirmationCallback confirmationCallback = (ConfirmationCallback) callbacks[passwordIndex + 1];

        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        JTextField nameField = new JTextField(15);
        if (nameCallback != null) {
            panel.add(new JLabel(nameCallback.getPrompt()));
            panel.add(nameField);
        }
        JPasswordField passwordField = new JPasswordField(15);
        panel.add(new JLabel(passwordCallback.getPrompt()));
        panel.add(passwordField);
        ConfirmationCallback optionsCallback = null;
        JComboBox modes = null;
        if (callbacks.length == 4) {
            optionsCallback = (ConfirmationCallback) callbacks[3];
            modes = new JComboBox(optionsCallback.getOptions());
            modes.setSelectedIndex(optionsCallback.getDefaultOption());
            panel.add(new JLabel(optionsCallback.getPrompt()));
            panel.add(modes);
        }

        int choice = JOptionPane.showConfirmDialog(null, panel, SSULocalizer.getTitle(),
                                                   JOptionPane.OK_CANCEL_OPTION,
                                                   JOptionPane.PLAIN_MESSAGE);
        if (choice != JOptionPane.OK_OPTION) {
            confirmationCallback.setSelectedIndex(ConfirmationCallback.CANCEL);
            return;
        }
        if (nameCallback != null) {
            nameCallback.setName(nameField.getText());
        }
        passwordCallback.setPassword(passwordField.getPassword());
        if (optionsCallback != null) {
            optionsCallback.setSelectedIndex(modes.getSelectedIndex());
        }
        confirmationCallback.setSelectedIndex(ConfirmationCallback.OK);
    }
}
