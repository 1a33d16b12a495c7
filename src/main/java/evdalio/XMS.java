/*
 * Runs a chat client as a MIDlet and acts as its central controller. It builds the LCDUI screens
 * lazily through its get_ methods and routes every user action through the two commandAction
 * overloads, one for screens and one for items. Server replies arrive through the On/on callback
 * methods, which update the shared chat session view. startApp runs DoInialization once. That
 * method loads settings and language resources, creates the connection, user and lounge lists, and
 * then shows either the login form or the chat screen. The ping and picture timers start only
 * after a successful login reply.
 */
package evdalio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import evdalio.NetPackets.QPNetPacket;

/**
 * Implements both listener interfaces, so this one object receives every screen command and every
 * item command. Most handlers tell screens apart by comparing the displayable with the cached
 * fields below. Commands that are built inline and never cached are matched by their label text
 * instead.
 */
public class XMS extends javax.microedition.midlet.MIDlet implements javax.microedition.lcdui.CommandListener, javax.microedition.lcdui.ItemCommandListener {
    /**
     * Holds the settings singleton. DoInialization fills it from stored settings or from defaults,
     * and exportSettings writes it back. The options, login and register handlers all read and
     * change this same object.
     */
    private QPConfiguration config = null;
    
    /**
     * Only fetches the configuration singleton, because initialize is empty. All real setup waits
     * for startApp, since the screens need Res and Res is created in DoInialization.
     */
    public XMS () {
        config = QPConfiguration.getInstance ();
        initialize ();
    }
    
    private javax.microedition.lcdui.TextBox MessageBox;
    private javax.microedition.lcdui.Command MsgCancelCommand;
    private javax.microedition.lcdui.Command SendMsgCommand;
    private javax.microedition.lcdui.Form UsersForm;
    private javax.microedition.lcdui.ChoiceGroup UsersGroupchoice;
    private javax.microedition.lcdui.Command backCommand2;
    /**
     * Holds the localized strings, chosen in SetXmsLanguage by the device locale. It stays null
     * until DoInialization runs, and nearly every get_ method calls Res.get. So none of those
     * screens may be built before initialization.
     */
    public QPRessources Res = null;
    
    private javax.microedition.lcdui.Alert AlertExit;
    private javax.microedition.lcdui.Command NoCommand;
    private javax.microedition.lcdui.Command YesCommand;
    private javax.microedition.lcdui.Image OnlineImage;
    private javax.microedition.lcdui.Image OfflineImage;
    private javax.microedition.lcdui.Image DirImage;
    private javax.microedition.lcdui.Command backCommand3;
    private javax.microedition.lcdui.Command BackCommandOptions;
    private javax.microedition.lcdui.Command ApplyCommand;
    private javax.microedition.lcdui.Command DefaultCommand;
    private javax.microedition.lcdui.Command SmileCommand;
    private javax.microedition.lcdui.Command VoiceCommand;
    private javax.microedition.lcdui.List TemplateList;
    private javax.microedition.lcdui.Command backTemplateCommand;
    private javax.microedition.lcdui.Command selectTemplateCommand;
    private javax.microedition.lcdui.Command TemplateCommand;
    private javax.microedition.lcdui.Image OnlineMobileimage;
    private javax.microedition.lcdui.ChoiceGroup Sys_OptionGroup;
    private javax.microedition.lcdui.Form OptionsForm;
    private javax.microedition.lcdui.ChoiceGroup XMSTalkOptionGroup;
    private javax.microedition.lcdui.Command PMCommand;
    private javax.microedition.lcdui.Command PImageCommand;
    private javax.microedition.lcdui.Command TalkCommand;
    private javax.microedition.lcdui.Command backCommand;
    private javax.microedition.lcdui.Command StatusCommand;
    private javax.microedition.lcdui.Command FileCommand, FileCommand2;
    private javax.microedition.lcdui.Form LoungeForm;
    private javax.microedition.lcdui.ChoiceGroup LoungeGroup;
    private javax.microedition.lcdui.Command LoungebackCommand;
    private javax.microedition.lcdui.Command changeLoungeitemCommand;
    private javax.microedition.lcdui.Command UsersCommand;
    private javax.microedition.lcdui.Command OpenTabCommand;
    private javax.microedition.lcdui.Command ShowUsersCommand;
    private javax.microedition.lcdui.Image DirCurImage;
    private javax.microedition.lcdui.TextField NameField;
    private javax.microedition.lcdui.TextField PasswordField;
    private javax.microedition.lcdui.Command AboutCommand;      
    private javax.microedition.lcdui.Command backCommand1;
    private javax.microedition.lcdui.TextField QFilesFolderField;
    private javax.microedition.lcdui.List GigaIconlist;
    private javax.microedition.lcdui.Command backCommand4;
    private javax.microedition.lcdui.Command SendGICommand;          
    private Spacer spacer1, spacer2, spacer4, spacer5;
    private javax.microedition.lcdui.TextField QtalkfolderField;
    private Spacer spacer3;
    private Command FileSelectorCommand;
    private Command okCommand1;
    private Spacer spacer6;
    private ChoiceGroup QpicsMode;
    private Spacer spacer7;
    private TextField GalleryField;
    private Spacer spacer8;
    private ChoiceGroup MaxSizeGroup;
    
    /**
     * The login form. commandAction reads its user name and password from item indices 1 and 2, so
     * the order of the items in get_NameForm must not change.
     */
    private Form NameForm = null;
    private Form ServerForm = null;
    private Form RegisterForm = null;
    /**
     * The item count of the register form without its warning line, recorded when the form is
     * first built. Comparing size() with this value shows whether MessageItem sits at index 1.
     * That in turn decides whether the login field is at index 1 or at index 2.
     */
    private int registerFormSize = 0;
    /**
     * A single warning item that is reused for every registration error. get_RegisterForm(String)
     * inserts it once and after that only changes its text.
     */
    private StringItem MessageItem = null;
    private StringItem licenceText = null;
    private StringItem termsText = null;
    private StringItem privacyText = null;
    private StringItem registerOK = null;
    private Form LicenceForm = null;
    /**
     * The Next paging command of the licence form. It is created in get_LicenceForm but added only
     * by getLicenceText, and only while the open licence stream still has unread bytes.
     */
    private Command nextCommand = null;
    private Alert BrowserAlert = null;
    /**
     * Rebuilt on each call to getPrefixConfirmationAlert. It is kept in a field so that
     * commandAction can recognise which alert sent a command.
     */
    private Alert PrefixAlert = null;
    
    
    public QPChatSession QPSession = null;
    
    public QPServerConnection mConnection = null;
    /**
     * The progress screen in front of the current operation. Registration and file sending assign
     * it. DoInialization hands it the next screen and then clears it. onUserListFinished,
     * onLoungesListFinished and OnServerRegistrationNewReply call methods on it, so a progress
     * screen must be set before those replies arrive.
     */
    public QPProgressScreen splash = null;
    public QPFileBrowser mBrowserFile = null;
    /**
     * Exists only while picture mode is on. It is created after login or on Apply, and Apply sets
     * it to null when the mode is switched off. The CheckNewQpics timer reads this field from its
     * own thread.
     */
    private QpicHandler qpicshandler = null;
    private QPFileNameForm mFileNameForm = null;
    public QPUsersList mQPUsersList = null;
    public QPLoungesList mQPLoungeslist = null;
    /**
     * The player for WAV voice messages. processVoice closes the previous player before it creates
     * a new one, so at most one player from this field stays open.
     */
    private Player player;
    public boolean NoLoginError = true;
    /**
     * The user name that private sends are addressed to. An empty string means the public chat.
     * sendMessage and the GigaIcon handlers look it up by name. onMessageSentCallback clears it
     * after an offline reply or a failed delivery.
     */
    public String SelectedUser = "";
    /**
     * The ping timer. A cancelled java.util.Timer cannot schedule again, so
     * OnServerRegistrationReply always creates a new one instead of reusing this one.
     */
    private java.util.Timer m_timer;
    private java.util.Timer QpicTimer;
    public String m_Text = "";
    /**
     * The lounge id of the last change-group request. ChangeGroup and AskForCurrentUserParam set
     * it before they send that request.
     */
    public int newGroupID = -1;
    public int operationCode =-1;
    /**
     * The resource stream being paged onto the licence form. A Show command opens it anew, each
     * Next reads one more page from it, and Back closes it and sets it to null.
     */
    private java.io.InputStream licenceInput = null;
    private String m_Platform ="";
    /**
     * Decides whether users of type TYPE_UNKNOWN appear in the users list when onUserListFinished
     * rebuilds it. It also picks the label of ShowUsersCommand, but only when that command is
     * first created.
     */
    public boolean ShowAllUsersCommand = true;
    
    public static final String QP_INCOMMING_MESSAGE_SOUND_FILE = "/sounds/snd.in_message.mp3";
    public static final String QP_OUTGOING_MESSAGE_SOUND_FILE = "/sounds/snd.out_message.mp3";
    
    // licence file names
    public static final String QP_LICENCE_FILE = "/terms/licence.txt";
    public static final String QP_TERMS_FILE = "/terms/terms.txt";
    public static final String QP_PRIVACY_FILE = "/terms/privacy.txt";
    
    /**
     * Filled by initializeVersion from the MIDlet-Version attribute. It is static, so other
     * classes can read it without a reference to this MIDlet.
     */
    public static String VERSION_MAIN;
    public static String VERSION_RELEASE;
    
    private Command FileInfo_OK = null;
    /**
     * Records which flow opened the folder info form, either "Login" or "Register". It is set by
     * getFolderInfoForm.
     */
    public String FolderInfoWay = null;
    
    /**
     * Order matters here. The static back-references go in first so that helper classes can reach
     * this MIDlet. Configuration is loaded before the language and the session, because
     * SetXmsLanguage and QPChatSession both depend on it. Only after that is the first screen
     * chosen: the chat screen when a user name is stored, otherwise the login form. A splash
     * screen, when present, is given that screen as its next one and then stopped.
     */
    private void DoInialization() {  
        U.xms = this;
        
        // Properties must be initialized before importSettings runs. If the import fails, the
        // defaults are loaded so that every field has a value.
        config.propInitializeProperties ();
        // set xms-s in another classes
        QPPlayerThread.xms = this;
        QPRecorder.xms = this;
        PictureBrowser.xms = this;
        QPNetPacket.xms = this;
        QPFileInfo.xms = this;
        
        initializeVersion ();
        
        m_Platform = System.getProperty("microedition.platform" );
        
        mConnection = new QPServerConnection (this);
        mQPUsersList = new QPUsersList(this);
        mQPLoungeslist = new QPLoungesList(this);
        if (!config.importSettings ())
            config.loadDefaults ();
        
        SetXmsLanguage();
        Res.load();
        
        QPSession = new QPChatSession(this);
        U.debugMobile ();
        // The session starts in connect mode, so when the chat screen appears it begins at the
        // connect step rather than in the normal chat view.
        QPSession.iScreenMode = QPChatSession.iScreenModeConnect;
        
        // A stored name lets a returning user skip the login form. With no usable name, the login
        // form is built here so that the splash can hand over to it.
        if (U.isStringGood (config.username)) {
            if (splash != null) {
                splash.SetNext(QPSession);
                splash.Stop();
            } else {
                Display.getDisplay (this).setCurrent (QPSession);
            }
        } else {
            get_NameForm();
            if (splash != null) {
                splash.SetNext(NameForm);
                splash.Stop();
            } else {
                Display.getDisplay (this).setCurrent (get_NameForm ());
            }
        }
        // Clears splash so that later code does not stop this startup screen again. workFlag then
        // keeps startApp from running initialization a second time when the MIDlet resumes.
        splash = null;
        workFlag = true;
    }
    
    /**
     * Splits the version at its second dot. For example "2.1.15": the first dot is at index 1, the
     * search for the next one starts at index 2 and finds the dot at index 3, so VERSION_MAIN is
     * "2.1" and VERSION_RELEASE is "15". The version needs at least two dots, because with fewer
     * the index is -1 and substring throws.
     */
    private void initializeVersion () {
        String version = getAppProperty ("MIDlet-Version");
        int secondDotIdx = version.indexOf (".", version.indexOf (".") + 1);
        VERSION_MAIN = version.substring (0, secondDotIdx);
        VERSION_RELEASE = version.substring (secondDotIdx + 1);
    }
    
    /**
     * Compares the language prefix from getDefaultLanguage against three bundle codes. Any other
     * language, including the "en" fallback, loads the English bundle. The resources are loaded at
     * once so that Res.get works straight away.
     */
    private void SetXmsLanguage(){
        if(getDefaultLanguage().equals("fr"))
            Res = new QPRessources("/","messages.fr","properties");
        else if(getDefaultLanguage().equals("de"))
            Res = new QPRessources("/","messages.de","properties");
        else if(getDefaultLanguage().equals("rs")) // titled as 'sr' in ISO-639
            Res = new QPRessources("/","messages.rs", "properties");
        else Res = new QPRessources("/","messages.en","properties");
        
        Res.load();
    }
    
    /**
     * Builds this alert with fixed strings rather than with Res. The timeout is FOREVER, so the
     * alert stays until the user dismisses it.
     */
    public void ShowOutOfMemoryAlert () {
        Alert alert = new Alert ("Qporter", "Qporter is running out of memory.\nYou could not save your data", null, AlertType.ALARM);
        alert.setTimeout (Alert.FOREVER);
        Display.getDisplay (this).setCurrent (alert);
    }
    
    /**
     * Turns the two reply codes into a chat note. crc 0 means success and crc 3 means failure;
     * inviteType 0 is email and 1 is mobile. Any other combination leaves notifyMsg null and falls
     * back to the raw values. For example crc=3 with inviteType=1 gives "Failed to sent invitation
     * SMS to" followed by the contact.
     */
    public void OnInviteUserReply (int crc, int inviteType, String mobileOrEmail) {
        final int OK = 0;
        final int ERR = 3;  // general error
        
        final int EMAIL = 0;
        final int MOBILE = 1;
        String notifyMsg = null;
        
        if (crc == OK) {
            if (inviteType == EMAIL) {
                notifyMsg = "Invitation email was sent to " + mobileOrEmail;
            } else if (inviteType == MOBILE) {
                notifyMsg = "Invitation SMS was sent to " + mobileOrEmail;
            }
        } else if (crc == ERR) {
            if (inviteType == EMAIL) {
                notifyMsg = "Failed to sent invitation email to " + mobileOrEmail;
            } else if (inviteType == MOBILE) {
                notifyMsg = "Failed to sent invitation SMS to " + mobileOrEmail;
            }
        }
        
        if (notifyMsg == null) {
            notifyMsg = "Wrong response from server [crc=" + crc +", inviteType=" + inviteType + ", contact=" + mobileOrEmail;
        }
        QPSession.addEntry("PUBLIC", Res.get("System_key"), QPChatSession.iMsgTypeText, U.getTime(), notifyMsg, QPSession.public_color);
    }
    
    
    /**
     * Keeps the text before the first '-' of the locale. "de-DE" gives "de", while a locale with
     * no dash, such as "fr", and an empty locale both give "en".
     */
    private String getDefaultLanguage() {
        
        String  encoding= java.lang.System.getProperty("microedition.locale"); //default language
        if(encoding.compareTo ("")!=0) {
            int pos = encoding.indexOf('-');
            if (pos!=-1) return encoding.substring(0,pos);
            return "en";
        }
        return "en";
    }
    
