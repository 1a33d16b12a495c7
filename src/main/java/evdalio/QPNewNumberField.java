/*
 * Form for inviting a phone number that is not in the address book. The only item is a
 * phone-number text field prefilled with "+" and the configured prefix. Send builds an
 * invitation-request packet for the current user with the typed number passed through
 * QPPhoneContact.prepareNumberToPrefix, and then returns to the screen given as back. Cancel
 * returns without sending.
 */
package evdalio;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import evdalio.NetPackets.QPNetPacket;

public class QPNewNumberField extends Form implements CommandListener{
    private Command sendCommand;
    private Command backCommand;
    private XMS midlet;
    private Displayable back;

    public QPNewNumberField(Displayable aback , XMS amidlet){
        super("New");
        midlet = amidlet;
        back = aback;
        // Prefilled with "+" and the configured prefix, and limited to 20 characters in phone-number mode.
        append(new TextField("Enter number", "+" + QPConfiguration.getInstance().defaultPrefix, 20, TextField.PHONENUMBER));
        
        sendCommand = new Command(midlet.Res.get("Send_invite_key"), Command.OK, 1);
        backCommand = new Command(midlet.Res.get("Cancel_key"), Command.BACK, 1);
        addCommand(sendCommand);
        addCommand(backCommand);
        setCommandListener(this);
    }
    
 	public void commandAction(Command c, Displayable d) {
        if(c == backCommand){
            midlet.getDisplay().setCurrent(back);    
        }
        else if(c == sendCommand){
            // The same constant 1 is passed as the packet's third argument by the bulk invite in
            // QPPhoneContact.
            int sendSMS= 1;
            // Index 0 is the text field appended in the constructor, the form's only item. For
            // example, with prefix "44", "+447700" is sent as "447700", because
            // prepareNumberToPrefix strips the "+".
            TextField newField = (TextField)this.get(0);
            // 220: send invitation packet
            midlet.mConnection.sendMessageToServer(new QPNetPacket(QPNetPacket.QP_PACKET_XMS_USER_INVITATION_REQUEST,midlet.mQPUsersList.m_currentUserID,sendSMS, 
            QPPhoneContact.prepareNumberToPrefix(newField.getString())));
            midlet.getDisplay().setCurrent(back); 
        }
    }
}
