/*
 * Stand-in for the XMS chat server, which can't be had: a small server on this machine that speaks
 * the MIDlet's protocol (8-byte little-endian header, then the body). Accounts and lounges live in
 * a plain data file (see chat.txt beside this file); new accounts are appended to it. It checks
 * passwords, relays public and private messages, GigaIcons, voice and files, queues private
 * messages for offline users, answers pings, and serves uploaded files over HTTP. SMS notices and
 * invitations are written to its log, since an SMS gateway is not rebuilt.
 *
 * Start: java -cp target/XMS-stubs.jar chatserver.ChatServer [port [data file]]
 */
package chatserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class ChatServer {
    static final int PACKET_ID = 0xAABB;

    static class Lounge {
        int id, type;
        String name;
    }

    static class Account {
        int id, lounge;
        String login, password, phone;
        Session session;
        final List<byte[][]> queued = new ArrayList<>();
    }

    /** One upload in progress: its sender, target and bytes. */
    static class Upload {
        Account sender;
        int type, dst;
        boolean isPrivate;
        String name;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    public final File dataFile;
    final Map<Integer, Lounge> lounges = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Upload> uploads = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    /** What the server did that only its log shows: SMS notices, invitations. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    ServerSocket socket;
    HttpServer http;
    int nextUploadId = 1;

    public ChatServer(File dataFile) throws IOException {
        this.dataFile = dataFile;
        for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+", 6);
            if (f[0].equals("lounge")) {
                Lounge l = new Lounge();
                l.id = Integer.parseInt(f[1]);
                l.type = Integer.parseInt(f[2]);
                l.name = f[3];
                lounges.put(l.id, l);
            } else if (f[0].equals("user")) {
                Account a = new Account();
                a.id = Integer.parseInt(f[1]);
                a.login = f[2];
                a.password = f[3];
                a.phone = f[4].equals("-") ? "" : f[4];
                a.lounge = Integer.parseInt(f[5]);
                accounts.put(a.login, a);
            }
        }
    }

    /** Starts listening on 127.0.0.1 (port 0: any free port) and returns the port. */
    public int start(int port) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/files/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null)
                exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        socket = new ServerSocket(port, 50, loopback);
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    new Thread(new Session(socket.accept())).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        say("listening on 127.0.0.1:" + socket.getLocalPort() + ", files on port " + http.getAddress().getPort());
        return socket.getLocalPort();
    }

    public int port() {
        return socket.getLocalPort();
    }

    public void stop() throws IOException {
        socket.close();
        http.stop(0);
    }

    void say(String text) {
        log.add(text);
        System.out.println("chatserver: " + text);
    }

    Account byId(int id) {
        for (Account a : accounts.values())
            if (a.id == id)
                return a;
        return null;
    }

    /** The sessions of the users in the lounge, without the given one. */
    List<Session> othersIn(int lounge, Account except) {
        List<Session> list = new ArrayList<>();
        for (Account a : accounts.values())
            if (a.session != null && a.lounge == lounge && a != except)
                list.add(a.session);
        return list;
    }

    /** A packet body, written in the protocol's little-endian types. */
    static class Body extends ByteArrayOutputStream {
        Body u8(int v) {
            write(v);
            return this;
        }

        Body u16(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        Body i32(int v) {
            return u16(v).u16(v >> 16);
        }

        Body str(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            u16(b.length);
            write(b, 0, b.length);
            return this;
        }

        Body bytes(byte[] b, int off, int len) {
            write(b, off, len);
            return this;
        }

        Body date() {
            Calendar c = Calendar.getInstance();
            return u16((c.get(Calendar.YEAR) - 1900) * 255 + c.get(Calendar.MONTH))
                    .u16(c.get(Calendar.DAY_OF_MONTH) * 255 + c.get(Calendar.HOUR_OF_DAY))
                    .u16(c.get(Calendar.MINUTE) * 255 + c.get(Calendar.SECOND));
        }
    }

    /** Reads a body's fields in order. */
    static class Reader {
        final byte[] b;
        int pos;

        Reader(byte[] b) {
            this.b = b;
        }

        int u8() {
            return b[pos++] & 0xFF;
        }

        int u16() {
            return u8() | u8() << 8;
        }

        int i32() {
            return u16() | u16() << 16;
        }

        String str() {
            int n = u16();
            pos += n;
            return new String(b, pos - n, n, StandardCharsets.UTF_8);
        }

        /** A text of a fixed count of bytes, padded with zeros. */
        String chars(int n) {
            pos += n;
            return new String(b, pos - n, n, StandardCharsets.UTF_8).replace("\0", "");
        }
    }

    class Session implements Runnable {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        Account user;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        void send(int type, int crc, byte[] body) {
            Body header = new Body().u16(PACKET_ID).u16(type).u16(body.length).u16(crc);
            synchronized (out) {
                try {
                    header.writeTo(out);
                    out.write(body);
                    out.flush();
                } catch (IOException e) {
                    close();
                }
            }
        }

        void send(int type, int crc, Body body) {
            send(type, crc, body.toByteArray());
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closed already
            }
        }

        public void run() {
            try {
                while (true) {
                    byte[] header = new byte[8];
                    in.readFully(header);
                    Reader h = new Reader(header);
                    int id = h.u16(), type = h.u16(), length = h.u16(), crc = h.u16();
                    byte[] body = new byte[length];
                    in.readFully(body);
                    if (id == PACKET_ID) {
                        synchronized (ChatServer.this) {
                            handle(type, crc, new Reader(body));
                        }
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                synchronized (ChatServer.this) {
                    if (user != null && user.session == this)
                        user.session = null;
                }
                close();
            }
        }

        void handle(int type, int crc, Reader r) throws IOException {
            if (user == null && type != 1001 && type != 1003 && type != 1006 && type != 13)
                return;
            switch (type) {
            case 1001:
                send(1002, 0, new Body());
                break;
            case 1003:
                login(r);
                break;
            case 1006:
                register(r);
                break;
            case 1005:
                close();
                break;
            case 13:
                send(14, 0, new Body());
                break;
            case 110:
                send(111, 0, new Body().u16(5).i32(user.id).u16(user.lounge));
                break;
            case 104: {
                Body b = new Body().u16(lounges.size());
                for (Lounge l : lounges.values())
                    b.u16(l.id).str(l.name).u16(l.type);
                send(105, 0, b);
                break;
            }
            case 108: {
                r.u16();
                Lounge l = lounges.get(r.u16());
                if (l == null) {
                    send(109, 1, new Body());
                    break;
                }
                user.lounge = l.id;
                send(109, 0, new Body().u16(0).u16(l.id).str(l.name).u16(l.type));
                break;
            }
            case 103: {
                int lounge = r.u16();
                List<Account> members = new ArrayList<>();
                for (Account a : accounts.values())
                    if (a.lounge == lounge)
                        members.add(a);
                Body b = new Body().u16(lounge).u16(0x10).u16(0).u16(members.size());
                for (Account a : members)
                    b.i32(a.id).str(a.login).u16(a.session != null ? 1 : 0).u16(a.session != null ? 1 : 255);
                send(102, 0, b);
                break;
            }
            case 101: {
                int n = r.u16();
                Body b = new Body().u16(n);
                for (int i = 0; i < n; i++) {
                    Account a = byId(r.i32());
                    r.u16();
                    if (a == null)
                        continue;
                    b.i32(a.id).u16(0x0F).str(a.login).u16(a.session != null ? 1 : 0).u16(a.lounge).u16(1);
                }
                send(100, 0, b);
                break;
            }
            case 140: {
                int messageId = r.u16();
                String text = r.str();
                for (Session s : othersIn(user.lounge, user))
                    s.send(140, 0, new Body().date().i32(user.id).str(user.login).str(text));
                send(141, 0, new Body().u16(messageId));
                break;
            }
            case 145: {
                int messageId = r.u16();
                Account dst = byId(r.i32());
                byte[] message = new Body().date().i32(user.id).str(user.login).str(r.str()).toByteArray();
                if (dst == null) {
                    send(141, 7, new Body().u16(messageId));
                } else if (dst.session != null) {
                    dst.session.send(145, 0, message);
                    send(141, 0, new Body().u16(messageId));
                } else {
                    dst.queued.add(new byte[][] { message });
                    send(141, dst.phone.isEmpty() ? 6 : 8, new Body().u16(messageId));
                }
                break;
            }
            case 222: {
                Account dst = byId(r.i32());
                if (dst != null && !dst.phone.isEmpty())
                    say("SMS notification to +" + dst.phone + ": " + user.login + " sent you a message");
                send(223, dst != null && !dst.phone.isEmpty() ? 0 : 3, new Body().i32(dst == null ? 0 : dst.id));
                break;
            }
            case 220: {
                r.i32();
                int format = r.u8();
                String number = r.str();
                say("invitation SMS to +" + number + " from " + user.login);
                send(221, 0, new Body().u8(format).str(number));
                break;
            }
            case 170:
            case 174: {
                r.u16();
                Account dst = type == 170 ? byId(r.i32()) : null;
                byte[] icon = new Body().date().i32(user.id).str(user.login).str(r.str()).toByteArray();
                send(171, 0, new Body());
                if (dst != null && dst.session != null)
                    dst.session.send(170, 0, icon);
                else if (type == 174)
                    for (Session s : othersIn(user.lounge, user))
                        s.send(174, 0, icon);
                break;
            }
            case 180:
            case 181:
            case 182:
            case 183:
                voice(type, r);
                break;
            case 190:
            case 192: {
                Upload u = new Upload();
                u.sender = user;
                u.isPrivate = type == 190;
                int clientId = r.u16();
                u.type = r.u16();
                u.name = r.str();
                u.dst = r.i32();
                int id = nextUploadId++;
                uploads.put(id, u);
                send(194, 0, new Body().u16(clientId).i32(id));
                break;
            }
            case 191:
            case 193: {
                Upload u = uploads.get(r.i32());
                if (u == null)
                    break;
                r.i32();
                int length = r.u16();
                u.data.write(r.b, r.pos, length);
                if (crc == 1)
                    publish(u);
                break;
            }
            default:
                say("packet " + type + " from " + user.login + " not handled");
            }
        }

        void login(Reader r) {
            r.u16();
            Account a = accounts.get(r.chars(30));
            if (a == null || !a.password.equals(r.chars(30))) {
                send(1004, 111, new Body());
                return;
            }
            if (a.session != null && a.session != this) {
                a.session.send(15, 0, new Body());
                a.session.close();
            }
            a.session = this;
            user = a;
            Lounge l = lounges.get(a.lounge);
            send(1004, 0, new Body().i32(a.id).str(a.login).u16(l.id).str(l.name).u16(l.type));
            for (byte[][] message : a.queued)
                send(145, 0, message[0]);
            a.queued.clear();
        }

        void register(Reader r) throws IOException {
            Account a = new Account();
            a.login = r.chars(30);
            a.password = r.chars(30);
            a.phone = r.chars(25);
            if (accounts.containsKey(a.login)) {
                send(1007, 17, new Body());
                return;
            }
            a.id = 1;
            for (Account other : accounts.values())
                a.id = Math.max(a.id, other.id + 1);
            a.lounge = lounges.keySet().iterator().next();
            accounts.put(a.login, a);
            try (FileWriter w = new FileWriter(dataFile, true)) {
                w.write("user " + a.id + " " + a.login + " " + a.password + " " + (a.phone.isEmpty() ? "-" : a.phone)
                        + " " + a.lounge + "\n");
            }
            say("registered " + a.login);
            send(1007, 0, new Body());
        }

        /**
         * Forwards a voice note: its first packet (180 private, 182 public) rewritten with the
         * sender, its next ones (181, 183) without the target; packets without body are dropped.
         */
        void voice(int type, Reader r) {
            if (r.b.length == 0)
                return;
            boolean isPrivate = type == 180 || type == 181;
            Account dst = isPrivate ? byId(r.i32()) : null;
            Body b = type == 180 || type == 182 ? new Body().i32(user.id).str(user.login) : new Body();
            b.bytes(r.b, r.pos, r.b.length - r.pos);
            if (dst != null && dst.session != null)
                dst.session.send(type, 0, b);
            else if (!isPrivate)
                for (Session s : othersIn(user.lounge, user))
                    s.send(type, 0, b);
        }

        /** Serves a finished upload over HTTP and tells its receivers where it is. */
        void publish(Upload u) {
            String path = "/files/" + nextUploadId++ + "/" + u.name;
            files.put(path, u.data.toByteArray());
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + path;
            Body b = new Body().i32(u.sender.id).str(u.sender.login).u16(u.type).str(u.name).str(url)
                    .i32(u.data.size()).u8(u.isPrivate ? 1 : 0);
            Account dst = byId(u.dst);
            if (u.isPrivate && dst != null && dst.session != null)
                dst.session.send(195, 0, b);
            else if (!u.isPrivate)
                for (Session s : othersIn(u.sender.lounge, u.sender))
                    s.send(195, 0, b);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 30008;
        File data = new File(args.length > 1 ? args[1] : "stubs/chatserver/chat.txt");
        new ChatServer(data).start(port);
        synchronized (ChatServer.class) {
            try {
                ChatServer.class.wait();
            } catch (InterruptedException e) {
                // ends
            }
        }
    }
}