    /**
     * Returns "" for any platform other than PLATFORM_DEFAULT and PLATFORM_SONY, and also when the
     * platform string is too short for the fixed offsets. get_AlertExit and startApp compare the
     * result against model names to apply per-device behaviour.
     */
    public String getModel ()
    {
        String modelnumber = "";
        m_Platform = System.getProperty("microedition.platform" );
        
        // the model number is taken from fixed positions of microedition.platform,
        // e.g. "Nokia3220/1.0; ..." gives "3220"
        try
        {
            switch(QPConfiguration.getPlatform()){
                case QPConfiguration.PLATFORM_DEFAULT:
                    // A trailing '-' or '/' in the four-character slice means the model number is
                    // only three characters long. For example "NokiaN70-1/..." gives "N70".
                    modelnumber = m_Platform.substring(5, 9);
                    if(modelnumber.endsWith("-") || (modelnumber.endsWith("/")))
                        return m_Platform.substring(5, 8);
                    else
                        return m_Platform.substring(5, 9);
                case QPConfiguration.PLATFORM_SONY:
                    // On PLATFORM_SONY the model is taken from fixed offsets 11 to 15. A shorter
                    // platform string lands in the catch below and yields "".
                    modelnumber = m_Platform.substring(11, 15);
                    return modelnumber;
                      default:
                           return "";
            }
        }
	       catch (IndexOutOfBoundsException e)
	       {
	        System.out.println("Invalid platform name:" + e.getMessage());
	        return "";
	       }
    }
    
    public Display getDisplay () {
        return Display.getDisplay (this);
    }
    
    /**
     * Clears the current screen and then calls destroyApp, which does nothing here.
     * notifyDestroyed then tells the application manager that the MIDlet has ended.
     */
    public void exitMIDlet () {
        getDisplay ().setCurrent (null);
        destroyApp (true);
        notifyDestroyed ();
    }
    
    /**
     * Returns an initiliazed instance of MessageBox component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.TextBox get_MessageBox () {
        // The text box holds at most 400 characters. Its GigaIcons command is created inline and
        // never cached, so commandAction can only recognise it by comparing the label "GigaIcons".
        if (MessageBox == null) {
            MessageBox = new javax.microedition.lcdui.TextBox (Res.get("Broadcast_Msg_Title"), "", 400, TextField.ANY);
            MessageBox.addCommand (get_MsgCancelCommand ());
            MessageBox.addCommand (get_SendMsgCommand ());
            MessageBox.addCommand (get_SmileCommand ());
            MessageBox.addCommand (get_TemplateCommand ());
            MessageBox.addCommand (new Command ("GigaIcons", Command.ITEM, 3));
            MessageBox.setCommandListener (this);
        }
        return MessageBox;
    }
    
    /**
     * Returns an initiliazed instance of MsgCancelCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_MsgCancelCommand () {
        if (MsgCancelCommand == null) {
            MsgCancelCommand = new javax.microedition.lcdui.Command (Res.get("Back_key"), javax.microedition.lcdui.Command.BACK, 1);
        }
        return MsgCancelCommand;
    }
    
    /**
     * Returns an initiliazed instance of SendMsgCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_SendMsgCommand () {
        if (SendMsgCommand == null) {
            SendMsgCommand = new javax.microedition.lcdui.Command (Res.get("Send_key"), javax.microedition.lcdui.Command.ITEM, 1);
        }
        return SendMsgCommand;
    }
    
    /**
     * Returns an initiliazed instance of UsersForm component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Form get_UsersForm () {
        if (UsersForm == null) {
            // Wraps the single users choice group in a form. Its three commands, back, private
            // chat and show users, are handled in the UsersForm branch of commandAction.
            UsersForm = new javax.microedition.lcdui.Form ("QUsers", new javax.microedition.lcdui.Item[] {get_UsersGroupchoice ()});
            UsersForm.addCommand (get_backCommand2 ());
            UsersForm.addCommand (get_OpenTabCommand ());
            UsersForm.addCommand (get_ShowUsersCommand ());
            UsersForm.setCommandListener (this);
        }
        return UsersForm;
    }
    
    /**
     * Returns an initiliazed instance of UsersGroupchoice component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.ChoiceGroup get_UsersGroupchoice () {
        if (UsersGroupchoice == null) {
            // The label shows the online and total counts at the moment of creation, so
            // mQPUsersList must already exist. After that, onUserListFinished replaces the label
            // on every rebuild.
            UsersGroupchoice = new javax.microedition.lcdui.ChoiceGroup ("Users List: "+ mQPUsersList.NBUsersOnline + "/" + mQPUsersList.NBUsers, javax.microedition.lcdui.ChoiceGroup.EXCLUSIVE, new String[] { }, new javax.microedition.lcdui.Image[] { });
            UsersGroupchoice.setSelectedFlags (new boolean[] { });
            UsersGroupchoice.setFitPolicy (javax.microedition.lcdui.Choice.TEXT_WRAP_ON);
        }
        return UsersGroupchoice;
    }
    
    /**
     * Returns an initiliazed instance of backCommand2 component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_backCommand2 () {
        if (backCommand2 == null) {
            // Each screen gets its own Back command object, even where the labels are the same.
            // This is needed because commandAction tells them apart by identity, not by label.
            backCommand2 = new javax.microedition.lcdui.Command (Res.get("Back_key"), javax.microedition.lcdui.Command.BACK, 1);
        }
        return backCommand2;
    }
    
    /**
     * Returns an initiliazed instance of AlertExit component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Alert get_AlertExit () {
        if (AlertExit == null) {
            // The alert has no timeout and no auto-dismiss, so the only way to leave it is a
            // command, and commandAction handles each of them.
            AlertExit = new javax.microedition.lcdui.Alert (Res.get("ExitAlert_Title"), Res.get("ExitAlert_Msg"), null, javax.microedition.lcdui.AlertType.INFO);
            AlertExit.addCommand (get_NoCommand ());
            AlertExit.addCommand(get_YesCommand()); 
            AlertExit.setCommandListener (this);
            // The alert stays until a command is chosen.
            AlertExit.setTimeout (Alert.FOREVER);
            // On the N70 model, the No command is swapped for the system dismiss command.
            // commandAction treats Alert.DISMISS_COMMAND exactly like No.
            if ("N70".equals(getModel ())){
                AlertExit.removeCommand (NoCommand);            
                AlertExit.addCommand (Alert.DISMISS_COMMAND);
            }
        }  
        return AlertExit;
    }
    
    /**
     * Returns an initiliazed instance of NoCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_NoCommand () {
        if (NoCommand == null) {
            // No is a BACK-type command, so the device places it as the cancel action. Yes is an
            // ITEM command with priority 2, which leads to exitMIDlet.
            NoCommand = new javax.microedition.lcdui.Command (Res.get("No_key"), javax.microedition.lcdui.Command.BACK, 1);
            
        }
        return NoCommand;
        
    }
    
    
    /**
     * Returns an initiliazed instance of YesCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_YesCommand () {
        if (YesCommand == null) {
            YesCommand = new javax.microedition.lcdui.Command (Res.get("Yes_key"), javax.microedition.lcdui.Command.ITEM, 2);
        }
        return YesCommand;
    }
    
    /**
     * Returns an initiliazed instance of OnlineImage component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Image get_OnlineImage () {
        if (OnlineImage == null) {
            // If loading fails, the field stays null and the next call tries again. Callers then
            // pass null to ChoiceGroup.append, which adds the entry without an icon.
            try {
                OnlineImage = javax.microedition.lcdui.Image.createImage ("/icons/user_desktop_online.png");
            } catch (java.io.IOException exception) {
                exception.printStackTrace ();
            }
        }
        return OnlineImage;
    }
    
    /**
     * Returns an initiliazed instance of OfflineImage component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Image get_OfflineImage () {
        if (OfflineImage == null) {
            try {
                OfflineImage = javax.microedition.lcdui.Image.createImage ("/icons/exit_inactive.png");
            } catch (java.io.IOException exception) {
                exception.printStackTrace ();
            }
        }
        return OfflineImage;
    }
    
    /**
     * Returns an initiliazed instance of DirImage component.
     *
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Image get_DirImage () {
        if (DirImage == null) {
            try {
                DirImage = javax.microedition.lcdui.Image.createImage ("/icons/lounge_inactive.png");
            } catch (java.io.IOException exception) {
                exception.printStackTrace ();
            }
        }
        return DirImage;
    }
    
    /**
     * Returns an initiliazed instance of backCommand3 component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_backCommand3 () {
        if (backCommand3 == null) {
            backCommand3 = new javax.microedition.lcdui.Command (Res.get("Back_key"), javax.microedition.lcdui.Command.BACK, 1);
        }
        return backCommand3;
    }
    /**
     * Returns an initiliazed instance of OptionsForm component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Form get_OptionsForm () {
        // Builds the form once and then copies the current configuration into its controls. The
        // copy happens only at creation. Later changes come from DefaultCommand, which updates
        // some controls, and from the user's own edits. Apply then reads the controls back into
        // config.
        if (OptionsForm == null) {
            // The Qpics mode, its spacer and the gallery field follow the other options.
            OptionsForm = new javax.microedition.lcdui.Form (Res.get("Options_Title"), new javax.microedition.lcdui.Item[] {get_NameField (),get_spacer1 (), get_PasswordField (), get_spacer2 (), get_Sys_OptionGroup (), get_spacer3 (),get_XMSTalkOptionGroup (),get_spacer4 (), get_QFilesFolderField (), get_spacer5 (),get_QtalkfolderField (), get_spacer6 (), get_MaxSizeGroup()});
            OptionsForm.append(get_spacer7());
            OptionsForm.append(get_QpicsMode());
            OptionsForm.append(get_spacer8());
            OptionsForm.append(get_GalleryField());
            OptionsForm.addCommand (get_BackCommandOptions ());
            OptionsForm.addCommand (get_ApplyCommand ());
            OptionsForm.addCommand (get_DefaultCommand ());   
            OptionsForm.addCommand (get_StatusCommand ());
            OptionsForm.addCommand (new Command(Res.get("Register_key"), Command.ITEM, 5));
            OptionsForm.addCommand (get_AboutCommand());
            OptionsForm.setCommandListener (this);
            // Index 0 is audio and index 1 is vibration, the same order in which
            // get_Sys_OptionGroup appends them. The Apply handler reads isSelected(0) and
            // isSelected(1) under the same meaning.
            boolean[] State = {config.isAudioNotification, config.isVibrateNotification};
            Sys_OptionGroup.setSelectedFlags(State);
            // The talk group holds a single entry, so index 0 alone stands for the auto-play
            // setting.
            XMSTalkOptionGroup.setSelectedIndex(0, config.isAutoPlay);
            // The name and password fields hold at most 15 characters, so the stored credentials
            // must fit that limit for setString to accept them here.
            NameField.setString(config.username);
            PasswordField.setString(config.password);
            QFilesFolderField.setString(config.fileFolder);
            QtalkfolderField.setString(config.voiceFolder);
            OptionsForm.setTitle(Res.get("Options_key"));
            
            get_QpicsMode().setSelectedIndex(0,config.isPictureMode);
            get_GalleryField().setString(config.pictureFolder);
            
            boolean[] maxSize = {false, false, false, false};
            // The cases must match the MaxSizeGroup labels and the Apply switch in commandAction.
            // Any other stored value leaves no option selected.
            switch(config.maxTransferSize) {
                case QPNetPacket.MB1:
                    maxSize[0] = true;     
                    break;     
                case QPNetPacket.KB200:
                    maxSize[1] = true;     
                    break;          
                case QPNetPacket.KB60:
                    maxSize[2] = true;     
                    break;    
                case QPNetPacket.KB20:
                    maxSize[3] = true;     
                    break; 
            } 
            MaxSizeGroup.setSelectedFlags(maxSize);
        }
        return OptionsForm;
    }
    
    
    /**
     * Returns an initiliazed instance of Sys_OptionGroup component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.ChoiceGroup get_Sys_OptionGroup () {
        if (Sys_OptionGroup == null) {
            // A MULTIPLE group, so audio and vibration can be switched on together. It starts
            // empty and gets its two entries appended in a fixed order that other methods rely on.
            Sys_OptionGroup = new javax.microedition.lcdui.ChoiceGroup (Res.get("Sys_option_key"), javax.microedition.lcdui.ChoiceGroup.MULTIPLE, new String[] { }, new Image[] { });
            Sys_OptionGroup.setSelectedFlags (new boolean[] { });
            Sys_OptionGroup.append(Res.get("Audio_key"), null);
            Sys_OptionGroup.append(Res.get("Vibration_key"), null);
        }
        return Sys_OptionGroup;
    }
    
    /**
     * Returns an initiliazed instance of BackCommandOptions component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_BackCommandOptions () {
        if (BackCommandOptions == null) {
            BackCommandOptions = new javax.microedition.lcdui.Command (Res.get("Back_key"), javax.microedition.lcdui.Command.BACK, 1);
        }
        return BackCommandOptions;
    }
    
    
    /**
     * Returns an initiliazed instance of ApplyCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_ApplyCommand () {
        if (ApplyCommand == null) {
            ApplyCommand = new javax.microedition.lcdui.Command (Res.get("Apply_key"), javax.microedition.lcdui.Command.ITEM, 1);
        }
        return ApplyCommand;
    }
    
    
    /**
     * Returns an initiliazed instance of DefaultCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_DefaultCommand () {
        if (DefaultCommand == null) {
            DefaultCommand = new javax.microedition.lcdui.Command (Res.get("Default_key"), javax.microedition.lcdui.Command.ITEM, 5);
        }
        return DefaultCommand;
    }
    
    
    /**
     * Returns an initiliazed instance of SmileCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_SmileCommand () {
        if (SmileCommand == null) {
            SmileCommand = new javax.microedition.lcdui.Command (Res.get("Smile_key"), javax.microedition.lcdui.Command.ITEM, 2);
        }
        return SmileCommand;
    }
    
    
    
    /**
     * Returns an initiliazed instance of VoiceCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_VoiceCommand () {
        if (VoiceCommand == null) {
            VoiceCommand = new javax.microedition.lcdui.Command (Res.get("Send_Voice_key"), javax.microedition.lcdui.Command.ITEM, 4);
        }
        return VoiceCommand;
    }
    
    
    
    /**
     * Returns an initiliazed instance of TemplateList component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.List get_TemplateList () {
        if (TemplateList == null) {
            // Eight localized template strings, with an image array and a flags array that must
            // both have eight entries as well. The select command inserts the chosen text at the
            // caret of MessageBox rather than sending it.
            TemplateList = new javax.microedition.lcdui.List (Res.get("Template_Title"), javax.microedition.lcdui.ChoiceGroup.EXCLUSIVE, new String[] {Res.get("Template_Msg_0"), Res.get("Template_Msg_1"), Res.get("Template_Msg_2"), Res.get("Template_Msg_3"),Res.get("Template_Msg_4"),Res.get("Template_Msg_5"),Res.get("Template_Msg_6"),Res.get("Template_Msg_7")}, new javax.microedition.lcdui.Image[] {null, null, null, null, null, null, null, null});
            TemplateList.addCommand (get_backTemplateCommand ());
            TemplateList.addCommand (get_selectTemplateCommand ());
            TemplateList.setCommandListener (this);
            TemplateList.setSelectedFlags (new boolean[] {false, false, false, false,false, false, false, false});
            TemplateList.setFitPolicy (javax.microedition.lcdui.Choice.TEXT_WRAP_DEFAULT);
        }
        return TemplateList;
    }
    
    
    /**
     * Returns an initiliazed instance of backTemplateCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_backTemplateCommand () {
        if (backTemplateCommand == null) {
            backTemplateCommand = new javax.microedition.lcdui.Command (Res.get("Back_key"), javax.microedition.lcdui.Command.BACK, 1);
        }
        return backTemplateCommand;
    }
    
    
    
    /**
     * Returns an initiliazed instance of selectTemplateCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_selectTemplateCommand () {
        if (selectTemplateCommand == null) {
            selectTemplateCommand = new javax.microedition.lcdui.Command (Res.get("Select_key"), javax.microedition.lcdui.Command.ITEM, 1);
        }
        return selectTemplateCommand;
    }
    
    /**
     * Returns an initiliazed instance of TemplateCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_TemplateCommand () {
        if (TemplateCommand == null) {
            TemplateCommand = new javax.microedition.lcdui.Command (Res.get("Template_Title"), javax.microedition.lcdui.Command.ITEM, 3);
        }
        return TemplateCommand;
    }
    
    
    
    /**
     * Returns an initiliazed instance of OnlineMobileimage component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Image get_OnlineMobileimage () {
        if (OnlineMobileimage == null) {
            try {
                OnlineMobileimage = javax.microedition.lcdui.Image.createImage ("/icons/user_mobile_online.png");
            } catch (java.io.IOException exception) {
                exception.printStackTrace ();
            }
        }
        return OnlineMobileimage;
    }
    
    
    /**
     * Returns an initiliazed instance of XMSTalkOptionGroup component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.ChoiceGroup get_XMSTalkOptionGroup () {
        if (XMSTalkOptionGroup == null) {
            // The group is MULTIPLE even though it has one entry, so the entry works as an on/off
            // checkbox.
            XMSTalkOptionGroup = new javax.microedition.lcdui.ChoiceGroup (Res.get("Autoplay_key"), javax.microedition.lcdui.ChoiceGroup.MULTIPLE, new String[] { }, new Image[] { });
            XMSTalkOptionGroup.setSelectedFlags (new boolean[] { });
            XMSTalkOptionGroup.append(Res.get("Play_imidiate_key"), null);
        }
        return XMSTalkOptionGroup;
    }
    
    
    /**
     * Returns an initiliazed instance of PMCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_PMCommand () {
        if (PMCommand == null) {
            PMCommand = new javax.microedition.lcdui.Command (Res.get("Send_Msg_key"), javax.microedition.lcdui.Command.ITEM, 1);
        }
        return PMCommand;
    }
    
    
    /**
     * Returns an initiliazed instance of PImageCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_PImageCommand () {
        if (PImageCommand == null) {
            PImageCommand = new javax.microedition.lcdui.Command (Res.get("Image_key"), javax.microedition.lcdui.Command.ITEM, 2);
        }
        return PImageCommand;
    }
    
    
    /**
     * Returns an initiliazed instance of TalkCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_TalkCommand () {
        if (TalkCommand == null) {
            TalkCommand = new javax.microedition.lcdui.Command ("Qtalk", javax.microedition.lcdui.Command.ITEM, 3);
        }
        return TalkCommand;
    }
    
    /**
     * Returns an initiliazed instance of backCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_backCommand () {
        if (backCommand == null) {
            // Uses a fixed "Back" label rather than the localized Back_key string that most other
            // back commands use.
            backCommand = new javax.microedition.lcdui.Command ("Back", javax.microedition.lcdui.Command.BACK, 1);
        }
        return backCommand;
    }
    
    
    /**
     * Returns an initiliazed instance of StatusCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_StatusCommand () {
        if (StatusCommand == null) {
            StatusCommand = new javax.microedition.lcdui.Command (Res.get("Status_Cur_key"), javax.microedition.lcdui.Command.ITEM, 2);
        }
        return StatusCommand;
    }
    
    
    
    /**
     * Returns an initiliazed instance of LoungeForm component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Form get_LoungeForm () {
        if (LoungeForm == null) {
            LoungeForm = new javax.microedition.lcdui.Form ("Qporter Lounges", new javax.microedition.lcdui.Item[] {get_LoungeGroup ()});
            LoungeForm.addCommand (get_LoungebackCommand ());
            LoungeForm.addCommand (get_changeLoungeitemCommand ());
            LoungeForm.setCommandListener (this);
        }
        return LoungeForm;
    }
    
    
    /**
     * Returns an initiliazed instance of LoungeGroup component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.ChoiceGroup get_LoungeGroup () {
        if (LoungeGroup == null) {
            LoungeGroup = new javax.microedition.lcdui.ChoiceGroup ("Lounges:", javax.microedition.lcdui.ChoiceGroup.EXCLUSIVE, new String[] { }, new Image[] {});
            LoungeGroup.setSelectedFlags (new boolean[] { });
        }
        return LoungeGroup;
    }
    
    
    /**
     * Returns an initiliazed instance of LoungebackCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_LoungebackCommand () {
        if (LoungebackCommand == null) {
            LoungebackCommand = new javax.microedition.lcdui.Command ("Back", javax.microedition.lcdui.Command.BACK, 1);
        }
        return LoungebackCommand;
    }
    
    /**
     * Returns an initiliazed instance of changeLoungeitemCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_changeLoungeitemCommand () {
        if (changeLoungeitemCommand == null) {
            changeLoungeitemCommand = new javax.microedition.lcdui.Command (Res.get("Change_Grp_key"), javax.microedition.lcdui.Command.ITEM, 1);
        }
        return changeLoungeitemCommand;
    }
   
    
    /**
     * Returns an initiliazed instance of UsersCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_UsersCommand () {
        if (UsersCommand == null) {
            UsersCommand = new javax.microedition.lcdui.Command ("Users List", javax.microedition.lcdui.Command.OK, 1);
        }
        return UsersCommand;
    }
    
    /**
     * Returns an initiliazed instance of OpenTabCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_OpenTabCommand () {
        if (OpenTabCommand == null) {
            OpenTabCommand = new javax.microedition.lcdui.Command ("Priv.Chat", javax.microedition.lcdui.Command.ITEM, 1);
        }
        return OpenTabCommand;
    }
    
    
    /**
     * Returns an initiliazed instance of ShowUsersCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_ShowUsersCommand () {
        if (ShowUsersCommand == null) {
            // The label is chosen from ShowAllUsersCommand only on the first call. Toggling the
            // flag later does not change the label of the cached command.
            if (ShowAllUsersCommand)
                ShowUsersCommand = new javax.microedition.lcdui.Command ("Online/All Users", javax.microedition.lcdui.Command.ITEM, 1);
            else
                ShowUsersCommand = new javax.microedition.lcdui.Command ("Show Online", javax.microedition.lcdui.Command.ITEM, 1);
        }
        return ShowUsersCommand;
    }
    
    
    /**
     * Returns an initiliazed instance of DirCurImage component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Image get_DirCurImage () {
        if (DirCurImage == null) {
            try {
                DirCurImage = javax.microedition.lcdui.Image.createImage ("/icons/lounge.png");
            } catch (java.io.IOException exception) {
                exception.printStackTrace ();
            }
        }
        return DirCurImage;
    }
    
    
    /**
     * Returns an initiliazed instance of NameField component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.TextField get_NameField () {
        if (NameField == null) {
            // Limited to 15 characters, while the login form allows 20 and the register form
            // allows 30 for the same name.
            NameField = new javax.microedition.lcdui.TextField (Res.get("Name_key")+":", null, 15, javax.microedition.lcdui.TextField.ANY);
        }
        return NameField;
    }
    
    
    /**
     * Returns an initiliazed instance of PasswordField component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.TextField get_PasswordField () {
        if (PasswordField == null) {
            PasswordField = new javax.microedition.lcdui.TextField (Res.get("Password_key")+":", null, 15, javax.microedition.lcdui.TextField.PASSWORD);
        }
        return PasswordField;
    }
    
    
    /**
     * Returns an initiliazed instance of AboutCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_AboutCommand () {
        if (AboutCommand == null) {
            AboutCommand = new javax.microedition.lcdui.Command (Res.get("About_key"), javax.microedition.lcdui.Command.ITEM, 1);
        }
        return AboutCommand;
    }
    
    
    /**
     * Returns an initiliazed instance of QpicsMode component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.ChoiceGroup get_QpicsMode () {
        if (QpicsMode == null) {
            // Starts selected, but get_OptionsForm overwrites the selection from
            // config.isPictureMode right after the form is built.
            QpicsMode = new javax.microedition.lcdui.ChoiceGroup ("Pics mode:", javax.microedition.lcdui.ChoiceGroup.MULTIPLE, new String[] {"activate pics"}, new javax.microedition.lcdui.Image[] {null});
            QpicsMode.setSelectedFlags (new boolean[] {true});
        }
        return QpicsMode;
    }
    
    
    /**
     * Returns an initiliazed instance of GalleryField component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.TextField get_GalleryField () {
        if (GalleryField == null) {
            // Like the other two folder fields, it gets FileSelectorCommand as its default command
            // with this MIDlet as item listener. The item commandAction then opens a directory
            // browser that writes its result into whichever field sent the command.
            GalleryField = new javax.microedition.lcdui.TextField ("Gallery folder:", config.pictureFolder, 120, javax.microedition.lcdui.TextField.ANY);
            GalleryField.addCommand (get_FileSelectorCommand ());
            GalleryField.setItemCommandListener (this);
            GalleryField.setDefaultCommand (get_FileSelectorCommand ());
        }
        return GalleryField;
    }
    
    
    /**
     * Returns an initiliazed instance of MaxSizeGroup component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.ChoiceGroup get_MaxSizeGroup () {
        if (MaxSizeGroup == null) {
            // The label order 1 MB, 200 kB, 60 kB, 20 kB is index order 0 to 3. Both the switch in
            // get_OptionsForm and the switch in the Apply handler depend on this order.
            MaxSizeGroup = new javax.microedition.lcdui.ChoiceGroup ("Max transfer size", javax.microedition.lcdui.ChoiceGroup.EXCLUSIVE, new String[] {"1 MB", "200 kB", "60 kB", "20 kB"}, new javax.microedition.lcdui.Image[] {null, null, null, null});
            MaxSizeGroup.setSelectedFlags (new boolean[] {false, false, false, false});
        }
        return MaxSizeGroup;
    }
    
    
    /**
     * Returns an initiliazed instance of backCommand1 component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_backCommand1 () {
        if (backCommand1 == null) {
            backCommand1 = new javax.microedition.lcdui.Command ("Back", javax.microedition.lcdui.Command.BACK, 1);
        }
        return backCommand1;
    }
    
    
    /**
     * Returns an initiliazed instance of QFilesFolderField component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.TextField get_QFilesFolderField () {
        if (QFilesFolderField == null) {
            QFilesFolderField = new javax.microedition.lcdui.TextField ("Destination files/images folder:", null, 120, javax.microedition.lcdui.TextField.ANY);
            QFilesFolderField.addCommand (get_FileSelectorCommand ());
            QFilesFolderField.setItemCommandListener (this);
            QFilesFolderField.setDefaultCommand (get_FileSelectorCommand ());
        }
        return QFilesFolderField;
    }
    
    
    /**
     * Returns an initiliazed instance of GigaIconlist component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.List get_GigaIconlist () {
        if (GigaIconlist == null) {
            GigaIconlist = new javax.microedition.lcdui.List ("GigaIcon List:", javax.microedition.lcdui.ChoiceGroup.EXCLUSIVE, new String[] {"Nerd", "Huestel", "So_What"}, new javax.microedition.lcdui.Image[] {null, null, null});
            GigaIconlist.addCommand (get_backCommand4 ());
            GigaIconlist.addCommand (get_SendGICommand ());
            GigaIconlist.setCommandListener (this);
            GigaIconlist.setSelectedFlags (new boolean[] {false, false, false});
            GigaIconlist.setFitPolicy (javax.microedition.lcdui.Choice.TEXT_WRAP_ON);
        }
        return GigaIconlist;
    }
    
    /**
     * Returns an initiliazed instance of backCommand4 component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_backCommand4 () {
        if (backCommand4 == null) {
            backCommand4 = new javax.microedition.lcdui.Command ("Back", javax.microedition.lcdui.Command.BACK, 1);
        }
        return backCommand4;
    }
    
    
    /**
     * Returns an initiliazed instance of SendGICommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_SendGICommand () {
        if (SendGICommand== null) {
            SendGICommand= new javax.microedition.lcdui.Command ("Send", javax.microedition.lcdui.Command.ITEM, 1);
        }
        return SendGICommand;
    }
    
    /**
     * Returns an initiliazed instance of spacer1 component.
     * @return the initialized component instance
     */
    public Spacer get_spacer1 () {
        if (spacer1 == null) {
            // Each option separator is a spacer asking for 1000 pixels of width and 1 pixel of
            // height. The form places one between successive options.
            spacer1 = new Spacer (1000, 1);
        }
        return spacer1;
    }
    
