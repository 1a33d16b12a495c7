/*
 * Builds the client's binary packets and decodes incoming packets for text messages, icons, voice,
 * images, files, users and groups. Each constructor takes a packet type, stores its arguments in
 * public fields, and then passes the result of getPacketBody to the header's RecalculateForBody;
 * storeObject and getStoreSize re-encode the body from the current fields each time they run.
 * Incoming data goes through restoreObject, which calls setPacketBody to decode the body chosen by
 * the header's type into the same public fields and parallel arrays. Multi-byte integers are
 * little-endian, strings carry a 2-byte UTF-8 byte-length prefix, and checkAvailable guards
 * counted lists and payloads against short input. A static counter shared by all instances
 * supplies 2-byte message IDs.
 */
package evdalio.NetPackets;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;

import evdalio.U;
import evdalio.XMS;

public class QPNetPacket {
    public static XMS xms = null;
    
    /**
     * Carries the packet type that both getPacketBody and setPacketBody switch on; every
     * constructor replaces it before doing anything else, so it is never null after construction.
     */
    protected QPNetPacketHeader m_header = null;
    protected boolean m_bUpdated;
    /**
     * Shared by every instance. getMessageID advances it, and decoding a gigaicon or voice reply
     * writes the received value into it, so the next outgoing message ID continues from that
     * value.
     */
    private static int m_internalMessageID = 0;
    /**
     * Stays -1 until a message constructor assigns an ID. Decoding QP_PACKET_SENDMESSAGE_REPLY
     * also writes the 2-byte ID from the reply here.
     */
    public int m_localMessageID            = -1;
    /**
     * Set only by setPacketBody, from the 6-byte date at the start of message, gigaicon, voice and
     * image bodies.
     */
    public Calendar m_TimeStamp;
    
    /**
     * Starts at getAuthType() and is replaced only by the registration-data constructor. The
     * registration-request body calls getAuthType() directly and does not read this field.
     */
    private int m_AuthType                  = QPNetPacket.getAuthType();
    
    /**
     * In these numeric fields, -1 means "not set". Reply decoding also uses -1 for optional values
     * the reply's flag word leaves out.
     */
    public int m_UserID                      = -1;
    public int m_UserState                  = -1;
    public int m_UserType                    = -1;
    public int m_Param                      = -1;
    public int m_InviteFormat               = -1;
    public int m_Param1                      = -1;
    public int m_Param2                      = -1;
    public int m_GroupID                    = -1;
    public int m_GroupType                  = -1;
    public int m_GroupOnline                = -1;
    public int m_GroupOffline                = -1;
    
    /**
     * Parallel arrays: index i of each array describes the same user or group. Reply decoding
     * allocates them at the count found in the body. m_usersIDs is also the input for the
     * user-params request, and m_groupsIDs holds each user's group in a user-params reply.
     */
    public int      []m_groupsIDs       = null;
    public int      []m_usersIDs        = null;
    public int        [] m_usersparam   = null;
    public int      []m_userCurrentGroups = null; 
    public int      []m_usersStates        = null;
    public int      []m_usersTypes          = null;
    public String   []m_usersNames          = null;
    public String   []m_groupsNames         = null; 
    public int      []m_groupsTypes         = null;
    public String   []m_usersLogin        = null;
    public String   []m_usersEmail        = null;
    
    public String m_GroupName               = "";
    public String m_UserName                = "";
    public String m_Encoding                = "";
    public int m_UserAccount; 
    public String m_MessageText             = "";
    public String m_GroupMod                = "";
    public String m_ext                     = "";
    public String m_email                   = "";
    public String m_MobilePhone             = "";
    public String m_MobileOrEmail           = "";    
    
    /**
     * Fixed-length buffers, zero-padded by StringToCharArray and written by writeCharArray with no
     * length prefix. For ASCII input they take 30, 30 and 25 bytes on the wire.
     */
    private char [] m_strUserName          = new char[30];
    private char [] m_strUserPassword      = new char[30];
    private char [] m_strPhoneNum          = new char[25];
    /**
     * Raw payload of file, voice and image packets. Outgoing constructors store the caller's array
     * reference; decoding allocates a new array and copies the bytes into it. getBody returns it.
     */
    private byte [] m_content_bytes        = null;
    
    public int m_GroupFee;
    /**
     * Used by the start/next file packet types (180 to 183). The image packets also reuse the
     * length, name and action fields.
     */
    public int                  m_oldfile_id = 0;
    public int                  m_oldfile_action = 0;
    public String               m_oldfile_original_name = null;
    public int                  m_oldfile_length = 0;
    public int                  m_oldfile_offset = 0;
    
    /**
     * Used by the info, data, info-reply and notify file packet types (190 to 195).
     */
    public int                  m_file_clientId = 0;
    public String               m_file_name         = null;     
    public int                  m_file_type     = 0;
    private int                  m_file_dstId    = 0;    
    public int                  m_file_length   = 0;
    
    public int                  m_file_serverId = 0; 
    private int                  m_file_offset   = 0;
    
    public int                  m_file_srcId    = 0;
    
    public String               m_file_url      = null;
    public boolean               m_file_private  = false;
    
    /**
     * Single-bit masks (bit n = 1 << n) tested against the flag words in replies.
     */
    public static final int BIT0   =       1;
    public static final int BIT1   =       2;
    public static final int BIT2   =       4;
    public static final int BIT3   =       8;
    public static final int BIT4   =       16;
    public static final int BIT5   =       32;
    public static final int BIT6   =       64;
    public static final int BIT7   =       128;
    public static final int BIT8   =       256;
    public static final int BIT9   =       512;
    public static final int BIT10   =      1024;
    public static final int BIT11   =      2048;
    public static final int BIT12   =      4096;
    public static final int BIT13   =      8192;
    public static final int BIT14   =      16384;
    public static final int BIT15   =      32768;
    
    /**
     * Byte sizes: 20*1024 = 20480, 60*1024 = 61440, 200*1024 = 204800 and 1024*1024 = 1048576.
     */
    public static final int KB20            =   20480;
    public static final int KB60            =   61440;
    public static final int KB200            =   204800;
    public static final int MB1            =    1048576;
    
    /**
     * Type codes carried in the header. getPacketName maps them to readable names. The ranges are
     * not contiguous: ping and disconnect are 13 to 15, most types fall between 100 and 223, and
     * registration types run from 1001 to 1007.
     */
    public static final int QP_PACKET_USER_PARAMS_REPLY                     = 100;
    public static final int QP_PACKET_USER_PARAMS_REQUEST                   = 101;
    public static final int QP_PACKET_GROUP_PARAMS_REPLY                    = 102;
    public static final int QP_PACKET_GROUP_PARAMS_REQUEST                  = 103;
    public static final int QP_PACKET_GROUPS_LIST_REQUEST                   = 104;
    public static final int QP_PACKET_GROUPS_LIST_REPLY                     = 105;
    public static final int QP_PACKET_SERVER_INFO_REQUEST                   = 106;
    public static final int QP_PACKET_SERVER_INFO_REPLY                     = 107;
    public static final int QP_PACKET_CHANGE_GROUP_REQUEST                  = 108;
    public static final int QP_PACKET_CHANGE_GROUP_REPLY                    = 109;
    public static final int QP_PACKET_ADDITIONAL_INFO_REQUEST               = 110;
    public static final int QP_PACKET_ADDITIONAL_INFO_REPLY                 = 111;
    
    public static final int QP_PACKET_XMS_USER_INVITATION_REQUEST           = 220;
    public static final int QP_PACKET_XMS_USER_INVITATION_REPLY             = 221;
    
    public static final int QP_PACKET_ADD_TO_LOUNGE_REQUEST                 = 122;
    public static final int QP_PACKET_ADD_TO_LOUNGE_REPLY                   = 123;
    public static final int QP_PACKET_ADDED_TO_USERS_LOUNGE                 = 124;
    public static final int QP_PACKET_REMOVE_FROM_LOUNGE_REQUEST            = 125;
    public static final int QP_PACKET_REMOVE_FROM_LOUNGE_REPLY              = 126;
    public static final int QP_PACKET_REMOVED_FROM_USERS_LOUNGE             = 127;
    public static final int QP_PACKET_BROADCASTMESSAGE                      = 140;
    public static final int QP_PACKET_SENDMESSAGE_REPLY                     = 141;
    public static final int QP_PACKET_PRIVATEMESSAGE                        = 145;
    public static final int QP_PACKET_PRIVATE_IMAGEPACKET                   = 150;
    public static final int QP_PACKET_IMAGEPACKETREPLY                      = 151;
    public static final int QP_PACKET_BROADCAST_IMAGEPACKET                 = 152;
    public static final int QP_PACKET_PRIVATE_GIGAICON                      = 170;
    public static final int QP_PACKET_GIGAICON_REPLY                        = 171;
    public static final int QP_PACKET_GETGIGAICONBINARIES                   = 172;
    public static final int QP_PACKET_GETGIGAICONBINARIES_REPLY             = 173;
    public static final int QP_PACKET_BROADCAST_GIGAICON                    = 174;
    
