package evdalio;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Inviting a typed number, and the prefix kept after a restart. */
public class InviteTest extends ServerTest {

    @Test
    public void aTypedNumberIsInvitedWithItsPrefixOnce() throws Exception {
        Phone phone = logInAlice();
        phone.tabMenu("Invite");
        phone.awaitScreen(Form.class, "Prefix");
        // Confirm keeps the suggested +49.
        phone.command("Confirm");
        phone.awaitScreen(Form.class, "Contact List");
        Phone.sleep(1500); // the address book loads behind a splash
        phone.command("New number");
        TextField number = (TextField) phone.awaitScreen(Form.class, "New").get(0);
        assertEquals("+49", number.getString());
        // The digits go after the prefix already in the field.
        number.insert("1705555555", number.size());
        phone.command("Send invitation");
        // The chat shows the number without "+", while the server's log keeps it.
        phone.awaitEntry("PUBLIC", "System: Invitation SMS was sent to 491705555555");
        assertTrue(server.log.contains("invitation SMS to +491705555555 from alice"));

        // the confirmed prefix is kept: after a restart the invitation goes straight to the contacts
        phone.awaitScreen(Form.class, "Contact List");
        phone.command("Cancel");
        phone.restart();
        phone.awaitWelcome("alice", "Lobby");
        phone.tabMenu("Invite");
        // After the restart no Prefix form comes, because the confirmed prefix was stored.
        phone.awaitScreen(Form.class, "Contact List");
        Phone.sleep(1500);
        phone.command("New number");
        assertEquals("+49", ((TextField) phone.awaitScreen(Form.class, "New").get(0)).getString());
    }
}
