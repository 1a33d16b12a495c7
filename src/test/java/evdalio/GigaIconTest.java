/*
 * Checks GigaIcons in both directions. alice picks one from the message box's list and bob
 * receives it as a type-174 packet. A type-170 packet from bob then opens a QPVideoCanvas titled
 * with the icon's name.
 */
package evdalio;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import evdalio.NetPackets.QPNetPacket;

/** GigaIcons: sent from the message box's list to the lounge, and shown when one comes. */
public class GigaIconTest extends ServerTest {

    @Test
    public void aGigaIconGoesToTheLoungeAndOneComingIsShown() throws Exception {
        Peer bob = Peer.login(server, "bob", "secret2");
        Phone phone = logInAlice();
        phone.tabMenu("Send message");
        phone.awaitScreen(TextBox.class, "Message");
        phone.command("GigaIcons");
        List icons = phone.awaitScreen(List.class, "GigaIcon List:");
        // Picking the entry at index 1 must send "Huestel".
        icons.setSelectedIndex(1, true);
        phone.command("Send");
        QPNetPacket icon = bob.await(174);
        assertEquals("Huestel", icon.m_MessageText);
        assertEquals("alice", icon.m_UserName);

        // Addresses the icon to alice's user id, taken from the packet she just sent.
        bob.send(new QPNetPacket(170, icon.m_UserID, "So_What"));
        Canvas video = phone.awaitScreen(Canvas.class, "So_What");
        assertEquals("QPVideoCanvas", video.getClass().getSimpleName());
    }
}
