/*
 * Sends files and gallery pictures from alice's phone and checks them through the type-195 notices
 * bob receives and the URLs in them. In the other direction, upload() feeds files from bob the way
 * the MIDlet does, and downloadNewest() has the phone fetch them into FOLDER. The tests run in
 * name order and share one login, so files written by earlier tests stay in the phone's folder.
 * The last test replaces the server's /files/ handler and does not restore it.
 */
package evdalio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import evdalio.NetPackets.QPNetPacket;

/** Files and gallery pictures, sent and downloaded, with the overwrite and size questions. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FilesTest extends ServerTest {
    static final String FOLDER = "file:///c/photos/Qporter/";
    static Peer bob;

    @BeforeClass
    public static void logIn() throws Exception {
        // bob logs in before alice.
        bob = Peer.login(server, "bob", "secret2");
        logInAlice();
    }

    /**
     * Fetches a notice's URL straight from the test server, bypassing the phone.
     */
    static byte[] download(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** Sends the file of the phone's file folder from the file browser of the active tab. */
    private void sendFromBrowser(String name) {
        phone.tabMenu("Send file");
        List browser = phone.awaitScreen(List.class, "Select File - [c/photos/Qporter/]");
        // Polls until the file appears in the list, selecting it on the same pass.
        Phone.await(name + " in the browser", () -> {
            for (int i = 0; i < browser.size(); i++)
                if (browser.getString(i).equals(name)) {
                    browser.setSelectedIndex(i, true);
                    return true;
                }
            return null;
        });
        phone.command("Open");
    }

    /** Uploads a file from bob to the user (0: the lounge) as the MIDlet does. */
    private void upload(int dstId, String name, int type, byte[] data) throws Exception {
        // Opens an upload with packet type 192 for the lounge or 190 for a user, then takes the
        // server's id for it from the type-194 reply.
        bob.send(new QPNetPacket(dstId == 0 ? 192 : 190, 77, name, type, dstId, data.length));
        int serverId = bob.await(194).m_file_serverId;
        // Sends the data in 65000-byte chunks (type 193 or 191), marking only the last one as
        // final. For example, 250000 bytes go as 65000, 65000, 65000 and 55000 at offsets 0,
        // 65000, 130000 and 195000.
        for (int offset = 0; offset < data.length; offset += 65000) {
            int length = Math.min(65000, data.length - offset);
            bob.send(new QPNetPacket(dstId == 0 ? 193 : 191, serverId, offset, length,
                    java.util.Arrays.copyOfRange(data, offset, offset + length), offset + length == data.length));
        }
    }

    /** Downloads the newest entry of the active tab, answering Yes to the question it may ask. */
    private void downloadNewest(String question) {
        Object chat = phone.awaitChat();
        Phone.await("the newest entry selected", () -> {
            // Calls the chat's getSessionTab by reflection for the active tab. The wait ends when
            // the array's element 4 equals, as text, the last index of the Vector in element 7,
            // and iMenuMode reads 8 or 5. Until then it steps DOWN.
            Object[] tab = (Object[]) Phone.call(chat, chat.getClass(), "getSessionTab", phone.activeTab());
            if (tab[4].equals(String.valueOf(((java.util.Vector<?>) tab[7]).size() - 1))
                    && (Phone.field(chat, "iMenuMode").equals(8) || Phone.field(chat, "iMenuMode").equals(5)))
                return true;
            // Presses DOWN only while the chat is the current screen, so the key never lands on
            // another screen.
            if (phone.current() == chat)
                phone.key(Phone.DOWN);
            Phone.sleep(200);
            return null;
        });
        // SOFT_LEFT on the selected entry starts the download. Any question must appear as an
        // Alert before Yes is pressed.
        phone.key(Phone.SOFT_LEFT);
        if (question != null) {
            assertEquals(question, phone.awaitScreen(Alert.class, null).getString());
            phone.command("Yes");
        }
    }

    @Test
    public void a_fileGoesToATabAndToTheLounge() throws Exception {
        byte[] notes = "shopping: bread, milk\n".getBytes();
        // Writes the file straight into the host folder that backs the phone's file folder.
        Files.write(phone.file(FOLDER + "notes.txt").toPath(), notes);
        phone.openTab("bob");
        sendFromBrowser("notes.txt");
        // 22 bytes divided by 1024 gives "0 kB".
        phone.awaitEntry("bob", "alice: File sent: notes.txt [0 kB]");
        QPNetPacket notice = bob.await(195);
        assertEquals("notes.txt", notice.m_file_name);
        // The file is sent private in a tab and not private in the lounge.
        assertEquals(4, notice.m_file_type);
        assertTrue(notice.m_file_private);
        assertArrayEquals(notes, download(notice.m_file_url));

        phone.showTab("PUBLIC");
        sendFromBrowser("notes.txt");
        notice = bob.await(195);
        assertFalse(notice.m_file_private);
        assertArrayEquals(notes, download(notice.m_file_url));
    }

    @Test
    public void b_aLargeFileIsSentAfterTheSizeQuestion() throws Exception {
        Files.write(phone.file(FOLDER + "big.bin").toPath(), new byte[300000]);
        phone.openTab("bob");
        sendFromBrowser("big.bin");
        // 300000 / 1024 = 292.97, and the text shows 292, so the size is rounded down.
        assertEquals("The file is 292 kB large. Send it?", phone.awaitScreen(Alert.class, "Large file").getString());
        phone.command("Yes");
        QPNetPacket notice = bob.await(195);
        assertEquals(300000, download(notice.m_file_url).length);
    }

    @Test
    public void c_aReceivedFileIsDownloadedAndTheOverwriteAndSizeQuestionsCome() throws Exception {
        phone.openTab("bob");
        byte[] report = "quarterly report".getBytes();
        upload(1, "report.txt", 4, report);
        // The entry joins the sender's name to the file name with no separator.
        phone.awaitEntry("bob", "bob: bobreport.txt");
        downloadNewest(null);
        File saved = phone.file(FOLDER + "report.txt");
        Phone.await("the download", () -> saved.length() == report.length);

        byte[] second = "quarterly report, second edition".getBytes();
        upload(1, "report.txt", 4, second);
        // Both uploads give the same entry text, so the wait counts two of them.
        Phone.await("the second report's entry", () -> phone.entries("bob").stream().filter(e -> e.equals("bob: bobreport.txt")).count() == 2);
        // report.txt is already in FOLDER from the first download, so the overwrite question
        // comes.
        downloadNewest("The file report.txt exists already. Overwrite it?");
        // The lengths 16 and 32 tell the two versions apart.
        Phone.await("the new download", () -> saved.length() == second.length);

        upload(1, "large.bin", 4, new byte[250000]);
        phone.awaitEntry("bob", "bob: boblarge.bin");
        // 250000 / 1024 = 244.14, which shows as 244 kB.
        downloadNewest("The file is 244 kB large. Download it?");
        Phone.await("the large download", () -> phone.file(FOLDER + "large.bin").length() == 250000);
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40 by 30 image that is all black, written as PNG.
        ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    @Test
    public void d_galleryPictureIsSentAndAReceivedOneShowsItsThumbnail() throws Exception {
        byte[] beach = png();
        Files.write(phone.file("file:///c/photos/beach.png").toPath(), beach);
        // A file with a .png name but no picture data sits beside the real picture in the gallery
        // folder.
        Files.write(phone.file("file:///c/photos/broken.png").toPath(), "not a picture".getBytes());
        phone.openTab("bob");
        phone.tabMenu("Send picture");
        Object chat = phone.awaitChat();
        Phone.await("the picture menu", () -> Phone.field(chat, "iMenuMode").equals(7));
        phone.key(Phone.FIRE); // Open: the gallery
        // Waits for the PictureBrowser to be current and to map some item to beach.png.
        Object gallery = Phone.await("the gallery", () -> phone.current().getClass().getSimpleName().equals("PictureBrowser")
                && ((Hashtable<?, ?>) Phone.field(phone.current(), "item2filename")).containsValue("beach.png")
                ? phone.current() : null);
        Phone.awaitSplashEnd();
        Hashtable<?, ?> items = (Hashtable<?, ?>) Phone.field(gallery, "item2filename");
        assertNotNull("a thumbnail", ((Hashtable<?, ?>) Phone.field(gallery, "filename2image")).get("beach.png"));
        // The map's keys are item positions held as Strings. Pressing RIGHT that many times moves
        // the selection to beach.png.
        for (Object position : items.keySet())
            if (items.get(position).equals("beach.png"))
                for (int i = 0; i < Integer.parseInt((String) position); i++)
                    phone.key(Phone.RIGHT);
        phone.key(Phone.FIRE);
        QPNetPacket notice = bob.await(195);
        assertEquals("beach.png", notice.m_file_name);
        assertEquals(2, notice.m_file_type);
        assertArrayEquals(beach, download(notice.m_file_url));
        phone.awaitEntry("bob", "alice: alicebeach.png");

        upload(1, "dune.png", 2, beach);
        phone.awaitEntry("bob", "bob: bobdune.png");
        downloadNewest(null);
        Class<?> fileInfo = phone.midlet().getClass().getClassLoader().loadClass("evdalio.QPFileInfo");
        // Calls QPFileInfo.getFileThumbname statically through the MIDlet's class loader, keyed by
        // the entry text "bobdune.png", until it names the downloaded file.
        Phone.await("the thumbnail", () -> (FOLDER + "dune.png").equals(Phone.call(null, fileInfo, "getFileThumbname", "bobdune.png")));
        assertArrayEquals(beach, Files.readAllBytes(phone.file(FOLDER + "dune.png").toPath()));
    }

    @Test
    public void e_aFileServedWithoutItsLengthIsDownloadedWhole() throws Exception {
        // Reads the server's http and files fields by reflection and swaps the /files/ handler for
        // one that sends no Content-Length.
        com.sun.net.httpserver.HttpServer http = (com.sun.net.httpserver.HttpServer) Phone.field(server, "http");
        java.util.Map<?, ?> files = (java.util.Map<?, ?>) Phone.field(server, "files");
        http.removeContext("/files/");
        http.createContext("/files/", exchange -> {
            exchange.sendResponseHeaders(200, 0); // chunked, with no Content-Length
            // Serves the bytes stored under the request path.
            exchange.getResponseBody().write((byte[]) files.get(exchange.getRequestURI().getPath()));
            exchange.close();
        });
        phone.openTab("bob");
        byte[] minutes = "minutes of the meeting".getBytes();
        upload(1, "minutes.txt", 4, minutes);
        phone.awaitEntry("bob", "bob: bobminutes.txt");
        downloadNewest(null);
        Phone.await("the download", () -> phone.file(FOLDER + "minutes.txt").length() == minutes.length);
    }
}
