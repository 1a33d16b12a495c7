package evdalio;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import chatserver.ChatServer;
import evdalio.NetPackets.QPNetPacket;

/** Private chat from a tab opened in the users list; offline targets and the SMS notice (job 6). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrivateChatTest {
    static ChatServer server;
    static Phone phone;
    static Peer bob;

    @BeforeClass
    public static void logIn() throws Exception {
        server = Peer.server();
        bob = Peer.login(server, "bob", "secret2");
        phone = new Phone(server.port()).start();
        phone.login("alice", "secret1");
        phone.awaitWelcome("alice", "Lobby");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Opens the private tab of the user from the lounge's users list. */
    private void openTab(String user) {
        phone.showTab("PUBLIC");
        phone.key(Phone.SOFT_LEFT);
        Form users = phone.awaitScreen(Form.class, "QUsers");
        ChoiceGroup list = (ChoiceGroup) users.get(0);
        Phone.await("the users list", () -> list.size() > 0);
        Phone.sleep(600); // the loading splash's thread ends within 250 ms, showing this form
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(user))
                list.setSelectedIndex(i, true);
        phone.command("Priv.Chat");
        Phone.await(user + "'s tab", () -> phone.activeTab().equals(user));
    }

    private void send(String text) {
        phone.key(Phone.SOFT_LEFT);
        TextBox box = phone.awaitScreen(TextBox.class, null);
        box.setString(text);
        phone.command("Send");
    }

    @Test
    public void a_messagesGoBothWaysInTheTab() throws Exception {
        openTab("bob");
        send("psst bob");
        QPNetPacket received = bob.await(145);
        assertEquals("psst bob", received.m_MessageText);
        assertEquals("alice", received.m_UserName);
        phone.awaitEntry("bob", "alice: psst bob");

        bob.send(new QPNetPacket(145, received.m_UserID, "hi alice"));
        phone.awaitEntry("bob", "bob: hi alice");
    }

    @Test
    public void b_anOfflineUserWithoutPhoneGetsItLater() throws Exception {
        openTab("carol");
        send("see you");
        phone.awaitEntry("carol",
                "alice: User is offline. The following message will be delivred when user will be online");
        phone.awaitEntry("carol", "alice: see you");
        assertEquals("see you", Peer.login(server, "carol", "secret3").await(145).m_MessageText);
    }

    @Test
    public void c_anOfflineUserWithPhoneCanGetAnSmsNotice() throws Exception {
        bob.close();
        openTab("bob");
        send("are you there?");
        Alert question = phone.awaitScreen(Alert.class, "Offline");
        assertEquals("bob is offline. Send an SMS notification?", question.getString());
        phone.command("Yes");
        phone.awaitEntry("bob", "alice: SMS notification sent successfully");
        assertEquals(Arrays.asList("SMS notification to +491702222222: alice sent you a message"),
                server.log.subList(1, server.log.size()));
    }
}
