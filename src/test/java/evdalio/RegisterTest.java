/*
 * Registers dave1 from a phone connected to the chat server. It checks that the phone reports
 * success and is then logged in and welcomed in the Lobby, and that the server appended the new
 * user to its data file.
 */
package evdalio;

import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Registering a new user with the stand-in chat server, then logging in as them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegisterTest extends ServerTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        phone = new Phone(server.port()).start();
    }

    private void register(String login) {
        Form form = phone.awaitScreen(Form.class, "Q - REGISTER");
        // The text fields start at item 1 or 2, depending on whether the form shows an item before
        // them.
        int first = form.get(1) instanceof TextField ? 1 : 2;
        ((TextField) form.get(first)).setString(login);
        ((TextField) form.get(first + 1)).setString("secret4");
        ((TextField) form.get(first + 2)).setString("+491703333333");
        phone.select(form.get(form.size() - 1));
        phone.awaitScreen(Alert.class, null);
        // Confirms the country prefix question so that the registration is sent.
        phone.command("Correct");
    }

    @Test
    public void a_newUserIsRegisteredAndLoggedIn() throws Exception {
        phone.awaitScreen(Form.class, "Login");
        phone.command("Register");
        register("dave1");
        phone.awaitEntry("PUBLIC", "System: Registration successful. You can log in now.");
        phone.awaitWelcome("dave1", "Lobby");
        // Id 4 follows the highest id already in the data file, and the number appears without its
        // plus.
        assertTrue(Files.readAllLines(server.dataFile.toPath()).contains("user 4 dave1 secret4 491703333333 1"));
    }
}