    /**
     * Returns an initiliazed instance of spacer2 component.
     * @return the initialized component instance
     */
    public Spacer get_spacer2 () {
        if (spacer2 == null) {
            spacer2 = new Spacer (1000, 1);
        }
        return spacer2;
    }
    
    /**
     * Returns an initiliazed instance of spacer3 component.
     * @return the initialized component instance
     */
    public Spacer get_spacer3 () {
        if (spacer3 == null) {
            spacer3 = new Spacer (1000, 1);
        }
        return spacer3;
    }
    
    /**
     * Returns an initiliazed instance of spacer4 component.
     * @return the initialized component instance
     */
    public Spacer get_spacer4 () {
        if (spacer4 == null) {
            spacer4 = new Spacer (1000, 1);
        }
        return spacer4;
    }
    
    /**
     * Returns an initiliazed instance of spacer5 component.
     * @return the initialized component instance
     */
    public Spacer get_spacer5 () {
        if (spacer5 == null) {
            spacer5 = new Spacer (1000, 1);
        }
        return spacer5;
    }
    
    /**
     * Returns an initiliazed instance of spacer6 component.
     * @return the initialized component instance
     */
    public Spacer get_spacer6 () {
        if (spacer6 == null) {
            spacer6 = new Spacer (1000, 1);
        }
        return spacer6;
    }
    
    /**
     * Returns an initiliazed instance of spacer7 component.
     * @return the initialized component instance
     */
    public Spacer get_spacer7 () {
        if (spacer7 == null) {
            spacer7 = new Spacer (1000, 1);
        }
        return spacer7;
    }
    
    /**
     * Returns an initiliazed instance of spacer8 component.
     * @return the initialized component instance
     */
    public Spacer get_spacer8 () {
        if (spacer8 == null) {
            spacer8 = new Spacer (1000, 1);
        }
        return spacer8;
    }
    
    
    /**
     * Returns an initiliazed instance of QtalkfolderField component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.TextField get_QtalkfolderField () {
        if (QtalkfolderField == null) {
            QtalkfolderField = new javax.microedition.lcdui.TextField ("Destination voice folder:", null, 120, javax.microedition.lcdui.TextField.ANY);
            QtalkfolderField.addCommand (get_FileSelectorCommand ());
            QtalkfolderField.setItemCommandListener (this);
            QtalkfolderField.setDefaultCommand (get_FileSelectorCommand ());
        }
        return QtalkfolderField;
    }
    
    
    /**
     * Returns an initiliazed instance of FileSelectorCommand component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_FileSelectorCommand () {
        if (FileSelectorCommand == null) {
            // One command object is shared by all three folder fields. The item commandAction
            // therefore checks the command first and then uses the item argument to know which
            // field to fill.
            FileSelectorCommand = new javax.microedition.lcdui.Command ("File Selector", javax.microedition.lcdui.Command.OK, 1);
        }
        return FileSelectorCommand;
    }
    
    
    
    
    
    /**
     * Returns an initiliazed instance of okCommand1 component.
     * @return the initialized component instance
     */
    public javax.microedition.lcdui.Command get_okCommand1 () {
        if (okCommand1 == null) {
            okCommand1 = new javax.microedition.lcdui.Command ("Ok", javax.microedition.lcdui.Command.OK, 1);
        }
        return okCommand1;
    }
    
