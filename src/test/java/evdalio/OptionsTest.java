/*
 * Checks that options applied in the Options form survive a restart of the MIDlet, and that
 * Defaults resets the notification flags. The phone has no chat server, so every start brings a
 * connection-lost alert that must be dismissed before the menu can be used. The restart goes
 * through the main menu's Exit and then starts the MIDlet again with the same home directory, so
 * only what the MIDlet itself saved can carry the choices over.
 */
package evdalio;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Options: apply, defaults and their survival of a restart. */
public class OptionsTest {
    private static final int OPTIONS = 3;

    /**
     * The group is found by its label rather than its position, and the test fails if no item has
     * that label.
     */
    private static ChoiceGroup group(Form options, String label) {
        for (int i = 0; i < options.size(); i++)
            if (label.equals(options.get(i).getLabel()))
                return (ChoiceGroup) options.get(i);
        throw new AssertionError("no " + label);
    }

    @Test
    public void appliedOptionsSurviveARestartAndDefaultsResetTheNotifications() throws Exception {
        Phone phone = new Phone().start();
        phone.login("alice", "secret1");
        phone.dismiss(); // no chat server in this test: the connection-lost alert
        phone.mainMenu(OPTIONS);
        Form options = phone.awaitScreen(Form.class, "Options");
        ChoiceGroup notifications = group(options, "Notifications");
        // Both notification flags start out set; the test clears the first one.
        assertArrayEquals(new boolean[] { true, true }, selected(notifications));
        notifications.setSelectedFlags(new boolean[] { false, true });
        // The first choice of each of these two groups is selected before Apply.
        group(options, "Voice").setSelectedIndex(0, true);
        group(options, "Max transfer size").setSelectedIndex(0, true);
        phone.command("Apply");
        phone.awaitChat();

        phone.restart();
        phone.awaitChat();
        // The new start brings the connection-lost alert again.
        phone.dismiss();
        phone.mainMenu(OPTIONS);
        // The form and its groups are fetched again because the restart builds new screens.
        options = phone.awaitScreen(Form.class, "Options");
        notifications = group(options, "Notifications");
        assertArrayEquals(new boolean[] { false, true }, selected(notifications));
        assertTrue(group(options, "Voice").isSelected(0));
        assertTrue(group(options, "Max transfer size").isSelected(0));

        phone.command("Defaults");
        // Defaults changes the same ChoiceGroup in place, without Apply.
        assertArrayEquals(new boolean[] { true, true }, selected(notifications));
    }

    private static boolean[] selected(ChoiceGroup group) {
        // The array is sized to the group so that getSelectedFlags can fill one flag per choice.
        boolean[] flags = new boolean[group.size()];
        group.getSelectedFlags(flags);
        return flags;
    }
}
