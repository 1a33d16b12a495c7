/*
 * An alert asking whether to overwrite a named file, whose answer goes back to a
 * QPFileInfo.DataReceiver that another thread waits on. The text comes from a resource split at
 * its first "X", with the filename put in that place; Yes confirms the overwrite and both Yes and
 * No wake the waiting thread.
 */
package evdalio;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class OverwriteConfirmationAlert extends Alert implements CommandListener
{
    private static String alertText1 = null;
    private static String alertText2 = null;

    private XMS xms = null;

    private Command                 cmdYes        = null;
    private Command                 cmdNo         = null;

    private QPFileInfo.DataReceiver dataReceiver = null;

    public OverwriteConfirmationAlert(XMS xms, String filename, QPFileInfo.DataReceiver dataReceiver)
    {
        super(xms.Res.get("alert_OverwriteConfirmation_title"));

        this.xms = xms;
        this.dataReceiver = dataReceiver;

        loadTexts();

        setString(alertText1 + filename + alertText2);

        cmdYes = new Command(xms.Res.get("Yes_key"), Command.OK, 1);
        cmdNo  = new Command(xms.Res.get("No_key"), Command.CANCEL, 1);

        addCommand(cmdYes);
        addCommand(cmdNo);

        setCommandListener(this);
    }
    /**
     * The split texts are static, so they are loaded once and shared by every alert. Without an X,
     * indexOf gives -1: the second part becomes the whole text and the first part is empty, so the
     * filename lands in front.
     */
    private void loadTexts()
    {
        if (alertText1 == null || alertText2 == null) {
            alertText1 = xms.Res.get("alert_OverwriteConfirmation_content");
            int sizeIdx = alertText1.indexOf("X");
            alertText2 = alertText1.substring(sizeIdx + 1);
            alertText1 = alertText1.substring(0, Math.max(sizeIdx, 0));
        }
    }

    public void commandAction(Command c, Displayable d)
    {
        // Confirmation is recorded before the notify so the woken thread sees it; notify needs the
        // receiver's monitor, hence the synchronized blocks.
        if (c == cmdYes) {

            dataReceiver.confirmOverwrite();

            synchronized(dataReceiver) {
                dataReceiver.notify();
            }

        } else {
            synchronized(dataReceiver) {
                dataReceiver.notify();
            }
        }
    }

}
