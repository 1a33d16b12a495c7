/*
 * Stand-in for the phone's media devices (the JSR-135 Manager). It takes the place of
 * MicroEmulator's Manager on the host's classpath, keeps what that one does (sampled audio, MIDI,
 * tones) and adds plain stand-ins for what the phone has and the host has not:
 * - capture://audio, the microphone: a RecordControl writes a silent AMR stream for as long as it
 *   records;
 * - capture://video and capture://image, the camera: a VideoControl whose getSnapshot gives a
 *   JPEG picture;
 * - the speaker and the screen: players for audio/amr, audio/mp3, video/3gpp and the other types
 *   the phone plays, and for file:// locators, which read their data, report "started" and, after
 *   its playing time, "endOfMedia".
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

/**
 * Picks a player from the locator or content type: capture locators and unlisted types get a
 * DevicePlayer, sampled and MIDI types get their own players, and every player made is registered
 * with MIDletBridge.
 */
public final class Manager {
    public static final String TONE_DEVICE_LOCATOR = "device://tone";

    private static final PCTone pcTone = new PCTone();

    private static final String[] CONTENT_TYPES = { "audio/x-wav", "audio/basic", "audio/mpeg", "audio/midi",
            "audio/amr", "audio/mp3", "video/3gpp", "image/jpeg" };

    public static String[] getSupportedContentTypes(String protocol) {
        // The protocol is ignored and the full list comes back, whereas JSR-135 gives only the
        // types for that protocol.
        return (String[]) CONTENT_TYPES.clone();
    }

