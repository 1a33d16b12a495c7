/*
 * Sends one lounge message from alice's phone, built from typed text, a template and a smiley, and
 * checks what bob, logged in as a second client, receives. It then checks that bob's reply shows
 * in the PUBLIC tab.
 */
package evdalio;

import static org.junit.Assert.*;

import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import evdalio.NetPackets.QPNetPacket;

/** Public chat in the lounge, with a template and a smiley. */
public class PublicChatTest extends ServerTest {

    @BeforeClass
    public static void logIn() throws Exception {
        logInAlice();
    }

    @Test
    public void messagesGoToTheLoungeAndComeFromIt() throws Exception {
        Peer bob = Peer.login(server, "bob", "secret2");
        phone.tabMenu("Send message");
        TextBox box = phone.awaitScreen(TextBox.class, "Message");
        box.setString("hello ");
        phone.command("Templates");
        List templates = phone.awaitScreen(List.class, "Templates");
        // Index 1 picks the second template, whose text the assertion below expects after "hello
        // ".
        templates.setSelectedIndex(1, true);
        phone.command("Select");
        phone.awaitScreen(TextBox.class, "Message");
        phone.command("Smileys");
        // The smileys are chosen on the chat screen; FIRE takes one and returns to the message
        // box.
        phone.awaitChat();
        phone.key(Phone.FIRE);
        phone.awaitScreen(TextBox.class, "Message");
        assertEquals("hello How are you?<$ :-) $>", box.getString());
        phone.command("Send");

        assertEquals("hello How are you?<$ :-) $>", bob.await(140).m_MessageText);
        // The text sent has no space before the smiley, while the tab entry shows one.
        phone.awaitEntry("PUBLIC", "alice: hello How are you? <$ :-) $>");

        // Target 0, since a lounge message goes to everyone in the lounge rather than to one user.
        bob.send(new QPNetPacket(140, 0, "hi alice"));
        phone.awaitEntry("PUBLIC", "bob: hi alice");
    }
}
