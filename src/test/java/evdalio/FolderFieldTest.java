package evdalio;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/** The Options folder fields through the folder browser, with a new folder and a renamed one. */
public class FolderFieldTest extends ServerTest {

    @BeforeClass
    public static void logIn() throws Exception {
        logInAlice();
    }

    @Test
    public void optionsFolderFieldTakesANewRenamedFolder() {
        phone.mainMenu(3);
        Form options = phone.awaitScreen(Form.class, "Options");
        // Item 8 is the file folder field, which starts at the phone's default folder.
        TextField files = (TextField) options.get(8);
        assertEquals("file:///c/photos/Qporter/", files.getString());
        files.setString("file:///c/missing/");
        phone.select(files);
        // For a folder that does not exist the browser lists the roots, and Cancel leaves it.
        FoldersTest.choose(phone, "c/", "Cancel"); // a missing folder: the browser lists the roots
        phone.getDisplay().setCurrent(options); // as the phone's setCurrentItem does, which the host leaves undone
        files.setString("file:///c/photos/Qporter/");
        phone.select(files);
        // The new folder is made in the folder the browser shows, Qporter/.
        FoldersTest.choose(phone, "..", "New folder");
        ((TextField) phone.awaitScreen(Form.class, "File/Folder Name").get(0)).setString("albums");
        phone.command("OK");
        FoldersTest.choose(phone, "albums/", "Rename");
        ((TextField) phone.awaitScreen(Form.class, "File/Folder Name").get(0)).setString("trips");
        phone.command("OK");
        FoldersTest.choose(phone, "trips/", "Use selected folder");
        Phone.await("the chosen folder", () -> files.getString().equals("file:///c/photos/Qporter/trips/"));
        assertTrue(phone.file("file:///c/photos/Qporter/trips/").isDirectory());
        // Renaming moves the folder, so the old name is gone.
        assertFalse(phone.file("file:///c/photos/Qporter/albums/").exists());
        phone.command("Cancel"); // MicroEmulator leaves the browser on screen: back to the chat
        phone.mainMenu(3);
        phone.awaitScreen(Form.class, "Options");
        // Apply stores the field, and reopening Options shows the stored value.
        phone.command("Apply");
        phone.awaitChat();
        phone.mainMenu(3);
        assertEquals("file:///c/photos/Qporter/trips/", ((TextField) phone.awaitScreen(Form.class, "Options").get(8)).getString());
    }
}
