package evdalio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import chatserver.ChatServer;
import evdalio.NetPackets.QPNetPacket;
import evdalio.NetPackets.QPNetPacketHeader;

/**
 * Test helper: the other party of a chat, a plain connection to the stand-in chat server that
 * writes and reads its packets with the MIDlet's own QPNetPacket.
 */
public class Peer {
    private final Socket socket;
    private final DataOutputStream out;
    private final BlockingQueue<QPNetPacket> received = new LinkedBlockingQueue<>();
    public int userId;

    /** The stand-in chat server, started on a copy of its data file. */
    public static ChatServer server() throws IOException {
        // A copy under target for each server, so what a test changes leaves the data file under
        // stubs as it was.
        File data = Files.createTempFile(new File("target").toPath(), "chat", ".txt").toFile();
        Files.copy(new File("stubs/chatserver/chat.txt").toPath(), data.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        ChatServer server = new ChatServer(data);
        // Port 0 takes any free port; server.port() tells which.
        server.start(0);
        return server;
    }

    public Peer(ChatServer server) throws IOException {
        socket = new Socket("127.0.0.1", server.port());
        out = new DataOutputStream(socket.getOutputStream());
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The reader queues every whole packet; await picks the one it wants.
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    QPNetPacketHeader header = new QPNetPacketHeader();
                    if (!header.restoreObject(in)) { // it reads only a whole header
                        // No whole header yet: wait 10 ms and try again.
                        Thread.sleep(10);
                        continue;
                    }
                    // The whole body is read, by the header's length, so the next header starts in
                    // place.
                    byte[] body = new byte[header.getLength()];
                    in.readFully(body);
                    QPNetPacket p = new QPNetPacket(header.getType());
                    p.setHeader(header);
                    p.restoreObject(body);
                    received.add(p);
                }
            } catch (Exception e) {
                // closed
            }
        });
        // A daemon, so a reader blocked on its socket never keeps the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /** Logs in as this user, and returns the 1004 reply. */
    public static Peer login(ChatServer server, String name, String password) throws Exception {
        Peer peer = new Peer(server);
        // The handshake goes in order: 1001, wait for 1002, then 1003 with the credentials, whose
        // 1004 reply carries the user ID.
        peer.send(new QPNetPacket(1001));
        peer.await(1002);
        peer.send(new QPNetPacket(1003, 2, name, password));
        peer.userId = peer.await(1004).m_UserID;
        return peer;
    }

    public void send(QPNetPacket p) throws Exception {
        // One lock for header and body, so packets sent from two threads never interleave.
        synchronized (out) {
            p.getHeader().storeObject(out);
            p.storeObject(out);
        }
    }

    /** Waits up to 15 s for a packet of this type, and drops the others received before it. */
    public QPNetPacket await(int type) throws InterruptedException {
        return await(type, 15000);
    }

    public QPNetPacket await(int type, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Each poll waits only for the time left; a null poll means time is up, and ends in the
        // failure below.
        for (QPNetPacket p; (p = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;)
            if (p.getHeader().getType() == type)
                return p;
        throw new AssertionError("no packet " + type);
    }

    public void close() throws IOException {
        socket.close();
    }
}
