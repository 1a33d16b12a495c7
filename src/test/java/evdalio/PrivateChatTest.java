/*
 * Drives a logged-in phone through private chat tabs, with bob logged in on the chat server as a
 * second client through Peer. The tests run in name order and share the phone, bob's connection
 * and the server, so each one builds on the last. Test c closes bob's connection, which makes him
 * offline for the SMS question. Test d then expects the bob tab that c left active.
 */
package evdalio;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import evdalio.NetPackets.QPNetPacket;

/** Private chat from a tab opened in the users list; offline targets and the SMS notice. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PrivateChatTest extends ServerTest {
    static Peer bob;

    @BeforeClass
    public static void logIn() throws Exception {
        bob = Peer.login(server, "bob", "secret2");
        logInAlice();
    }

    /**
     * Opens the message box with the left soft key, fills it and sends it; the TextBox is awaited
     * whatever its title.
     */
    private void send(String text) {
        phone.key(Phone.SOFT_LEFT);
        TextBox box = phone.awaitScreen(TextBox.class, null);
        box.setString(text);
        phone.command("Send");
    }

    @Test
    public void a_messagesGoBothWaysInTheTab() throws Exception {
        phone.openTab("bob");
        send("psst bob");
        // The server relays packet 145 only to the target's session, so bob gets the text with
        // alice's name and user id; that id addresses his reply below.
        QPNetPacket received = bob.await(145);
        assertEquals("psst bob", received.m_MessageText);
        assertEquals("alice", received.m_UserName);
        phone.awaitEntry("bob", "alice: psst bob");

        bob.send(new QPNetPacket(145, received.m_UserID, "hi alice"));
        phone.awaitEntry("bob", "bob: hi alice");
    }

    @Test
    public void b_anOfflineUserWithoutPhoneGetsItLater() throws Exception {
        phone.openTab("carol");
        send("see you");
        phone.awaitEntry("carol",
                "alice: User is offline. The following message will be delivred when user will be online");
        phone.awaitEntry("carol", "alice: see you");
        // Carol has no session yet, so the server queued the message and hands it over right after
        // her later login.
        assertEquals("see you", Peer.login(server, "carol", "secret3").await(145).m_MessageText);
    }

    @Test
    public void c_anOfflineUserWithPhoneCanGetAnSmsNotice() throws Exception {
        // With bob's session gone, the server queues the message and, since his account has a
        // phone number, answers with a result that makes the phone ask about an SMS.
        bob.close();
        phone.openTab("bob");
        send("are you there?");
        Alert question = phone.awaitScreen(Alert.class, "Offline");
        assertEquals("bob is offline. Send an SMS notification?", question.getString());
        phone.command("Yes");
        phone.awaitEntry("bob", "alice: SMS notification sent successfully");
        // The first log entry is the server's listening line, so the remaining entries must be
        // exactly this one SMS notice and nothing else.
        assertEquals(Arrays.asList("SMS notification to +491702222222: alice sent you a message"),
                server.log.subList(1, server.log.size()));
    }

    @Test
    public void d_killingThePrivateTabsWhileOneIsActiveLeavesThePublicOne() {
        Object chat = phone.awaitChat();
        assertEquals("bob", phone.activeTab());
        // Called by reflection on the chat screen's own class while bob's tab from test c is still
        // the active one.
        Phone.call(chat, chat.getClass(), "killPrivateTabs");
        assertEquals("PUBLIC", phone.activeTab());
        assertFalse(phone.screenText().isEmpty()); // the paint goes through
    }
}
