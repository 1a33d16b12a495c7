/*
 * Drives the phone through its voice recorder, camera, address book, message sound and GigaIcon
 * video, checking what another logged-in user receives and what lands in the phone's files. The
 * tests run in name order (a_ to g_) against one session, so state carries from one test to the
 * next. For example, auto-play stays on after b_, and the sound and vibration options stay off
 * after e_. Peer bob sends and awaits raw packets, while the phone is driven by keys, menu
 * commands and reflective field reads.
 */
package evdalio;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.util.MIDletSystemProperties;

import evdalio.NetPackets.QPNetPacket;

/**
 * The phone's devices through their stand-ins: voice notes, the camera, the
 * address book, the incoming-message sound and a GigaIcon's video.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DevicesTest extends ServerTest {
    /**
     * Logged in once for the class and shared by every test, so packets a test leaves unread can
     * still be waiting for a later await.
     */
    static Peer bob;

    @BeforeClass
    public static void logIn() throws Exception {
        // bob logs in before alice, and the "bob" tab is opened once here for all tests.
        bob = Peer.login(server, "bob", "secret2");
        logInAlice();
        phone.openTab("bob");
    }

    /**
     * Toggles the first choice of the Options form's item 6 and applies it. It starts from the
     * PUBLIC tab and finishes on the "bob" tab again, so later awaits look at bob's entries.
     */
    private void setAutoPlay(boolean on) {
        phone.showTab("PUBLIC");
        phone.mainMenu(3);
        Form options = phone.awaitScreen(Form.class, "Options");
        ((ChoiceGroup) options.get(6)).setSelectedIndex(0, on);
        phone.command("Apply");
        phone.awaitChat();
        phone.showTab("bob");
    }

    @Test
    public void a_voiceNoteIsSentOnReleaseAndAShortOneDropped() throws Exception {
        phone.key(Phone.SOFT_RIGHT);
        // Waits both for the chat to be the current screen and for its iScreenMode to read 6, the
        // value the test treats as the recording screen.
        Phone.await("the recording screen", () -> phone.awaitChat().equals(phone.current())
                && Phone.field(phone.current(), "iScreenMode").equals(6));
        // A 300 ms hold gives about 480 bytes at the rate noted below, well under the 1000-byte
        // bound asserted later, so that recording must never arrive.
        phone.hold('5', 300);
        Phone.await("the end of the short recording", () -> Phone.field(phone.current(), "iScreenMode").equals(0));
        phone.key(Phone.SOFT_RIGHT);
        Phone.await("the recording screen", () -> Phone.field(phone.current(), "iScreenMode").equals(6));
        phone.hold('5', 1500);

        // The first type-180 packet bob gets must be the 1500 ms recording, since the short one
        // was dropped.
        QPNetPacket voice = bob.await(180);
        assertEquals(5, voice.m_oldfile_action);
        assertEquals("alice_recorded.amr", voice.m_oldfile_original_name);
        byte[] amr = voice.getBody();
        assertTrue("length " + amr.length, amr.length > 1000); // not the short one: a second at 1600 bytes a second
        assertEquals("#!AMR\n", new String(amr, 0, 6));
        Phone.await("the sent voice's entry", () -> phone.entries("bob").stream()
                .anyMatch(e -> e.startsWith("alice: Voice message sent: alice_recorded_1.amr")));
    }

    @Test
    public void b_receivedVoicePlaysWhenAutoPlayIsOnAndThePlayKeyReplaysIt() throws Exception {
        // The AMR header plus 1600 dashes makes 6 + 1600 = 1606 bytes.
        byte[] amr = ("#!AMR\n" + new String(new char[1600]).replace('\0', '-')).getBytes(); // a second
        Phone.await("no sound", () -> speaker() == null);
        // The two sends differ only in their fifth argument (7, then 8). The phone stores them as
        // bob_recorded_1.amr and bob_recorded_2.amr.
        bob.send(new QPNetPacket(180, 1, "bob_recorded.amr", 5, 7, amr.length, amr));
        phone.awaitEntry("bob", "bob: bob_recorded_1.amr");
        Phone.sleep(500);
        assertNull("auto-play is off", speaker());
        assertArrayEquals(amr, java.nio.file.Files.readAllBytes(phone.file("file:///c/tones/Qporter/bob_recorded_1.amr").toPath()));

        setAutoPlay(true);
        bob.send(new QPNetPacket(180, 1, "bob_recorded.amr", 5, 8, amr.length, amr));
        phone.awaitEntry("bob", "bob: bob_recorded_2.amr");
        // Both the wait and the content-type check depend on the newest entry being the one that
        // plays.
        Player played = Phone.await("the voice playing", this::speaker);
        assertEquals("audio/amr", played.getContentType());
        Phone.await("the voice's end", () -> speaker() == null);
        assertEquals("closed at its end", Player.CLOSED, played.getState());

        phone.key(Phone.SOFT_LEFT); // the selected entry is the last voice: play it again
        Phone.await("the replay", this::speaker);
    }

    /**
     * Wraps any checked exception from phone.speaker() in a RuntimeException, so the wait lambdas
     * and method references can call it without a throws clause.
     */
    private Player speaker() {
        try {
            return phone.speaker();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void c_cameraPictureIsSavedAndSent() throws Exception {
        phone.tabMenu("Send picture");
        Object chat = phone.awaitChat();
        // iMenuMode 7 is the state the test waits for as the picture menu. Moving DOWN once sets
        // iPictureMenuIndex to 1, and FIRE on it opens the camera.
        Phone.await("the picture menu", () -> Phone.field(chat, "iMenuMode").equals(7));
        phone.key(Phone.DOWN);
        Phone.await("take picture", () -> Phone.field(chat, "iPictureMenuIndex").equals(1));
        phone.key(Phone.FIRE);
        Phone.await("the camera", () -> Phone.field(chat, "player") != null);
        // The second FIRE, once the player exists, takes the picture.
        phone.key(Phone.FIRE);

        QPNetPacket notice = bob.await(195);
        assertEquals(2, notice.m_file_type);
        assertEquals("alice", notice.m_UserName);
        byte[] saved = java.nio.file.Files.readAllBytes(phone.file("file:///c/photos/Qporter/" + notice.m_file_name).toPath());
        assertEquals(0xFF, saved[0] & 0xFF); // a JPEG
        assertEquals(0xD8, saved[1] & 0xFF);
        // The notice's URL must serve exactly the bytes that were saved on the phone.
        try (java.io.InputStream in = new java.net.URL(notice.m_file_url).openStream()) {
            assertArrayEquals(saved, in.readAllBytes());
        }
    }

    @Test
    public void d_contactsFromTheAddressBookAreInvitedAfterAPrefixChange() throws Exception {
        phone.tabMenu("Invite");
        phone.awaitScreen(Form.class, "Prefix");
        phone.command("Change");
        ((TextField) phone.awaitScreen(Form.class, "Change Prefix").get(0)).setString("48");
        phone.command("Correct");
        // The typed "48" is saved as "+48 Poland".
        assertEquals("New prefix: +48 Poland had been saved.", phone.awaitScreen(Alert.class, "New prefix").getString());
        phone.command("Correct");
        Form contacts = phone.awaitScreen(Form.class, "Contact List");
        // One address-book name with two numbers gives two rows, so three rows come from two
        // names.
        Phone.await("the contacts", () -> contacts.size() == 3);
        assertEquals("Adam Ant +48171222222", ((ChoiceGroup) contacts.get(0)).getString(0));
        assertEquals("Zoe Zed +48601111111", ((ChoiceGroup) contacts.get(1)).getString(0));
        assertEquals("Zoe Zed +48602222222", ((ChoiceGroup) contacts.get(2)).getString(0));
        ((ChoiceGroup) contacts.get(0)).setSelectedIndex(0, true);
        ((ChoiceGroup) contacts.get(1)).setSelectedIndex(0, true);
        // Waits for the splash to end before changing the platform property and pressing Invite.
        Phone.awaitSplashEnd();
        // on the model whose question has Dismiss in place of No, Dismiss goes back to the contacts
        String platform = MIDletSystemProperties.getProperty("microedition.platform");
        // Swaps in a model string for the platform property, which changes the question's second
        // command.
        MIDletSystemProperties.setProperty("microedition.platform", "NokiaN70-1/5.0616.2.0.3");
        phone.command("Invite");
        phone.awaitScreen(Alert.class, "Invitation");
        assertEquals(Arrays.asList("Yes"), phone.commands());
        phone.dismiss();
        phone.awaitScreen(Form.class, "Contact List");
        // Restores the saved platform value, so this Invite shows the usual question.
        MIDletSystemProperties.setProperty("microedition.platform", platform);
        phone.command("Invite");
        // The count 2 comes from the two checked rows.
        assertEquals("Invite 2 contact(s)?", phone.awaitScreen(Alert.class, "Invitation").getString());
        phone.command("Yes");
        // Chat entries show the numbers without "+", while the server log records them with it.
        phone.awaitEntry("PUBLIC", "System: Invitation SMS was sent to 48171222222");
        phone.awaitEntry("PUBLIC", "System: Invitation SMS was sent to 48601111111");
        assertTrue(server.log.containsAll(Arrays.asList("invitation SMS to +48171222222 from alice",
                "invitation SMS to +48601111111 from alice")));
    }

    @Test
    public void e_incomingMessageSoundAndVibrationFollowTheOptions() throws Exception {
        phone.showTab("PUBLIC");
        Phone.await("no sound", () -> speaker() == null);
        bob.send(new QPNetPacket(140, 0, "ding"));
        phone.awaitEntry("PUBLIC", "bob: ding");
        assertEquals("audio/mp3", Phone.await("the sound", this::speaker).getContentType());
        Phone.await("the vibration", () -> phone.vibrations.size() > 0); // it follows the entry
        // Records the vibration count now, so the silent message can be shown to add none.
        int vibrations = phone.vibrations.size();

        phone.mainMenu(3);
        Form options = phone.awaitScreen(Form.class, "Options");
        ((ChoiceGroup) options.get(4)).setSelectedFlags(new boolean[] { false, false });
        phone.command("Apply");
        phone.awaitChat();
        // Waiting for the first sound to end keeps it from being mistaken for a new one.
        Phone.await("the sound's end", () -> speaker() == null);
        bob.send(new QPNetPacket(140, 0, "silent"));
        phone.awaitEntry("PUBLIC", "bob: silent");
        // Gives a sound or vibration that must not come time to appear before asserting none did.
        Phone.sleep(300);
        assertNull(speaker());
        assertEquals(vibrations, phone.vibrations.size());
    }

    @Test
    public void f_aReceivedGigaIconPlaysItsVideo() throws Exception {
        bob.send(new QPNetPacket(170, 1, "Nerd"));
        javax.microedition.lcdui.Canvas video = phone.awaitScreen(javax.microedition.lcdui.Canvas.class, "Nerd");
        // Reads the canvas's private player field by reflection, waiting until it is set.
        Player player = (Player) Phone.await("the video player", () -> Phone.field(video, "player"));
        assertEquals("video/3gpp", player.getContentType());
        Phone.await("the video playing", () -> player.getState() == Player.STARTED);
        // FIRE leaves the video for the chat, and the player must be closed by then.
        phone.key(Phone.FIRE);
        phone.awaitChat();
        assertEquals(Player.CLOSED, player.getState());
    }

    @Test
    public void g_aVoiceNoteAbove65000BytesGoesInTwoPackets() throws Exception {
        phone.showTab("bob");
        phone.key(Phone.SOFT_RIGHT);
        Phone.await("the recording screen", () -> Phone.field(phone.current(), "iScreenMode").equals(6));
        // 41.5 s at 1600 bytes a second is about 66,400 bytes, just over the 65000-byte split
        // point.
        phone.hold('5', 41500); // 1600 bytes a second
        // Waits longer than the default because the recording itself takes over forty seconds.
        QPNetPacket first = bob.await(180, 30000);
        QPNetPacket next = bob.await(181);
        assertTrue("length " + first.m_oldfile_length, first.m_oldfile_length > 65000);
        assertEquals(65000, first.getBody().length);
        assertEquals(first.m_oldfile_id, next.m_oldfile_id);
        assertEquals(65000, next.m_oldfile_offset);
        // With about 66,400 bytes in all, the second packet starts at offset 65000 and holds the
        // remaining 1,400 bytes or so.
        assertEquals(first.m_oldfile_length - 65000, next.getBody().length);
    }
}
