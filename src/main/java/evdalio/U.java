package evdalio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import evdalio.NetPackets.QPNetPacket;
import evdalio.NetPackets.QPNetPacketHeader;

/**
 * Small helpers shared by all classes: logging, time texts, sleeping, files and images.
 */
public class U {
    public static XMS xms = null;

    private static Random random = new Random();

    /** Writes a line to the log; src is the calling object or a String tag. */
    public static void log(Object src, String text) {
        // src is either a String tag or any object, whose class name becomes the tag; a null src
        // throws NullPointerException.
        String tag = (src instanceof String) ? (String) src : src.getClass().getName();
        System.out.println(getTime() + " " + tag + ": " + text);
    }

    /** Writes a line of the network log. */
    public static void netlog(Object src, String text) {
        log(src, "[net] " + text);
    }

    /** The time text of a chat entry made now. */
    public static String getTime() {
        return getTime(System.currentTimeMillis());
    }

    /** The time text (hh:mm) of the given moment. */
    public static String getTime(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date(ms));
        return twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + twoDigits(c.get(Calendar.MINUTE));
    }

    private static String twoDigits(int n) {
        return (n < 10 ? "0" : "") + n;
    }

    public static boolean isStringGood(String s) {
        return s != null && s.length() > 0;
    }

    public static void dumpPacket(QPNetPacketHeader header, byte[] body) {
        log("packet", "type=" + header.getType() + " length=" + header.getLength() + " crc=" + header.getCRC()
                + " body=" + toHex(body));
    }

    public static void dumpPacket(QPNetPacket packet) {
        dumpPacket(packet.getHeader(), packet.getBody());
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null)
            return "-";
        StringBuffer sb = new StringBuffer();
        // Only the first 64 bytes are printed, which keeps log lines short; longer bodies end in
        // "...".
        for (int i = 0; i < bytes.length && i < 64; i++) {
            // OR-ing 0x100 forces three hex digits so that dropping the first always leaves two,
            // e.g. 0x0A becomes "10a" and then "0a".
            sb.append(Integer.toHexString((bytes[i] & 0xFF) | 0x100).substring(1));
        }
        return bytes.length > 64 ? sb.append("...").toString() : sb.toString();
    }

    public static void sleepms(int ms) {
        try {
            // An interrupt only ends the sleep early, and catching it clears the thread's
            // interrupt status.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    public static void sleep(int seconds) {
        // The product must fit an int, so seconds must stay below 2147484.
        sleepms(seconds * 1000);
    }

    /** Scales the image to the given width, keeping its proportions. */
    public static Image scaleImage(Image src, int width) {
        int srcW = src.getWidth();
        int srcH = src.getHeight();
        // The height keeps the aspect ratio, e.g. 200x100 scaled to width 50 gives 25. It is never
        // below 1, and a source of width 0 divides by zero.
        int height = Math.max(1, srcH * width / srcW);
        int[] in = new int[srcW * srcH];
        src.getRGB(in, 0, srcW, 0, 0, srcW, srcH);
        int[] out = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // This is nearest-neighbour sampling: each target pixel takes source row
                // y*srcH/height and column x*srcW/width, e.g. x=3 at 200->50 reads column 12.
                out[y * width + x] = in[(y * srcH / height) * srcW + x * srcW / width];
            }
        }
        return Image.createRGBImage(out, width, height, true);
    }

    /** A random number of the given count of bytes. */
    public static int getRandomInt(int bytes) {
        // For 1 to 3 bytes the mask keeps the low 8*bytes bits, e.g. 2 gives 0..65535.
        return random.nextInt() & ((1 << (8 * bytes)) - 1);
    }

    /** The bytes of a file:/// URL, or null when it can't be read. */
    public static byte[] fileToBinaryAray(String fileUrl) {
        FileConnection fc = null;
        try {
            fc = (FileConnection) Connector.open(fileUrl, Connector.READ);
            InputStream is = fc.openInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = is.read(buf)) > 0)
                bos.write(buf, 0, n);
            is.close();
            return bos.toByteArray();
        } catch (Exception e) {
            log("U", "fileToBinaryAray(" + fileUrl + "): " + e.toString());
            return null;
        } finally {
            // The connection is closed even after a failure, and an error while closing is
            // ignored.
            try {
                if (fc != null)
                    fc.close();
            } catch (Exception e) {
            }
        }
    }

    /** A file name without extension that no earlier call gave. */
    public static synchronized String getUniqueFilename() {
        // The 1 ms sleep under the class lock spaces consecutive calls apart, so their millisecond
        // stamps differ.
        sleepms(1);
        return "xms" + System.currentTimeMillis();
    }

    /** Escapes the characters a URL can't hold, leaving its separators. */
    public static String urlEncode(String s) {
        StringBuffer sb = new StringBuffer();
        byte[] bytes;
        try {
            // Non-ASCII characters are escaped from their UTF-8 bytes, e.g. "é" becomes "%C3%A9".
            // The platform encoding is used only when UTF-8 is unsupported.
            bytes = s.getBytes("UTF-8");
        } catch (Exception e) {
            bytes = s.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            // Letters, digits and URL separators pass unchanged, and so does '%', so an already
            // escaped text is not escaped twice. A space becomes "%20".
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-_.~/:?&=%+".indexOf(c) >= 0)
                sb.append((char) c);
            else
                sb.append('%').append(Integer.toHexString(c | 0x100).substring(1).toUpperCase());
        }
        return sb.toString();
    }

    /** How many characters of the text fit into the given width. */
    public static int getFitLength(String text, int width, Font font) {
        int n = text.length();
        // Characters are dropped from the end one at a time until the rest fits. The result is 0
        // when not even the first character fits.
        while (n > 0 && font.substringWidth(text, 0, n) > width)
            n--;
        return n;
    }

    public static void debugMobile() {
        String[] keys = { "microedition.platform", "microedition.locale", "microedition.profiles",
                "audio.encodings", "supports.video.capture", "video.snapshot.encodings",
                "fileconn.dir.photos", "fileconn.dir.tones", "microedition.pim.version" };
        // An unknown property is logged as "null".
        for (int i = 0; i < keys.length; i++)
            log("device", keys[i] + "=" + System.getProperty(keys[i]));
        log("device", "memory free/total: " + Runtime.getRuntime().freeMemory() + "/" + Runtime.getRuntime().totalMemory());
    }
}