    public static String[] getSupportedProtocols(String contentType) {
        // Ignores the content type; JSR-135 lists only the protocols that can play it.
        return new String[] { "capture", "file" };
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.startsWith("capture://audio"))
            return register(new DevicePlayer("audio/amr", null, true));
        if (locator.startsWith("capture://video") || locator.startsWith("capture://image"))
            return register(new DevicePlayer("video/3gpp", null, true));
        if (locator.startsWith("file://")) {
            FileConnection file = (FileConnection) Connector.open(locator, Connector.READ);
            try {
                String type = locator.endsWith(".amr") ? "audio/amr" : locator.endsWith(".mp3") ? "audio/mp3" : "audio";
                return createPlayer(file.openInputStream(), type);
            } finally {
                file.close();
            }
        }
        throw new MediaException("no player for " + locator);
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (type.equals("audio/x-wav") || type.equals("audio/basic") || type.equals("audio/mpeg")) {
            SampledAudioPlayer player = new SampledAudioPlayer();
            // A stream the player can't open gives null here, where JSR-135 throws MediaException.
            return player.open(stream, type) ? register(player) : null;
        }
        if (type.equals("audio/midi")) {
            MidiAudioPlayer player = new MidiAudioPlayer();
            return player.open(stream, type) ? register(player) : null;
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) > 0;)
            data.write(buffer, 0, n);
        return register(new DevicePlayer(type, data.toByteArray(), false));
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }

    private static Player register(Player player) {
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /** A player of the phone's own devices: the speaker and screen, the microphone or the camera. */
    static class DevicePlayer implements Player, RecordControl, VideoControl {
        private final String type;
        private final byte[] data;
        private final boolean capture;
        private final Vector listeners = new Vector();
        private int state = UNREALIZED;
        private OutputStream recordStream;
        private Thread recorder;
        private int displayWidth = 160, displayHeight = 120;

        DevicePlayer(String type, byte[] data, boolean capture) {
            this.type = type;
            this.data = data;
            this.capture = capture;
        }

        private void send(String event) {
            // Listeners get null as event data, where JSR-135 passes the media time as a Long for
            // STARTED, STOPPED and END_OF_MEDIA.
            for (int i = 0; i < listeners.size(); i++)
                ((PlayerListener) listeners.elementAt(i)).playerUpdate(this, event, null);
        }

        public void realize() {
            if (state == UNREALIZED)
                state = REALIZED;
        }

        public void prefetch() {
            realize();
            if (state == REALIZED)
                state = PREFETCHED;
        }

        public synchronized void start() {
            // There is no check for CLOSED, so start on a closed player sets it STARTED again,
            // where JSR-135 throws IllegalStateException.
            prefetch();
            if (state == STARTED)
                return;
            state = STARTED;
            send(PlayerListener.STARTED);
            if (!capture) {
                final long playingTime = Math.min(10000, 100 + data.length * 1000L / 1600);
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(playingTime);
                        } catch (InterruptedException e) {
                            // ends now
                        }
                        synchronized (DevicePlayer.this) {
                            if (state != STARTED)
                                return;
                            state = PREFETCHED;
                        }
                        send(PlayerListener.END_OF_MEDIA);
                    }
                }.start();
            }
        }

        public synchronized void stop() {
            if (state == STARTED) {
                state = PREFETCHED;
                send(PlayerListener.STOPPED);
            }
        }

        public void deallocate() {
            // Leaves a started player PREFETCHED, while JSR-135 deallocate takes it back to
            // REALIZED.
            stop();
        }

        public void close() {
            if (state == CLOSED)
                return;
            stop();
            stopRecording();
            state = CLOSED;
            MIDletBridge.removeMediaPlayer(this);
            send(PlayerListener.CLOSED);
        }

        public int getState() {
            return state;
        }

        public String getContentType() {
            return type;
        }

        public long getDuration() {
            return data == null ? TIME_UNKNOWN : data.length * 1000000L / 1600;
        }

        public long getMediaTime() {
            // Media time is always unknown; setMediaTime below seeks nothing and returns 0, and
            // setLoopCount is ignored.
            return TIME_UNKNOWN;
        }

        public long setMediaTime(long now) {
            return 0;
        }

        public void setLoopCount(int count) {
        }

        public void addPlayerListener(PlayerListener listener) {
            listeners.addElement(listener);
        }

        public void removePlayerListener(PlayerListener listener) {
            listeners.removeElement(listener);
        }

        public Control getControl(String name) {
            if (name.endsWith("RecordControl"))
                return capture && type.startsWith("audio") ? this : null;
            if (name.endsWith("VideoControl"))
                return type.startsWith("video") ? this : null;
            return null;
        }

        public Control[] getControls() {
            // Empty although getControl returns this player for two control names; JSR-135 lists
            // the supported controls here.
            return new Control[0];
        }

        // RecordControl: the microphone writes AMR-NB 12.2 kbit/s frames of silence, one each 20 ms.

        public void setRecordStream(OutputStream stream) {
            recordStream = stream;
        }

        public synchronized void startRecord() {
            if (recorder != null)
                return;
            recorder = new Thread() {
                public void run() {
                    byte[] frame = new byte[32];
                    frame[0] = 0x3C;
                    long recorded = 0; // ms of sound written
                    long last = System.currentTimeMillis();
                    try {
                        recordStream.write("#!AMR\n".getBytes());
                        while (recorder == this) {
                            long now = System.currentTimeMillis();
                            if (state == STARTED)
                                for (recorded += now - last; recorded >= 20; recorded -= 20)
                                    recordStream.write(frame);
                            last = now;
                            Thread.sleep(20);
                        }
                    } catch (Exception e) {
                        // the stream was closed
                    }
                }
            };
            recorder.start();
        }

        private void stopRecording() {
            Thread running = recorder;
            recorder = null;
            if (running != null) {
                try {
                    running.join();
                } catch (InterruptedException e) {
                    // stopped anyway
                }
            }
        }

        public void commit() throws IOException {
            stopRecording();
            recordStream.flush();
        }

        // VideoControl: the camera's preview is not drawn; a snapshot is a picture of one colour.

        public Object initDisplayMode(int mode, Object arg) {
            return null;
        }

        public void setDisplayLocation(int x, int y) {
        }

        public void setDisplaySize(int width, int height) {
            displayWidth = width;
            displayHeight = height;
        }

        public void setDisplayFullScreen(boolean fullScreenMode) {
        }

        public int getDisplayWidth() {
            return displayWidth;
        }

        public int getDisplayHeight() {
            return displayHeight;
        }

        public void setVisible(boolean visible) {
        }

        public byte[] getSnapshot(String imageType) throws MediaException {
            BufferedImage picture = new BufferedImage(displayWidth, displayHeight, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            g.setColor(Color.GRAY);
            g.fillRect(0, 0, displayWidth, displayHeight);
            g.dispose();
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            try {
                ImageIO.write(picture, "jpeg", jpeg);
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return jpeg.toByteArray();
        }
    }
}
