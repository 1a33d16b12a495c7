/*
 * Drives the chat screen's main menu on a phone with no chat server: About and Status under
 * Options, the portal confirmation, and Exit. A single phone is started and logged in once for all
 * tests. The tests run in name order because c_ ends the MIDlet, which would leave nothing for a
 * later test.
 */
package evdalio;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The chat screen's main menu: about and status, the portal and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    /**
     * These are places in the main menu as mainMenu counts them by moving down from the top.
     */
    private static final int PORTAL = 2, OPTIONS = 3, EXIT = 4;
    static Phone phone;

    @BeforeClass
    public static void logIn() throws Exception {
        // Without a port, the phone uses port 1, so the login is followed by the alert that
        // dismiss closes.
        phone = new Phone().start();
        phone.login("alice", "secret1");
        phone.dismiss(); // no chat server in this test: the connection-lost alert
    }

    @Test
    public void a_aboutShowsTheVersionOfTheJadAndStatusTheCounts() {
        phone.mainMenu(OPTIONS);
        phone.awaitScreen(Form.class, "Options");
        phone.command("About");
        phone.awaitChat();
        // The About text is read from what the canvas draws, and FIRE then closes it.
        assertTrue(phone.screenText().containsAll(Arrays.asList("Version 1.0", "Release 0")));
        phone.key(Phone.FIRE);
        phone.mainMenu(OPTIONS);
        phone.awaitScreen(Form.class, "Options");
        phone.command("Status");
        phone.awaitChat();
        // With no server session, the user field is empty after its two spaces, and no message has
        // been sent.
        assertTrue(phone.screenText().containsAll(Arrays.asList("STATUS", "User:  ", "Messages sent:  0")));
        phone.key(Phone.FIRE);
    }

    @Test
    public void b_portalOpensThePortalAddressOnYesOnly() {
        // The portal entry asks first, and No must leave the recorded requests empty.
        phone.mainMenu(PORTAL);
        assertEquals("Open the portal in the browser?", phone.awaitScreen(Alert.class, null).getString());
        phone.command("No");
        phone.awaitChat();
        assertEquals(Arrays.asList(), phone.platformRequests);
        phone.mainMenu(PORTAL);
        phone.awaitScreen(Alert.class, null);
        phone.command("Yes");
        phone.awaitChat();
        // Yes records exactly one request; Phone's proxy stores the address and reports false
        // instead of opening anything.
        assertEquals(Arrays.asList("http://portal.example/index.php"), phone.platformRequests);
    }

    @Test
    public void c_exitAsksAndEndsTheMidletOnYes() {
        // The current MIDlet is kept so that its end shows up as a different or missing current
        // MIDlet after Yes.
        Object midlet = phone.midlet();
        phone.mainMenu(EXIT);
        assertEquals("Do you really want to quit?", phone.awaitScreen(Alert.class, "Exit").getString());
        phone.command("No");
        phone.awaitChat();
        phone.mainMenu(EXIT);
        phone.awaitScreen(Alert.class, "Exit");
        phone.command("Yes");
        Phone.await("the MIDlet's end", () -> phone.midlet() != midlet);
    }
}