    /**
     * Loads a fresh image on each call, with no caching. A failed load returns null, which the
     * ImageItem constructors accept as "no image".
     */
    private Image get_Loginimage(){
        Image Loginimage = null;
        try {
            Loginimage = Image.createImage("/icons/xms_32.png");
        } catch (IOException exception) {
        }
        return Loginimage;
    }
    
    
    /**
     * Items are at index 0 image, index 1 name and index 2 password, prefilled from the stored
     * credentials. Exit, Continue and Register are built inline, so commandAction matches them by
     * their localized labels.
     */
    public Form get_NameForm () {
        if ( NameForm == null ) {
            // login form
            NameForm = new javax.microedition.lcdui.Form("", new javax.microedition.lcdui.Item[]
                    { new ImageItem("", get_Loginimage(), ImageItem.LAYOUT_DEFAULT , "", Item.BUTTON),
            new javax.microedition.lcdui.TextField(Res.get("Name_key"), config.username, 20,                          javax.microedition.lcdui.TextField.ANY),
            new javax.microedition.lcdui.TextField(Res.get("Password_key"), config.password ,  40,  TextField.PASSWORD)
                    });
            NameForm.addCommand(new Command(Res.get("Exit_key"), Command.EXIT,   2));
            NameForm.addCommand(new Command(Res.get("Goon_key"), Command.ITEM, 1));
            NameForm.addCommand(new Command(Res.get("Register_key"), Command.ITEM, 3));
            NameForm.setCommandListener(this);
            NameForm.setTitle("Login");
        }
        
        return NameForm;
    }
    
    public Form get_ServerForm () {
        if (ServerForm == null) {
            // A login-styled form that holds only a server field, prefilled from config.server.
            ServerForm = new javax.microedition.lcdui.Form(""  , new javax.microedition.lcdui.Item[]
                    { new ImageItem("", get_Loginimage(), ImageItem.LAYOUT_DEFAULT , "", Item.BUTTON),
            new javax.microedition.lcdui.TextField("Server:", config.server, 20, javax.microedition.lcdui.TextField.ANY)
                    });
            
            ServerForm.addCommand(new Command(Res.get("Back_key"), "", Command.BACK, 2));
            ServerForm.addCommand(new Command(Res.get("Login_key"), "", Command.ITEM, 1));
            
            ServerForm.setCommandListener(this);
            ServerForm.setTitle("Login");
        }
        
        return ServerForm;
    }
    
    /**
     * Without a warning, the 12 items are: image 0, login 1, password 2, phone 3, agree text 4,
     * then spacers and the three links, and the register button last. The spacers are one space
     * wide and one line high, which keeps the links apart. The three links and the button send
     * item commands, handled by label in the item commandAction.
     */
    public Form get_RegisterForm() {
        if (RegisterForm == null) {
            licenceText = new StringItem("", Res.get("Licence_key"), Item.HYPERLINK);                   
            licenceText.setDefaultCommand(new Command(Res.get("Show_key"), Command.ITEM, 1));
            licenceText.setItemCommandListener(this);
            
            termsText = new StringItem("", Res.get("Terms_key"), Item.HYPERLINK);           
            termsText.setDefaultCommand(new Command(Res.get("Show_key"), Command.ITEM, 1));
            termsText.setItemCommandListener(this);
            
            privacyText = new StringItem("", Res.get("Privacy_key"), Item.HYPERLINK);
            privacyText.setDefaultCommand(new Command(Res.get("Show_key"), Command.ITEM, 1));
            privacyText.setItemCommandListener(this);
            
            registerOK = new StringItem("", Res.get("Register_key"), Item.BUTTON);
            registerOK.setDefaultCommand(new Command("OK", Command.ITEM, 1));
            registerOK.setItemCommandListener(this);
            registerOK.setLayout(Item.LAYOUT_CENTER);                   
            
            int fontHeight = licenceText.getFont().getHeight();
            int spaceWidth = licenceText.getFont().charWidth(' ');
            ImageItem image = new ImageItem("", get_Loginimage(), ImageItem.LAYOUT_DEFAULT, "", Item.BUTTON);
            TextField login = new TextField(Res.get("Login_key"), "", 30, TextField.ANY);
            TextField pass = new TextField(Res.get("Password_key"), "", 30, TextField.PASSWORD);
            // Prefilled with "+" and the default country prefix, so a user often only has to type
            // the local number.
            TextField phone = new TextField(Res.get("Phone_key"), "+" + config.defaultPrefix, 25, TextField.PHONENUMBER);
            StringItem agree = new StringItem("", Res.get("Agree_key"));                    
            
            Spacer spacer = new Spacer(spaceWidth, fontHeight);                   
            Item[] item = new Item[] { image, login, pass,phone, agree, spacer, licenceText, new Spacer(spaceWidth, fontHeight), termsText, 
                    new Spacer(spaceWidth, fontHeight), privacyText, registerOK };
            RegisterForm = new Form("", item); 
            RegisterForm.addCommand(new Command(Res.get("Exit_key"), Command.EXIT, 2));
            RegisterForm.addCommand(new Command(Res.get("Back_key"), "", Command.BACK, 3));
            RegisterForm.setCommandListener(this);
            RegisterForm.setTitle("Q - REGISTER");
            // Recorded once, before any warning can be inserted, so it is always the baseline size
            // that the index checks elsewhere compare with.
            registerFormSize = RegisterForm.size();
        }
        
        return RegisterForm;
    }
    
    /**
     * A null message removes the warning at index 1 if it is there. A non-null message inserts the
     * shared warning item the first time and only replaces its text after that. For example, size
     * 12 becomes 13 on the first error, and a second error keeps 13 and just shows the new text.
     */
    public Form get_RegisterForm(String message) {
        if (RegisterForm == null)
            RegisterForm = get_RegisterForm();
        if (MessageItem == null)            
            MessageItem = new StringItem("", "");
        if (message == null) {                
            if (RegisterForm.size() > registerFormSize) {
                U.netlog(this, "removing register warning");
                RegisterForm.delete(1);
            }
        } else {
            if (RegisterForm.size() == registerFormSize) {
                U.netlog(this, "adding register warning");
                RegisterForm.insert(1, MessageItem);
            } else {
                U.netlog(this, "changing register warning");
            }
            MessageItem.setText(message);
        }
        return RegisterForm;
    }
    
    /**
     * Index 1 holds the page text that get_LicenceForm(String, String) replaces. nextCommand is
     * only created here; getLicenceText adds or removes it as pages remain.
     */
    public Form get_LicenceForm() {
        if (LicenceForm == null) {   
            LicenceForm = new Form("", new Item[] { new ImageItem("", get_Loginimage(), ImageItem.LAYOUT_DEFAULT, "", Item.BUTTON), 
                    new StringItem("", "")});
            LicenceForm.addCommand(new Command(Res.get("Back_key"), Command.BACK, 2));
            nextCommand = new Command(Res.get("Next_key"), Command.ITEM, 1);
            LicenceForm.addCommand(new Command(Res.get("Exit_key"), Command.EXIT, 3));
            LicenceForm.setCommandListener(this);
        }
        return LicenceForm;
    }
    


    /**
     * The title also records which document is shown. The Back handler compares it with the three
     * localized titles to return focus to the matching link.
     */
    public Form get_LicenceForm(String title, String text) {
        if (LicenceForm == null)
            LicenceForm = get_LicenceForm();
        
        LicenceForm.setTitle(title);
        
        StringItem stringItem = (StringItem)LicenceForm.get(1);
        stringItem.setText(text);
        return LicenceForm;
    } 

    /**
     * The No and Yes commands are built inline, so the BrowserAlert branch of commandAction
     * matches them by label.
     */
    public Alert get_BrowserAlert() {
        if (BrowserAlert == null) {
            
            BrowserAlert = new Alert("Qporter", Res.get("Connect_To_Web_Msg"), null, AlertType.INFO);
            BrowserAlert.setTimeout(Alert.FOREVER);     
            BrowserAlert.addCommand(new Command(Res.get("No_key"), Command.BACK, 1));
            BrowserAlert.addCommand(new Command(Res.get("Yes_key"), Command.ITEM, 2));
            BrowserAlert.setCommandListener(this);
            
        }
        return BrowserAlert;
    }
    

    /**
     * Builds a new directory browser on every call and stores it in mBrowserFile. The chat session
     * is passed as the screen that follows the browser.
     */
    private QPFileBrowser get_FolderBrowser () {
        mBrowserFile = new QPFileBrowser(this, QPFileBrowser.BROWSER_TYPE_DIR, get_QPSession());
        return mBrowserFile;
    }
    

    
    /**
     * Normally DoInialization has already created the session. This branch only runs if a screen
     * asks for it earlier, and it then adds a "not connected" status entry.
     */
    public QPChatSession get_QPSession () {
        if (QPSession == null) {
            QPSession = new QPChatSession(this);
            QPSession.addEntry("PUBLIC", Res.get("Status_key"), QPChatSession.iMsgTypeText, U.getTime(), Res.get("Not_Connected_key"), 0xCCCCCC);
        }
        return QPSession;
    }
    
/**
 * Besides closing the connection, this adds a chat note, stops the ping timer and any running
 * splash, and switches the session back to normal mode. The repaint makes the mode change visible
 * at once.
 */
public void disconnectFromServer () {
        mConnection.disconnectFromServer ();
        QPSession.addEntry ("PUBLIC", Res.get("System_key"), QPChatSession.iMsgTypeText, U.getTime(), "You are disconnected.", QPSession.public_color);
        if (m_timer != null)
            m_timer.cancel ();
        
        if (splash != null)
            splash.Stop ();
        
        QPSession.iScreenMode = QPChatSession.iScreenModeNormal;
        QPSession.repaint ();
    }
    
    /**
     * Assumes the ping timer has been created, which happens only after a successful login reply.
     */
    public void cancelTimer () {
        m_timer.cancel ();
    }
    
    /**
     * Needs MessageBox to exist already. Empty text sends nothing, but the box is still cleared.
     * With no selected user, a broadcast packet with target id -1 is sent. Either way, the text is
     * stored in MessageManager under the packet's local id so that onMessageSentCallback can show
     * it once the server confirms.
     */
    public void sendMessage () {
        if (mConnection.isLoggedIn ()) {
            if (MessageBox.getString ().compareTo ("") != 0) {
                if (SelectedUser.compareTo ("") != 0) {
                    QPUser user = mQPUsersList.getUserByName (SelectedUser);
                    QPNetPacket packet = new QPNetPacket (QPNetPacket.QP_PACKET_PRIVATEMESSAGE, user.m_ID, MessageBox.getString ());
                    mConnection.sendMessageToServer (packet);
                    U.log(this, "Attempt to send message with id=" + packet.m_localMessageID);
                    MessageManager.getInstance().putMessage(packet.m_localMessageID, user.m_ID, SelectedUser, MessageBox.getString());
                } else {
                    // Title is PUBLIC (public chat)
                    String text = MessageBox.getString();
                    QPNetPacket packet= new QPNetPacket(QPNetPacket.QP_PACKET_BROADCASTMESSAGE, -1, text); 
                    mConnection.sendMessageToServer (packet);
                    MessageManager.getInstance().putMessage(packet.m_localMessageID, -1, null, text);
                }
            }
            MessageBox.setString ("");
        } else
            QPSession.addEntry ("PUBLIC", Res.get("System_key"), QPChatSession.iMsgTypeText, U.getTime(), Res.get("user_not_logged_Msg"), QPSession.public_color);
    }
    
    /**
     * Only sends the request. The current lounge fields change later, when the server's reply
     * reaches OnChangeGroupCallback. newGroupID keeps the requested id until then.
     */
    public void ChangeGroup (String GroupName) {
        mConnection.m_ChangeFrequency = false;
        QPLounge group = mQPLoungeslist.getGroupByName (GroupName);
        newGroupID = group.m_ID;
        mConnection.sendMessageToServer (new QPNetPacket (QPNetPacket.QP_PACKET_CHANGE_GROUP_REQUEST, newGroupID));
    }
    
    /**
     * The choice group is cleared before the request is sent, so onLoungesListFinished refills it
     * from scratch. When not logged in, the list is simply left empty.
     */
    public void ShowLounges () {
        LoungeGroup.deleteAll();
        if (mConnection.isLoggedIn ()) {
            mConnection.sendMessageToServer (new QPNetPacket (QPNetPacket.QP_PACKET_GROUPS_LIST_REQUEST));
        }
    }
    
    /**
     * Moves a user between lounges and picks a chat line to announce it. For lounges of type
     * TYPE_USERLISTFREE, only the current user's own move is applied. In other cases a known
     * lounge becomes current, and a known user just has its group updated with no message. An
     * unknown user gets a welcome, left or joined line depending on whether the old and new
     * lounges are known, and the chat screen is brought forward.
     */
    public void OnChangeGroupCallback (int aUserID, int anewgroupID) {
        QPUser user = mQPUsersList.getUserByID (aUserID);
        QPLounge group = mQPLoungeslist.getGroupByID (anewgroupID);
        String readyText = "";
        // For lounges of type TYPE_USERLISTFREE, only the current user's own move updates the current group state.
        if(group != null && group.m_Type==QPLounge.TYPE_USERLISTFREE) {
            if (aUserID == mQPUsersList.m_currentUserID) {
                QPLounge srcGroup = mQPLoungeslist.getGroupByID (mQPUsersList.m_currentGroupID);
                mQPUsersList.m_currentGroupName = group.m_Name;
                mQPUsersList.m_currentGroupType = group.m_Type;
                mQPUsersList.m_currentGroupID = group.m_ID;
                mQPUsersList.NBUsersOnline = group.m_NumOnline;
                mQPUsersList.NBUsers = group.m_NumOffline + group.m_NumOnline;
                if (user != null)
                    user.setCurrentGroup(group.m_ID);
                readyText = mQPUsersList.m_currentUserName + " " + Res.get("Welcome_key") + " " + group.m_Name;
            }
        } else {
            // The previous lounge must be looked up here, before the lines below overwrite
            // m_currentGroupID. Otherwise the "left" text would name the new lounge.
            QPLounge srcGroup = mQPLoungeslist.getGroupByID (mQPUsersList.m_currentGroupID);
            // A lounge that is not in the list leaves the current one as it is.
            if (group != null) {
                mQPUsersList.m_currentGroupName = group.m_Name;
                mQPUsersList.m_currentGroupType = group.m_Type;
                mQPUsersList.m_currentGroupID = group.m_ID;
            }
            String Username = "";
            if (user != null) {
                if (group != null)
                    user.m_CurrentGroup = group.m_ID;
                Username = user.m_NickName;
            } else {
                Username = mQPUsersList.m_currentUserName;
                // For example, if the old lounge "Lobby" is known and the new id is unknown, the
                // text becomes the user name followed by the left-frequency message and "Lobby".
                if (srcGroup != null && group != null)
                    readyText = mQPUsersList.m_currentUserName + " " + Res.get("Welcome_key") + " " + group.m_Name;
                else
                    if (srcGroup != null && group == null)
                        readyText = Username + " " + Res.get("Left_frequency_Msg") + " " + srcGroup.m_Name;
                    else
                        if (srcGroup == null && group != null)
                            readyText = Username + " " + Res.get("Joined_frequency_Msg") + " " + group.m_Name;
                getDisplay ().setCurrent (get_QPSession ());
            }
        }
        if (readyText.compareTo ("") != 0)
            onplaymsg (readyText);
        
    }

        
    /**
     * Asks the server for the user list of the current lounge. The second parameter ORs together
     * the nick, state and type flags, which fill the entries that onUserListFinished lists.
     */
    public void showUsersList (String GroupName) {
        if (mConnection.isLoggedIn ()) {
            int param1 = QPLounge._5_PARAM_USERLIST;
            int param2 = QPUser._1_USER_PARAM_NICK | QPUser._2_USER_PARAM_STATE | QPUser._4_USER_PARAM_TYPE;
            
            mConnection.sendMessageToServer (new QPNetPacket (QPNetPacket.QP_PACKET_GROUP_PARAMS_REQUEST, mQPUsersList.m_currentGroupID, param1, param2));
        }
    }
        