    public static final int QP_PACKET_PRIVATE_VOICEPACKET                   = 200;
    public static final int QP_PACKET_VOICEPACKET_REPLY                     = 201;
    public static final int QP_PACKET_BROADCAST_VOICEPACKET                 = 202;
    
    
    public static final int QP_PACKET_GPS_COORDINATES                       = 211;
    
    public static final int QP_PACKET_PRIVATE_FILE_START_PACKET             = 180;
    public static final int QP_PACKET_PRIVATE_FILE_NEXT_PACKET              = 181;
    public static final int QP_PACKET_BROADCAST_FILE_START_PACKET           = 182;
    public static final int QP_PACKET_BROADCAST_FILE_NEXT_PACKET            = 183;
    public static final int QP_PACKET_FILE_REPLY_PACKET                     = 184;
    
    
    public static final int QP_PACKET_FILE_PRIVATE_INFO               = 190;
    public static final int QP_PACKET_FILE_PRIVATE_DATA               = 191;
    public static final int QP_PACKET_FILE_BROADCAST_INFO             = 192;
    public static final int QP_PACKET_FILE_BROADCAST_DATA             = 193;
    public static final int QP_PACKET_FILE_INFO_REPLY                 = 194;
    public static final int QP_PACKET_FILE_NOTIFY                     = 195;
    

    public static final int QP_PACKET_CLIENT_REGISTRATION_REQUEST           = 1001;
    public static final int QP_PACKET_CLIENT_REGISTRATION_REPLY             = 1002;
    public static final int QP_PACKET_CLIENT_REGISTRATION_DATA              = 1003;
    public static final int QP_PACKET_CLIENT_REGISTRATION_DATA_REPLY        = 1004;
    public static final int QP_PACKET_CLINETDISCONNECT_REQUEST              = 1005;
    public static final int QP_PACKET_REGISTER_NEW_REQUEST                  = 1006;
    public static final int QP_PACKET_REGISTER_NEW_REPLY                    = 1007;
    /**
     * A ping request has an empty body, because getPacketBody returns null for it.
     */
    public static final int QP_PACKET_PING_REQUEST                          = 13;
    public static final int QP_PACKET_PING_REPLY                            = 14;
    public static final int QP_PACKET_DISCONNECT_NOTIFICATION               = 15;
    public static final int QP_PACKET_SMS_NOTIFY_REQEST                     = 222;
    public static final int QP_PACKET_SMS_NOTIFY_REPLY                      = 223;
    
    // тип действия, производимого с файлом
    public static final int FILE_ACTION_NOACTION = 0;
    public static final int FILE_ACTION_PLAY_SOUND = 1;
    public static final int FILE_ACTION_SHOW_IMAGE = 2;
    public static final int FILE_ACTION_PLAY_AMR_SOUND = 5;
    
    /**
     * Upper bound for the 2-byte chunk-length field of a file start packet. It stays below 65535,
     * the largest value the field can hold.
     */
    public static final int FILE_FRAGMENT_MAX_SIZE = 65000;
    
    /**
     * Sets no body fields. Such an object gets its content only through restoreObject or through
     * direct writes to its public fields.
     */
    public QPNetPacket() {
        setHeader( new QPNetPacketHeader() );
        m_bUpdated = false;
    }
    
    /** Creates a new instance of netpacket with given type */
    public QPNetPacket(int type) {
        
        // Only a client-registration request gets a body here. Any other type keeps the header
        // exactly as its constructor built it.
        setHeader( new QPNetPacketHeader( type ) );
        m_bUpdated = false;
        
        switch( type ) {
        
            case QP_PACKET_CLIENT_REGISTRATION_REQUEST:
            {
                m_header.RecalculateForBody(getPacketBody());
                break;
            }
        }
    }
    
    public QPNetPacket(int type,int AuthType,String username,String password)
    {
        // Only QP_PACKET_CLIENT_REGISTRATION_DATA stores the arguments. For any other type the
        // credentials are ignored.
        setHeader( new QPNetPacketHeader( type ) );
        m_bUpdated = false;
        switch( type ) {

            case QP_PACKET_CLIENT_REGISTRATION_DATA:
            {
                m_AuthType           = AuthType;
                // StringToCharArray cuts the name and password to 30 characters and pads shorter
                // ones with zeros, so the encoded body is 2 + 30 + 30 = 62 bytes for ASCII input.
                m_strUserName        = StringToCharArray(username);
                m_strUserPassword    = StringToCharArray(password);
                m_header.RecalculateForBody(getPacketBody());
                break;
            }
        }
    }
    
    public QPNetPacket(int type,int aUserId, String aText)
    {
        // Text and gigaicon packets differ only in whether they carry a recipient and a message
        // ID. Unlisted types get only a header.
        setHeader( new QPNetPacketHeader( type ) );
        m_bUpdated = false;
        switch( type ) {
            case QP_PACKET_BROADCASTMESSAGE:
            {
                m_MessageText = aText;
                // Each text message takes a fresh ID from the shared counter. The gigaicon cases
                // take none, and their bodies write 0 in that 2-byte slot.
                m_localMessageID    = getMessageID();
                m_header.RecalculateForBody(getPacketBody());
                break;
            }
            case QP_PACKET_PRIVATEMESSAGE:
            {
                m_UserID      = aUserId;
                m_MessageText   = aText;
                m_localMessageID    = getMessageID();
                m_header.RecalculateForBody(getPacketBody());
                break;
            }
            case QP_PACKET_PRIVATE_GIGAICON:
            {
                m_UserID      = aUserId;                
                m_MessageText = aText;
                m_header.RecalculateForBody(getPacketBody());
                break;
            }
            case QP_PACKET_BROADCAST_GIGAICON:
            {
                m_UserID      = aUserId;
                m_MessageText = aText;
                m_header.RecalculateForBody(getPacketBody());
                break;
            }
            
            default:
                break;
        }
        
        U.dumpPacket(this);
    }
    
    public QPNetPacket(int type, int userId, String filename, int action, int fileId, int totalLength, byte[] bytes)
    {
        // Builds the first packet of a chunked file transfer. The name, action and total length
        // appear only in this packet; later chunks use the next-packet constructor.
        setHeader( new QPNetPacketHeader( type ) );
        m_bUpdated = false;
        
        switch( type ) {
            case QP_PACKET_PRIVATE_FILE_START_PACKET:
            case QP_PACKET_BROADCAST_FILE_START_PACKET:
            {
                m_oldfile_id = fileId;
                m_content_bytes = bytes;
                m_oldfile_original_name = filename;
                m_oldfile_action = action;
                m_oldfile_length = totalLength;
                m_header.RecalculateForBody( getPacketBody() );
                
                U.dumpPacket(this);
                break;
            }
            default:
                break;
        }
        
        // The user ID matters only for the private type, whose encoded body starts with it. The
        // broadcast body has no recipient field.
        if (type == QP_PACKET_PRIVATE_FILE_START_PACKET)
            m_UserID      = userId;
    }
    
    public QPNetPacket(int type, int userid, int fileid, int offset,
            byte [] bytes, int notUsed)
    {
        // Builds a follow-up chunk. The offset places the bytes within the file identified by the
        // 2-byte file ID from the start packet.
        setHeader( new QPNetPacketHeader( type ) );
        m_bUpdated = false;
        
        switch( type ) {
            case QP_PACKET_PRIVATE_FILE_NEXT_PACKET:
            case QP_PACKET_BROADCAST_FILE_NEXT_PACKET:
            {
                m_oldfile_id = fileid;
                m_content_bytes = bytes;
                m_oldfile_offset= offset;
                m_header.RecalculateForBody( getPacketBody() );
                
                U.dumpPacket(this);
                break;
            }
            default:
                break;
        }
        
        if (type == QP_PACKET_PRIVATE_FILE_NEXT_PACKET)
            m_UserID = userid;
    }
    
    public QPNetPacket(int packetType, int clientId, String name,
            int type, int dstId, int length)
    {
        // Describes a file before its data is sent. The private and broadcast variants encode the
        // same fields, so the destination ID is sent for both.
        setHeader( new QPNetPacketHeader( packetType ) );
        m_bUpdated = false;
        
        switch (packetType)
        {
            case QP_PACKET_FILE_PRIVATE_INFO:
            case QP_PACKET_FILE_BROADCAST_INFO:
            {
                m_file_clientId = clientId;
                m_file_name = name;
                m_file_type = type;
                m_file_dstId = dstId;
                m_file_length = length;
                
                m_header.RecalculateForBody(getPacketBody());
                
                U.dumpPacket(this);
                break;
            }
        }
    }
    
