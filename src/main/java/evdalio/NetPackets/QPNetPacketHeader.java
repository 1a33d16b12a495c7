package evdalio.NetPackets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

/**
 * Handles XMS packet's header.
 */
public class QPNetPacketHeader {
	// constants
	/**
	 * Identifier of packet.
	 */
	public final static int XMS_PACKET_ID = 0xAABB; // 43707
	// variables
	/**
	 * Packet's ID
	 */
	private int m_packetId;
	/**
	 * Packet's type.
	 */
	private int m_packetType;
	/**
	 * Packet's body length, in bytes.
	 */
	private int m_packetLength;
	/**
	 * CRC of packet's body.
	 */
	private int m_packetCrc;

	/**
	 * It is in fact packet header length. Value is assigned to 8 bytes.
	 */
	private final int m_storedLength = 8;

	private boolean m_initialized = false; // false = header was not restored

	// -----------------------------------------------------------------------
	/**
	 * Creates new QPNetPacketHeader object with the specified packet type.
	 * 
	 * @param packetType
	 *            Type of the packet being sent.
	 */
	public QPNetPacketHeader(int packetType) {
		m_initialized = false; // false = header was not restored
		m_packetId = XMS_PACKET_ID;

		// The length starts at 0 and the CRC at 0 until RecalculateForBody is called for a real
		// body.
		setType(packetType);
		setLength(null);
		setCRC(0);
	}

	// -----------------------------------------------------------------------
	/**
	 * Creates an empty header, to be filled by restoreObject.
	 */
	public QPNetPacketHeader() {
		m_initialized = false; // false = header was not restored
		// The no-argument form leaves the id unset and the type at -1; restoreObject supplies the
		// real values.
		setType(-1);
		setLength(null);
		setCRC(0);
	}

	// -----------------------------------------------------------------------
	private boolean isInitialized() {
		return m_initialized;
	}

	// -----------------------------------------------------------------------
	/**
	 * Gets packet id.
	 * 
	 * @return Packet id.
	 */
	public int getPacketId() {
		return (m_packetId);
	}

	// -----------------------------------------------------------------------
	/**
	 * Sets packet type
	 * 
	 * @param packetType
	 *            Type of packet
	 */
	public void setType(int packetType) {
		// The result of isInitialized is ignored, so the getters return values even before a
		// restore.
		m_packetType = packetType;
	}

	// -----------------------------------------------------------------------
	/**
	 * Gets packet type.
	 * 
	 * @return Data type of packet.
	 */
	public int getType() {
		isInitialized();
		return (m_packetType);
	}

	// -----------------------------------------------------------------------
	/**
	 * Sets packet's body length. 
     * The "body" is binary data of memory, which contains a Packet. This data does not
     * include any packet header. So this is a length of data following just after header.
	 * 
	 * @param body
	 *            Byte array of packet's body.
	 */
	private void setLength(byte[] body) {
		if (body == null) {
			m_packetLength = 0;
		} else {
			m_packetLength = body.length;
		}
	}

	// -----------------------------------------------------------------------
	/**
	 * Gets packet's body length in bytes.
	 * 
	 * @return Packet body's length in bytes.
	 */
	public int getLength() {
		isInitialized();
		return (m_packetLength);
	}

	// -----------------------------------------------------------------------
	/**
	 * Sets crc for packet's body.
	 * 
	 * @param crc
	 *            CRC for packet's body.
	 */
	public void setCRC(int crc) {
		m_packetCrc = crc;
	}

	// -----------------------------------------------------------------------
	/**
	 * Gets CRC for packet's body.
	 * 
	 * @return CRC for packet's body.
	 */
	public int getCRC() {
		isInitialized();
		return (m_packetCrc);
	}

	// -----------------------------------------------------------------------
	/**
	 * Stores this object into stream.
	 * 
	 * @param dos
	 *            DataOutputStream to which header information should be stored.
	 * @see #restoreObject
	 */
	public void storeObject(DataOutputStream dos) throws Exception {
		isInitialized();
		// Every field goes out as 2 bytes, so values above 65535 (for example a body longer than
		// 65535 bytes) cannot be carried.
		QPNetPacket.write2ByteInt(dos, m_packetId);
		QPNetPacket.write2ByteInt(dos, m_packetType);
		QPNetPacket.write2ByteInt(dos, m_packetLength);
		QPNetPacket.write2ByteInt(dos, m_packetCrc);
	}

	// -----------------------------------------------------------------------
	/**
	 * Restores packet header from DataInputStream
	 * 
	 * @param dis
	 *            DataInputStream from which data should be restored
	 * @see #storeObject
	 */
	public boolean restoreObject(DataInputStream dis)
			throws ConnectionNotFoundException {
		try {
			// Nothing is read unless all 8 header bytes are already buffered, so a short read
			// leaves the stream untouched.
			if (dis.available() < getStoreSize()) {
				return (false);
			}
			m_packetId = QPNetPacket.read2ByteInt(dis);
			m_packetType = QPNetPacket.read2ByteInt(dis);
			m_packetLength = QPNetPacket.read2ByteInt(dis);
			m_packetCrc = QPNetPacket.read2ByteInt(dis);
			// All four fields are read and assigned before the id check, so a rejected header
			// still overwrites them and still uses up 8 bytes of the stream.
			if (m_packetId != XMS_PACKET_ID) {
				return (false);
			}
		} catch (ConnectionNotFoundException e) {
			// A lost connection is passed on to the caller, while other I/O errors only mean "no
			// header yet".
			throw e;
		} catch (IOException e) {
			return (false); // no sufficient data in buffer, packet was not
			// retrieved from buffer, wait for more data
		}
		// Set only after a full read with a matching id.
		m_initialized = true;
		return (true);
	}

	// -----------------------------------------------------------------------
	/**
	 * Returns size of packet's header in bytes.
	 * 
	 * @return size of packet's header in bytes.
	 */
	public int getStoreSize() {
		return (m_storedLength);
	}

	// -----------------------------------------------------------------------
	/**
	 * Recalculates header's fields for given array of packet's body data.
	 * Represents packet's length. 
     * The "body" is binary data of a Packet's memory, excluding Packet's header.
	 * 
	 * @param body
	 *            Array of packet's body
	 */
	public void RecalculateForBody(byte[] body) {
		setLength(body);
		// The CRC is always written as 0; only the length follows from the body.
		setCRC(0);
		m_initialized = true;
	}
}