    /**
     * Reads the three fields at offsets that depend on whether a warning is shown, and strips the
     * phone number through clearNumber. It then shows a progress screen, connects, marks the
     * connection as registering, and sends the request. The reply comes back in
     * OnServerRegistrationNewReply. Any error is only logged.
     */
    public void registerNewUser() {
        try {
            int fieldInd = (RegisterForm.size() == registerFormSize ? 1 : 2); // check if there is a warning message above registration fields
            String userLogin = ((TextField)RegisterForm.get(fieldInd)).getString();
            String userPassword = ((TextField)RegisterForm.get(fieldInd + 1)).getString();
            String userPhone = ((TextField)RegisterForm.get(fieldInd + 2)).getString();
            userPhone = QPCountryPrefixes.clearNumber(userPhone);
            U.netlog(this, "registerNewUser(): preparing splash");
            splash = QPProgressScreen.getInstance(this,
                    "Registering new user...", getDisplay(), null);        
            getDisplay().setCurrent(splash);
            if (mConnection.connectToServer()) {
                mConnection.setRegistering(true);
                U.netlog(this, "connected");
                mConnection.sendMessageToServer (new QPNetPacket(QPNetPacket.QP_PACKET_REGISTER_NEW_REQUEST, userLogin, userPassword, userPhone));
            }
        } catch (Throwable t) {
            U.netlog(this, "registerNewUser(): " + t.toString());
        }
    }      
    
    /**
     * A user id of -1 means no private target, so the GigaIcon goes out as a broadcast packet
     * instead.
     */
    public void SendGicon (int UserId, String Code) {
        if (UserId != -1)
            mConnection.sendMessageToServer (new QPNetPacket (QPNetPacket.QP_PACKET_PRIVATE_GIGAICON, UserId, Code));
        else
            mConnection.sendMessageToServer (new QPNetPacket (QPNetPacket.QP_PACKET_BROADCAST_GIGAICON, UserId, Code));
    }
    
    public void OnGigaIconSentReply() {
        
    }
    /**
     * Shows the icon's video on its own canvas and starts playback right away. Only the icon code
     * is passed on to the canvas.
     */
    public void PlayVideo(String UserName, String Gicon, Calendar TimeStamp){
        QPVideoCanvas video = new QPVideoCanvas(Gicon, this);
        getDisplay ().setCurrent (video);
        video.play ();
    }
    
    /**
     * The thumbnail id is the sender name joined to the file name, for example "bob" and "pic.jpg"
     * give "bobpic.jpg". The file counts as already downloaded from the local files folder, and
     * the entry is added under the current user's name.
     */
    public void processFileImage (boolean prv, String username, String filename, int fileAction, byte [] body) {
        String strDestUser = null;
        if (!prv)
            strDestUser = "PUBLIC";
        else
            strDestUser = username;
        String thumbId = username + filename;
        QPFileInfo.setFileThumbnail(thumbId, config.fileFolder + filename);
        QPFileInfo.setFileDownloaded(thumbId, true);
        QPSession.addEntry(strDestUser, mQPUsersList.m_currentUserName, QPChatSession.iMsgTypeImage, U.getTime(), thumbId, QPSession.Outcoming_Text_color);
    }
    
    /**
     * Voice files add a chat entry and play at once only when auto-play is on and the voice screen
     * is not showing. Image files register a thumbnail whose id drops the first three characters
     * of the file name, so "abcphoto.jpg" from "bob" becomes "bobphoto.jpg". The thumbnail is
     * still loaded from the full file name.
     */
    public void processFileOld (boolean prv, String username, String filename, int fileAction, byte [] body) {
        String strDestUser = null;
        if (!prv)
            strDestUser = "PUBLIC";
        else
            strDestUser = username;
        if (fileAction == QPNetPacket.FILE_ACTION_PLAY_SOUND || fileAction == QPNetPacket.FILE_ACTION_PLAY_AMR_SOUND) {
            QPSession.addEntry(strDestUser, username, QPChatSession.iMsgTypeVoice, U.getTime(), filename, QPSession.Incoming_Text_color);
            // play this sound only if user is not in this screen
            if (!QPSession.isVoiceRecordingScreen && config.isAutoPlay)
                processVoice(fileAction, body);
        } else if (fileAction == QPNetPacket.FILE_ACTION_SHOW_IMAGE) {
            String thumbId = username + filename.substring(3);
            // set thumbnail, loading it from file system
            QPFileInfo.setFileThumbnail(thumbId, config.fileFolder + filename);
        } else {
            U.netlog(this, "processFileOld(): unknown file action: " + fileAction);
        }
    }

