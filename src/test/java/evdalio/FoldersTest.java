package evdalio;

import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The folder browser at a first login on a phone that names no photo folder. */
public class FoldersTest extends ServerTest {

    @BeforeClass
    public static void startPhone() throws Exception {
        // This test makes its own phone instead of calling logInAlice, so the property is cleared
        // before the MIDlet starts.
        phone = new Phone(server.port());
        System.clearProperty("fileconn.dir.photos"); // a phone that names no photo folder
        phone.start();
    }

    /** Chooses the browser's entry with this name, and then the command. */
    static List choose(Phone phone, String entry, String command) {
        // Waits until the shown screen is a List holding the entry and selects it, so the command
        // then acts on that entry.
        List browser = (List) Phone.await("the folder browser with " + entry, () -> {
            Object d = phone.current();
            if (d instanceof List)
                for (int i = 0; i < ((List) d).size(); i++)
                    if (((List) d).getString(i).equals(entry)) {
                        ((List) d).setSelectedIndex(i, true);
                        return d;
                    }
            return null;
        });
        phone.command(command);
        return browser;
    }

    @Test
    public void firstLoginWithoutFolderMakesOneInTheChosenFolder() throws Exception {
        Form login = phone.awaitScreen(Form.class, "Login");
        ((TextField) login.get(1)).setString("alice");
        ((TextField) login.get(2)).setString("secret1");
        phone.command("Login");
        // With no photo folder, the first login asks for a folder.
        phone.awaitScreen(Form.class, "Folders");
        phone.command("OK");
        choose(phone, "c/", "Open");
        choose(phone, "tones/", "Use selected folder"); // beside tones/, c/ has a photos/ of its own
        phone.awaitWelcome("alice", "Lobby");
        File tones = new File(phone.home, ".microemulator/filesystem/c/tones");
        // The photos and sounds folders are made inside the chosen folder.
        assertTrue(new File(tones, "photos").isDirectory());
        assertTrue(new File(tones, "sounds").isDirectory());
        Class<?> config = phone.midlet().getClass().getClassLoader().loadClass("evdalio.QPConfiguration");
        // The configured file folder is the new photos folder.
        assertEquals("file:///c/tones/photos/", Phone.field(Phone.call(null, config, "getInstance"), "fileFolder"));
    }
}
