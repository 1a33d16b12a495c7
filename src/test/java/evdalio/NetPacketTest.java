/*
 * Checks that QPNetPacket reads and writes its fields at the right offsets when a string takes
 * more UTF-8 bytes than characters, using "zoë", whose ë takes two bytes. received builds a header
 * from a hand-written body and parses the body, the same way Peer's reader does, and sent
 * serialises a packet's body into bytes.
 */
package evdalio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import evdalio.NetPackets.QPNetPacket;
import evdalio.NetPackets.QPNetPacketHeader;

/** The packets' fields on the wire when a name takes more bytes than characters. */
public class NetPacketTest {

    /**
     * The header's length is recalculated from the body before parsing, as a header read from a
     * socket would carry it.
     */
    private static QPNetPacket received(int type, ByteArrayOutputStream body) throws Exception {
        QPNetPacketHeader header = new QPNetPacketHeader(type);
        header.RecalculateForBody(body.toByteArray());
        QPNetPacket p = new QPNetPacket(type);
        p.setHeader(header);
        p.restoreObject(body.toByteArray());
        return p;
    }

    @Test
    public void theFieldsAfterANonAsciiNameAreReadInPlace() throws Exception {
        ByteArrayOutputStream users = new ByteArrayOutputStream();
        // The body opens with the user count, 2, followed by one record per user.
        QPNetPacket.write2ByteInt(users, 2);
        for (String name : new String[] { "zoë", "bob" }) { // id, flags 0x0F: nick, state, lounge, type
            // The id written here is the name's length, 3 for each of the two names.
            QPNetPacket.write4ByteInt(users, name.length());
            QPNetPacket.write2ByteInt(users, 0x0F);
            QPNetPacket.writeString(users, name);
            // If the name were consumed by character count, every later read would be off by one
            // byte, and bob's state and lounge would come out wrong.
            QPNetPacket.write2ByteInt(users, 1);
            QPNetPacket.write2ByteInt(users, 2);
            QPNetPacket.write2ByteInt(users, 1);
        }
        QPNetPacket params = received(100, users);
        assertArrayEquals(new String[] { "zoë", "bob" }, params.m_usersNames);
        assertArrayEquals(new int[] { 1, 1 }, params.m_usersStates);
        assertArrayEquals(new int[] { 2, 2 }, params.m_groupsIDs);

        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // Six zero bytes, a 4-byte value, the sender's name and then the text; the text must come
        // out whole after the two-byte ë.
        message.write(new byte[6]); // the date
        QPNetPacket.write4ByteInt(message, 3);
        QPNetPacket.writeString(message, "zoë");
        QPNetPacket.writeString(message, "hallo");
        assertEquals("hallo", received(145, message).m_MessageText);
    }

    private static byte[] sent(QPNetPacket p) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        p.storeObject(new java.io.DataOutputStream(body));
        return body.toByteArray();
    }

    @Test
    public void loginFieldsKeepTheirSizeWithANonAsciiName() throws Exception {
        byte[] login = sent(new QPNetPacket(1003, 2, "zoë12", "secret4"));
        // The body has fixed sizes, 2 + 30 + 30 = 62 bytes: "zoë12" is 6 bytes but still fills its
        // 30, so the password starts at offset 32.
        assertEquals(2 + 30 + 30, login.length);
        assertEquals("secret4", new String(login, 32, 7, "UTF-8"));
        // The second packet likewise keeps 30 + 30 + 25 = 85 bytes.
        assertEquals(30 + 30 + 25, sent(new QPNetPacket(1006, "zoë12", "secret4", "491703333333")).length);
    }
}
