package evdalio;

import static org.junit.Assert.*;

import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.app.util.MIDletTimer;

import evdalio.NetPackets.QPNetPacket;

/** Pics mode: a new picture in the gallery folder is sent to the lounge at the next check. */
public class QpicsTest extends ServerTest {

    @Test
    public void aNewGalleryPictureIsSentOnceThePicsModeIsOn() throws Exception {
        Peer bob = Peer.login(server, "bob", "secret2");
        Phone phone = logInAlice();
        phone.mainMenu(3);
        Form options = phone.awaitScreen(Form.class, "Options");
        // Pics mode is the third item from the end of the options form, and choice 0 switches it
        // on.
        ChoiceGroup pics = (ChoiceGroup) options.get(options.size() - 3);
        assertEquals("Pics mode:", pics.getLabel());
        pics.setSelectedIndex(0, true);
        phone.command("Apply");
        phone.awaitChat();

        phone.restart(); // the checks start with the next login
        phone.awaitWelcome("alice", "Lobby");
        // each welcome (109) of the login starts the checks anew, in place of the ones before
        long checks = ((java.util.Map<?, ?>) Phone.field(null, MIDletTimer.class, "midlets")).values().stream()
                .flatMap(timers -> ((java.util.Map<?, ?>) timers).keySet().stream())
                .filter(timer -> !(Boolean) Phone.field(timer, MIDletTimer.class, "cancelled") && ((java.util.List<?>) Phone
                        .field(timer, MIDletTimer.class, "tasks")).stream().anyMatch(task -> task.getClass().getSimpleName().equals("CheckNewQpics")))
                .count();
        // Only one uncancelled timer may hold a CheckNewQpics task; more than one would mean
        // earlier checks kept running beside the new ones.
        assertEquals(1, checks);
        byte[] picture = FilesTest.png();
        Files.write(phone.file("file:///c/photos/sunset.png").toPath(), picture);

        // 195 is the file notice. It comes only after the next check sees the picture, hence the
        // wait of up to 60000 ms.
        QPNetPacket notice = bob.await(195, 60000);
        assertEquals("sunset.png", notice.m_file_name);
        assertEquals(2, notice.m_file_type);
        // Pics mode sends to the lounge, so the notice must not be private.
        assertFalse(notice.m_file_private);
        assertArrayEquals(picture, FilesTest.download(notice.m_file_url));
    }
}