    /**
     * Registers the remote URL under the id sender plus file name, the same scheme used for images
     * elsewhere. Type 2 is shown as an image entry and type 4 as a file entry. Any other type is
     * logged and adds nothing to the chat.
     */
    public void processFile(boolean prv, String username, 
                String filename, int fileSize, int fileType, String url) {
        String strDestUser = null;
        if (!prv)
            strDestUser = "PUBLIC";
        else
            strDestUser = username;
        String fileId = username + filename;

        int msgType = -1;
        if (fileType == 2) {
            QPFileInfo.setFileUrl(fileId, url, filename, fileSize);
            msgType = QPChatSession.iMsgTypeImage;
        } else if (fileType == 4) {
            QPFileInfo.setFileUrl(fileId, url, filename, fileSize);
            msgType = QPChatSession.iMsgTypeFile;
        } else {
            U.netlog(this, "processFile(): unknown file type: " + fileType);
        }
        if (msgType != -1) {
            QPSession.addEntry(strDestUser, username, msgType, U.getTime(), fileId, QPSession.Incoming_Text_color);
        }
    }
     
    
    /**
     * Does nothing unless AMR encoding or AMR files are supported. WAV data goes to a new Manager
     * player, with a content type that depends on the platform. AMR data goes to QPPlayerThread.
     * Any other action is ignored, and every error is only logged.
     */
    public void processVoice (int FileAction, byte[] body) {
        if (!(config.IS_AMR_ENCODING_SUPPORTED || config.IS_AMR_FILE_SUPPORTED))
            return;
        try {
            java.io.InputStream is ;
            
            switch (FileAction) {
                case QPNetPacket.FILE_ACTION_PLAY_SOUND:
                    is = new java.io.ByteArrayInputStream (body);
                    if (player != null)
                        player.close ();
                    if(QPConfiguration.getPlatform () == QPConfiguration.PLATFORM_SONY)
                        player = Manager.createPlayer (is, "audio");
                    else
                        player = Manager.createPlayer (is, "audio/X-wav");// It's audio/X-wav on Mobile
                    player.prefetch ();
                    player.start ();
                    break;
                case QPNetPacket.FILE_ACTION_PLAY_AMR_SOUND:
                    is = new java.io.ByteArrayInputStream (body);
                    try {
                        QPPlayerThread.play (is, "audio/amr");
                    } catch (Exception e) {
                    	U.netlog(this, "processVoice(1): " + e.toString());
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        	U.netlog(this, "processVoice(2): " + e.toString());
        }
        
    }
    
    /**
     * Only code 0, a failed connection, also closes the connecting splash. The other codes just
     * post their message to the public tab as a system line.
     */
    public void onServerEventError (int ErrorCode) {
        String errorMessage = null;
        
        switch (ErrorCode) {
            case 0:
                errorMessage = Res.get("Connection_failed_Msg");
                QPSession.closeSplashConnecting();
                break;
            case 1:
                errorMessage = Res.get("User_not_found_Msg");
                break;
            case 2:
                errorMessage = Res.get("User_already_logged_Msg");
                break;
            case 3:
                errorMessage = "User logged in from another Computer/Mobile.";
                break;
            default:
                errorMessage = "Unknown error from server";
                break;
        }
        QPSession.addEntry ("PUBLIC", Res.get("System_key"), QPChatSession.iMsgTypeText, U.getTime(), errorMessage, QPSession.public_color);
    }
    
    
    /**
     * Posts the text to the public tab with "PUBLIC" as the sender name, not the system label.
     */
    public void onplaymsg (String text) {
        QPSession.addEntry ("PUBLIC", "PUBLIC", QPChatSession.iMsgTypeText, U.getTime(), text, QPSession.public_color);
    }
    
    /**
     * The sound plays before the entry is added, and the vibration of 4000 ms follows it. If the
     * compose box is showing, a ticker echoes the message so the user sees it while typing.
     */
    public void onMessageArrivedCallback (String from, String body) {
    	if (config.isAudioNotification)
    		playSound (QP_INCOMMING_MESSAGE_SOUND_FILE);
        QPSession.addEntry ("PUBLIC", from, QPChatSession.iMsgTypeText, U.getTime(), body, QPSession.Incoming_Text_color);
        if (config.isVibrateNotification)
        	Display.getDisplay (this).vibrate (4000);
        if(Display.getDisplay(this).getCurrent() == MessageBox)
            MessageBox.setTicker(new Ticker (from + " :<" + body+">"));   
    }
    
    /**
     * Takes the pending text out of MessageManager by its local id; an unknown id does nothing. A
     * CRC of 0 shows the text. 6 on a private message shows an offline notice and the text, and 7
     * shows a failure notice and the text. 8 on a private message puts the text back and offers an
     * SMS notification. Any other CRC drops the pending text without showing it.
     */
    public void onMessageSentCallback (int messageId, int CRC) {
        if (config.isAudioNotification)
            playSound (QP_OUTGOING_MESSAGE_SOUND_FILE);
        U.log(this, "Message with id=" + messageId + " was sent with crc=" + CRC);
        MessageManager.Message m = MessageManager.getInstance().removeMessage(messageId);
        if (m != null) {        
            String tabTitle = null;  
            if (m.dstUserId == -1)
                tabTitle = "PUBLIC";
            else
                tabTitle = m.dstUserName;
            if (CRC == 0) {                                   
                QPSession.addEntry(tabTitle, mQPUsersList.m_currentUserName, QPChatSession.iMsgTypeText, U.getTime(m.timestamp), m.text, QPSession.Outcoming_Text_color);
            } else if (CRC == 6 && m.dstUserId != -1) { 
                String errorMsg = "User is offline. The following message will be delivred when user will be online ";
                QPSession.addEntry (tabTitle, mQPUsersList.m_currentUserName, QPChatSession.iMsgTypeText, U.getTime(m.timestamp),
                        errorMsg, QPSession.Outcoming_Text_color);   
                QPSession.addEntry (tabTitle, mQPUsersList.m_currentUserName, QPChatSession.iMsgTypeText, U.getTime(m.timestamp),
                        m.text, QPSession.Outcoming_Text_color);             
                SelectedUser = "";
            } else if (CRC == 7) {                 
                String errorMsg = "Failed to send the following message.";
                QPSession.addEntry(tabTitle, mQPUsersList.m_currentUserName, QPChatSession.iMsgTypeText, U.getTime(m.timestamp), errorMsg, QPSession.Outcoming_Text_color);
                QPSession.addEntry(tabTitle, mQPUsersList.m_currentUserName, QPChatSession.iMsgTypeText, U.getTime(m.timestamp), m.text, QPSession.Outcoming_Text_color);             
                SelectedUser = "";
            } else if (CRC == 8 && m.dstUserId != -1) {
                MessageManager.getInstance().putMessage(messageId, m);
                // The alert is given the current screen, so it can return there. The message was
                // stored again just above so that the alert can still find it by messageId.
                Alert alert = new SmsNotificationAlert (this, messageId, getDisplay ().getCurrent ());
                getDisplay ().setCurrent (alert);
            }
        }
    }
    
    /**
     * Shows the chat screen and the disconnect note before stopping the ping timer and closing the
     * connection.
     */
    public void onDisconnectedCallback () {
        getDisplay().setCurrent(get_QPSession());
        QPSession.addEntry ("PUBLIC", Res.get("System_key"), QPChatSession.iMsgTypeText, U.getTime(), Res.get("disconnected_Msg"), QPSession.public_color);
        if (m_timer != null)
            m_timer.cancel ();
        mConnection.disconnectFromServer ();
        
    }
    
    /**
     * Asks for the sender's details if that user is not known yet. The entry goes into a tab named
     * after the sender, and vibration here lasts 3000 ms.
     */
    public void onPrivateMessageArrivedCallback (int userID, String userName, String text) {
    	if (config.isAudioNotification)
    		playSound (QP_INCOMMING_MESSAGE_SOUND_FILE);
        ensureUserParamsAvailable(userID, userName);
        QPSession.addEntry (userName, userName, QPChatSession.iMsgTypeText, U.getTime(), text, QPSession.Incoming_Text_color);
        if (config.isVibrateNotification)
        	Display.getDisplay (this).vibrate (3000);
        if(Display.getDisplay(this).getCurrent() == MessageBox)
            MessageBox.setTicker(new Ticker (userName + " (" + Res.get("Private_key") +") :< " + text + ">"));
    }
    
    /**
     * CRC 0 continues the handshake by sending the stored credentials with device capability value
     * 2, and returns without disconnecting. Every other code maps to a message, the default
     * included, so errorMessage is never null at the check below. The connection is then closed.
     */
    public void OnServerRequestRegistrationReply (int CRC , int length) {
        getDisplay().setCurrent(get_QPSession());
        String errorMessage = null;
        
        switch (CRC) {
            case 0:
                String strUserName = config.username;
                String strPassword = config.password;
                int deviceCaps = 2;                    
                mConnection.sendMessageToServer (new QPNetPacket(QPNetPacket.QP_PACKET_CLIENT_REGISTRATION_DATA, deviceCaps, strUserName, strPassword));
                return;
            case 1:
                errorMessage = Res.get("Login_fail_Msg");
                break;
            case 6:
                errorMessage = Res.get("Encryption_not_supported_Msg");
                break;
            case 100:
                errorMessage = Res.get("Bad_Login_Msg");
                break;
            case 101:
                errorMessage = Res.get("software_not_supported_Msg");
                break;
            case 102:
                errorMessage = Res.get("Auth_not_supported_Msg");
                break;
            case 103:
                errorMessage = Res.get("Server_limit_reached_Msg");
                break;
            default:
                errorMessage = Res.get("Login_Error_key");
                break;
        }
        
        if (errorMessage != null)
            QPSession.addEntry ("PUBLIC", Res.get("System_key"), QPChatSession.iMsgTypeText, U.getTime(), errorMessage, QPSession.public_color);
        disconnectFromServer ();
        getDisplay().setCurrent(get_QPSession());
    }
    
    /**
     * CRC 0 marks the connection as logged in. It then replaces the ping timer, first ping after
     * 10 s and then every 60 s, and starts the picture check when picture mode is on. Every other
     * code posts its message, disconnects, and sets NoLoginError to false.
     */
    public void OnServerRegistrationReply (int CRC) {
        U.log(this, "OnServerRegistrationReply(): crc = " + CRC);
        
        String errorMessage = null;
        switch (CRC) {
            case 0:
                mConnection.m_loggedIn = true;
                
                try {
                    TimerTask task = new PingServerTask(this);
                    if (m_timer != null)
                        m_timer.cancel();
                    m_timer = new java.util.Timer();
                    m_timer.schedule(task, 10000, 60000);
                    QPSession.addEntry ("PUBLIC", Res.get("System_key"), QPChatSession.iMsgTypeText, U.getTime(), "" + mQPUsersList.m_currentUserName +" " +Res.get("Welcome_key")+" " + mQPUsersList.m_currentGroupName, QPSession.public_color);
                    mConnection.TestServer ();
                    
                    // build qpic handler
                    if(config.isPictureMode){                    
                        qpicshandler = new QpicHandler(this, config.fileFolder, config.pictureFolder);
                        // check every 2 min for new qpic files created
                        TimerTask Qpictask = new CheckNewQpics(this);
                        if (QpicTimer != null)
                            QpicTimer.cancel();
                        QpicTimer = new java.util.Timer();
                        // The first picture check runs 30 s after login.
                        QpicTimer.schedule(Qpictask, 30000, 120000);                    	
                    }
                    QPSession.closeSplashConnecting();
                    NoLoginError = true;
                    
                } catch (Exception e) {
                    onplaymsg("Exception: " + e);
                }
                return;
            case 1:
                errorMessage = Res.get("Login_rejected_Msg");
                break;
            case 110:
                errorMessage = Res.get("bad_login_data_Msg");
                break;
            case 111:
                errorMessage = Res.get("Bad_Login_or_password_Msg");
                break;
            case 112:
                errorMessage = Res.get("User_already_online_Msg");
                break;
            case 113:
                errorMessage = Res.get("Login_check_abo_failed_Msg");
                break;
            default:
                errorMessage = Res.get("Login_Error_key");
                break;
        }
        
        if (errorMessage != null)
            QPSession.addEntry ("PUBLIC", Res.get("System_key"), QPChatSession.iMsgTypeText, U.getTime(), errorMessage, QPSession.public_color);
        disconnectFromServer ();
        NoLoginError = false;
        getDisplay().setCurrent(get_QPSession());
    }
    
    /**
     * Errors that the user can correct come back to the register form with a warning, and the
     * splash moves focus to the form. Other results post a chat message and return to the chat
     * screen with the connection closed. Code 39 runs on into the default branch, but because f is
     * set the form path is taken.
     */
    public void OnServerRegistrationNewReply (int CRC) {
        mConnection.setRegistering(false);
        String message = null;
        Form f = null;
        U.netlog(this, "on register new: CRC=" + CRC);
        switch (CRC) {
            case 0:
                message = Res.get("Register_OK");
                break;
            case 1:
            case 3:
                message = "Self registration is disabled";
                break;
            case 2:
               f = get_RegisterForm("Bad register data (bad characters)");
               break; 
            case 17:
                f = get_RegisterForm("Login already exists"); 
                break;
            case 18:
            case 20:
            case 21:
            case 22:
            case 32:
            case 36:
            case 37:
            case 38:
            case 2989:
                message = "Server side error";
                break; 
            case 31:
                f = get_RegisterForm("Wrong mobile number"); 
                break;                
            case 33:
                f = get_RegisterForm("Wrong login"); 
                break;                
            case 35:
                f = get_RegisterForm("Wrong password"); 
                break;
            case 39:
                f = get_RegisterForm("Mobile number already exists"); 
            default:
                message = "Register error";
        }
        if (f != null) {
            // With the warning inserted at index 1, index 2 is the login field, so that is where
            // focus is placed.
            splash.setNextItem(f.get(2)); 
            splash.Stop(); 
            return;
            
        } 
                
        if (message != null)
            QPSession.addEntry ("PUBLIC", Res.get("System_key"), QPChatSession.iMsgTypeText, U.getTime(), message, QPSession.public_color);
                        
        splash.SetNext(QPSession);
        disconnectFromServer ();
        
        // Only a successful registration copies the entered login and password into the settings.
        // The session is then put back in connect mode, so the new account can log in.
        if (CRC == 0) {
            // copy input data to settings after user successfully registers
            int fieldInd = (RegisterForm.size() == registerFormSize ? 1 : 2); // check if there is a warning message above registration fields
            config.setUsername(((TextField)RegisterForm.get(fieldInd)).getString());
            config.setPassword(((TextField)RegisterForm.get(fieldInd + 1)).getString());   
            config.exportSettings();
            QPSession.iScreenMode = QPChatSession.iScreenModeConnect;
            QPSession.repaint();

        }
        NoLoginError = false;
         
    }
    
    /**
     * The message defaults to the failure text, with a reason added for crc 1 and 2. The note goes
     * into the tab named after the target user, and only when that user is known.
     */
    public void onSmsNotificationSentCallback (int dstUserId, int crc) {
        QPUser user = mQPUsersList.getUserByID (dstUserId);

        if (user != null) {
            String msg = "Failed to send SMS notification";
            if (crc == 0) {
                msg = "SMS notification sent successfully";
            } else if (crc == 1) {
            	msg += " [msisdn not allowed]";
            } else if (crc == 2) {
            	msg += " [no debit]";
            }
            String dstUserName = user.m_NickName;
            QPSession.addEntry(dstUserName, mQPUsersList.m_currentUserName, QPChatSession.iMsgTypeText, U.getTime(), msg, QPSession.Incoming_Text_color);
        }
    }

    /**
     * First sends an additional-info request, then asks for name, type and online/offline counts
     * for every lounge in the users list's group list, one request per lounge.
     */
    public void AskForGroupsParam () {
        int param = 7;
        mConnection.sendMessageToServer (new QPNetPacket (QPNetPacket.QP_PACKET_ADDITIONAL_INFO_REQUEST, param));
        for (int i = 0; i < mQPUsersList.m_groupList.size (); i ++) {
            QPLounge group = (QPLounge)mQPUsersList.m_groupList.elementAt (i);
            int GroupID = group.m_ID;
            param = QPLounge._1_PARAM_NAME | QPLounge._2_PARAM_TYPE | QPLounge._6_PARAM_ONLINEOFFLINE;
            mConnection.sendMessageToServer (new QPNetPacket (QPNetPacket.QP_PACKET_GROUP_PARAMS_REQUEST, GroupID, param, 0));
        }
    }

    /**
     * Looks the user up by name. Only an unknown name triggers a parameter request by id, so known
     * senders cause no extra traffic.
     */
    public void ensureUserParamsAvailable(int userId, String username) {
        QPUser user = mQPUsersList.getUserByName (username);
        if (user == null) {
            askForUsersParam(new int[] { userId });
        }
    }
    
    /**
     * When logged in, the lounge change is applied locally first. The parameter request is then
     * sent only if the resulting current lounge is not TYPE_USERLISTFREE. When not logged in, the
     * request is always sent.
     */
    public void AskForCurrentGroupParam (int GroupID) {
        int param = -1;
       if( mConnection.isLoggedIn ()){
            param = QPLounge._1_PARAM_NAME | QPLounge._2_PARAM_TYPE | QPLounge._5_PARAM_USERLIST | QPLounge._6_PARAM_ONLINEOFFLINE;
            OnChangeGroupCallback(mQPUsersList.m_currentUserID, GroupID);
            if (mQPUsersList.m_currentGroupType != QPLounge.TYPE_USERLISTFREE)
                mConnection.sendMessageToServer (new QPNetPacket (QPNetPacket.QP_PACKET_GROUP_PARAMS_REQUEST, GroupID, param, 0));
       } else {
           param = QPLounge._1_PARAM_NAME | QPLounge._2_PARAM_TYPE | QPLounge._5_PARAM_USERLIST | QPLounge._6_PARAM_ONLINEOFFLINE;
           mConnection.sendMessageToServer (new QPNetPacket (QPNetPacket.QP_PACKET_GROUP_PARAMS_REQUEST, GroupID, param, 0));
       }
    }

    /**
     * Requests the current user's own parameters, then asks to change to the lounge already
     * recorded as current, so the server's reply runs through the normal change handling.
     */
    public void AskForCurrentUserParam () {
        int param = QPUser._1_USER_PARAM_NICK | QPUser._2_USER_PARAM_STATE | QPUser._3_USER_PARAM_CURRENT_GROUP | QPUser._4_USER_PARAM_TYPE;
        int [] usersId = new int [1];
        usersId[0] = mQPUsersList.m_currentUserID;
        mConnection.sendMessageToServer (new QPNetPacket (QPNetPacket.QP_PACKET_USER_PARAMS_REQUEST, usersId, param));
        newGroupID = mQPUsersList.m_currentGroupID;
        mConnection.sendMessageToServer (new QPNetPacket (QPNetPacket.QP_PACKET_CHANGE_GROUP_REQUEST, newGroupID));
    }
    
    public void askForUsersParam (int [] list) {
        int param = QPUser._1_USER_PARAM_NICK | QPUser._2_USER_PARAM_STATE | QPUser._3_USER_PARAM_CURRENT_GROUP | QPUser._4_USER_PARAM_TYPE;
        mConnection.sendMessageToServer (new QPNetPacket (QPNetPacket.QP_PACKET_USER_PARAMS_REQUEST, list, param));
    }

    /**
     * A CRC of 0 rebuilds the list. Normal users get the desktop icon and mobile users the mobile
     * icon. Unknown-type users appear only when ShowAllUsersCommand is set, and any other type
     * gets the offline icon. A null entry ends the loop, and exceptions are ignored. The splash is
     * stopped whatever the CRC.
     */
    public void onUserListFinished (int iCRC) {
        // fill the users choice group from the users list
        if (iCRC == 0) {
            UsersGroupchoice.deleteAll ();
            
            try {
                int iNumbUsers = mQPUsersList.m_usersList.size();
                for (int i = 0; i < iNumbUsers; i++) {
                    QPUser user = (QPUser) mQPUsersList.m_usersList.elementAt (i);
                    if(user == null)
                        break;
                    switch ( user.m_Type) {
                        case QPUser.TYPE_NORMAL:
                            UsersGroupchoice.append (user.toString(), get_OnlineImage ());
                            break;
                        case QPUser.TYPE_MOBILE:
                            UsersGroupchoice.append (user.toString(), get_OnlineMobileimage ());
                            break;
                        case QPUser.TYPE_UNKNOWN:
                            if (ShowAllUsersCommand)
                                UsersGroupchoice.append (user.toString(), get_OfflineImage ());
                            break;
                        default:
                            UsersGroupchoice.append (user.toString(), get_OfflineImage ());
                    }
                    UsersGroupchoice.setLabel ("Userlist: " + mQPUsersList.NBUsersOnline + "/" + mQPUsersList.NBUsers);
                }
            } catch (Exception ex) {
            }
        }
        splash.Stop ();
    }

    /**
     * The current lounge gets the highlighted icon and its position is selected. When no name
     * matches, index stays 0, so the first lounge is selected.
     */
    public void onLoungesListFinished (int iCRC) {
        int index = 0;
        if (iCRC == 0) {
            for (int i = 0; i < mQPLoungeslist.m_groupList.size (); i ++) {
                QPLounge group = (QPLounge)mQPLoungeslist.m_groupList.elementAt (i);
                if (group.m_Name.compareTo (mQPUsersList.m_currentGroupName) == 0) {
                    index = i;
                    LoungeGroup.append (group.m_Name, get_DirCurImage ());
                } else
                    LoungeGroup.append (group.m_Name, get_DirImage ());
            }
            if (index != -1)
                LoungeGroup.setSelectedIndex (index, true);
        }
        splash.Stop ();
    }
    
    /**
     * Scans incoming CommandAction for the Displayable ItemCommandListener
     * @param command Command object
     * @param item Item object
     */
    public void commandAction(javax.microedition.lcdui.Command command, javax.microedition.lcdui.Item item) {
        // The folder selector has priority. After it, the three links each open their resource and
        // show its first page, and the register button checks the login, the password and the
        // phone number in turn. The first failing check puts focus on its field and shows an error
        // alert. When all pass, the prefix confirmation alert is shown.
        if (command == FileSelectorCommand) {
            QPFileBrowser folderBrowser = get_FolderBrowser ();
            folderBrowser.setTextField ((TextField)item);
            folderBrowser.init ();
            getDisplay ().setCurrent (folderBrowser);
        } else if (item == licenceText) {   
            if (command.getLabel().equals(Res.get("Show_key"))) {
                U.log(this, "Showing licence...");
                licenceInput = this.getClass().getResourceAsStream(QP_LICENCE_FILE);                
                getDisplay().setCurrent(get_LicenceForm(Res.get("LicenceTitle_key"), getLicenceText()));                    
            }
        } else if (item == termsText) {   
            if (command.getLabel().equals(Res.get("Show_key"))) {
                licenceInput = this.getClass().getResourceAsStream(QP_TERMS_FILE);                
                getDisplay().setCurrent(get_LicenceForm(Res.get("TermsTitle_key"), getLicenceText()));                    
            }
        }else if (item == privacyText) {   
            if (command.getLabel().equals(Res.get("Show_key"))) {
                licenceInput = this.getClass().getResourceAsStream(QP_PRIVACY_FILE);                
                getDisplay().setCurrent(get_LicenceForm(Res.get("PrivacyTitle_key"), getLicenceText()));                    
            }
        } else if (item == registerOK) {   
            if (command.getLabel().equals("OK")) {
                // The login must hold only letters and digits, with 5 to 30 characters, and at
                // least one letter. The checks run in that order, so "ab_c" reports the bad
                // character rather than the short length. "12345" fails for having no letter, and
                // "abc12" passes.
                int fieldInd = (RegisterForm.size() == registerFormSize ? 1 : 2); // check if there is a warning message above registration fields
                // validate login data first                
                String login = ((TextField)RegisterForm.get(fieldInd)).getString();
                String msgError = null;
                boolean hasLetter = false, wrong = false;                         
                int n = login.length();
                for (int i=0; i < n; i++) {                    
                    char c = login.charAt(i);                    
                    if (Character.isDigit(c) ||
                            Character.isUpperCase(c) || Character.isLowerCase(c)) {                        
                        if (Character.isUpperCase(c) || Character.isLowerCase(c))
                            hasLetter = true;
                    } else {
                        wrong = true;
                        break;
                    }                
                }                                       
                //non - alphanumeric
                if (wrong) {
                    msgError = "Login can contain only letters and digits";     
                }   else if (login.length() < 5) { 
                    // short login
                    msgError = "Login too short. Minimum length is 5 characters";  
                } else if (login.length() > 30) { // long login
                    msgError = "Login too long. Maximum length is 30 characters";  
                //no literal
                } else if (!hasLetter) {
                    msgError = "Login has to contain at least one letter";  
                }                 
                                       
                if (msgError != null) {     
                    getDisplay().setCurrentItem(RegisterForm.get(fieldInd));
                    showSimpleAlert("Parse error", msgError, AlertType.ERROR);                    
                    return;
                }
                
                // validate password                
                String password = ((TextField)RegisterForm.get(fieldInd+1)).getString();
                wrong = false;            
                n = password.length();
                for (int i=0; i < n; i++) {                    
                    char c = password.charAt(i);
                    if (!(Character.isDigit(c) ||
                            Character.isUpperCase(c) || Character.isLowerCase(c)))                         
                    {
                        wrong = true;
                        break;
                    }                
                }
                msgError = null;
                if (wrong) {
                    msgError = "Password can contain only letters and digits";     
                }   else if (password.length() < 5) { 
                    // short password
                    msgError = "Password too short. Minimum length is 5 characters";  
                } else if (password.length() > 30) { // long password
                    msgError = "Password too long. Maximum length is 30 characters";  
                }                 
            
                if (msgError != null) {               
                    getDisplay().setCurrentItem(RegisterForm.get(fieldInd+1));
                    showSimpleAlert("Parse error", msgError, AlertType.ERROR);    
                    
                    return;
                }
                
                // validate phone number
                String phone = ((TextField)RegisterForm.get(fieldInd+2)).getString();
                // The number is cleaned first, so the digits-only check runs on the cleaned form.
                // An empty result is reported before the character check.
                phone = QPCountryPrefixes.clearNumber(phone);
                wrong = false;                
                n = phone.length();
                for (int i=0; i < n; i++) {                    
                    char c = phone.charAt(i);
                    if (!(Character.isDigit(c)))
                    {
                        wrong = true;
                        break;
                    }                
                }
                msgError = null;
                if (phone.length() == 0) {
                    msgError = "Phone number cannot be empty";  
                } else if (wrong) {
                    msgError = "Phone number can contain only digits and + at the beginnig";  
                }                          
                
                if (msgError != null) {               
                    getDisplay().setCurrentItem(RegisterForm.get(fieldInd+2));
                    showSimpleAlert("Parse error", msgError, AlertType.ERROR);
                    return;
                }
                
                // confirm the country prefix of the phone number
                getDisplay().setCurrent(getPrefixConfirmationAlert());
            }
        }
    }
    
    /**
     * Dispatches by the screen that sent the command, then by the command itself. The whole body
     * is wrapped in a catch for Throwable, so a failure in any handler is logged and leaves the
     * current screen as it is.
     */
    public void commandAction(javax.microedition.lcdui.Command command, javax.microedition.lcdui.Displayable displayable) {
      try {
        if (displayable == MessageBox) {
            if (command == SendMsgCommand) {
                this.sendMessage();
                // The counter rises on every Send press, including presses that sendMessage turns
                // down because the user is not logged in.
                mConnection.m_MsgSent++;
                getDisplay ().setCurrent (get_QPSession ());
            } else if (command == MsgCancelCommand) {
                getDisplay ().setCurrent (get_QPSession ());
            } else if (command == SmileCommand) {
                 // Emoticon selection happens on the chat canvas in its emoticon mode, not on a
                 // separate screen.
                 QPSession.iScreenMode = QPChatSession.iScreenModeEmoticons;
                 getDisplay ().setCurrent (QPSession);
             } else if (command == TemplateCommand) {                
                 getDisplay ().setCurrent (get_TemplateList());
             } else if (command.getLabel ().equals ("GigaIcons")) {
                 getDisplay ().setCurrent (get_GigaIconlist ());
             }
        } else if (displayable == UsersForm) {
                if (command == backCommand2) {
                    getDisplay ().setCurrent (get_QPSession ());
                } else if (command == OpenTabCommand) {
                    // Opens a private tab by adding an empty entry under the selected list string.
                    // The list is checked first, because getSelectedIndex returns -1 on an empty
                    // list.
                    if (UsersGroupchoice.size() != 0) {                         
                        String Username = UsersGroupchoice.getString (UsersGroupchoice.getSelectedIndex ());
                        getDisplay ().setCurrent (QPSession);
                        QPSession.addEntry(Username,"", QPChatSession.iMsgTypeText, "", "" , 0);            
                     }
                } else if (command == ShowUsersCommand) {
                    // The flag is flipped before requesting the list. onUserListFinished reads it
                    // to decide whether TYPE_UNKNOWN users are shown.
                    ShowAllUsersCommand = !ShowAllUsersCommand;
                    showUsersList (mQPUsersList.m_currentGroupName);
                }
        } else if (displayable == AlertExit) {
                if (command == NoCommand || command == Alert.DISMISS_COMMAND) { 
                    if (QPSession == null) {
                        getDisplay ().setCurrent (get_NameForm ());
                    } else {
                        getDisplay ().setCurrent (get_QPSession ());
                    }
                } else if (command == YesCommand) {
                    exitMIDlet ();                        
                }
        } else if (displayable == OptionsForm) {
                // Resets config to defaults, but only the audio and vibration boxes and the
                // credential fields are updated on screen. The other controls keep their values
                // until Apply reads them.
                if (command == DefaultCommand) {
                    config.loadDefaults ();
                    
                    boolean[] State = { config.isAudioNotification, config.isVibrateNotification };
                    Sys_OptionGroup.setSelectedFlags (State);
                    NameField.setString ("");
                    PasswordField.setString ("");
                } else if (command == ApplyCommand) {
                    if (Sys_OptionGroup.isSelected (0)) {
                        config.setAudioNotification (true);
                    } else {
                        config.setAudioNotification (false);
                    }                
                    if (Sys_OptionGroup.isSelected (1)) {
                        config.setVibrateNotification (true);
                    } else {
                        config.setVibrateNotification (false);
                    }                
                    if (XMSTalkOptionGroup.isSelected (0)) {
                        config.setAutoPlay (true);
                    } else {
                        config.setAutoPlay (false);
                    }          
                    // A folder field that is empty or a single space leaves the stored folder
                    // unchanged.
                    if ((!QFilesFolderField.getString ().equals ("")) && (!QFilesFolderField.getString ().equals (" ")))
                        config.setFileFolder (QFilesFolderField.getString ());
                    if ((!QtalkfolderField.getString ().equals ("")) && (!QtalkfolderField.getString ().equals (" ")))
                        config.setVoiceFolder (QtalkfolderField.getString ());
                    if ((!GalleryField.getString ().equals ("")) && (!GalleryField.getString ().equals (" ")))
                        config.setPictureFolder (GalleryField.getString ());
                    
                    // The indices follow the order of the MaxSizeGroup labels. With no selection,
                    // KB200 (200 kB) is used.
                    switch (MaxSizeGroup.getSelectedIndex()) {
                        case 0: 
                            config.setMaxTransferSize(QPNetPacket.MB1);
                            break;
                        case 1: 
                            config.setMaxTransferSize(QPNetPacket.KB200);
                            break;
                        case 2: 
                            config.setMaxTransferSize(QPNetPacket.KB60);
                            break;
                        case 3: 
                            config.setMaxTransferSize(QPNetPacket.KB20);
                            break;
                        default: 
                            config.setMaxTransferSize(QPNetPacket.KB200);
                            break;
                    } 
                    
                    // Keeps the picture handler in step with the mode: it is created when the mode
                    // is turned on, set to null when it is turned off, and pointed at the new
                    // gallery folder when it stays on.
                    config.setPictureMode(QpicsMode.isSelected(0));
                    if(qpicshandler == null ) {
                        if(config.isPictureMode) 
                            qpicshandler = new QpicHandler(this, config.fileFolder, config.pictureFolder);                        		
                    }
                    else if(!config.isPictureMode) 
                        qpicshandler = null;   
                    else
                        qpicshandler.ChangeImageFolder(config.pictureFolder);
                    
                    // Change username/password when Apply to preferences
                    String newUsername = NameField.getString();
                    String newPassword = PasswordField.getString();
                    boolean reconnect = false;
                    boolean silentReconnect = false;
                    
                    // Credentials are applied only when both are usable. Unchanged credentials
                    // while disconnected cause a silent reconnect. Changed credentials are saved
                    // and also switch the session to connect mode first. If either field is not
                    // usable, nothing is saved and the options form stays on screen.
                    if (U.isStringGood(newUsername) && U.isStringGood(newPassword)) {
                        if (config.username.equals(newUsername) && config.password.equals(newPassword)) {
                            if (!mConnection.isConnected()) {
                                silentReconnect = true;    
                            }                            
                        } else {
                            config.setUsername (newUsername);
                            config.setPassword (newPassword);
                            reconnect = true;
                        }
                        config.exportSettings ();
                        getDisplay ().setCurrent (get_QPSession ());                    
                        if (reconnect || silentReconnect) {
                            if (reconnect) {
                                QPSession.iScreenMode = QPChatSession.iScreenModeConnect;
                                QPSession.repaint();                               
                            }
                            mConnection.ReconnectToServer ();
                            
                        }
                        
                    }
                } else if (command == BackCommandOptions) {
                    getDisplay ().setCurrent (QPSession);
                } else if (command == StatusCommand) {
                    QPSession.iScreenMode = QPChatSession.iScreenModeStatus;
                    getDisplay ().setCurrent (get_QPSession ());
                } else if (command == AboutCommand) {
                    QPSession.iScreenMode = QPChatSession.iScreenModeAbout;
                    getDisplay ().setCurrent (get_QPSession ());
                } else if (command.getLabel().equals(Res.get("Register_key"))) {
                    getDisplay().setCurrent(get_RegisterForm(null));
                }
        } else if (displayable == TemplateList) {
                if (command == javax.microedition.lcdui.List.SELECT_COMMAND) {
                    switch (get_TemplateList().getSelectedIndex ()) {
                    	default: break;
                    }
                } else if (command == backTemplateCommand) {
                    getDisplay ().setCurrent (get_MessageBox());
                } else if (command == selectTemplateCommand) {
                    // The template text goes in at the caret, so it can be added in the middle of
                    // a message already being typed.
                    int index = MessageBox.getCaretPosition();                    
                    MessageBox.insert(TemplateList.getString(TemplateList.getSelectedIndex ()), index);                    
                    getDisplay ().setCurrent (get_MessageBox());
                }
        } else if (displayable == LoungeForm) {
                if (command == LoungebackCommand) {
                    getDisplay ().setCurrent (get_QPSession ());
                } else if (command == changeLoungeitemCommand) {
                    // The change request is sent only for a different lounge, but the chat screen
                    // is shown in both cases.
                    if (LoungeGroup.size() != 0) {
                        String newGrouName = LoungeGroup.getString (LoungeGroup.getSelectedIndex ());
                        if (!newGrouName.equals (mQPUsersList.m_currentGroupName))
                            ChangeGroup (newGrouName);
                        getDisplay ().setCurrent (get_QPSession ());
                        
                    }
                }
        } else if (displayable == GigaIconlist) {
            // An empty or unknown SelectedUser finds no user, so the icon is broadcast.
            if (command == SendGICommand) {
                String gi = GigaIconlist.getString (GigaIconlist.getSelectedIndex ());
                QPUser user = mQPUsersList.getUserByName (SelectedUser);
                if (user == null) SendGicon  (-1,gi);
                else    SendGicon  (user.m_ID,gi);
            } else if (command == backCommand4) {
                getDisplay ().setCurrent (QPSession);
            } else if (command == javax.microedition.lcdui.List.SELECT_COMMAND) {
                    switch (get_GigaIconlist().getSelectedIndex ()) {
                    case 0:
                        String gi = GigaIconlist.getString (GigaIconlist.getSelectedIndex ());
                        QPUser user = mQPUsersList.getUserByName (SelectedUser);
                        if (user == null) SendGicon  (-1,gi);
                        else    SendGicon  (user.m_ID,gi);
                        break;
                    case 1:
                        gi = GigaIconlist.getString (GigaIconlist.getSelectedIndex ());
                        user = mQPUsersList.getUserByName (SelectedUser);
                        if (user == null) SendGicon  (-1,gi);
                        else    SendGicon  (user.m_ID,gi);
                        break;
                    case 2:
                        gi = GigaIconlist.getString (GigaIconlist.getSelectedIndex ());
                        user = mQPUsersList.getUserByName (SelectedUser);
                        if (user == null) SendGicon  (-1,gi);
                        else    SendGicon  (user.m_ID, gi);
                        break;
                    }
                }
        } else if (displayable == NameForm) { 
            // The login form's commands are built inline and matched by localized label. Exit
            // shows the exit alert and passes the login form as the screen to return to.
            if (command.getLabel().equals(Res.get("Exit_key"))) {
                getDisplay().setCurrent(get_AlertExit(), get_NameForm());                
            } else if (command.getLabel().equals(Res.get("Goon_key"))) {
                // The old connection is closed before the credentials from indices 1 and 2 are
                // saved. If no files folder is set, the folder info form comes first, and its OK
                // opens the folder browser. Otherwise the chat screen opens in connect mode.
                mConnection.disconnectFromServer();
                config.setUsername(((TextField)NameForm.get(1)).getString());
                config.setPassword(((TextField)NameForm.get(2)).getString());  
                config.exportSettings();
                Displayable disp = null;                               
                // check exported folders
                if(!U.isStringGood(config.fileFolder)) {
                    disp = getFolderInfoForm("Login");
                } else {
                    U.log(this, "file folder is: " + config.fileFolder);
                }
                           
                if (disp == null) {   
                    QPSession.iScreenMode = QPChatSession.iScreenModeConnect;
                    disp = get_QPSession();
                }
                getDisplay().setCurrent(disp);
            } else if (command.getLabel().equals(Res.get("Register_key"))) {
               
                getDisplay().setCurrent(get_RegisterForm());
            }
        } else if (displayable == RegisterForm) { 
           if (command.getLabel().equals(Res.get("Exit_key"))) {
               getDisplay().setCurrent(get_AlertExit(), get_RegisterForm());
           } 
            
           if (command.getLabel().equals(Res.get("Back_key"))) {
               getDisplay().setCurrent(get_NameForm());
           } 
        } else if (displayable == LicenceForm) { 
           if (command.getLabel().equals(Res.get("Exit_key"))) {
               getDisplay().setCurrent(get_AlertExit(), get_LicenceForm());
           } 
           if (command.getLabel().equals(Res.get("Back_key"))) {
                // The licence stream is closed and cleared before leaving, so the next Show opens
                // a fresh stream from the start.
                if (licenceInput != null) {
                    try {
                        licenceInput.close();
                    } catch (Exception e) {                        
                        U.log(this, "Error: " + e.toString());                        
                    } 
                    licenceInput = null;
                }
               getDisplay().setCurrent(get_RegisterForm());
               // The title of the form shows which document was open, so focus goes back to the
               // link that opened it.
               if (LicenceForm.getTitle().equals(Res.get("LicenceTitle_key")))
                    getDisplay().setCurrentItem(licenceText);
               else if (LicenceForm.getTitle().equals(Res.get("TermsTitle_key")))
                   getDisplay().setCurrentItem(termsText);
               else if (LicenceForm.getTitle().equals(Res.get("PrivacyTitle_key")))   
                    getDisplay().setCurrentItem(privacyText);
           } 
            
           // Next reads the following page from the same open stream and keeps the current title.
           if (command.getLabel().equals(Res.get("Next_key"))) {
               getDisplay().setCurrent(get_LicenceForm(LicenceForm.getTitle(), 
                       getLicenceText()));
           } 
        } else if (displayable == BrowserAlert) { 
           // Both answers return to the chat screen in normal mode. A failed platform request is
           // ignored, so Yes behaves like No apart from the attempt to open the page.
           if (command.getLabel().equals(Res.get("No_key"))) {
                QPSession.iScreenMode = QPChatSession.iScreenModeNormal;
                getDisplay ().setCurrent (get_QPSession ());                
             
           } else if (command.getLabel().equals(Res.get("Yes_key"))) {
               try {  
                    platformRequest("http://portal.example/index.php");  
               } catch (Exception e) {  
                    // could'nt connect
               }   
                QPSession.iScreenMode = QPChatSession.iScreenModeNormal;
                getDisplay ().setCurrent (get_QPSession ());  
             
           } 
        } else if (displayable == PrefixAlert) { 
           // Confirming the prefix either asks for a files folder first or starts registration at
           // once. Rejecting it puts focus on the phone field, at the index that depends on
           // whether a warning is shown.
           if (command.getLabel().equals(Res.get("Prefix_OK"))) {
               Displayable disp = null;                                          
               // check exported folders
               if(!U.isStringGood(config.fileFolder)) {
                   disp = getFolderInfoForm("Register");
               }              
                
               if (disp != null)
                    getDisplay().setCurrent(disp);
               else
                   registerNewUser();
               
           } else if (command.getLabel().equals(Res.get("Prefix_bad"))) {
               // Go back and correct phone input                              
               int fieldInd = (RegisterForm.size() == registerFormSize ? 1 : 2); // check if there is a warning message above registration fields
               getDisplay().setCurrentItem(RegisterForm.get(fieldInd+2));                 
           } 
        } else if (command == FileInfo_OK) {               
               // go to file browser
               getDisplay().setCurrent(get_FolderBrowser());
        }
      }catch (Throwable t) {
      		U.netlog(this, "commandAction: " + t);
      }
    }
    
    /**
     * Initializes the application. It is called once from the constructor.
     */
    private void initialize() {
    }
    
    /**
     * Set at the end of DoInialization, so startApp only initializes on the first start and not
     * after a pause.
     */
    private boolean workFlag = false;
    
    /**
     * Performs an action assigned to the Mobile Device - MIDlet Started point.
     */
    public void startApp() {
        // The 7373 model starts without the progress screen. All other models show a splash while
        // DoInialization runs, and DoInialization then hands the splash the first real screen.
        if(!workFlag) {
            // 7373 models are initialized without the splash screen
            if(getModel().startsWith("7373")) {
                DoInialization();
                return;
            }
            splash = QPProgressScreen.getInstance( this,
                    "Loading application...", null, null);
            getDisplay().setCurrent (splash);

            DoInialization();
        }
    }

    /**
     * Performs an action assigned to the Mobile Device - MIDlet Paused point.
     */
    public void pauseApp() {
    }
    
    /**
     * Performs an action assigned to the Mobile Device - MIDlet Destroyed point.
     * @param unconditional true if MIDlet must be destroyed
     */
    public void destroyApp(boolean unconditional) {
    }

    /**
     * Writes the text into the public tab as a system line.
     */
    public void log (String str) {
        QPSession.addEntry ("PUBLIC", Res.get("System_key"), QPChatSession.iMsgTypeText, U.getTime(), str, QPSession.public_color);
    }
      
    /**
     * Playback runs through QPPlayerThread as MP3, and any failure is only logged.
     */
    public void playSound (String fileName) {
        try {
            QPPlayerThread.play(fileName, "audio/mp3");
        } catch (Exception e) {
            U.netlog(this, "playSound(): " + e.toString());
        }
    }
    
    public void displayImage (String FileName) {
        
    }
    
   /**
    * Opens the file only to check that it exists, and closes it again at once. The stream
    * reference stays non-null after closing, so the check below means the open succeeded. A file
    * larger than maxTransferSize goes to a size confirmation alert, and smaller files are sent
    * right away. It returns true whenever the file opened and false otherwise.
    */
   public boolean sendFile(int userid, String url, String filename, int fileLength, int type) {
	   
	   FileConnection dataFile = null;
	   InputStream is = null;    			   
	   try {  
		   dataFile = (FileConnection) Connector.open(url, Connector.READ);
		   is = dataFile.openInputStream();     				   
	   } catch (Exception e) {
		   U.netlog(this, "sendFile(): " + e.toString());
	   } finally {
		   if (is != null) {
			   try {
				   is.close();
			   } catch (Exception e) {
				   // ignore
			   }
		   }
		   if (dataFile != null) {
			   try {
				   dataFile.close();
		   		} catch (Exception e) {
		   			// ignore
		   		}
		   }
        }
	   	   
	   if (is != null) {	// if there is an open stream, file exists
		   U.log(this, "sendFile(): " + "userid=" + userid + ", url=" + url
				   + ", filename=" + filename + ", fileLength=" + fileLength
				   + ", type=" + type);
		   if (fileLength > config.maxTransferSize) {	// if file is larger than allowed, display warning dialog
               Alert confirmationAlert = new SizeConfirmationAlert(this, userid, url, filename, fileLength, type);
               getDisplay().setCurrent(confirmationAlert);              
           } else {
               sendFileConfirmed (userid, url, filename, fileLength, type);
           }
		   return true;
       }	   
	   
     return false;
   }
    

    /**
     * Type 2 is labelled an image and type 4 a file. A progress screen that returns to the chat is
     * shown before the chat entry is added. Other types get no entry but are still passed to the
     * connection. For example, a 5000-byte file is listed as "[4 kB]", because the division
     * truncates.
     */
    public void sendFileConfirmed (int userid, String url, String fileName, int size, int type) {
        String text = "";
        switch (type) {
            case 2: 
                text = "image"; 
                break;
            case 4:
                text = "file"; 
                break;
        }                
        splash = QPProgressScreen.getInstance( this,
                "Sending " + text + " in progress", null, QPSession);
        getDisplay().setCurrent (splash);
        U.sleep(2);
        String strUserName = null;
        if (userid == -1)
            strUserName = "PUBLIC";
        else {
            QPUser user = mQPUsersList.getUserByID(userid);
            strUserName = user.m_NickName;
        } 
        
        switch (type) {
        case 2:  
            // set thumbnail and down/upload info for QPFileInfo
        	if (url == null) {
        		// A null URL means the image is taken from the local files folder under its own
        		// name.
        		url = config.fileFolder + fileName;
        	}
            // The id is the current user plus the file name, the same sender-plus-name scheme used
            // for received images. It is marked as downloaded because the local copy already
            // exists.
            String fileId = mQPUsersList.m_currentUserName + fileName;
            QPFileInfo.setFileThumbnail(fileId, url);
            QPFileInfo.setFileDownloaded(fileId, true);	// because we upload it, we already have the file, so we don't need to download  
            // add entry to the chat screen
            QPSession.addEntry(strUserName, mQPUsersList.m_currentUserName, QPChatSession.iMsgTypeImage, U.getTime(), fileId, QPSession.Outcoming_Text_color);
            break;
        case 4: 
            QPSession.addEntry(strUserName, mQPUsersList.m_currentUserName, QPChatSession.iMsgTypeText, U.getTime(), "File sent: " + fileName +
                    " [" + (size / 1024) + " kB]", QPSession.Outcoming_Text_color);
            break;
        }
        mConnection.sendFile(userid, url, fileName, size, type);
    }
   
    /**
     * Voice data larger than the limit goes to a confirmation alert and returns false. Otherwise
     * it is sent at once and returns true.
     */
    public boolean sendVoice (int userid, String name, String ext, int index, byte[] data) {
        if (data.length > config.maxTransferSize) {
        	Alert confirmationAlert = new SizeConfirmationAlert(this, userid, name, ext, index, data);
            getDisplay().setCurrent(confirmationAlert);  
            return false;
        }    
        sendVoiceConfirmed(userid, name, ext, index, data);
        return true;
    } 
    
    /**
     * Saves a local copy named with the index, for example "rec", "amr" and 3 give "rec_3.amr".
     * The copy is saved before the send, and the chat entry shows its size in whole kB. The file
     * sent to the server is named "rec.amr", without the index.
     */
    public void sendVoiceConfirmed (int userid, String name, String ext, int index, byte[] data) {
    	String localFilename = name + "_" + index + "." + ext;
    	QPFileInfo tmp = new QPFileInfo(null, localFilename, 
    			QPNetPacket.FILE_ACTION_PLAY_AMR_SOUND, -1, data.length, data.length, data, mConnection);
    	tmp.startSavingFile();
        splash = QPProgressScreen.getInstance( this,
                "Sending voice in progress", null, QPSession);
        getDisplay().setCurrent (splash);
        U.sleep(2);
        String strUserName = null;
        if (userid == -1)
            strUserName = "PUBLIC";
        else {
            QPUser user = mQPUsersList.getUserByID(userid);
            strUserName = user.m_NickName;
        }
        QPSession.addEntry(strUserName, mQPUsersList.m_currentUserName, QPChatSession.iMsgTypeVoice, U.getTime(), "Voice message sent: " + localFilename +
                " [" + (data.length / 1024) + " kB]", QPSession.Outcoming_Text_color);
        mConnection.sendVoice (userid, name + "." + ext, data);
    }
    
    /**
     * Goes back to the chat screen. The error text is not shown to the user.
     */
    void displayCanvasBack (String error){
        getDisplay ().setCurrent (QPSession);
    }
    
    /**
     * Creates a new browser of the requested type, records the target user id on it, and shows it.
     * The browser hands over to next when it finishes.
     */
    void displayFileBrowser (int browserType, int userid, Displayable next) {
        mBrowserFile = new QPFileBrowser(this, browserType, next);
        mBrowserFile.userid = userid;
        Display.getDisplay (this).setCurrent (mBrowserFile);
    }
    
    public void SetSelectedUser (String UserName) {
        SelectedUser = UserName;
    }
    
    /**
     * Threads are keyed by Thread.toString(), so the name applies to the calling thread only.
     */
    public static void registerThread(String name) {
        QPThreadsStack.setThreadName(Thread.currentThread().toString(), name);
    }

    public static void unregisterThread(String name) {
        QPThreadsStack.removeThreadName(Thread.currentThread().toString());
    }

    /** Sends the requests that follow a login. */
    public void SendStartMsg() {
        AskForGroupsParam();
    }

    public void showConnectionLostAlert() {
        QPSession.closeSplashConnecting();
        // The stopped splash shows the chat screen when its animation thread wakes (every 250 ms).
        U.sleepms(300);
        showSimpleAlert(Res.get("XMS_TITLE"), Res.get("Connection_failed_Msg"), AlertType.ERROR);
    }

    public void showSimpleAlert(String title, String text, AlertType type) {
        showSimpleAlert(title, text, null, type);            
    }
    
    /**
     * Each call builds a new alert with no timeout, so it stays until the user dismisses it.
     */
    public void showSimpleAlert(String title, String text, Image image, AlertType type) {
        Alert alert = new Alert(title, text, image, type);
        alert.setTimeout(Alert.FOREVER);
        getDisplay().setCurrent(alert);
    }
     
    
    /**
     * Sends one ping packet on each run. A Timer runs all of its tasks on one background thread,
     * so naming that thread on the first run is enough for the later ones.
     */
    static class PingServerTask extends TimerTask {
        private boolean isThreadNameSet;
            
        private final XMS xms;
        
        PingServerTask (XMS xms) {
            this.xms = xms;
            isThreadNameSet = false;
        }
        public void run () {
            if (!isThreadNameSet) {
                QPThreadsStack.setThreadName(Thread.currentThread().toString(), "ping_th");
                isThreadNameSet = true;
            }
            xms.mConnection.sendMessageToServer(new QPNetPacket(QPNetPacket.QP_PACKET_PING_REQUEST));    
        }
    }
    
    static final class CheckNewQpics extends TimerTask {
        private final XMS xms;
            
        CheckNewQpics (XMS xms) {
            this.xms = xms;
        }
        
        /**
         * Runs on the timer thread every two minutes once picture mode is active after login.
         */
        public void run() {            
            // The check is needed because Apply in Options can set qpicshandler to null while this
            // timer keeps running; the field is read once, so it can't turn null in between.
            QpicHandler handler = xms.qpicshandler;
            if (handler != null)
                handler.sendModfiedImage();                
        }
    }

    /**
     * On PLATFORM_SONY everything before the first dot is replaced by "fileconn". If that property is
     * missing, "filconn" is tried. For example "x.dir.photos" is looked up as
     * "fileconn.dir.photos". The param must contain a dot, or substring throws.
     */
    public static String getProperty (String param) {
        // On other platforms the name is passed to System.getProperty unchanged.
        if (QPConfiguration.getPlatform() == QPConfiguration.PLATFORM_SONY) {
            int index = param.indexOf(".");
            String extension = param.substring(index, param.length());
            String value = System.getProperty("fileconn" + extension);
            return value != null ? value : System.getProperty("filconn" + extension);
        }
        return System.getProperty(param);
    }
    
    /**
     * Reads one page from licenceInput. minLength is height times width divided by the font
     * height. With a 240x300 form and a 15-pixel font that is 4800. Characters are added and their
     * widths summed until the first newline after the sum reaches that value; that newline is used
     * up but not kept. The Next command stays only while bytes remain, and reaching the end of the
     * stream removes it.
     */
    private String getLicenceText() {
        StringBuffer result = new StringBuffer();        
        if (licenceInput == null) {
            U.log(this, "Licence input: null");
            return result.toString();                
        }
        int height = get_LicenceForm().getHeight() ;
        int width = get_LicenceForm().getWidth();
        javax.microedition.lcdui.Font font = ((StringItem)get_LicenceForm().get(1)).getFont();
        int length = 0;
        int minLength =  (height*width) / font.getHeight();
              
        try {
            // read up to the first line break after the page is filled
            while (licenceInput.available() > 0) {
                char c = (char)licenceInput.read();                 
                if (c != '\n' || length < minLength) {                
                    result.append(c);
                    length += font.charWidth(c);                     
                } else {
                    break;
                }
            }
            U.log(this, "Read " + result.length() + " chars, " + licenceInput.available() + " chars yet to read");
            if (licenceInput.available() <= 0) {
                LicenceForm.removeCommand(nextCommand);
            }
            else
                LicenceForm.addCommand(nextCommand);             
                         
        } catch (Exception e) {
            System.out.println("Error: " + e.toString());            
        }      
        return result.toString();
    }

    /**
     * Works out the country prefix from the phone field. If no prefix is found, the alert offers
     * only the correct-it command. If one is found, it names the prefix and the country and also
     * offers confirmation. The new alert replaces PrefixAlert each time, so commandAction always
     * matches the current one.
     */
    private Alert getPrefixConfirmationAlert() {
        int fieldInd = (RegisterForm.size() == registerFormSize ? 1 : 2); // check if there is a warning message above registration fields
        String userPhone = ((TextField)RegisterForm.get(fieldInd+2)).getString();
        String country = null;
        String alertText = null;
        String prefix = QPCountryPrefixes.getInstance().getPrefix(userPhone);
        if (!U.isStringGood(prefix)) {
            alertText = Res.get("registrationPrefixError");
            PrefixAlert = new Alert(null, alertText, null, AlertType.INFO);               
            PrefixAlert.addCommand(new Command(Res.get("Prefix_bad"), Command.CANCEL, 1));      
        } else {
            country = QPCountryPrefixes.getInstance().getCountry(prefix);
            alertText = Res.get("registrationPrefixConfirmation") + " +" + prefix + " " + country;
            PrefixAlert = new Alert(null, alertText, null, AlertType.INFO);               
            PrefixAlert.addCommand(new Command(Res.get("Prefix_OK"), Command.OK, 1));                                
            PrefixAlert.addCommand(new Command(Res.get("Prefix_bad"), Command.CANCEL, 1));      
        }
        PrefixAlert.setTimeout(Alert.FOREVER);
        PrefixAlert.setCommandListener(this);
        return PrefixAlert;
    }

    /**
     * Builds a new info form on each call but reuses one OK command. This lets commandAction
     * recognise the form's OK without keeping a reference to the form itself.
     */
    private Displayable getFolderInfoForm(String way) {
        Form infoForm = new Form(Res.get("Folders_info_title"));
        
        if (FileInfo_OK == null)
             FileInfo_OK =  new Command(Res.get("OK_key"), Command.OK, 1); 
        
        FolderInfoWay = way;
        infoForm.addCommand(FileInfo_OK);
        infoForm.append(new StringItem("", Res.get("Folders_info_content")));
        infoForm.setCommandListener(this);
        
        return infoForm;
    }
    
    /**
     * Returns the alert without showing it and without setting a timeout, so the caller decides
     * how it is displayed.
     */
    public Alert getFileAccessDeniedAlert() { 
        Alert alert = new Alert(Res.get("alert_AccessDenied_title"), Res.get("alert_AccessDenied_content"), null, AlertType.ERROR);
        return alert;
    }
}
