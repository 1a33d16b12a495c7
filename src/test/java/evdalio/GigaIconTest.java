package evdalio;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import chatserver.ChatServer;
import evdalio.NetPackets.QPNetPacket;

/** GigaIcons: sent from the message box's list to the lounge, and shown when one comes (job 17). */
public class GigaIconTest {
    static ChatServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Peer.server();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void aGigaIconGoesToTheLoungeAndOneComingIsShown() throws Exception {
        Peer bob = Peer.login(server, "bob", "secret2");
        Phone phone = new Phone(server.port()).start();
        phone.login("alice", "secret1");
        phone.awaitWelcome("alice", "Lobby");
        phone.tabMenu("Send message");
        phone.awaitScreen(TextBox.class, "Message");
        phone.command("GigaIcons");
        List icons = phone.awaitScreen(List.class, "GigaIcon List:");
        icons.setSelectedIndex(1, true);
        phone.command("Send");
        QPNetPacket icon = bob.await(174);
        assertEquals("Huestel", icon.m_MessageText);
        assertEquals("alice", icon.m_UserName);

        bob.send(new QPNetPacket(170, icon.m_UserID, "So_What"));
        Canvas video = phone.awaitScreen(Canvas.class, "So_What");
        assertEquals("QPVideoCanvas", video.getClass().getSimpleName());
    }
}
