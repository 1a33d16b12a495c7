/*
 * Exercises login on a phone running the MIDlet against a chat server: a rejected password,
 * switching users through the Options form, and a second login of the same user from elsewhere
 * ending the phone's session. The tests run in name order because each one leaves the phone in the
 * state that the next one needs: b_ ends logged in as bob, and c_ relies on that.
 */
package evdalio;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Logging in and out against the stand-in chat server. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest extends ServerTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // One phone serves every test of the class and talks to the server's port; it starts at
        // the login form, which a_ fills in.
        phone = new Phone(server.port()).start();
    }

    private void applyCredentials(String name, String password) {
        // Main menu entry 3 opens the Options form, where items 0 and 2 take the name and password
        // and item 1 is left as it is.
        phone.mainMenu(3);
        Form options = phone.awaitScreen(Form.class, "Options");
        ((TextField) options.get(0)).setString(name);
        ((TextField) options.get(2)).setString(password);
        phone.command("Apply");
    }

    @Test
    public void a_wrongPasswordGivesItsErrorLine() {
        // login returns once the chat screen shows, even on a rejected password, so the rejection
        // is checked in the PUBLIC tab.
        phone.login("alice", "wrong1");
        phone.awaitEntry("PUBLIC", "System: Bad login or password.");
        assertFalse(phone.entries("PUBLIC").contains("System: alice welcome to Lobby"));
    }

    @Test
    public void b_applyWithOtherCredentialsLogsInAsThem() {
        phone.awaitChat();
        applyCredentials("alice", "secret1");
        phone.awaitWelcome("alice", "Lobby");
        // Switches from alice to bob within the same session; awaitWelcome also waits for the
        // splash to hand back the screen.
        applyCredentials("bob", "secret2");
        phone.awaitWelcome("bob", "Lobby");
    }

    @Test
    public void c_theSameUserLoggingInElsewhereDropsTheFirst() throws Exception {
        // Bob is the user the phone is logged in as since b_.
        Peer.login(server, "bob", "secret2");
        phone.awaitEntry("PUBLIC", "System: User logged in from another Computer/Mobile.");
        // The connection field is read again on each poll, so the check follows whatever object
        // the MIDlet holds at that moment.
        Phone.await("the logout", () -> !(Boolean) Phone.call(Phone.field(phone.midlet(), "mConnection"),
                Phone.field(phone.midlet(), "mConnection").getClass(), "isLoggedIn"));
    }
}
