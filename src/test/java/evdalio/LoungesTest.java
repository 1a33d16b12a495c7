/*
 * Checks the lounge's users list and its all/online toggle, the Status counts, a change of lounge,
 * and two callbacks invoked directly on the MIDlet's objects. Bob logs in from a Peer before alice
 * logs in on the phone, so that two of the three users are online. The tests run in name order and
 * share state: b_ moves alice to Music, and c_ expects that lounge to remain after an unknown
 * lounge id.
 */
package evdalio;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The users list, the status counts, the lounges list and a change of lounge. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoungesTest extends ServerTest {

    @BeforeClass
    public static void logIn() throws Exception {
        // Bob must already be online for the counts 2/3 and 2 to hold.
        Peer.login(server, "bob", "secret2");
        logInAlice();
    }

    /**
     * The labels are copied in list order, so comparing them with a list also checks the order.
     */
    private static List<String> strings(ChoiceGroup group) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < group.size(); i++)
            list.add(group.getString(i));
        return list;
    }

    @Test
    public void a_usersListShowsAllUsersOrTheOnlineOnes() {
        // The left soft key opens the QUsers form.
        phone.key(Phone.SOFT_LEFT);
        ChoiceGroup users = (ChoiceGroup) phone.awaitScreen(Form.class, "QUsers").get(0);
        // The list fills in asynchronously, so it is polled; its label gives online/total.
        Phone.await("all users", () -> strings(users).equals(Arrays.asList("alice", "bob", "carol")));
        assertEquals("Userlist: 2/3", users.getLabel());
        phone.command("Online/All Users");
        Phone.await("online users", () -> strings(users).equals(Arrays.asList("alice", "bob")));
        // Before leaving the form, the test waits for every splash thread to end, so that none can
        // draw its next screen over the menu.
        Phone.awaitSplashEnd();
        phone.command("Back");
        phone.mainMenu(3);
        phone.awaitScreen(Form.class, "Options");
        phone.command("Status");
        phone.awaitChat();
        // screenText collects the strings that the chat canvas draws; the counts are preceded by
        // two spaces.
        List<String> status = phone.screenText();
        assertTrue(status.toString(), status.containsAll(Arrays.asList("Users in lounge:  3", "Users online:  2")));
        phone.key(Phone.FIRE);
    }

    /**
     * Main menu entry 1 opens the lounges form; the helper returns only after all three lounges
     * have arrived and no splash is running.
     */
    private ChoiceGroup lounges() {
        phone.mainMenu(1);
        ChoiceGroup lounges = (ChoiceGroup) phone.awaitScreen(Form.class, "Qporter Lounges").get(0);
        Phone.await("the lounges", () -> lounges.size() == 3);
        Phone.awaitSplashEnd();
        return lounges;
    }

    @Test
    public void b_changeOfLoungeWelcomesAndKeepsOnePingTimer() {
        // Both timers are read before the change so that the test can check these same objects
        // afterwards; the watchdog belongs to the connection object.
        Timer ping = (Timer) Phone.field(phone.midlet(), "m_timer");
        Timer watchdog = (Timer) Phone.field(Phone.field(phone.midlet(), "mConnection"), "m_timer");
        ChoiceGroup lounges = lounges();
        assertEquals(Arrays.asList("Lobby", "Music", "Sports"), strings(lounges));
        assertEquals(0, lounges.getSelectedIndex());
        // Index 1 is Music in the order Lobby, Music, Sports.
        lounges.setSelectedIndex(1, true);
        phone.command("Change lounge");
        phone.awaitWelcome("alice", "Music");
        // the phone's timers are MIDletTimers: the ping and the watchdog of the old lounge are cancelled
        assertEquals(true, Phone.field(ping, "cancelled"));
        assertEquals(true, Phone.field(watchdog, "cancelled"));

        // The selection is still on Music, so this change asks for the lounge alice is already in.
        lounges = lounges();
        assertEquals(1, lounges.getSelectedIndex());
        phone.command("Change lounge");
        phone.awaitChat();
        // The wait gives a second welcome time to arrive before the count, which must stay at one.
        Phone.sleep(1000);
        assertEquals(1, phone.entries("PUBLIC").stream().filter(e -> e.endsWith("welcome to Music")).count());
    }

    @Test
    public void c_anAwayUserIsNotCountedOnlineAndAnUnknownLoungeChangesNothing() {
        // This test calls the users list's methods directly, without any packet from the server.
        Object users = Phone.field(phone.midlet(), "mQPUsersList");
        int bob = (Integer) Phone.field(Phone.call(users, users.getClass(), "getUserByName", "bob"), "m_ID");
        int online = (Integer) Phone.field(users, "NBUsersOnline");
        // Each parallel array holds one entry for bob; after this update the online count must be
        // one lower than before it.
        Phone.call(users, users.getClass(), "OnServerReceivedUserParam", new int[] { bob }, new String[] { "bob" },
                new int[] { 2 }, new int[] { 1 }, new int[] { 1 });
        assertEquals(online - 1, Phone.field(users, "NBUsersOnline"));

        // Lounge id 999 is not among the three lounges; the current group name must stay Music,
        // where b_ left it.
        Phone.call(phone.midlet(), phone.midlet().getClass(), "OnChangeGroupCallback", Phone.field(users, "m_currentUserID"), 999);
        assertEquals("Music", Phone.field(users, "m_currentGroupName"));
    }
}
