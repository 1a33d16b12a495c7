/*
 * Asks the user to confirm a transfer by showing its size in kilobytes inside a localized message
 * with Yes and No commands. Each constructor sets up one of three modes: sending in-memory data
 * (oldWayMode), sending a file by url, or confirming a download for a QPFileInfo.DataReceiver. On
 * Yes, a send runs on a new thread through the matching XMS method, while a download is confirmed
 * on the receiver and the receiver is then notified. On No, a download's receiver is notified
 * without confirmation, and displayCanvasBack is called in every mode.
 */
package evdalio;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public class SizeConfirmationAlert extends Alert implements CommandListener
{

    /**
     * Shared by all instances. Each message is split around the size once and cached in these
     * fields.
     */
    private static String alertTextSend1 = null;
    private static String alertTextSend2 = null;
    private static String alertTextDownload1 = null;
    private static String alertTextDownload2 = null;
    
    XMS xms = null;
    private Command  cmdYes = null;
    private Command  cmdNo = null;
    /**
     * downloadMode is checked before oldWayMode, so oldWayMode matters only for sends.
     */
    private boolean downloadMode;
    boolean oldWayMode;
    
    int userId = 0;
    String filename = null;
    String url = null;
    int fileLength = 0;
    int type = 0;
    String name = null;
    String ext = null;
    int index = 0;
    byte[] data = null;
    private QPFileInfo.DataReceiver dataReceiver = null;
    
    public SizeConfirmationAlert(XMS xms, int userId, String name, String ext, int index, byte[] data)
    {
        super(xms.Res.get("alert_SizeConfirmation_title"));
        this.xms = xms;
        this.userId = userId;
        this.name = name;
        this.ext = ext;
        this.data = data;
        this.index = index;
        downloadMode = false;
        oldWayMode = true;
        
        loadTexts();
        
        // Integer division rounds down, so 1500 bytes show as 1 kB and anything under 1024 bytes
        // shows as 0 kB.
        setString(alertTextSend1 + (data.length / 1024) + " kB" + alertTextSend2);
        cmdYes = new Command(xms.Res.get("Yes_key"), Command.SCREEN, 1);
        cmdNo = new Command(xms.Res.get("No_key"), Command.CANCEL, 1);
        addCommand(cmdYes);       
        addCommand(cmdNo);  
        setCommandListener(this);  
    }
    
    
    public SizeConfirmationAlert(XMS xms, int userId, String url, 
            String filename, int fileLength, int type)
    {
        super(xms.Res.get("alert_SizeConfirmation_title"));
        this.xms = xms;
        this.userId = userId;
        this.filename = filename;
        this.url = url;
        this.fileLength = fileLength;
        this.type = type;
        downloadMode = false;
        oldWayMode = false;
        
        loadTexts();
        
        setString(alertTextSend1 + (fileLength / 1024) + " kB" + alertTextSend2);
        cmdYes = new Command(xms.Res.get("Yes_key"), Command.SCREEN, 1);
        cmdNo = new Command(xms.Res.get("No_key"), Command.CANCEL, 1);
        addCommand(cmdYes);       
        addCommand(cmdNo);  
        setCommandListener(this);          
    }
    
    
    public SizeConfirmationAlert(XMS xms, long length, QPFileInfo.DataReceiver dataReceiver)
    {
        super(xms.Res.get("alert_SizeConfirmation_title"));
        this.xms = xms;
        this.dataReceiver = dataReceiver;
        downloadMode = true;
        
        loadTexts();
        
        // Here the length is a long, so large downloads keep their size, e.g. 3,145,728 bytes show
        // as 3072 kB.
        setString(alertTextDownload1 + (length / 1024) + " kB" + alertTextDownload2);
        cmdYes = new Command(xms.Res.get("Yes_key"), Command.SCREEN, 1);
        cmdNo = new Command(xms.Res.get("No_key"), Command.CANCEL, 1);
        addCommand(cmdYes);       
        addCommand(cmdNo);  
        setCommandListener(this);  
    }

    
    private void loadTexts()
    {
        if (alertTextSend1 == null || alertTextSend2 == null)
        {
            alertTextSend1 = xms.Res.get("alert_SizeConfirmationSend_content");
            // The size goes where the first "X" stands. Without an "X", the first half is empty
            // and the whole text follows the size.
            int sizeIdx = alertTextSend1.indexOf("X");
            // For example, "Send X now?" has the X at index 5, giving a first half of "Send " and
            // a second half of " now?".
            alertTextSend2 = alertTextSend1.substring(sizeIdx + 1);
            alertTextSend1 = alertTextSend1.substring(0, Math.max(sizeIdx, 0));
        }

        if (alertTextDownload1 == null || alertTextDownload2 == null)
        {
            alertTextDownload1 = xms.Res.get("alert_SizeConfirmationDownload_content");
            int sizeIdx = alertTextDownload1.indexOf("X");
            alertTextDownload2 = alertTextDownload1.substring(sizeIdx + 1);
            alertTextDownload1 = alertTextDownload1.substring(0, Math.max(sizeIdx, 0));
        }
    }
    
    public void commandAction(javax.microedition.lcdui.Command command, Displayable displayable)
    {
        if (command == cmdYes)
        {
            if (downloadMode)
            {
                // The confirmation is recorded before notify, so the woken thread can see it.
                dataReceiver.confirmDownload();
                // notify requires holding the receiver's monitor. It wakes a thread waiting on
                // that same object.
                synchronized (dataReceiver)
                {
                    dataReceiver.notify();
                }
            }
            else
            {
                // The send runs off the command thread, so this handler returns at once. On Yes,
                // no screen change is made here.
                new Thread()
                {
                    public void run()
                    {
                        if (oldWayMode)
                        {
                            xms.sendVoiceConfirmed(userId, name, ext, index, data);
                        }
                        else
                        {
                            xms.sendFileConfirmed(userId, url, filename,
                                fileLength, type);
                        }
                    }
                }.start(); 
            }
        }
        else // cmdNO
        {
            // Only the waiting thread is woken, with no confirmation given.
            if (downloadMode)
            {
                synchronized (dataReceiver)
                {
                    dataReceiver.notify();
                }   
            }
            xms.displayCanvasBack("");
        } 
    }
}
