/*
 * Shows a yes/no alert saying the recipient of a stored message is offline, with the text built
 * from that message's recipient name. Either answer removes the message from the manager, adds a
 * status line and the message text to the chat session, and returns to the earlier screen.
 * Choosing yes also sends an SMS notify request for the recipient to the server.
 */
package evdalio;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import evdalio.NetPackets.QPNetPacket;

public class SmsNotificationAlert extends Alert implements CommandListener {
	
	/**
	 * Static, so the two halves are loaded once and shared by every alert.
	 */
	private static String alertText1 = null;
	private static String alertText2 = null;

	private XMS     xms = null;
	private Command cmdYes = null;
	private Command cmdNo  = null;
	private Displayable previousDisplay = null;
	private int messageId = -1;
	
	public SmsNotificationAlert(XMS xms, int messageId, Displayable previousDisplay) {
		super(xms.Res.get("alert_SmsNotification_title"));
		this.xms = xms;
		this.messageId = messageId;
		this.previousDisplay = previousDisplay;
		loadTexts();
		// The message must still be held by the manager here, since its fields are read straight
		// away.
		MessageManager.Message m = MessageManager.getInstance().getMessage(messageId);
		setString(alertText1 + m.dstUserName + alertText2);
		cmdYes = new Command(xms.Res.get("Yes_key"), Command.OK, 1);
		cmdNo = new Command(xms.Res.get("No_key"), Command.CANCEL, 1);
		addCommand(cmdYes);
		addCommand(cmdNo);
		setCommandListener(this);
	}
	
	// Splits the content text around the "X" placeholder for the user name
	private void loadTexts()
	{
		// Splits around the first "X", so "Hi X now" gives "Hi " and " now".
		if (alertText1==null || alertText2==null) {
			alertText1 = xms.Res.get("alert_SmsNotification_content");
			int sizeIdx = alertText1.indexOf("X");
			alertText2 = alertText1.substring(sizeIdx+1);
			alertText1 = alertText1.substring(0, sizeIdx);
		}
	}

	public void commandAction(Command cmd, Displayable alt) {
		// Removed before the branch, so both answers act on the message once.
		MessageManager.Message m =  MessageManager.getInstance().removeMessage(messageId);
		String msg = null;
		if (cmd == cmdYes) {
			QPNetPacket packet = new QPNetPacket(QPNetPacket.QP_PACKET_SMS_NOTIFY_REQEST, m.dstUserId);
			xms.mConnection.sendMessageToServer(packet);
			msg = "User is offline (SMS notification was sent). The following message will be delivred when user will be online.";
		} else {
			msg = "User is offline. The following message will be delivred when user will be online.";
		}
		// Added before the message text, so the status line shows first.
		xms.QPSession.addEntry(m.dstUserName, xms.mQPUsersList.m_currentUserName, QPChatSession.iMsgTypeText, U.getTime(m.timestamp), msg, xms.QPSession.Outcoming_Text_color);
		xms.QPSession.addEntry(m.dstUserName, xms.mQPUsersList.m_currentUserName, QPChatSession.iMsgTypeText, U.getTime(m.timestamp), m.text, xms.QPSession.Outcoming_Text_color);
		xms.getDisplay().setCurrent(previousDisplay);
	}
}