    public QPNetPacket(int packetType, int serverId, int offset,
            int length, byte[] content, boolean last)
    {
        // Carries one chunk of file data, addressed by the server-side file ID together with a
        // byte offset.
        setHeader( new QPNetPacketHeader( packetType ) );
        m_bUpdated = false;
        
        switch( packetType ) {
            case QP_PACKET_FILE_PRIVATE_DATA:
            case QP_PACKET_FILE_BROADCAST_DATA:
            {
                m_file_serverId = serverId;
                m_file_offset = offset; 
                m_file_length = length; 
                m_content_bytes = content;
                
                m_header.RecalculateForBody(getPacketBody());
                
                // A final chunk is marked by setting the header's CRC field to 1 after the header
                // has been recalculated. Other chunks leave that field as RecalculateForBody set
                // it.
                if (last)
                    m_header.setCRC(1);
                
                U.dumpPacket(this);
                break;
            }
        }
    }
    
    public QPNetPacket(int type, int param)
    {
        // One integer argument fills a different field for each type: the group ID, the info flags
        // word, or the user ID. Other types get only a header.
        setHeader( new QPNetPacketHeader( type ) );
        
        switch (type)
        {
            case QP_PACKET_CHANGE_GROUP_REQUEST:
            {
                m_GroupID = param; 
                m_header.RecalculateForBody(getPacketBody());
                break;
            }
            case QP_PACKET_ADDITIONAL_INFO_REQUEST:
            {
                m_Param = param;
                m_header.RecalculateForBody(getPacketBody());
                break;
            }
            
            case QP_PACKET_SMS_NOTIFY_REQEST:
            {
                m_UserID = param;
                m_header.RecalculateForBody(getPacketBody());
                U.dumpPacket(this);
                break;
            }
        }        
    }
    
    public QPNetPacket(int type, int ID, int param1, int param2)
    {
        // The group ID and the two parameter words become three 2-byte values in the body.
        setHeader( new QPNetPacketHeader( type ) );
        
        switch (type) {
            case QP_PACKET_GROUP_PARAMS_REQUEST:
            {
                m_GroupID = ID;
                m_Param1  = param1;
                m_Param2  = param2;
                m_header.RecalculateForBody(getPacketBody());
                U.dumpPacket(this);
                break;
            }
            default:
            {
                break;
            }
        }
    }
    
    public QPNetPacket(int type, int[] UsersID, int param)
    {
        // The same param word is repeated after every user ID in the body. An empty array yields a
        // null body.
        setHeader( new QPNetPacketHeader( type ) );
        
        switch (type) {
            case QP_PACKET_USER_PARAMS_REQUEST:
            {
                m_usersIDs = UsersID;
                m_Param = param;
                m_header.RecalculateForBody(getPacketBody());
                break;
            }
        }
    }
    
    
    public QPNetPacket(int type, String login, String password, String phone)
    {
        // Login and password are fixed at 30 characters and the phone number at 25, giving an
        // 85-byte body for ASCII input.
        setHeader( new QPNetPacketHeader( type ) );
        switch( type ) {
            case QP_PACKET_REGISTER_NEW_REQUEST:
            {
                m_strUserName = StringToCharArray(login);
                // The phone buffer is 25 characters, unlike the 30 used for login and password.
                m_strPhoneNum = StringToCharArray(phone, 25);
                m_strUserPassword = StringToCharArray(password);
                m_header.RecalculateForBody(getPacketBody());
                
                U.dumpPacket(this);
                
                break;
            }
            default:
            {
                break;
            }
        }
    }
    
    public QPNetPacket(int type, int userID, int inviteFormat,
            String textInfo)
    {
        // Sends a user ID, a 1-byte format and a free-text destination string.
        setHeader( new QPNetPacketHeader( type ) );
        
        switch (type) {
            case QP_PACKET_XMS_USER_INVITATION_REQUEST:
            {
                m_UserID = userID;
                m_InviteFormat = inviteFormat;
                m_MobileOrEmail = textInfo;
                m_header.RecalculateForBody(getPacketBody());
                
                U.dumpPacket(this);
                break;
            }
        }
    }
    
    
    /**
     * Writes only the body, re-encoded from the current fields; this method does not write the
     * header. A null body leaves the stream untouched apart from the flush.
     */
    public void storeObject(DataOutputStream out) throws Exception {
        byte [] body = getPacketBody();
        if( body != null) {
            out.write( body, 0, body.length);
        }
        out.flush();
    }
    
    /**
     * Bodies of declared length zero are skipped. Any exception thrown while decoding is caught
     * and handed to U.log and U.netlog, and the method returns true in every case, so a failed
     * parse can leave fields half-filled.
     */
    public boolean restoreObject(byte [] input) throws ConnectionNotFoundException  {
        if( m_header.getLength() != 0) {
            try {
                setPacketBody(input);
            }
            catch (Exception e) {
                U.log( this, "restoreObject(): " + m_header.getType() + e.toString() );
                U.netlog( this, "restoreObject(): " + e.toString() );
            }
        }
        return true;
    }
    
    
    /** Get the serialized size of this object */
    public int getStoreSize(){
        // The body is encoded again on each call, so the result follows the current field values.
        byte [] data = getPacketBody();
        if( data != null) {
            return m_header.getStoreSize() + data.length;
        } else {
            return m_header.getStoreSize();
        }
        
    }
    
    /** Set this objects header */
    public void setHeader(QPNetPacketHeader header) {
        m_header = header;
    }
    
    /** Return this objects header object */
    public QPNetPacketHeader getHeader(){
        return m_header;
    }
    
    /**
     * Returns 1, 2, and so on up to 65535, then 0, and then counts up again, so every ID fits the
     * 2-byte field it is written into. For example, a counter at 65534 returns 65535, and the next
     * call returns 0.
     */
    private static int getMessageID(){
        if ( m_internalMessageID < 65535 ) {
            m_internalMessageID++;
        }
        else {
            m_internalMessageID = 0;
        }
        return m_internalMessageID;
    }
    
    /**
     * Encodes the body for the header's type from the current fields. It returns null for types
     * with no body (ping, groups list, empty user list) and for types it does not handle.
     */
    private byte [] getPacketBody() {
        switch( m_header.getType() ) {
            // The break leads to the null return at the end of the method, so a ping has an empty
            // body.
            case QPNetPacket.QP_PACKET_PING_REQUEST:
            {
                break;
            }
            // Four 2-byte values: software ID, client version, OS and auth type, 8 bytes in total.
            case QPNetPacket.QP_PACKET_CLIENT_REGISTRATION_REQUEST:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                write2ByteInt(bos,getSoftwareId());
                write2ByteInt(bos,getClientVersion());
                write2ByteInt(bos,getClinetOS());
                write2ByteInt(bos,getAuthType());
                return bos.toByteArray();
            }
            // Layout: 2-byte auth type, then the raw name and password buffers with no length
            // prefixes.
            case QPNetPacket.QP_PACKET_CLIENT_REGISTRATION_DATA:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                write2ByteInt(bos,m_AuthType);
                writeCharArray(bos,m_strUserName);
                writeCharArray(bos,m_strUserPassword);
                return bos.toByteArray();
            }
            
