package evdalio;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import chatserver.ChatServer;

/** Test helper: the stand-in chat server of a test class, and its phone. */
public abstract class ServerTest {
    static ChatServer server;
    static Phone phone;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Peer.server();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** Starts the phone and logs in as alice. */
    static Phone logInAlice() throws Exception {
        phone = new Phone(server.port()).start();
        phone.login("alice", "secret1");
        phone.awaitWelcome("alice", "Lobby");
        return phone;
    }
}
