package se.elnolia.security.login.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Test helper: finds the dialog on the screen and works it as a user would.
 */
public class Dialogs {

    /** Waits for a dialog to show and returns it. */
    public static JDialog waitForDialog() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isShowing()) {
                    return (JDialog) window;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("No dialog was shown");
    }

    /** @return the message of the dialog's option pane */
    public static String message(JDialog dialog) {
        return String.valueOf(find(dialog, JOptionPane.class).get(0).getMessage());
    }

    /** Types the name, when asked for, and the password, and chooses the login mode, when offered. */
    public static void fill(JDialog dialog, String name, String password, int mode) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (JTextField field : find(dialog, JTextField.class)) {
                field.setText(field instanceof JPasswordField ? password : name);
            }
            for (JComboBox modes : find(dialog, JComboBox.class)) {
                modes.setSelectedIndex(mode);
            }
        });
    }

    /** Clicks the dialog's button with the text. */
    public static void click(JDialog dialog, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (AbstractButton button : find(dialog, AbstractButton.class)) {
                if (text.equals(button.getText())) {
                    button.doClick();
                    return;
                }
            }
            throw new AssertionError("No button " + text);
        });
    }

    /** Closes the dialog's window. */
    public static void close(JDialog dialog) throws Exception {
        SwingUtilities.invokeAndWait(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
    }

    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents()) {
            if (type.isInstance(component)) {
                found.add(type.cast(component));
            }
            if (component instanceof Container) {
                found.addAll(find((Container) component, type));
            }
        }
        return found;
    }
}
