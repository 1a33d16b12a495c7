/*
 * Runs one phone that has no server to reach, in name order: the login form on a first start, then
 * a disconnect before any login, then a failed login followed by the disconnected callback.
 */
package evdalio;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order matters: test ab must run after a and before b.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    static Phone phone;

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = new Phone().start(); // its server port, 1, has nothing listening
    }

    @Test
    public void a_firstStartShowsTheLoginForm() throws Exception {
        Form login = phone.awaitScreen(Form.class, "Login");
        assertEquals("Name", ((TextField) login.get(1)).getLabel());
        // The name field is empty on a first start.
        assertEquals("", ((TextField) login.get(1)).getString());
        assertTrue(phone.commands().containsAll(java.util.Arrays.asList("Exit", "Login", "Register")));
    }

    @Test
    public void ab_aDisconnectBeforeAnyLoginIsNoted() {
        // Called by reflection while no connection was ever made; the phone must still note it and
        // stay on the login form.
        Phone.call(phone.midlet(), phone.midlet().getClass(), "disconnectFromServer");
        phone.awaitEntry("PUBLIC", "System: You are disconnected.");
        phone.awaitScreen(Form.class, "Login");
    }

    @Test
    public void b_aLoginWithNoServerShowsTheConnectionFailedAlert() {
        phone.login("alice", "secret1");
        assertEquals("Connection failed.", phone.awaitScreen(Alert.class, "XMS").getString());
        phone.dismiss();
        // After dismissing the alert the phone is on the chat screen, where the callback's note is
        // shown.
        phone.awaitChat();
        // no login came, so there is no ping timer to stop
        Phone.call(phone.midlet(), phone.midlet().getClass(), "onDisconnectedCallback");
        phone.awaitEntry("PUBLIC", "System: Disconnected.");
    }
}