            // Layout: three raw fixed buffers with no prefix: login, password and phone.
            case  QPNetPacket.QP_PACKET_REGISTER_NEW_REQUEST :
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                writeCharArray(bos,m_strUserName);
                writeCharArray(bos,m_strUserPassword);
                writeCharArray(bos,m_strPhoneNum);
                return bos.toByteArray();
            }
            // Layout: a zero word followed by the 2-byte group ID, 4 bytes in total.
            case  QPNetPacket.QP_PACKET_CHANGE_GROUP_REQUEST:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                write2ByteInt(bos,0);
                write2ByteInt(bos,m_GroupID);
                return bos.toByteArray();
            }
            case QPNetPacket.QP_PACKET_ADDITIONAL_INFO_REQUEST:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                write2ByteInt(bos,m_Param);
                return bos.toByteArray();
            }
            case QPNetPacket.QP_PACKET_USER_PARAMS_REQUEST:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                
                // m_usersIDs must be non-null here; an empty array gives no body at all, not just
                // a zero count.
                if(m_usersIDs.length>0){                
                                                            
                    // The layout is a 2-byte count, then for each user a 4-byte ID and the same
                    // 2-byte param. For example, 3 IDs give 2 + 3*6 = 20 bytes.
                    write2ByteInt(bos,m_usersIDs.length);
                    for(int i=0;i<m_usersIDs.length;i++){
                        write4ByteInt(bos,m_usersIDs[i]);
                        write2ByteInt(bos,m_Param);
                    }
                    
                    return bos.toByteArray();
                }
                else{
                    return null;
                }
            
            }
            // A groups-list request has no body.
            case QPNetPacket.QP_PACKET_GROUPS_LIST_REQUEST:
            {
                return null;
            }
            // Layout: three 2-byte words, 6 bytes in total.
            case QPNetPacket.QP_PACKET_GROUP_PARAMS_REQUEST:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                
                write2ByteInt(bos, m_GroupID);
                
                write2ByteInt( bos, m_Param1);
                write2ByteInt( bos, m_Param2);
                
                return bos.toByteArray();
            }                        
            // Layout: 2-byte message ID, 4-byte recipient, then the text. For "hi" this is 2 + 4 +
            // 2 + 2 = 10 bytes.
            case QPNetPacket.QP_PACKET_PRIVATEMESSAGE:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                write2ByteInt(bos,m_localMessageID);
                write4ByteInt(bos,m_UserID);
                writeString(bos,m_MessageText);
                return bos.toByteArray();
            }
            // Same as the private message without the 4-byte recipient.
            case QPNetPacket.QP_PACKET_BROADCASTMESSAGE:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                write2ByteInt(bos,m_localMessageID);
                writeString(bos,m_MessageText);
                return bos.toByteArray();
            }
            // The first word is written as 0, where a text message carries its message ID.
            case QPNetPacket.QP_PACKET_PRIVATE_GIGAICON:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                write2ByteInt(bos,0);
                write4ByteInt(bos,m_UserID);
                writeString(bos,m_MessageText);
                return bos.toByteArray();
            }
            case QPNetPacket.QP_PACKET_BROADCAST_GIGAICON:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                write2ByteInt(bos,0);
                writeString(bos,m_MessageText);
                return bos.toByteArray();
            }
            
            // Layout: zero word, 4-byte recipient, then a 2-byte length and the bytes. With no
            // content, only the first 6 bytes are written.
            case QPNetPacket.QP_PACKET_PRIVATE_VOICEPACKET:
            {
                java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
                write2ByteInt(bos,0);
                write4ByteInt(bos,m_UserID);
                if( m_content_bytes != null) {
                    write2ByteInt(bos,m_content_bytes.length);
                    try {
                        bos.write(m_content_bytes);
                    }
                    catch( IOException e) {
                        System.out.println("Voice size > 65 KB "+e);
                    }
                }
                return bos.toByteArray();
            }
            // Layout: 4-byte user ID, one byte for the format, then the destination string.
            case QPNetPacket.QP_PACKET_XMS_USER_INVITATION_REQUEST:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                write4ByteInt(bos,m_UserID);
                // Only the low 8 bits of the format are kept; for example, 257 is sent as 1.
                bos.write((byte)(m_InviteFormat & 0xFF));
                writeString(bos,m_MobileOrEmail);
                
                return bos.toByteArray();
            }
            case QPNetPacket.QP_PACKET_SMS_NOTIFY_REQEST:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                write4ByteInt(bos,m_UserID);
                return bos.toByteArray();
            }
            
            // Layout: 4-byte recipient (private only), 2-byte file ID, 2-byte action, name string,
            // 4-byte total length, 2-byte chunk length, then the bytes.
            case QPNetPacket.QP_PACKET_PRIVATE_FILE_START_PACKET:
            case QPNetPacket.QP_PACKET_BROADCAST_FILE_START_PACKET:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                
                if (m_header.getType() == QP_PACKET_PRIVATE_FILE_START_PACKET)
                {
                    write4ByteInt(bos, m_UserID);
                }
                
                write2ByteInt(bos, m_oldfile_id);
                write2ByteInt(bos, m_oldfile_action);
                writeString(bos, m_oldfile_original_name);
                write4ByteInt(bos, m_oldfile_length);
                
                // The chunk-length field comes from the total file length, not from the array. For
                // example, a total of 100000 gives min(100000, 65000) = 65000, and a total of 3000
                // gives 3000.
                int chunkLength = Math.min(m_oldfile_length, FILE_FRAGMENT_MAX_SIZE);
                
                write2ByteInt(bos, chunkLength);
                
                try
                {
                    // m_content_bytes must be non-null here.
                    bos.write(m_content_bytes);
                }
                catch (IOException e)
                {
                    U.log(this, "getPacketBody(): file data: " + e.toString());
                }
                return bos.toByteArray();
            }
            // Layout: 4-byte recipient (private only), 2-byte file ID, 4-byte offset, 2-byte chunk
            // length taken from the array, then the bytes.
            case QPNetPacket.QP_PACKET_PRIVATE_FILE_NEXT_PACKET:
            case QPNetPacket.QP_PACKET_BROADCAST_FILE_NEXT_PACKET:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                
                if (m_header.getType() == QP_PACKET_PRIVATE_FILE_NEXT_PACKET)
                {
                    write4ByteInt(bos, m_UserID);
                }
                write2ByteInt(bos, m_oldfile_id);
                write4ByteInt(bos, m_oldfile_offset);
                write2ByteInt(bos, m_content_bytes.length);
                
                try
                {
                    bos.write(m_content_bytes);
                }
                catch (IOException e)
                {
                    U.log(this, "getPacketBody(): file data: " + e.toString());
                }
                
                return bos.toByteArray();
            }
            
            // Layout: 2-byte client ID, 2-byte type, name string, 4-byte destination, 4-byte
            // length. A 5-byte name gives 2 + 2 + 7 + 4 + 4 = 19 bytes.
            case QPNetPacket.QP_PACKET_FILE_PRIVATE_INFO:
            case QPNetPacket.QP_PACKET_FILE_BROADCAST_INFO:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                
                write2ByteInt(bos, m_file_clientId); 
                write2ByteInt(bos, m_file_type);
                writeString(bos, m_file_name);  
                write4ByteInt(bos, m_file_dstId);                             
                write4ByteInt(bos, m_file_length);
                
                return bos.toByteArray();
            }
            
            // Layout: 4-byte server ID, 4-byte offset, then the length argument as a 2-byte value
            // (not the array's size), then the bytes.
            case QPNetPacket.QP_PACKET_FILE_PRIVATE_DATA:
            case QPNetPacket.QP_PACKET_FILE_BROADCAST_DATA:
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                
                write4ByteInt(bos, m_file_serverId); 
                write4ByteInt(bos, m_file_offset);                              
                write2ByteInt(bos, m_file_length);
                
                try
                {
                    bos.write(m_content_bytes);
                }
                catch (Exception e)
                {
                    U.log(this, "getPacketBody(): file data: " + e.toString());
                }
                
                return bos.toByteArray();
            }
            
            // Unhandled types fall through to the null return below.
            default:
            {
                U.log( this, "getPacketBody(): Unknown packet type: " + m_header.getType() );
            }
        }
        return null;
    }
    
    
    private void setPacketBody ( byte[] input ) throws IOException {
        
        // The default branch sits in the middle of the switch. Because every case ends in break,
        // its position does not change which case runs.
        switch( getHeader().getType() ) {
            
            // ответ сервера на запрос параметров пользователя
            case QPNetPacket.QP_PACKET_USER_PARAMS_REPLY:
            {
                // Layout: 2-byte user count, then for each user a 4-byte ID, a 2-byte flag word,
                // and the fields that the word's bits 0 to 5 enable, in bit order.
                int pos = 0;
                    
                int nbusers = read2ByteInt(input, pos);
                pos += 2;
                // Each user needs at least 6 bytes (ID plus flag word), so a count larger than the
                // remaining bytes divided by 6 is rejected before the arrays are allocated.
                checkAvailable(input, pos, nbusers, 6);
                
                m_usersIDs          = new int     [nbusers];
                m_usersNames        = new String  [nbusers];
                m_usersStates       = new int     [nbusers];
                m_groupsIDs         = new int     [nbusers];
                m_usersTypes        = new int     [nbusers];
                m_usersLogin        = new String  [nbusers];
                m_usersEmail        = new String  [nbusers];
                
                for(int i = 0; i < nbusers; i++){
                    m_usersIDs[i] = read4ByteInt( input, pos);
                    pos += 4;
                    // The flag word is per user and overwrites m_Param each time, so after the
                    // loop it holds the last user's flags. For example, flags 3 with the name
                    // "Bob" take 4 + 2 + (2 + 3) + 2 = 13 bytes.
                    m_Param = read2ByteInt( input, pos);
                    pos += 2;
                    
                    // если флаг установлен - прочитать имя пользователя
                    if((this.m_Param&BIT0)==BIT0){
                        m_usersNames[i] = readString( input, pos);
                        // A string takes a 2-byte length prefix plus its bytes; the offset
                        // advances by that byte length, not by the count of characters.
                        pos = pos + read2ByteInt(input, pos)+2;
                    }
                    else {
                        // Missing strings become "" and missing numbers become -1, so the arrays
                        // never hold nulls for absent fields; a string that fails to decode still
                        // comes back as null from readString.
                        m_usersNames[i] = "";
                    }
                    
                    // если флаг установлен - прочитать статус пользователя
                    if((this.m_Param&BIT1)==BIT1){
                        m_usersStates[i] = read2ByteInt( input, pos);
                        pos = pos + 2;
                    }
                    else{
                        m_usersStates[i] = -1;
                    }
                
                    // если флаг установлен - прочитать группу, в которую входит пользователь
                    if((this.m_Param&BIT2)==BIT2){
                        // The user's group is stored in m_groupsIDs, which the groups-list reply
                        // also uses for group IDs.
                        m_groupsIDs[i] = read2ByteInt( input, pos);
                        pos = pos + 2;
                    }
                    
                    else{
                        m_groupsIDs[i] = -1;
                    }
                
                    // если флаг установлен - прочитать тип пользователя
                    if((this.m_Param&BIT3)==BIT3){
                        m_usersTypes[i] = read2ByteInt( input, pos);
                        pos = pos + 2;
                    }
                                
                    else{
                        m_usersTypes[i] = -1;
                    }
                    
                    // Bit 4 adds a login string and bit 5 adds an email string, both decoded like
                    // the name.
                    if((this.m_Param&BIT4)==BIT4){
                        m_usersLogin[i] = readString( input, pos);
                        pos = pos + 2 + read2ByteInt(input, pos);
                    }
                
                    else{
                        m_usersLogin[i] = "";
                    }
                    
                    if((this.m_Param&BIT5)==BIT5){
                        m_usersEmail[i] = readString( input, pos);
                        pos = pos + 2 + read2ByteInt(input, pos);
                    }
                
                    else{
                        m_usersEmail[i] = "";
                    }
                
                }
                break; 
            }
            // ответ сервера на запрос информации о группе
            case QPNetPacket.QP_PACKET_GROUP_PARAMS_REPLY:
            {
                // Layout: 2-byte group ID, 2-byte flag word, then the optional fields in the order
                // below.
                int pos = 0;
                
                m_GroupID = read2ByteInt( input, pos);
                pos = pos + 2;
               
                // The flag word is read into a local that shadows the m_Param1 field, so the field
                // keeps whatever value it had before.
                int m_Param1 = read2ByteInt( input, pos);
                pos = pos + 2;
                
                
                // When BIT4 is set, a 2-byte value sits here, before the name, and is skipped.
                // The member list that the same bit enables comes after the other optional fields.
                if((m_Param1&BIT4)==BIT4){
                    read2ByteInt( input, pos);
                    pos = pos + 2;
                }
                
                if((m_Param1&BIT0)==BIT0){
                    m_GroupName = readString( input, pos);
                    pos = pos + read2ByteInt(input, pos)+2;
                }
                
                if((m_Param1&BIT1)==BIT1){
                    m_GroupType = read2ByteInt( input, pos);
                    pos = pos + 2;
                }
                
                if((m_Param1&BIT2)==BIT2){
                    // Integer.parseInt throws NumberFormatException on a non-numeric string. That
                    // stops decoding here and reaches the catch in restoreObject.
                    m_GroupFee = Integer.parseInt(readString( input, pos));
                    pos = pos + 2 + read2ByteInt(input, pos);
                    
                }
                
                if((m_Param1&BIT3)==BIT3){
                    m_GroupMod =  readString( input, pos);
                    pos = pos + 2 + read2ByteInt(input, pos);
                }
                
                // если флаг принадлежности к группе подключен
                if((m_Param1&BIT4)==BIT4){
                    int num = read2ByteInt( input, pos);
                    pos = pos + 2;
                    // Each member needs at least its 4-byte ID, so the count is checked against
                    // the remaining bytes divided by 4.
                    checkAvailable(input, pos, num, 4);
                    m_usersIDs = new int[num];
                    m_usersNames = new String[num];
                    m_usersStates = new int[num];
                    m_userCurrentGroups = new int[num];
                    m_usersTypes = new int[num];
                    // для каждого пользователя группы
                    for ( int i = 0; i < num;i++) {
                        m_usersIDs[i] = read4ByteInt( input, pos);
                        pos = pos + 4;
                        
                        // These tests read the m_Param2 field, not anything in this reply. Its
                        // default of -1 has every bit set, so on an object where it was never
                        // assigned, the name, state and type are all read for each member.
                        if((this.m_Param2&BIT0)==BIT0){
                            m_usersNames[i] =  readString( input, pos);
                            pos = pos + read2ByteInt(input, pos)+2;
                        }
                        
                        if((this.m_Param2&BIT1)==BIT1){
                            m_usersStates[i] = read2ByteInt( input, pos);
                            pos = pos + 2;
                        }
                        
                        if((this.m_Param2&BIT3)==BIT3){
                            m_usersTypes[i] = read2ByteInt( input, pos);
                            pos = pos + 2;
                        }  
                    }
                }
                
                break;
            }
            
             case QPNetPacket.QP_PACKET_GROUPS_LIST_REPLY:
             {
                 // Layout: 2-byte count, then for each group a 2-byte ID, a name string and a
                 // 2-byte type.
                 int num = read2ByteInt( input, 0);
                 // The minimum per group is 2 + 2 + 2 = 6 bytes, an empty name counting only its
                 // length prefix.
                 checkAvailable(input, 2, num, 6);
                 
                 m_groupsIDs =  new int[num];
                 m_groupsNames = new String[num];
                 m_groupsTypes =  new int[num];
                 int pos = 2;
                 for(int i =0; i < num; i++){
                     m_groupsIDs[i] = read2ByteInt( input, pos);
                     pos = pos + 2;
                     m_groupsNames[i] = readString( input, pos);
                     pos = pos + 2 + read2ByteInt(input, pos);
                     m_groupsTypes[i] = read2ByteInt( input, pos);
                     pos = pos + 2;
                 }
        
                 break;
                 
                 
             }
             
             case QPNetPacket.QP_PACKET_CHANGE_GROUP_REPLY:
             {
                 
                 int pos = 0;
                 
                 // The first word is read and discarded.
                 read2ByteInt( input, pos);
                 pos = pos + 2;
                 m_GroupID = read2ByteInt( input, pos);
                 pos = pos + 2;
                 m_GroupName =  readString( input, pos);
                 pos = pos + read2ByteInt(input, pos)+2;
                 m_GroupType = read2ByteInt( input, pos);
                 pos = pos + 2;
                 break;

                 
             }
             // Layout: 2-byte flag word, then a 4-byte user ID (bit 0), an account string (bit 1)
             // and a 2-byte group ID (bit 2).
             case QPNetPacket.QP_PACKET_ADDITIONAL_INFO_REPLY: 
             {
                 // A local shadows the m_Param field, so the field is not updated. For example,
                 // flags 5 place the user ID at offset 2 and the group ID at offset 6.
                 int m_Param = read2ByteInt( input, 0);
                 int pos = 2;
                 
                 if((m_Param&BIT0)==BIT0){
                     // The fixed offset 2 is where pos already stands, because this field comes
                     // first.
                     m_UserID = read4ByteInt( input, 2);
                 
                     pos += 4;
                 }
                // номер счета пользователя 
                 if((m_Param&BIT1)==BIT1){
                     // The account arrives as text and is parsed; a non-numeric value throws
                     // NumberFormatException.
                     m_UserAccount = Integer.parseInt( readString( input, pos));
                     pos = pos + 2 + read2ByteInt(input, pos); 
                 }
                
                 if((m_Param&BIT2)==BIT2){
                     m_GroupID = read2ByteInt( input, pos);
                 }
                
                 break;
             }
            
             default:
             {
                 U.log( this, "setPacketBody(): Unknown packet type: " + m_header.getType() );
                 break;
             }
            
            case QPNetPacket.QP_PACKET_BROADCASTMESSAGE: 
            {
                // The fixed layout is a 6-byte date, a 4-byte sender ID at offset 6, and a sender
                // name at offset 10. The text starts at 12 + the name's length in bytes.
                m_TimeStamp  = readDate(input,0);
                m_UserID     = read4ByteInt        (input,6);
                m_UserName   = readString            (input,10);
                m_MessageText = readString  (input,12 + read2ByteInt(input, 10));
                break;
            }
            
            // Decodes the 2-byte ID the reply carries into m_localMessageID.
            case QPNetPacket.QP_PACKET_SENDMESSAGE_REPLY:
            {
                m_localMessageID = read2ByteInt       (input,0);
                break;
            }
            
            
            // Same layout as the broadcast message; for example, a 3-byte sender name puts the
            // text at offset 15.
            case QPNetPacket.QP_PACKET_PRIVATEMESSAGE:
            {
                m_TimeStamp  = readDate(input,0);
                m_UserID     = read4ByteInt        (input,6);
                m_UserName   = readString            (input,10);
                m_MessageText = readString  (input,12 + read2ByteInt(input, 10));
                break;
            }
            
            // Gigaicons, private and broadcast alike, use the text-message layout, with the text
            // field holding the icon data as a string.
            case QPNetPacket.QP_PACKET_BROADCAST_GIGAICON:
            {
                m_TimeStamp  = readDate(input,0);
                m_UserID     = read4ByteInt        (input,6);
                m_UserName   = readString            (input,10);
                m_MessageText = readString  (input,12 + read2ByteInt(input, 10));
                break;
            }
            
            // Writes into the static counter shared by all packets, so the next message ID
            // continues from the received value.
            case QPNetPacket.QP_PACKET_GIGAICON_REPLY:
            {
                m_internalMessageID       = read2ByteInt       (input,0);
                break;
            }
            case QPNetPacket.QP_PACKET_PRIVATE_GIGAICON:
            {
                m_TimeStamp  = readDate(input,0);
                m_UserID     = read4ByteInt        (input,6);
                m_UserName   = readString            (input,10);
                m_MessageText = readString  (input,12 + read2ByteInt(input, 10));
                break;
            }
            
            // Same prefix as a text message, then a 2-byte length and the voice bytes right after
            // it.
            case QPNetPacket.QP_PACKET_PRIVATE_VOICEPACKET:
            {
                m_TimeStamp  = readDate(input,0);
                m_UserID    = read4ByteInt       (input,6);
                m_UserName  = readString           (input,10);
                int nameEnd = 12 + read2ByteInt(input, 10);
                int bodyLength = read2ByteInt      (input,nameEnd);
                // The length is checked against the bytes that remain after the length word, so a
                // short packet fails before allocation.
                checkAvailable(input, nameEnd + 2, bodyLength, 1);

                m_content_bytes = new byte[bodyLength];

                for(int i=0; i < bodyLength; i++) {
                    m_content_bytes[i] = input[i+nameEnd+2];
                }

                break;
            }
            
            // Like the gigaicon reply, this overwrites the shared message-ID counter.
            case QPNetPacket.QP_PACKET_VOICEPACKET_REPLY:
            {
                m_internalMessageID = read2ByteInt(input,0);
                break;
            }
            
            // These replies carry nothing that is decoded.
            case QPNetPacket.QP_PACKET_REGISTER_NEW_REPLY:
            {
                break;
            }
            // Layout: 4-byte user ID, user name, 2-byte group ID, group name, 2-byte group type.
            case QPNetPacket.QP_PACKET_CLIENT_REGISTRATION_DATA_REPLY:
            {
                int pos = 0;
                
                m_UserID   = read4ByteInt   (input,pos); pos += 4;
                m_UserName = readString     (input,pos); pos += 2 + read2ByteInt(input, pos);
                m_GroupID = read2ByteInt    (input,pos); pos += 2;
                m_GroupName = readString    (input,pos); pos += 2 + read2ByteInt(input, pos);
                m_GroupType = read2ByteInt  (input,pos); pos += 2;
                break;
            }
            case QPNetPacket.QP_PACKET_CLIENT_REGISTRATION_REPLY:
            {
                break;
            }
            
            case QPNetPacket.QP_PACKET_PRIVATE_FILE_START_PACKET:
            case QPNetPacket.QP_PACKET_BROADCAST_FILE_START_PACKET:
            {
                // Incoming start packets differ from outgoing ones: the 4-byte user ID is present
                // for both variants, and the sender's name follows it.
                int pos = 0;
                
                m_UserID   = read4ByteInt   (input, pos);  pos += 4;
                m_UserName = readString     (input, pos);  pos += 2 + read2ByteInt(input, pos);
                m_oldfile_id =  read2ByteInt(input, pos);  pos += 2;
                m_oldfile_action = read2ByteInt(input, pos);  pos += 2;
                m_oldfile_original_name = readString    (input, pos);  pos += 2 + read2ByteInt(input, pos);
                // A name with this prefix loses its first 26 characters. A name that has the
                // prefix but is shorter than 26 characters throws StringIndexOutOfBoundsException,
                // which restoreObject catches.
                if (m_oldfile_original_name.startsWith("thumb_"))
                    m_oldfile_original_name = m_oldfile_original_name.substring(26);
                
                m_oldfile_length = read4ByteInt(input, pos); pos += 4;
                
                int chunkLength = read2ByteInt(input, pos);  pos += 2;
                // Rejects a chunk length larger than the bytes that remain, before the copy.
                checkAvailable(input, pos, chunkLength, 1);
                
                m_content_bytes = new byte[chunkLength];
                
                for(int i=0; i < chunkLength; i++)
                    m_content_bytes[i] = input[i + pos];
                break;
            }
            
            case QPNetPacket.QP_PACKET_PRIVATE_FILE_NEXT_PACKET:
            case QPNetPacket.QP_PACKET_BROADCAST_FILE_NEXT_PACKET:
            {
                // Layout: 2-byte file ID, 4-byte offset, 2-byte length, then the bytes; this form
                // carries no user ID.
                int pos = 0;
                m_oldfile_id = read2ByteInt(input, pos);
                
                pos += 2;
                m_oldfile_offset = read4ByteInt(input, pos);
                pos += 4;
                int chunkLength = read2ByteInt(input,pos);
                pos += 2;
                checkAvailable(input, pos, chunkLength, 1);
                m_content_bytes = new byte[chunkLength];
                
                for (int i = 0; i < chunkLength; i++)
                {
                    m_content_bytes[i] = input[i+pos];
                }
                break;
            }
            
            // Fills the same two fields that the info and data packets encode: the 2-byte client
            // ID and the 4-byte server ID.
            case QPNetPacket.QP_PACKET_FILE_INFO_REPLY:
            {
                m_file_clientId = read2ByteInt(input, 0);
                m_file_serverId = read4ByteInt(input, 2);
                
                break;
            }
            
            case QPNetPacket.QP_PACKET_FILE_NOTIFY:
            {
                // Layout: 4-byte source ID, sender name, 2-byte type, file name, URL string,
                // 4-byte length, then one byte for the private flag.
                int pos = 0;
                
                m_file_srcId = read4ByteInt(input, pos);
                pos += 4;
                
                m_UserName = readString(input, pos);
                pos += 2 + read2ByteInt(input, pos);
                
                m_file_type = read2ByteInt(input, pos);
                pos += 2;
                
                m_file_name = readString(input, pos);
                pos += 2 + read2ByteInt(input, pos);
                
                m_file_url = readString(input, pos);
                pos += 2 + read2ByteInt(input, pos);
                
                // The URL is passed through U.urlEncode before the prefix check below.
                m_file_url = U.urlEncode(m_file_url);
                // Any URL that does not begin with the plain-HTTP scheme gets a fixed base
                // prepended.
                if (!m_file_url.startsWith("http://"))
                    m_file_url = "http://files.example/filepool" + m_file_url;
                
                m_file_length = read4ByteInt(input, pos);
                pos += 4;
                
                // Only a byte equal to 1 counts as private; 0 or any other value gives false.
                m_file_private = read1ByteInt(input, pos) == 1;
                
                break;

                  
            }
            
            case QPNetPacket.QP_PACKET_SMS_NOTIFY_REPLY:
            {
                int pos = 0;
                
                m_UserID =  read4ByteInt(input, pos);
                
                break;
            }
            
            // Layout: one byte for the format, then the destination string.
            case QPNetPacket.QP_PACKET_XMS_USER_INVITATION_REPLY:
            {
                int pos = 0;
                m_InviteFormat = read1ByteInt(input, pos);
                pos++;
                m_MobileOrEmail = readString(input,pos);
                pos += 2 + read2ByteInt(input, pos);
                break;
            }
            
            case QPNetPacket.QP_PACKET_PRIVATE_IMAGEPACKET:  
            case QPNetPacket.QP_PACKET_BROADCAST_IMAGEPACKET:  
            {
                // Layout: 6-byte date, 4-byte sender ID, sender name, 2-byte length, then the
                // image bytes, so one image is at most 65535 bytes.
                int pos = 0;
                
                m_TimeStamp   = readDate       (input, pos);    pos += 6;
                m_UserID      = read4ByteInt(input, pos);     pos += 4;
                m_UserName    = readString  (input, pos);     pos += 2 + read2ByteInt(input, pos);
                
                m_oldfile_length      = read2ByteInt(input, pos);     pos += 2;
                checkAvailable(input, pos, m_oldfile_length, 1);
                // The image gets a generated name ending in .jpg and the show-image action, so it
                // can be treated like a received file.
                m_oldfile_original_name = U.getUniqueFilename() + ".jpg";
                m_oldfile_action = FILE_ACTION_SHOW_IMAGE;
                m_content_bytes = new byte[m_oldfile_length];
                
                for(int i=0; i < m_oldfile_length; i++)
                    m_content_bytes[i] = input[i+pos];
                
                break;
            }
            
            
        }
    
    }
    
    
    
    /**
     * Together with the next three, these constants supply the four values of the registration
     * request.
     */
    public static final int getClinetOS(){
        return 1;
    }
    
     public static final int getAuthType(){
        return 2;
    }
    
    public static final int getClientVersion(){
        return 2372;
    }
    
    public static final int getSoftwareId(){
        return 3;
    }
    
    /**
     * Pads or cuts the string to 30 characters, the size of the name and password buffers.
     */
    public char [] StringToCharArray(String in){
        return StringToCharArray(in, 30);
    }
    
    public char [] StringToCharArray(String in, int length){
        
        // Java fills a new char array with zeros, so positions past the string stay 0. For
        // example, "bob" gives 3 characters followed by 27 zeros, and a 40-character string keeps
        // its first 30; a null string throws NullPointerException.
        char [] out = new char [length];
        for(int i=0; i<in.length() && i<length; i++){
            out[i] =  in.charAt(i);
        }
        
        for(int i = out.length; i < length; i++) {
            out[i] = 0;
        }
        
        return out;
    }
    
    /**
     * Longer text is cut to its first 65000 characters.
     */
    public void setMessageText(String aText){
        if (aText.length() > 65000)
            aText = aText.substring(0, 65000);
        
        m_MessageText = aText;
    }
    
    /**
     * getPacketBody reads m_UserID as the recipient for private messages, private gigaicons and
     * the private voice packet.
     */
    public void setMessageDestination(int aUserId){
        m_UserID = aUserId;
    }
    
    /**
     * Returns the payload array itself, not a copy.
     */
    public byte [] getBody() {
        return m_content_bytes;
    }
    
    
    /**
     * Low byte first. Values above 65535 keep only their low 16 bits: 70000 is written as 0x70
     * 0x11 and reads back as 4464. Negative values are not checked, and -1 becomes 0xFF 0xFF,
     * which reads back as 65535.
     */
    public static void write2ByteInt( DataOutputStream dos, int arg) throws IOException {
        if( arg > 65535) {
            U.log("QPNetPacket", "XMSUtils:write2ByteInt - lost precision");
        }
        
        dos.writeByte((arg ) & 0xFF);
        dos.writeByte((arg & 0xFF00) >> 8);
    }
    
    
    /**
     * Throws when the count is negative, when pos lies outside the array, or when count units of
     * the given size would not fit in the bytes left. Dividing the remaining bytes by unit,
     * instead of multiplying count by unit, avoids int overflow; for example, 18 bytes left with
     * unit 6 allow at most 3 entries.
     */
    private static void checkAvailable(byte [] input, int pos, int count, int unit) throws IOException {
        if (count < 0 || pos < 0 || pos > input.length || count > (input.length - pos) / unit)
            throw new IOException("packet too short");
    }
    
    /**
     * Returns the byte as an unsigned value from 0 to 255. An index outside the array is caught
     * and yields 0.
     */
    public static int read1ByteInt(byte [] in,int pos)  throws IOException {
        try{
            return in[pos] & 0xFF;
        }
        catch(Exception E){
            System.out.println("read1ByteInt Exception : " + E);
        }
        
        return 0;
        
    }
    
    /**
     * Low byte first, matching write2ByteInt. readByte throws EOFException at the end of the
     * stream, and that exception is not caught here.
     */
    public static int read2ByteInt(DataInputStream dis) throws IOException {
        int loByte =  dis.readByte() & 0xFF;
        int hiByte = dis.readByte() & 0xFF;
        return hiByte*256  + loByte;
    }
    
    /**
     * Low byte first: bytes 0x2C 0x01 give 1*256 + 44 = 300. An index outside the array yields 0
     * instead of throwing, so a truncated body decodes as zeros.
     */
    public static int read2ByteInt(byte [] in,int pos)  throws IOException {
        try{
            int loByte =  in[pos] & 0xFF;
            int hiByte =  in[pos+1] & 0xFF;
            return   hiByte*256 + loByte;
        }
        catch(Exception E){
            System.out.println("read2ByteInt Exception : " + E);
        }
        
        return 0;
        
    }
    
    /**
     * Little-endian and signed: bytes 0x01 0x02 0x00 0x00 give 513, and four 0xFF bytes give -1.
     * An index past the end throws ArrayIndexOutOfBoundsException, which this method does not
     * catch.
     */
    public static int read4ByteInt(byte [] in,int pos)  throws IOException {
        byte[] tmp = new byte[4];

        for(int i = 0; i < 4; i++) {
            tmp[i] = in[pos+i];
        }
        
        int accum = 0; 
        int i = 0; 
        for ( int shiftBy = 0; shiftBy < 32; shiftBy += 8 ) { 
            accum |= ( tmp[i] & 0xff ) << shiftBy; 
            i++; 
        }
        return accum;
    }
    
    /**
     * The prefix counts UTF-8 bytes, not characters: "é" is written as length 2 followed by two
     * bytes.
     */
    public static void writeString( DataOutputStream dos, String string) throws IOException  {
        byte [] bytes = string.getBytes("UTF-8");
        write2ByteInt( dos, bytes.length);
        dos.write( bytes);
    }
    
    /**
     * Any failure, including a length prefix that runs past the end of the input, is caught and
     * turned into null. Callers still advance by the prefix they read themselves.
     */
    public static String readString( byte [] input, int pos)   throws IOException  {
        try{
            int length = read2ByteInt(input, pos);
            checkAvailable(input, pos + 2, length, 1);
            byte [] bytes = new byte[ length];
            for(int i =0 ; i< length; i++) {
                bytes[i] = input[ pos+2 + i];
            }
        
            return new String(bytes,"UTF-8");
        }
        catch(Exception E){
            System.out.println("Exception in readString: " + E );
        }
        
        return null;
                    
    }
    
    
    /**
     * Keeps only the low 8 bits; for example, 300 is written as 44.
     */
    public static void write1ByteInt(java.io.ByteArrayOutputStream bos, int arg) {
        if( arg > 255) {
            U.log("QPNetPacket", "XMSUtils:write1ByteInt - lost precision");
        }
        
        bos.write((byte) ((arg     ) & 0xFF));
    }
    
    
    
    /**
     * Same byte order and truncation as the DataOutputStream version.
     */
    public static void write2ByteInt(java.io.ByteArrayOutputStream bos, int arg) {
        if( arg > 65535) {
            U.log("QPNetPacket", "XMSUtils:write2ByteInt - lost precision");
        }
        
        bos.write((byte) ((arg     ) & 0xFF));
        bos.write((byte) ((arg & 0xFF00) >> 8));
    }
    
    /**
     * Writes all 32 bits, lowest byte first, so negative values round-trip through read4ByteInt.
     */
    public static void write4ByteInt(java.io.ByteArrayOutputStream bos, int arg) {
        bos.write((byte) ((arg >>  0) & 0xFF));
        bos.write((byte) ((arg >>  8) & 0xFF));
        bos.write((byte) ((arg >> 16) & 0xFF));
        bos.write((byte) ((arg >> 24) & 0xFF));
    }

    
    
    /**
     * getBytes with a named charset and write(byte[]) both declare IOException, which is why the
     * try is needed. A null string throws NullPointerException, which this catch does not handle.
     */
    public static void writeString(java.io.ByteArrayOutputStream bos, String string) {
        try{
            byte [] bytes = string.getBytes("UTF-8");
            write2ByteInt( bos, bytes.length);
            bos.write( bytes);
        }
        catch (IOException e){
                System.out.println("XMSUtils::writeString : " + e);
        }
    }
    
    /**
     * Writes the whole fixed-size array, including trailing zero characters, with no length
     * prefix, as many bytes as the array has characters: a 30-character field is 30 bytes on the
     * wire. Non-ASCII characters encode to more than one UTF-8 byte, so they take the place of
     * trailing zeros, and what does not fit is cut.
     */
    public static void writeCharArray(ByteArrayOutputStream bos, char [] CharIn){
        try{
            String string = String.valueOf(CharIn);
            byte [] bytes = string.getBytes("UTF-8");
            bos.write( bytes, 0, Math.min(bytes.length, CharIn.length));
        }
        catch (IOException e){
            System.out.println("XMSUtils::writeString : " + e);
        }
    }
    
    /**
     * Reads three 2-byte words, each split into two parts by /255 and %255; the stream version of
     * the method below.
     */
    public static Calendar readDate( DataInputStream dis) throws IOException {
        int temp = read2ByteInt(dis);
        int year = temp/255+1900;
        int month = temp%255;
        
        temp =read2ByteInt(dis);
        int day = temp/255;
        int hour = temp%255;
        
        temp = read2ByteInt(dis);
        int min = temp/255;
        int sec = temp%255;
        
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);
        
        return calendar;
    }
    
    /**
     * Each word w gives w/255 and w%255. For example, 28051 gives year 110 + 1900 = 2010 and month
     * 1. The month goes to Calendar.MONTH unchanged, and Calendar counts January as 0. Fields that
     * are not set, such as milliseconds, keep their values from the current time.
     */
    public static Calendar readDate( byte [] input,int pos)  throws IOException {
        
        int temp = read2ByteInt(input, pos);
        int year = temp/255+1900;
        int month = temp%255;
        
        temp = read2ByteInt(input, pos+2);
        int day = temp/255;
        int hour = temp%255;
        
        temp = read2ByteInt(input, pos+4);
        int min = temp/255;
        int sec = temp%255;
        
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, min);
        calendar.set(Calendar.SECOND, sec);
        
        return calendar;
    }
    
    /**
     * Builds a 24-hour hour from the 12-hour HOUR field plus 12 in the afternoon, and pads each
     * part to two digits. For example, 3:07:09 PM gives "[15:07:09]".
     */
    public static String getTimeStampText(Calendar calendar){
        int hour = calendar.get(Calendar.HOUR) +((calendar.get(Calendar.AM_PM)==1)?12:0);
        int min = calendar.get(Calendar.MINUTE);
        int sec = calendar.get(Calendar.SECOND);
        
        String out = "[";
        if (hour >= 10) {
            out += hour + ":";
        }
        else {
            out += "0" + hour + ":";
        }
        
        if (min >= 10) {
            out += min + ":";
        }
        else {
            out += "0"+min + ":";
        }
        
        if (sec >= 10) {
            out += sec + "]";
        }
        else {
            out += "0"+sec+"]";
        }
        
        return out;
    }
    
    /**
     * Codes missing from the table come back as "unknown packet" instead of null.
     */
    public static String getPacketName(int type)
    {
        String name = (String)packetNames.get(new Integer(type));
        if (name == null)
            name = "unknown packet";
            
        return name;
    }
    
    /**
     * Filled once by the static block below and only read after that.
     */
    private static Hashtable packetNames;
    
    /**
     * Maps the type codes to readable names, keyed by boxed Integer because Hashtable needs object
     * keys.
     */
    static
    {
        packetNames = new Hashtable();
        
        packetNames.put(new Integer(QP_PACKET_USER_PARAMS_REPLY), "user params response");
        packetNames.put(new Integer(QP_PACKET_USER_PARAMS_REQUEST), "user params request");
        packetNames.put(new Integer(QP_PACKET_GROUP_PARAMS_REPLY), "group params response");
        packetNames.put(new Integer(QP_PACKET_GROUP_PARAMS_REQUEST), "group params request");
        packetNames.put(new Integer(QP_PACKET_GROUPS_LIST_REQUEST), "group list request");
        packetNames.put(new Integer(QP_PACKET_GROUPS_LIST_REPLY), "group list response");
        packetNames.put(new Integer(QP_PACKET_SERVER_INFO_REQUEST), "server info request");
        packetNames.put(new Integer(QP_PACKET_SERVER_INFO_REPLY), "server info response");
        packetNames.put(new Integer(QP_PACKET_CHANGE_GROUP_REQUEST), "change group request");
        packetNames.put(new Integer(QP_PACKET_CHANGE_GROUP_REPLY), "change group response");
        packetNames.put(new Integer(QP_PACKET_ADDITIONAL_INFO_REQUEST), "additional info request");
        packetNames.put(new Integer(QP_PACKET_ADDITIONAL_INFO_REPLY), "additional info response");
        packetNames.put(new Integer(QP_PACKET_ADD_TO_LOUNGE_REQUEST), "add to lounge request");
        packetNames.put(new Integer(QP_PACKET_ADD_TO_LOUNGE_REPLY), "add to lounge response");
        packetNames.put(new Integer(QP_PACKET_ADDED_TO_USERS_LOUNGE), "added to user lounge packet");
        packetNames.put(new Integer(QP_PACKET_REMOVE_FROM_LOUNGE_REQUEST), "remove from lounge request");
        packetNames.put(new Integer(QP_PACKET_REMOVE_FROM_LOUNGE_REPLY), "remove from lounge response");
        packetNames.put(new Integer(QP_PACKET_REMOVED_FROM_USERS_LOUNGE), "removed from users lounge packet");
        packetNames.put(new Integer(QP_PACKET_BROADCASTMESSAGE), "broadcastmessage packet");
        packetNames.put(new Integer(QP_PACKET_SENDMESSAGE_REPLY), "sendmessage response");
        packetNames.put(new Integer(QP_PACKET_PRIVATEMESSAGE), "privatemessage packet");
        packetNames.put(new Integer(QP_PACKET_PRIVATE_IMAGEPACKET), "private image packet");
        packetNames.put(new Integer(QP_PACKET_IMAGEPACKETREPLY), "image response");
        packetNames.put(new Integer(QP_PACKET_BROADCAST_IMAGEPACKET), "broadcast image packet");
        packetNames.put(new Integer(QP_PACKET_PRIVATE_GIGAICON), "private gigaicon packet");
        packetNames.put(new Integer(QP_PACKET_GIGAICON_REPLY), "gigaicon response");
        packetNames.put(new Integer(QP_PACKET_GETGIGAICONBINARIES), "get gigaicon binaries packet");
        packetNames.put(new Integer(QP_PACKET_GETGIGAICONBINARIES_REPLY), "get gigaicon binaries response");
        packetNames.put(new Integer(QP_PACKET_BROADCAST_GIGAICON), "broadcast gigaicon packet");
        packetNames.put(new Integer(QP_PACKET_PRIVATE_VOICEPACKET), "private voice packet");
        packetNames.put(new Integer(QP_PACKET_VOICEPACKET_REPLY), "voice response");
        packetNames.put(new Integer(QP_PACKET_BROADCAST_VOICEPACKET), "broadcast voice packet");
        packetNames.put(new Integer(QP_PACKET_GPS_COORDINATES), "gps coordinates packet");
        packetNames.put(new Integer(QP_PACKET_PRIVATE_FILE_START_PACKET), "private file start packet");
        packetNames.put(new Integer(QP_PACKET_PRIVATE_FILE_NEXT_PACKET), "private file next packet");
        packetNames.put(new Integer(QP_PACKET_BROADCAST_FILE_START_PACKET), "broadcast file start packet");
        packetNames.put(new Integer(QP_PACKET_BROADCAST_FILE_NEXT_PACKET), "broadcast file next packet");
        packetNames.put(new Integer(QP_PACKET_FILE_REPLY_PACKET), "file response");
        packetNames.put(new Integer(QP_PACKET_FILE_PRIVATE_INFO), "file private info request");
        packetNames.put(new Integer(QP_PACKET_FILE_PRIVATE_DATA), "file private data packet");
        packetNames.put(new Integer(QP_PACKET_FILE_BROADCAST_INFO), "file broadcast info request");
        packetNames.put(new Integer(QP_PACKET_FILE_BROADCAST_DATA), "file broadcast data packet");
        packetNames.put(new Integer(QP_PACKET_FILE_INFO_REPLY), "info response");
        packetNames.put(new Integer(QP_PACKET_FILE_NOTIFY), "file notify packet");
        packetNames.put(new Integer(QP_PACKET_CLIENT_REGISTRATION_REQUEST), "client registration request");
        packetNames.put(new Integer(QP_PACKET_CLIENT_REGISTRATION_REPLY), "client registration response");
        packetNames.put(new Integer(QP_PACKET_CLIENT_REGISTRATION_DATA), "client registration data request");
        packetNames.put(new Integer(QP_PACKET_CLIENT_REGISTRATION_DATA_REPLY), "client registration data response");
        packetNames.put(new Integer(QP_PACKET_CLINETDISCONNECT_REQUEST), "client disconnect request");
        packetNames.put(new Integer(QP_PACKET_REGISTER_NEW_REQUEST), "register new request");
        packetNames.put(new Integer(QP_PACKET_REGISTER_NEW_REPLY), "reigister new response");
        packetNames.put(new Integer(QP_PACKET_PING_REQUEST), "ping request");
        packetNames.put(new Integer(QP_PACKET_PING_REPLY), "ping response");
        packetNames.put(new Integer(QP_PACKET_DISCONNECT_NOTIFICATION), "disconnect notification packet");
        packetNames.put(new Integer(QP_PACKET_XMS_USER_INVITATION_REQUEST), "invite user request via sms");
        packetNames.put(new Integer(QP_PACKET_XMS_USER_INVITATION_REPLY), "invite user response via sms");
        packetNames.put(new Integer(QP_PACKET_SMS_NOTIFY_REQEST), "sms notify request");
        packetNames.put(new Integer(QP_PACKET_SMS_NOTIFY_REPLY), "sms notify reply");
    }
}
