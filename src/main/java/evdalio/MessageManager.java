/*
 * Keeps pending messages in memory keyed by integer id, through the one instance returned by
 * getInstance. Each put first drops messages older than ten minutes, so expiry happens only when a
 * message is added; get and remove see whatever is still stored.
 */
package evdalio;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MessageManager
{
    /**
     * The timestamp is taken at construction and is what cleanMessages measures age from.
     */
    public static class Message
    {
        public int     dstUserId   = -1;
        public String  dstUserName = null;
        public String  text        = null;
        public long    timestamp;

        public Message(int dstUserId, String dstUserName, String text)
        {
            this.dstUserId = dstUserId;
            this.dstUserName = dstUserName;
            this.text = text;
            timestamp = System.currentTimeMillis();
        }
    }

    /**
     * Ten minutes in milliseconds: 10 * 60 * 1000 = 600000.
     */
    private static final int MESSAGE_TIMEOUT = 10 * 60 * 1000;

    private static MessageManager   instance          = null;

    private Hashtable messages = new Hashtable();

    private MessageManager()
    {
    }

    public static MessageManager getInstance()
    {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    /**
     * Expired keys are gathered first and removed in a second pass, so the table is not changed
     * while its key enumeration is in use.
     */
    private void cleanMessages()
    {
        Vector oldIds = new Vector();
        long currentTime = System.currentTimeMillis();
        Enumeration e = messages.keys();

        while(e.hasMoreElements()) {
            Object key = e.nextElement();
            Message m = (Message)messages.get(key);
            if (m.timestamp + MESSAGE_TIMEOUT < currentTime) {
                oldIds.addElement(key);
            }
        }

        e = oldIds.elements();
        while(e.hasMoreElements()) {
            messages.remove(e.nextElement());
        }
    }

    public Message getMessage(int messageId)
    {
        return (Message)messages.get(new Integer(messageId));
    }

    public void putMessage(int messageId, int dstUserId, String dstUserName, String text)
    {
        putMessage(messageId, new Message(dstUserId, dstUserName, text));
    }

    public void putMessage(int messageId, Message m)
    {
        cleanMessages();
        // Ids are boxed as Integer keys; putting an id already present replaces the earlier
        // message.
        messages.put(new Integer(messageId), m);
    }

    public Message removeMessage(int messageId)
    {
        return (Message)messages.remove(new Integer(messageId));
    }

}
