/*
 * Renders one chat session on a full-screen Canvas and drives it from the keypad. The session is
 * kept as nested Object arrays: a session holds tabs, each tab holds history entries, and each
 * entry holds its text split into tokens. Counters and indices are stored as decimal strings and
 * parsed on every read. Key handlers mostly change shared state (screen mode, menu mode, the
 * active tab, a pending selection move, the fine scroll offset) and then call repaint. paint reads
 * that state, and while drawing the active tab it applies any pending selection move and may
 * switch the menu mode. New messages arrive through addEntry, which creates tabs as needed. Camera
 * snapshots run through an operations queue, and the connect and voice-release steps each start
 * their own thread.
 */
package evdalio;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

/**
 *  Class for the Chat Area.
 *  This class is a canvas that paints the session tabs and the
 *  entries of the active tab on the screen. An entry consists of a
 *  title line and some text lines below.
 */
public class QPChatSession extends Canvas {
    /**
     * The owning application object. Every render and key handler reaches the connection, user
     * list, resources and display through it, so it must be set before the first paint. It is
     * assigned inside the constructor's try block.
     */
    XMS midlet;
    private Display display = null;
    /**
     * The session record, indexed by the iStrId..vTabs constants below. The tab count and active
     * index are decimal strings, so any code that adds or removes tabs must update the vector and
     * the count string together.
     */
    private Object[] QPSession;
    
    /**
     * Slot layout of the session array: five slots, indices 0 to 4. Changing a slot index means
     * changing CreateQPChatSession and every accessor that casts that slot.
     */
    private static final int iSessionSize = 5;
    private static final int iStrId = 0;        // Unique frequency name
    private static final int iStrTitle = 1;     // Alias of frequency
    private static final int iNumbTabs = 2;     // Number of tabs (private sessions)
    private static final int iActivTab = 3;     // Selected tab
    private static final int vTabs = 4;         // List of tabs
    
    /**
     * Slot layout of a tab array. Slot 6 has no constant and stays null; the arrays are eight long
     * so that vHistory at 7 fits. State, counters and selection values are all stored as decimal
     * strings.
     */
    private static final int iSessionTabSize = 8;
    private static final int iStrTabId = 0;             // Tab number
    private static final int iStrTabTitle = 1;          // Name of user in session
    private static final int iStrTabState = 2;          // 0=active, 1=inactive, 2=blinking
    private static final int iNumbEntries = 3;          // Number of entries in tab
    private static final int iSelectedEntry = 4;        // Selected entry (for operations)
    private static final int iNextSelectedEntry = 5;    // Next selected entry after update
    private static final int vHistory = 7;              // List of entries
    
    /**
     * Tab states. setSessionTabState writes them as strings, and renderTabs reads them to choose a
     * tab icon.
     */
    private static final int iStateActive = 0;
    private static final int iStateInactive = 1;
    private static final int iStateBlinking = 2;
    
    /**
     * Slot layout of one history entry. Type, index and colour are decimal strings. The text slot
     * holds the token Vector produced by split, not the raw message.
     */
    private static final int iEntrySize = 6;
    private static final int iEntryTitle = 0;
    private static final int iEntryType = 1;
    private static final int iEntryTime = 2;
    private static final int iEntryIndex = 3;
    private static final int iEntryColour = 4;
    private static final int iEntryText = 5;
    
    /**
     * Entry types. Text and voice entries are laid out as word tokens. Image and file entries
     * rebuild a file id by joining their tokens with single spaces.
     */
    public static final int iMsgTypeText = 0, iMsgTypeVoice = 1, iMsgTypeImage = 2, iMsgTypeFile = 3, iMsgTypeGigaIcon = 4, iMsgTypeReserved = 5;

    // tabmenu: sub menu for a tab, available via the fire key -> ("ChatMsg", "File", ...)
    private Vector vTabMenu = null;     // Entries
    /**
     * This field is static, so every instance shares it and each constructor overwrites it with
     * the tab menu size: 6 when the talk item is added, otherwise 5. The public tab uses one less,
     * so the last item, close tab, is never reachable there.
     */
    private static int iNumbTabMenuItems = 0; // Number of entries
    /**
     * Index into vTabMenu of the highlighted item. It is reset to 0 whenever the tab menu closes
     * or its action runs.
     */
    private int iTabMenuIndex = 0;       // Index of the Selected Entry
    
    /**
     * Menu labels read from the resource bundle in the constructor. executeActionCode and
     * ExceuteMainMenuCommand identify the chosen item by comparing its label text with these. If
     * two resources had equal text, both would match the first branch tested.
     */
    private final String TAB_CHAT_ACTION;
    private final String TAB_TALK_ACTION;
    private final String TAB_FILE_ACTION;
    private final String TAB_PIC_ACTION;
    private final String TAB_INVITE_ACTION;
    private final String TAB_CLOSETAB_ACTION;
    
    /**
     * Main menu labels in display order. renderMainMenu removes or reinserts the Users item at
     * index 0 depending on the group type, so the size is 4 or 5 at any time.
     */
    private Vector vMainMenu = null;
    /**
     * The full main menu length. When the Users item is removed, HandleMenuModeMainMenu wraps at
     * this value minus one instead.
     */
    private static final int iNumbMainMenuItems = 5;
    private int iMainMenuIndex = 0;
    private final String MAIN_USERS_ACTION;
    private final String MAIN_LOUNGES_ACTION;
    private final String MAIN_QPORTER_ACTION;
    private final String MAIN_OPTIONS_ACTION;
    private final String MAIN_EXIT_ACTION;
    
    /**
     * Two labels, open and take picture, at the positions given by QOpenPicAction and
     * QTakePicAction.
     */
    private Vector vPictureMenu = null;
    private static final int iNumbPictureMenuItems = 2;
    private int iPictureMenuIndex = 0;
    private static final int QOpenPicAction = 0;
    private static final int QTakePicAction = 1;
    
    
    
    private int iStateChat = 0;
    private final static int iStateChatPublic = 0;
    private final static int iStateChatPrivate = 1;
    private Object[] logTab;
    /**
     * The PUBLIC tab created in the constructor. It is added first, so it sits at index 0.
     */
    private Object[] publicTab;
    
    private static final int iNumbMenuModes = 6;
    private static final int iMenuModeNormal = 0;
    private static final int iMenuModeTabMenu = 1;
    private static final int iMenuModeMainMenu = 2;
    private static final int iMenuModeFineScroll = 3;
    private static final int iMenuModeVoice = 4;
    private static final int iMenuModeImage = 5;
    private static final int iMenuModePicture = 7;
    private static final int iMenuModeFile = 8;
    /**
     * The second level of the state machine, below the normal screen mode. It chooses both what
     * paint draws and which handler HandleScreenModeNormal calls. renderEntriesOfFrequency
     * rewrites it during painting from the type of the selected entry.
     */
    private int iMenuMode = iMenuModeNormal;
    /**
     * The mode saved before a switch. renderEntriesOfFrequency checks it to decide whether to
     * clear continueAbove when the selected entry no longer needs fine scrolling.
     */
    private int iLastMenuMode = iMenuModeNormal;

    private static final int iNumbScreenModes = 11;
    public static final int iScreenModeNormal = 0;
    public static final int iScreenModeConnect = 1;
    public static final int iScreenModeConnecting = 2;
    public static final int iScreenModeStatus = 3;
    public static final int iScreenModeAbout = 4;
    public static final int iScreenModeEmoticons = 5; //smiley selection view
    public static final int iScreenModeVoiceRecording = 6; //static screen as voice recording overview
    public static final int iScreenModeDisplayImp = 7;
    public static final int iScreenModeSendImp = 8;
    public static final int iScreenModeCamera = 9; //static screen as camera overview
    public static final int iScreenModeVideo = 10;
    /**
     * The top-level mode; paint and keyPressed both switch on it first. It is public, so other
     * classes can put the canvas into a screen such as connect and then call repaint.
     */
    public int iScreenMode = iScreenModeNormal;
    /**
     * Set to the voice recording mode when a key press starts a recording. keyReleased acts only
     * when this differs from normal and resets it first, so one recording leads to exactly one
     * release thread.
     */
    private int iLastScreenMode = iScreenModeNormal;

    /**
     * While true, keyPressed, and keyRepeated through it, ignore every key. playCurrentVoice sets
     * it for the length of its call, and several paint branches clear it.
     */
    private boolean keyblocked = false;
    /**
     * The offset is in pixels and changes in steps of one entryFont line height in
     * HandleMenuModeFineScroll. Rendering subtracts it from every y position in the entry text.
     */
    private int fineScrollOffset = 0;  // The offset the start paint starts
    private int continueBelow = 0;     // 1 iff the contents continues below the visible area
    private int continueAbove = 0;     // 1 iff the contents continues above the visible area
    /**
     * Cleared on every key press and set again by the default branch of several handlers.
     * renderHints draws the menu hint only while it is true.
     */
    private boolean showMenuHint = true;
    
    /**
     * True from the press that starts a recording until keyReleased. While it is set, further
     * presses only repaint and the menu hint is hidden.
     */
    public boolean isVoiceKeyPressed = false;
    
    public boolean isPlayerRecording = false;
    public boolean isVoiceRecordingScreen = false;
    
    public boolean isCameraScreen = false;
    
    
    /**
     * Image file names for the smileys, in the same order as the text codes in Smileys.
     */
    private Vector Emoticons = new Vector();
    private Vector Smileys = new Vector();

    /**
     * The camera handler puts snapshot requests here as TakeSnapshotOperation objects instead of
     * taking the snapshot inside keyPressed.
     */
    private final QPOperationsList operationsQueue = new QPOperationsList("opChatSessionTh");
    
    /**
     * Non-null while a camera preview is open. showCamera builds it only when it is null.
     * discardPlayer closes it and sets it back to null, so the next camera screen starts a fresh
     * player.
     */
    protected Player player = null;
    protected VideoControl videoControl = null;
    protected RecordControl recordControl = null;
    public byte[] VideoData = null;
    /**
     * The Graphics of the paint call in progress. Every render helper draws on this field instead
     * of taking a parameter, so those helpers are only valid while paint is running.
     */
    private Graphics screen = null;
    private Font systemFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font entryFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font statsFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Font tabmenuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private Font headlineFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private int stats_color = 0x000000;
    public int public_color = 0xDBF155;
    public int Incoming_Text_color = 0xCCCCCC;
    public int Outcoming_Text_color = 0xFFFFFF;
    private int tabmenuBgColor = 0x666666;
    private int tabmenuColor = 0xB2B2B2;
    private int tabmenuOffColor = 0x4D4D4D;
    private int tabmenuSelectedColor = 0x000000;
    private int tabmenuSelectedTextColor = 0xCCCCCC;
    public Image background = null;
    
    public Image brand_background = null;
    private Image tab_bg = null;
    
    private Image public_tab_activ = null;
    private Image public_tab_inactiv = null;
    private Image public_tab_blinking = null;
    
    private Image private_tab_activ = null;
    private Image private_tab_inactiv = null;
    private Image private_tab_blinking = null;
    private Image public_brand = null;
    
    private Image hint_contBelow = null;
    private Image hint_contAbove = null;
    private Image hint_go_prev = null;
    private Image hint_go_next = null;
    private Image hint_ok = null;
    public Image hint_close = null;
    private Image hint_menu = null;
    
    private Image Exit_image = null;
    private Image chat_image = null;
    private Image Qpic_image = null;
    private Image Qfile_image = null;
    public Image Qtalk_image   = null;
    private Image QLounge_image = null;
    private Image Qporter_image = null;
    private Image configure_image = null;
    private Image QUserslist_image = null;
    private Image Qinvite_image = null;
    
    //inactive images
    private Image Exit_image_inactive = null;
    private Image chat_image_inactive = null;
    private Image Qpic_image_inactive = null;
    private Image Qfile_image_inactive = null;
    private Image Qtalk_image_inactive = null;
    private Image QLounge_image_inactive = null;    
    private Image QUserslist_image_inactive = null;
    private Image Qinvite_image_inactive = null;
    
    private Image bar_voice = null;
    private Image play_voice = null;
    
    private Image hint_voice = null;
    private Image hint_no_voice = null;
    private Image hint_save = null;
    private Image hint_takeImpr = null;
    private Image def_thumbnail = null;
    private Image loading_thumbnail = null;

    /**
     * Taken from the active public tab icon in initialize. Tab i is drawn at x = 15 + tabWidth *
     * i, the stats line at y = tabHeight, and entries start at y = 2 * tabHeight.
     */
    int tabHeight = 0;
    int tabWidth = 0;
    
    /**
     * Height of the soft key strip at the bottom: the bold system font height plus 10 pixels.
     * Entry and menu layout stops above it.
     */
    private final int TOOLBAR_HEIGHT;
    
    /**
     * True when showSmileysSelector must repaint the whole grid; false lets it move only the
     * highlight frame. Scrolling the grid and closing the selector set it back to true.
     */
    private boolean fullSmileyRedraw = true;
    /**
     * Both bundles are read with the same keys, Smiley_1 to Smiley_n. SmileysRes gives the text
     * codes and EmosRes the image file names. initialize copies them in matching order, and
     * getSmileyPathByCode depends on that shared order.
     */
    private QPRessources SmileysRes = new QPRessources("/","Smileys","properties");
    private QPRessources EmosRes = new QPRessources("/","Emoticons","properties");
    /**
     * Smiley grid geometry in 50-pixel cells. smileyYOffset moves in 50-pixel steps as the
     * selection scrolls the grid; initialize sets the starting values.
     */
    private int smileyXOffset = 0;
    private int smileyYOffset = 0;
    private int smileysPerRow = 0;
    /**
     * One-based index of the highlighted smiley. lastSmileySelection keeps the previous one so its
     * frame can be erased without a full redraw.
     */
    private int currentSmileySelection = 1;
    private int lastSmileySelection = 1;
    
    public int incomingVoiceIndex = 1;
    public int outgoingVoiceIndex = 1;
    
    /**
     * Position of the moving marker on the recording bar, from 0 to 19. showRecordVoiceScreen
     * advances it once per paint while recording.
     */
    int VoicePos = 0;
    
    /**
     * Created anew for each recording in HandleScreenModeVoiceRecording. The release thread in
     * keyReleased uses it to stop or discard that recording.
     */
    public QPRecorder recorder = null;
    
    /**
     * Soft key codes are read once from the configuration when the class loads. SOFT_KEY_LEFT is a
     * long, so comparing an int keyCode with it widens the key code first.
     */
    private static long SOFT_KEY_LEFT = QPConfiguration.getInstance().getSoftKeyLeft(); //keys left and right for the most nokia phones;
    private static int SOFT_KEY_RIGHT = QPConfiguration.getInstance().getSoftKeyRight(); //may be different for other phones
    
    
    /**
     * Names for screen modes, used only in the paint log line. A mode without an entry is logged
     * as null.
     */
    private static Hashtable screenModeNames = new Hashtable();
    
    static {
        // Each public screen mode constant gets one name here. Adding a line for each new mode
        // keeps the log readable.
        screenModeNames.put(new Integer(QPChatSession.iScreenModeAbout), "about");
        screenModeNames.put(new Integer(QPChatSession.iScreenModeCamera), "camera");
        screenModeNames.put(new Integer(QPChatSession.iScreenModeConnect), "connect");
        screenModeNames.put(new Integer(QPChatSession.iScreenModeConnecting), "connecting");
        screenModeNames.put(new Integer(QPChatSession.iScreenModeDisplayImp), "displayImp");
        screenModeNames.put(new Integer(QPChatSession.iScreenModeEmoticons), "emoticons");
        screenModeNames.put(new Integer(QPChatSession.iScreenModeNormal), "normal");
        screenModeNames.put(new Integer(QPChatSession.iScreenModeSendImp), "sendImp");
        screenModeNames.put(new Integer(QPChatSession.iScreenModeStatus), "status");
        screenModeNames.put(new Integer(QPChatSession.iScreenModeVideo), "video");
        screenModeNames.put(new Integer(QPChatSession.iScreenModeVoiceRecording), "recording");
    }
    
    private static Hashtable menuModeNames = new Hashtable();
    
    static {
        // Menu mode names for the same log line; every menu mode constant from normal to file is
        // listed.
        menuModeNames.put(new Integer(QPChatSession.iMenuModeFile), "file");
        menuModeNames.put(new Integer(QPChatSession.iMenuModeFineScroll), "fineScroll");
        menuModeNames.put(new Integer(QPChatSession.iMenuModeImage), "image");
        menuModeNames.put(new Integer(QPChatSession.iMenuModeMainMenu), "mainMenu");
        menuModeNames.put(new Integer(QPChatSession.iMenuModeNormal), "normal");
        menuModeNames.put(new Integer(QPChatSession.iMenuModePicture), "picture");
        menuModeNames.put(new Integer(QPChatSession.iMenuModeTabMenu), "tabMenu");
        menuModeNames.put(new Integer(QPChatSession.iMenuModeVoice), "voice");
    }
    

    

    /**
     *  Create a session object which is initialized for the frequency with
     *  id "str_id" and for the frequency with title "str_title".
     *  Both strings are parameters. Other values are calculated by the function.
     */
    private Object[] CreateQPChatSession(String str_id, String str_title) {
        // Both strings are copied into new String objects. The tab count and active index start as
        // "0", so the session has no tabs until the constructor adds PUBLIC.
        Object[] objQPSession = new Object[iSessionSize];

        objQPSession[iStrId] = new String(str_id);
        objQPSession[iStrTitle] = new String(str_title);
        objQPSession[iNumbTabs] = new String("0");
        objQPSession[iActivTab] = new String("0");
        objQPSession[vTabs] = new Vector();

        return objQPSession;
    }

    /**
     *  Write a new title into the session object.
     */
    public void setSessionTitle(String title) {
        // Public, but paint overwrites the title with the current group name, or with "not
        // connected", every time it draws the normal chat view.
        QPSession[iStrTitle] = title;
    }

    /**
     *  Returns the title entry of the current session object
     */
    private String getSessionTitle() {
        // Reads the title that paint last stored.
        return (String) QPSession[iStrTitle];
    }

    /**
     *  Add an existing private session tab "tab" to the session.
     *  The session object is implemented as a vector. So add the tab to this
     *  private session vector. Then increase the counter for tabs.
     */
    private void addSessionTab(Object[] tab) {
        // The count string and the vector grow together, so a tab's position in the vector equals
        // the count before it was added. getSessionTabsCount and getSessionTab rely on the two
        // staying equal.
        int iTabs = Integer.parseInt((String) QPSession[iNumbTabs]);
        iTabs++;
        QPSession[iNumbTabs] = "" + iTabs;
        ((Vector) QPSession[vTabs]).addElement(tab);
    }

    /**
     *  Delete the session tab with title "strTitle" from the session data structure.
     */
    private void deleteSessionTab(String strTitle) {

        // Move selector to the left (used if the selected tab is deleted)
        activeTabMoveLeft();
        // Find tab-index
        int iTabIndex = getSessionTabIndex(strTitle);
        // The selector was moved left before the lookup, so the active index cannot point past the
        // end after removal. Example with tabs PUBLIC, A, B and B active: the move selects A at
        // index 1, then index 2 is removed and A stays selected. A title that matches no tab
        // yields index 0, so the first tab is removed.
        deleteSessionTab(iTabIndex);

    }

    /**
     *  Deletes the session tab with the index idx in the session data structure.
     */
    private void deleteSessionTab(int idx) {
        // removeElement matches by equals, which for arrays is identity, so exactly this tab
        // object is removed.
        Object[] tab = getSessionTab(idx);
        ((Vector) QPSession[vTabs]).removeElement(tab);

        // The count drops by one unconditionally. idx must be valid, because getSessionTab above
        // already fails on a bad index.
        int iTabs = Integer.parseInt((String) QPSession[iNumbTabs]);
        iTabs--;
        QPSession[iNumbTabs] = "" + iTabs;
    }

    /**
     *  For given title, return the corresponding session tab number.
     */
    private int getSessionTabIndex(String strTitle) {
        // Returns the position of the first tab whose title equals strTitle. When nothing matches
        // it returns 0, which callers cannot tell apart from a match on the first tab.
        Object[] objTempTab;
        String strObjTitle;

        // Parameter preset
        int iIndex = 0;

        // Loop through all session tabs
        for (int i = 0; i < getSessionTabsCount(); i++) {

            // Get tab number i
            objTempTab = getSessionTab(i);
            // Extract string title
            strObjTitle = (String) objTempTab[iStrTabTitle];
            // Is this the session tab
            if (strObjTitle.equals(strTitle)) {
                iIndex = i;
                break;
            }
        }
        return iIndex;
    }

    /**
     *  Return the number of session tabs.
     */
    private int getSessionTabsCount() {
        // Parses the count string instead of asking the vector, so it is only correct while
        // addSessionTab and deleteSessionTab keep both in step.
        return Integer.parseInt( (String) QPSession[iNumbTabs]);
    }

    /**
     *  Return i-th session tab.
     */
    Object[] getSessionTab(int idx) {
        // Throws ArrayIndexOutOfBoundsException from the Vector for an index outside 0 to count
        // minus 1.
        return (Object[]) ((Vector) QPSession[vTabs]).elementAt(idx);
    }

    /**
     *  For a specified title string return session tab.
     */
    private Object[] getSessionTab(String strTitle) {

        // Linear search by title. It returns null when no tab matches, and addEntry depends on
        // that null to create a tab on demand.
        Object[] objTempTab = null;

        for (int i = 0; i < getSessionTabsCount(); i++) {
            objTempTab = getSessionTab(i);
            if (objTempTab[iStrTabTitle].equals(strTitle)) {
                return objTempTab;
            }
        }
        return null;
    }

    /**
     *  Return the index of the currently selected tab.
     */
    final int getActiveTabIndex() {
        // The stored index of the tab whose entries are drawn. The move and delete helpers change
        // it, and so does the empty-text branch of addEntry.
        return Integer.parseInt((String) QPSession[iActivTab]);
    }

    /**
     *  Switches to the previous private session tab or to the last tab if the first tab is selected.
     */
    private void activeTabMoveLeft() {
        // Next smaller index
        int iCurrentIdx = getActiveTabIndex();
        // Wraps around: with three tabs and index 0 active, the new index is 2.
        if (iCurrentIdx > 0) {
            iCurrentIdx--;
        } else {
            // Select last element
            iCurrentIdx = getSessionTabsCount() - 1;
        }

        // Move ChatSession State to inactive
        Object[] objTab;
        // Every tab still marked active becomes inactive. Blinking tabs are left blinking, so
        // unread tabs keep signalling while the user moves past them.
        for (int i = 0; i < getSessionTabsCount(); i++) {
            objTab = getSessionTab(i);
            if (getSessionTabState(objTab) == iStateActive) {
                setSessionTabState(objTab, iStateInactive);
            }
        }

        QPSession[iActivTab] = "" + iCurrentIdx;
        Object[] objActiveTab = getSessionTab(iCurrentIdx);
        // Marking the chosen tab active also ends its blinking, because blinking is just another
        // value of the same state slot.
        setSessionTabState(objActiveTab, iStateActive);
        
        String sUserName = getSessionTabTitle(objActiveTab);
        // The selected user follows the tab title, including the literal PUBLIC when the public
        // tab is reached.
        midlet.SetSelectedUser(sUserName);
    }
    
    /**
     *  Switches to the next private session tab or the public tab if last tab is selected
     */
    private void activeTabMoveRight() {
        // Next larger index
        int iCurrentIdx = getActiveTabIndex();
        // Wraps from the last tab to index 0. With a single tab the index stays 0, and the loops
        // below only re-mark that tab active.
        if (iCurrentIdx < getSessionTabsCount() - 1) {
            iCurrentIdx++;
        } else {
            // Select first element
            iCurrentIdx = 0;
        }

        // Move ChatSession State to inactive
        Object[] objTab;
        // Same demotion as in activeTabMoveLeft; blinking tabs are not touched.
        for (int i = 0; i < getSessionTabsCount(); i++) {
            objTab = getSessionTab(i);
            if (getSessionTabState(objTab) == iStateActive) {
                setSessionTabState(objTab, iStateInactive);
            }
        }

        QPSession[iActivTab] = "" + iCurrentIdx;
        Object[] objActiveTab = getSessionTab(iCurrentIdx);
        setSessionTabState(objActiveTab, iStateActive);
        
        String sUserName = getSessionTabTitle(objActiveTab);
        midlet.SetSelectedUser(sUserName);
    }

    /**
     *  Add an entry to the history of a tab.
     */
    private void addHistoryEntry(Object[] objTab, Object[] entry) {

        ((Vector) objTab[vHistory]).addElement(entry);

        // Increase counter for tab entries
        int iEntries = Integer.parseInt((String) objTab[iNumbEntries]);
        // addEntry passes the count before this call as the entry index, so after the increment
        // each entry's stored index equals its position in the history vector.
        iEntries++;
        objTab[iNumbEntries] = "" + iEntries;
    }

    /**
     *  How many historyentries does the tab contain.
     */
    private int getSessionTabNumbEntries(Object[] objTab) {
        // Entry count kept in the tab's string slot, in step with the history vector.
        return Integer.parseInt((String) objTab[iNumbEntries]);
    }

    /**
     *  Given an index return the corresponding entry of this tab.
     */
    private Object[] getSessionTabEntry(Object[] objTab, int Idx) {
        // Throws for an index outside the history vector. downloadFile and playCurrentVoice call
        // it with the stored selection, so the selection must point at an existing entry.
        return (Object[]) ((Vector) objTab[vHistory]).elementAt(Idx);
    }
    
    /**
     * Removes every tab except PUBLIC and SYSTEM while keeping the active index on a tab that
     * survives.
     */
    public void killPrivateTabs(){
        // The bound is re-read on each pass because deleting a tab lowers the count.
        for(int i = 0;i<getSessionTabsCount();i++){
            //delete all tabs but not PUBLIC nor SYSTEM
            if(!getSessionTabTitle(getSessionTab(i)).equals("PUBLIC") && !getSessionTabTitle(getSessionTab(i)).equals("SYSTEM")) {
                // the selector moves left off a deleted tab, as deleteSessionTab(String) does
                if (getActiveTabIndex() >= i)
                    activeTabMoveLeft();
                // The selector was moved first, so when the active tab sat at or right of i it now
                // points one tab to the left of where it was.
                deleteSessionTab(i);
                // The tab that shifted into slot i has not been checked yet, so i steps back and
                // the loop examines the same slot again.
                i--;
            }
        }
    }

    /**
     *  Create a private session tab with a given title "str_title".
     */
    private Object[] CreateNewSessionTab(String str_title) {
        // The array is allocated directly with eight slots, matching iSessionTabSize.
        Object[] objNewTab = new Object[8];

        // The id is the count plus one, taken before the tab is added, so ids run 1, 2, 3 in
        // creation order. Ids are not renumbered after a deletion.
        int iIndex = Integer.parseInt((String) QPSession[iNumbTabs]) + 1;
        objNewTab[iStrTabId] = new String("" + iIndex);
        objNewTab[iStrTabTitle] = new String(str_title);
        objNewTab[iStrTabState] = new String("0"); // iState = 0 -> active
        // The entry count, selected entry and pending movement all start at "0".
        objNewTab[iNumbEntries] = new String("0");
        objNewTab[iSelectedEntry] = new String("0");
        objNewTab[iNextSelectedEntry] = new String("0");
        objNewTab[vHistory] = new Vector();

        return objNewTab;
    }

    /**
     *  Return the title string of an existing private session tab "tab".
     */
    final String getSessionTabTitle(Object[] tab) {

        // The title doubles as the user name for private tabs and is the key every title lookup
        // uses.
        return (String) tab[iStrTabTitle];
    }

    /**
     *  Return the state of an existing private session tab "tab".
     */
    private int getSessionTabState(Object[] tab) {
        // Parses the state string. Only 0, 1 and 2 are written, and renderTabs has an icon only
        // for those.
        return Integer.parseInt((String) tab[iStrTabState]);
    }

    /**
     *  Set the state of an existing private session tab "tab".
     */
    private void setSessionTabState(Object[] tab, int iState) {
        // Stored as a string like every other tab field.
        tab[iStrTabState] = "" + iState;
    }

    /**
     *  Request that the selection moves to the next entry
     *  the next time the entries are rendered.
     */
    private void selectNextEntry(Object[] tab) {
        // movement +1, stored as string
        tab[iNextSelectedEntry] = "1";
    }

    /**
     * Records a move of -1, applied and cleared by renderEntriesOfFrequency on the next paint;
     * selectNextEntry does the same with +1.
     */
    private void selectPreviousEntry(Object[] tab){
        tab[iNextSelectedEntry] = "-1";
    }

    private int getEntrySelectionMovementOfTab(Object[] tab) {
        // Returns -1, 0 or +1, the pending move written by the select methods.
        return Integer.parseInt((String)tab[iNextSelectedEntry]);
    }

    private void resetEntrySelectionMovementOfTab(Object[] tab) {
        // Clearing the move after it is applied stops it from being applied again when the render
        // loop reaches the newly selected entry.
        tab[iNextSelectedEntry] = "0";
    }

    private int getSelectedTabEntry(Object[] tab) {
        // The index of the entry drawn at the top of the chat area. Entries before it are not
        // rendered.
        return Integer.parseInt((String) tab[iSelectedEntry]);
    }

    /**
     *  Given an entry and a tab check if the particular entry is selected right now
     */
    private boolean isSelectedEntryInTab(Object[] entry, Object[] tab) {
        // Compares the entry's stored index with the tab's selection. This matches position-based
        // selection because indices are handed out in order by addEntry.
        if (getSelectedTabEntry(tab) == getTabEntryIndex(entry)) {
            return true;
        }
        return false;
    }

    /**
     * Store the currently selected "tab entry" in the session data structure.
     */
    private void setSelectedEntryInTab(int Idx, Object[] tab) {
        // Stored as a decimal string. renderEntriesOfFrequency and the last-entry check use it,
        // and addEntry uses it for auto scrolling.
        tab[iSelectedEntry] = "" + Idx;
    }

    /**
     *  Perform the action selected in the tab menu for the active tab.
     */
    private void executeActionCode() {

        // The action always applies to the tab shown at the moment the tab menu fires.
        int iActiveTab = getActiveTabIndex();
        Object[] objActiveTab = getSessionTab(iActiveTab);
        String sUserName = getSessionTabTitle(objActiveTab);

        // The highlighted label is read back and compared with the label constants, so the order
        // of items in vTabMenu does not matter here.
        String tabMenu = (String) vTabMenu.elementAt(iTabMenuIndex);
        
        // Chat, talk, file, picture and invite all need a logged-in connection. Close tab, handled
        // below, does not.
        if (midlet.mConnection.isLoggedIn()) {
            if (tabMenu.equals(TAB_CHAT_ACTION)) {
                // On PUBLIC the message box is titled as a broadcast and the selected user is
                // cleared. In a private tab it is titled with the tab's user name.
                if(sUserName.equals("PUBLIC")){
                    midlet.get_MessageBox().setTitle(midlet.Res.get("Broadcast_Msg_Title"));
                    midlet.SetSelectedUser("");
                }else{
                    midlet.get_MessageBox().setTitle(midlet.Res.get("Private_Msg_Title") + ": " + sUserName);
                    midlet.SetSelectedUser(sUserName);
                }
                midlet.getDisplay().setCurrent(midlet.get_MessageBox());
            }
            else if (tabMenu.equals(TAB_TALK_ACTION)) {
                // Only switches the screen. Recording itself starts with the next key press, in
                // HandleScreenModeVoiceRecording.
                iScreenMode = iScreenModeVoiceRecording;
                isVoiceRecordingScreen = true;
            }
            else if (tabMenu.equals(TAB_FILE_ACTION)) {
                // When the tab title is not a known user, the file browser gets -1 as the user id.
                QPUser user = midlet.mQPUsersList.getUserByName(sUserName);
                if(user != null){
                    midlet.displayFileBrowser(QPFileBrowser.BROWSER_TYPE_ALL_FILES, user.m_ID, null);
                }else{
                    midlet.displayFileBrowser(QPFileBrowser.BROWSER_TYPE_ALL_FILES, -1, null);
                }
                U.log(this, "Opening file browser for user: "+sUserName+" ["+((user!=null)?user.m_ID:-2)+"], "
                        +"current group: "+midlet.mQPLoungeslist.m_currentGroupID);
            }
            else if (tabMenu.equals(TAB_PIC_ACTION)) { //picture menu
                // With snapshot support the two-item picture submenu opens. Without it the open
                // action runs at once, and the index is set before and after so the submenu would
                // still start on open.
                if(QPConfiguration.getInstance().isSupportingSnapshot()){
                    iMenuMode = iMenuModePicture;
                }else{
                    iPictureMenuIndex = QOpenPicAction;
                    executePictureActionCode();
                    iPictureMenuIndex = QOpenPicAction;
                }
            }
            else if (tabMenu.equals(TAB_INVITE_ACTION)) {
                // A new prefix form is built each time. It is either shown for confirmation or
                // asked to continue directly with this canvas as the next screen.
                QPPrefixForm prefixForm = new QPPrefixForm(midlet);
                if (QPConfiguration.getInstance().isPrefixToConfirm) {
                    midlet.getDisplay().setCurrent(prefixForm);
                } else {
                    prefixForm.showNext(this);
                }
            }
        }
        
        // Closing is refused on PUBLIC, even though the public tab menu never shows this item.
        if (tabMenu.equals(TAB_CLOSETAB_ACTION) && !sUserName.equals("PUBLIC")) {
            deleteSessionTab(sUserName);
        }
    }

    /**
     * Runs the picture submenu choice for the active tab. Both actions need a logged-in
     * connection.
     */
    private void executePictureActionCode() {
        int iActiveTab = getActiveTabIndex();
        Object[] objActiveTab = getSessionTab(iActiveTab);
        String sUserName = getSessionTabTitle(objActiveTab);
        
        switch(iPictureMenuIndex){
            case QOpenPicAction: 
                if (midlet.mConnection.isLoggedIn()) {
                    // The picture browser is a shared instance, so its target user id is
                    // overwritten here before it is shown: the user's id, or -1 when the tab title
                    // is not a known user.
                    QPUser user = midlet.mQPUsersList.getUserByName(sUserName);
                    if (user != null) {
                        PictureBrowser.getInstance().userId = user.m_ID;
                    } else {
                        PictureBrowser.getInstance().userId = -1;
                    }
                    midlet.getDisplay().setCurrent(PictureBrowser.getInstance());
                    U.log(this, "Opening picture browser for user: "+sUserName+" ["+((user!=null)?user.m_ID:-2)+"], "
                        +"current group: "+midlet.mQPLoungeslist.m_currentGroupID);
                }
                break;
            case QTakePicAction:
                if (midlet.mConnection.isLoggedIn()) {
                    // Only the mode changes here. showCamera builds and starts the camera player
                    // on the next paint.
                    iScreenMode = iScreenModeCamera;
                    isCameraScreen = true;
                }
                break;
        }
    }
    
    /**
     * Tokenizes a message on spaces and newlines, and emits the smiley markers "<$" and "$>" as
     * tokens of their own. For example, "hi <$ :) $>" gives hi, <$, :), $>. Without the spaces,
     * "<$:)$>" gives <$ and :)$>, because the closing marker is only recognized when a lone "$"
     * token is followed by ">".
     */
    private String[] split(String original) {
        Vector nodes = new Vector();
        String token = "";
        for (int i=0; i<original.length();i++) {
            // Separators only end the current token, so runs of spaces or newlines produce no
            // empty tokens.
            if(original.charAt(i) == '\n' || original.charAt(i) == ' '){
                if(token.length()>0){
                    nodes.addElement(token);
                    token="";
                }
            }else if (original.charAt(i) == '<' && i < original.length()-1 && original.charAt(i+1) == '$') {
                if(token.length()>0){
                    nodes.addElement(token);
                    token="";
                }
                nodes.addElement("<$");
                i++;
            }else if (original.charAt(i) == '>' && token.equals("$")){
                nodes.addElement("$>");
                token="";
            }else {
                token = token + original.charAt(i);
            }
        }
        // Flushes the last token, which has no separator after it.
        if(!token.equals(""))
            nodes.addElement(token);
        String[] result = new String[nodes.size()];
        //Load the results into the final String array
        if (nodes.size() > 0) {
            for (int loop=0; loop < nodes.size(); loop++) {
                result[loop] = (String)nodes.elementAt(loop);
            }
        }
        return result;
    }

    /**
     *  Create a new entry with the given parameters and return this entry.
     */
    private Object[] createNewEntry(String str_title, int itype, String time, String text, int colour, int idx) {

        // Type, index and colour are turned into decimal strings to match the accessors, which
        // parse them back. Title and time are stored as given.
        Object[] objNewEntry = new Object[6];
        objNewEntry[iEntryTitle] = str_title;
        objNewEntry[iEntryType] = new String("" + itype);
        objNewEntry[iEntryTime] = time;
        objNewEntry[iEntryIndex] = new String("" + idx);
        objNewEntry[iEntryColour] = new String("" + colour);
        objNewEntry[iEntryText] = new Vector();
        // Trimming first means leading or trailing whitespace never produces tokens; an all-blank
        // text yields an entry with no tokens.
        String strTrimmed = text.trim();
        String[] strTokens = split(strTrimmed);
        for (int i = 0; i < strTokens.length; i++) {
            ((Vector) objNewEntry[iEntryText]).addElement(strTokens[i]);
        }
        return objNewEntry;

    }

    private int getEntryColour(Object[] entry) {
        // Parsed back into the int that renderEntry passes to setColor.
        return Integer.parseInt((String) entry[iEntryColour]);
    }

    private String getEntryTitle(Object[] entry) {
        return (String) entry[iEntryTitle];
    }

    private String getEntryTime(Object[] entry) {
        return (String) entry[iEntryTime];
    }

    private int getEntryType(Object[] entry) {
        // Parsed type that selects the layout branch in renderEntryText and the menu mode in
        // renderEntriesOfFrequency.
        return Integer.parseInt((String) entry[iEntryType]);
    }

    private int getTabEntryIndex(Object[] entry) {
        // The entry's position in its tab, as assigned by addEntry.
        return Integer.parseInt((String) entry[iEntryIndex]);
    }

    /**
     * Returns a single entryFont line height whatever the entry holds. The fine scroll test and
     * the selected entry's background box both use this value.
     */
    private int getHeightOfEntry(Object[] entry) {
        int height = 0;
        height += entryFont.getHeight();
        return height;
    }

    /**
     *  Create the chat session for one frequency
     *  Load all icons.
     */
    public QPChatSession(XMS midlet) {
        // Labels of buttons in main menu
        MAIN_USERS_ACTION = midlet.Res.get("Users_key");
        // The label constants are read one by one from the resource bundle, and the same resources
        // key the icon lookup in DrawImageForMenutitle.
        MAIN_LOUNGES_ACTION = midlet.Res.get("Lounge_key");
        MAIN_QPORTER_ACTION = midlet.Res.get("Qporter_Key");
        MAIN_OPTIONS_ACTION = midlet.Res.get("Options_key");
        MAIN_EXIT_ACTION = midlet.Res.get("Exit_key");
        // Labels of buttons in tab menu
        TAB_CHAT_ACTION = midlet.Res.get("Send_Msg_key");
        TAB_TALK_ACTION = midlet.Res.get("Talk_key");
        TAB_INVITE_ACTION = midlet.Res.get("Invite_key");
        TAB_CLOSETAB_ACTION = midlet.Res.get("Close_tab_key");
        TAB_FILE_ACTION = midlet.Res.get("File_key");
        TAB_PIC_ACTION = midlet.Res.get("Image_key");
        
        // Also final, so it is computed from the bold system font before the try, like the labels.
        TOOLBAR_HEIGHT = systemFont.getHeight()+10;
        // The final fields above are assigned before this try because a final field must be
        // definitely assigned on every path, including the one through the catch below.
        try {
            this.midlet = midlet;
            // Placeholder id and title; paint replaces the title with the group name on each
            // normal draw.
            QPSession = CreateQPChatSession("00", "Firstfreq");

            // Create public Session Tab
            publicTab = CreateNewSessionTab("PUBLIC");
            // PUBLIC is the first tab, at index 0, and is created in the active state to match the
            // active index "0".
            addSessionTab(publicTab);

            // Order is chat, then talk when AMR encoding is supported, then file, picture, invite
            // and close. Close is always last, which lets the public tab hide it by showing one
            // item fewer.
            vTabMenu = new Vector();
            vTabMenu.addElement(TAB_CHAT_ACTION);
            if (QPConfiguration.getInstance().IS_AMR_ENCODING_SUPPORTED) {
                vTabMenu.addElement(TAB_TALK_ACTION);
            }
            vTabMenu.addElement(TAB_FILE_ACTION);
            vTabMenu.addElement(TAB_PIC_ACTION);
            vTabMenu.addElement(TAB_INVITE_ACTION);
            vTabMenu.addElement(TAB_CLOSETAB_ACTION);
            // Sets the shared static count to 6 or 5, depending on whether the talk item was
            // added.
            iNumbTabMenuItems = vTabMenu.size();
            iTabMenuIndex = 0;

            vMainMenu = new Vector();
            vMainMenu.addElement(MAIN_USERS_ACTION);
            vMainMenu.addElement(MAIN_LOUNGES_ACTION);
            vMainMenu.addElement(MAIN_QPORTER_ACTION);
            vMainMenu.addElement(MAIN_OPTIONS_ACTION);
            vMainMenu.addElement(MAIN_EXIT_ACTION);
            iMainMenuIndex = 0;
            
            // Two entries in the order of QOpenPicAction and QTakePicAction.
            vPictureMenu = new Vector();
            vPictureMenu.addElement(midlet.Res.get("Open_key"));
            vPictureMenu.addElement(midlet.Res.get("Take_pic_key"));
            iPictureMenuIndex = QOpenPicAction;

            initialize();

        } catch (Exception e) {
            // Any exception here is only logged, so fields from that point on may stay null.
            U.log(this, "ChatSession(): " + e.toString());
        }
    }

    /**
     *  Upload all necessary icons.
     */
    private void initialize() {
        // Loading resource pictures for output on the screen

        try {
            // All images load inside one try. If any one fails, the images after it stay null, and
            // the use of public_tab_activ below needs that image to have loaded.
            brand_background = Image.createImage("/icons/brand_bg.png");
            tab_bg = Image.createImage("/icons/tab.png");
            public_tab_activ = Image.createImage("/icons/globetab.png");
            public_tab_inactiv = Image.createImage("/icons/globetab_no.png");
            public_tab_blinking = Image.createImage("/icons/globetab_blink.png");
            private_tab_activ = Image.createImage("/icons/privtab.png");
            private_tab_inactiv = Image.createImage("/icons/privtab_no.png");
            private_tab_blinking = Image.createImage("/icons/privtab_blink.png");
            public_brand = Image.createImage("/icons/globe.png");

            hint_contBelow = Image.createImage("/icons/arrow_down.png");
            hint_contAbove = Image.createImage("/icons/arrow_up.png");
            hint_go_prev = Image.createImage("/icons/one_up.png");
            hint_go_next = Image.createImage("/icons/one_down.png");
            hint_ok = Image.createImage("/icons/ok.png");
            hint_close = Image.createImage("/icons/close.png");
            hint_menu = Image.createImage("/icons/hint_menu.png");

            Exit_image = Image.createImage("/icons/exit.png");
            chat_image = Image.createImage("/icons/text.png");
            Qpic_image = Image.createImage("/icons/impression.png");
            Qfile_image = Image.createImage("/icons/file_transfer.png");
            Qtalk_image = Image.createImage("/icons/voice_chat.png");
            Qinvite_image = Image.createImage("/icons/invite.png");
            QLounge_image = Image.createImage("/icons/lounge.png");
            Qporter_image = Image.createImage("/icons/status_online.png");
            QUserslist_image = Image.createImage("/icons/userlist.png");
            configure_image = Image.createImage("/icons/configure.png");

            Exit_image_inactive = Image.createImage("/icons/exit_inactive.png");
            chat_image_inactive = Image.createImage("/icons/text_inactive.png");
            Qpic_image_inactive = Image.createImage("/icons/impression_inactive.png");
            Qfile_image_inactive = Image.createImage("/icons/file_transfer_inactive.png");
            Qtalk_image_inactive = Image.createImage("/icons/voice_chat_inactive.png");
            QLounge_image_inactive = Image.createImage("/icons/lounge_inactive.png");
            QUserslist_image_inactive = Image.createImage("/icons/userlist_inactive.png");
            Qinvite_image_inactive = Image.createImage("/icons/invite_inactive.png");
            
            hint_save = Image.createImage("/icons/save.png");
            hint_takeImpr = Image.createImage("/icons/hint_takeImpr.png");

            hint_voice = Image.createImage("/icons/hint_megaphon.png");
            hint_no_voice = Image.createImage("/icons/hint_no_megaphon.png");
            
            loading_thumbnail = Image.createImage("/icons/loadingThumbnail.png");
            def_thumbnail = Image.createImage("/icons/defThumbnail.png");

            bar_voice = Image.createImage("/icons/bar.png");
            play_voice = Image.createImage("/icons/play.png");
        } catch (Exception e) {
            U.log(this, "initialize(): Fix images paths or files not found. " + e);
        }
        

        // The active public tab icon sets the tab cell size used by the whole layout.
        tabHeight = public_tab_activ.getHeight();
        tabWidth = public_tab_activ.getWidth();
        // No title and full screen mode, so the canvas owns the whole display, including the soft
        // key strip.
        setTitle(null);
        setFullScreenMode(true);
        
        // Codes and file names are both read by the keys Smiley_1 up to nbSmileys, which keeps the
        // two vectors index-aligned.
        SmileysRes.load();
        EmosRes.load();
        
        for(int i=1;i<SmileysRes.nbSmileys+1;i++){
            Smileys.addElement(SmileysRes.get("Smiley_"+i));
        }
        
        EmosRes.load();
        for(int i=1;i<EmosRes.nbSmileys+1;i++){
            Emoticons.addElement(EmosRes.get("Smiley_"+i));
        }
        
        // Cells are 50 pixels wide. A 240-pixel screen gives 4 per row and an x offset of 120 -
        // 100 = 20, which centers the grid. The grid starts 10 pixels below the brand banner.
        smileysPerRow = getWidth()/50;
        smileyXOffset = (getWidth()/2) - (smileysPerRow*25);
        smileyYOffset = brand_background.getHeight()+10;

    }

    /**
     *  Paint the screen
     */
    public void paint(Graphics g) {
        // The Graphics is stored for the render helpers, which all draw through the screen field.
        screen = g;
        U.log(this, "paint(): screenmode="+getScreenModeName(iScreenMode)+", menumode="+getMenuModeName(iMenuMode));

        // The screen mode is checked first. Only the normal screen looks at the menu mode.
        switch (iScreenMode) {
            case iScreenModeNormal:
                switch (iMenuMode) {
                    case iMenuModeNormal:
                    // An image entry uses the normal chat view. The save hint comes from
                    // renderHints.
                    case iMenuModeImage:
                    {
                        // Drawing the chat view ends any key block left over from voice playback.
                        keyblocked = false;
                        if (midlet.mConnection.isLoggedIn()) {
                            // The session title is refreshed from the connection state on every
                            // draw.
                            setSessionTitle(midlet.mQPUsersList.m_currentGroupName);
                        } else {
                            setSessionTitle("not connected");
                        }
                        renderBackground();
                        screen.fillRect(0, 0, getWidth(), getHeight());
                        renderTabs();
                        ClearSoftMenuArea();
                        // PUBLIC gets the users or lounges and menu soft keys. A private tab gets
                        // send and talk instead.
                        int iActivTabIndex = getActiveTabIndex();
                        int iTabIndex = getSessionTabIndex("PUBLIC");
                        if(iActivTabIndex == iTabIndex)
                            ShowSoftKeysMenu();
                        else
                            ShowPrivateSoftKeysMenu();
                        renderHints();
                        break;
                    }
                    // The menu modes draw only their popup. The chat view under it is not redrawn
                    // in this call.
                    case iMenuModeTabMenu:
                        renderTabMenu();
                        break;
                    case iMenuModeMainMenu:
                        renderMainMenu();
                        break;
                    case iMenuModePicture:
                        renderPictureMenu();
                        break;
                }
                break;
            case iScreenModeConnect:
                U.netlog(this, "show connecting screen");
                // The mode moves on to connecting before the thread starts, so a second paint does
                // not start a second connect thread.
                iScreenMode = iScreenModeConnecting;
                showConnectScreen();
                // The connect runs off the paint thread: wait three seconds, connect, then send
                // the start message once logged in. Any exception shows the connection-lost alert.
                // The thread registers under a fixed name and unregisters after the try, whether
                // or not it failed.
                Thread thrd = new Thread() {

                    public void run() {
                        U.netlog(this, "run(): timeout thread");
                        String threadName = "ConnectReqThread (timeout)";
                        XMS.registerThread(threadName);
                        try {
                            sleep(3000);
                            midlet.mConnection.connect();
                            if (midlet.mConnection.isLoggedIn()) {
                                midlet.SendStartMsg();
                            }
                        } catch (Exception e) {
                            U.netlog(this, "run(): " + e.toString());
                            midlet.showConnectionLostAlert();

                        }
                        XMS.unregisterThread(threadName);

                    }
                };
                thrd.start();
                break;
            case iScreenModeStatus:
                // Status, about and the emoticons selector all end any key block before drawing.
                keyblocked = false;
                showStatusScreen();
                break;
            case iScreenModeAbout:
                keyblocked = false;
                showAboutScreen();
                break;
            case iScreenModeEmoticons:
                keyblocked = false;
                showSmileysSelector();
                break;
            case iScreenModeVoiceRecording:
                // The flag is set again on every recording paint, so it is already true when the
                // screen was entered through a direct mode change.
                isVoiceRecordingScreen = true;
                showRecordVoiceScreen();
                break;
            case iScreenModeCamera:
                // Builds the camera player on the first paint only; showCamera does nothing while
                // a player exists.
                showCamera();
                break;
        }
    }

    /**
     * Clears the screen to black, then draws the tab bar background image at the top left.
     */
    private void renderBackground() {
        paintBlackBackground();
        screen.drawImage(tab_bg, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     *  Paint the top tab area.
     *
     */
    private void renderTabs() {

        // Draws one icon per tab by title and state, the stats line, the centered brand image, and
        // then the active tab's entries on top of it.
        int iActiveTab = getActiveTabIndex();
        Object[] objActiveTab = getSessionTab(iActiveTab);
        // Draw all tabs
        for (int i = 0; i < getSessionTabsCount(); i++) {

            Object[] objTab = getSessionTab(i);
            Image iCurrentImage = null;

            int iState = getSessionTabState(objTab);

            // PUBLIC uses the globe icons; every other title uses the private icons.
            if (getSessionTabTitle(objTab).equals("PUBLIC")) {
                // Select the corresponding icon for the public tab.
                switch (iState) {
                    case iStateActive:
                        iCurrentImage = public_tab_activ;
                        break; // Activ Tab
                    case iStateInactive:
                        iCurrentImage = public_tab_inactiv;
                        break; // Inavtive Tab
                    case iStateBlinking:
                        iCurrentImage = public_tab_blinking;
                        break; // Blinking Tab
                }
            } else {
                // Load images of the private tabs
                switch (iState) {
                    case iStateActive:
                        iCurrentImage = private_tab_activ;
                        break; // Activ Tab
                    case iStateInactive:
                        iCurrentImage = private_tab_inactiv;
                        break; // Inavtive Tab
                    case iStateBlinking:
                        iCurrentImage = private_tab_blinking;
                        break; // Blinking Tab
                }
            }
            // Tabs sit side by side from x = 15. With tabWidth 30, the third tab (i = 2) starts at
            // x = 75.
            screen.drawImage(iCurrentImage, 15 + tabWidth * i , 0, Graphics.TOP | Graphics.LEFT);
        }

        renderTabStatsByIdx(iActiveTab);
        // The brand image is centered on the screen before the entries, so entry text is drawn
        // over it.
        screen.drawImage(public_brand, (getWidth()/2)- (public_brand.getWidth()/2), (getHeight())/2 - (public_brand.getHeight()/2), Graphics.TOP | Graphics.LEFT);
        renderEntriesOfFrequency(iActiveTab);
    }

    /**
     *  Clear the softkey area in the bottom of the screen.
     */
    private void ClearSoftMenuArea(){
        // Fills the bottom TOOLBAR_HEIGHT pixels with black. The rectangle's height runs past the
        // bottom edge and is clipped there.
        screen.setColor(0x000000);        
        screen.fillRect(0, getHeight() - TOOLBAR_HEIGHT, getWidth(), getHeight());
    }

    /**
     *  Create softkey "menu" in the bottom of the screen.
     */
    private void ShowSoftKeysMenu(){
        // Puts the menu label centered in the right half and the users or lounges label centered
        // in the left half, then draws a line above the strip and one down the middle.
        screen.setFont(systemFont);
        screen.setColor(tabmenuSelectedTextColor);

        String stringToDraw = midlet.Res.get("Menu_key");
        // Centered in the right half: with width 240 and a label 40 pixels wide, x = 120 + (120 -
        // 40) / 2 = 160.
        int xpos = (getWidth() / 2) + ((getWidth() / 2) - screen.getFont().charsWidth(stringToDraw.toCharArray(), 0, stringToDraw.length())) / 2;
        int ypos = getHeight() - screen.getFont().getHeight();
        screen.drawString(stringToDraw, xpos, ypos, Graphics.TOP | Graphics.LEFT);

        // In voice, image and file modes the left half is left free for the hint icon that
        // renderHints draws there.
        if (iMenuMode != iMenuModeVoice && iMenuMode != iMenuModeImage && iMenuMode != iMenuModeFile) {
            // Userlist-free groups offer lounges on the left soft key instead of users, matching
            // what HandleScreenModeNormal does for that key.
            if(midlet.mQPUsersList.m_currentGroupType != QPLounge.TYPE_USERLISTFREE)
                stringToDraw = midlet.Res.get("Users_key");
            else
                stringToDraw = midlet.Res.get("Lounge_key");
            // Centered in the left half: a 40-pixel label on a 240-pixel screen starts at (120 -
            // 40) / 2 = 40.
            xpos =  (getWidth() / 2 - screen.getFont().charsWidth(stringToDraw.toCharArray(), 0, stringToDraw.length())) / 2;
            screen.drawString(stringToDraw, xpos, ypos, Graphics.TOP | Graphics.LEFT);
        }
        screen.drawLine(0, ypos - 10, getWidth(), ypos - 10);
        screen.drawLine(getWidth() / 2, ypos - 10, getWidth() / 2, getHeight());
    }

    /**
     *  Create softkey "menu" in the bottom of the private tab.
     */
    private void ShowPrivateSoftKeysMenu(){
        // Same layout as ShowSoftKeysMenu, with talk on the right and send on the left.
        screen.setFont(systemFont);
        screen.setColor(tabmenuSelectedTextColor);

        String stringToDraw = midlet.Res.get("Talk_key");
        int xpos = (getWidth() / 2) + ((getWidth() / 2) - screen.getFont().charsWidth(stringToDraw.toCharArray(), 0, stringToDraw.length())) / 2;
        int ypos = getHeight() - screen.getFont().getHeight();
        // The talk label is shown only when AMR encoding is supported, the same condition under
        // which the right soft key starts recording.
        if (QPConfiguration.getInstance().IS_AMR_ENCODING_SUPPORTED) {
            screen.drawString(stringToDraw, xpos, ypos, Graphics.TOP | Graphics.LEFT);
        }

        if (iMenuMode != iMenuModeVoice && iMenuMode != iMenuModeImage && iMenuMode != iMenuModeFile) {
            stringToDraw = midlet.Res.get("Send_Msg_key");
            xpos =  (getWidth() / 2 - screen.getFont().charsWidth(stringToDraw.toCharArray(), 0, stringToDraw.length())) / 2;
            screen.drawString(stringToDraw, xpos, ypos, Graphics.TOP | Graphics.LEFT);
        }
        screen.drawLine(0, ypos - 10, getWidth(), ypos - 10);
        screen.drawLine(getWidth() / 2, ypos - 10, getWidth() / 2, getHeight());
    }

    /**
     *  Show Additional Information in one line by specifying the index for the
     *  tab we want to show.
     */
    private void renderTabStatsByIdx(int idx) {
        
        
        // Draws "group(title)" centered just below the tabs, in a fixed pink colour.
        screen.setFont(statsFont);
        screen.setColor(0xFF80FF);

        String stringToDraw = getSessionTabTitle(getSessionTab(idx));
        // Long titles are cut to six characters: "Somebody" shows as "Somebo".
        if(stringToDraw.length()>6)
             stringToDraw = stringToDraw.substring(0,6);
        stringToDraw = midlet.mQPUsersList.m_currentGroupName + "(" + stringToDraw + ")";
        // Centered: x = (screen width - text width) / 2.
        screen.drawString(stringToDraw, (getWidth() - screen.getFont().charsWidth(stringToDraw.toCharArray(), 0, stringToDraw.length())) / 2, tabHeight, Graphics.TOP | Graphics.LEFT);


    }

    /**
     *  Render the history entries of the tab with the given index.
     */
    private void renderEntriesOfFrequency(int tabnumber) {
        //--------- Variables
        int yPos = tabHeight * 2;
        int yStart = yPos;
        Object[] objEntryToDisplay;
        //--------- Find Names Tab
        Object[] objSessionTab = getSessionTab(tabnumber);
        String strTitle = getSessionTabTitle(objSessionTab);

        // The tab's history vector is read directly; its size is used instead of the stored count
        // string.
        Vector entrysToDisplay = (Vector) objSessionTab[vHistory];
        int iNumberEntries = entrysToDisplay.size();

        // An empty tab draws nothing and leaves any pending selection move in place.
        if (iNumberEntries == 0) {
            return;
        }
        // Two passes follow. The first applies the pending selection move; the second draws from
        // the selected entry down. Entries above the selection are never drawn, so the selected
        // entry is always at the top.
        boolean comingFromBelow = false;
        // How do entries move over the screen
        int iEntry = getSelectedTabEntry(objSessionTab);
        // Only the currently selected entry can match inside this loop. Because the move is
        // cleared as soon as it is applied, it is not applied again when the loop reaches the
        // newly selected entry.
        for (int i = iEntry; i < iNumberEntries; i++) {

            objEntryToDisplay = (Object[]) entrysToDisplay.elementAt(i);
            if (isSelectedEntryInTab(objEntryToDisplay, objSessionTab)) {
                // Does it also "move" to the selected element
                int iSelectMovement = Integer.parseInt((String) objSessionTab[iNextSelectedEntry]);
                // Clamping example: with 5 entries and entry 4 selected, +1 gives 5, which is
                // clamped back to 4; -1 from entry 0 gives -1, which is clamped to 0.
                if (iSelectMovement != 0) {
                    // Where will the "next" element be in the list
                    int newPos = i + iSelectMovement;
                    // Keep the new position inside the list
                    if(newPos<0)newPos = 0;
                    if (newPos >= iNumberEntries) {
                        newPos = iNumberEntries - 1;
                    }
                    // Upwards movement? Used to prevent fine scrolling
                    if(newPos<i)comingFromBelow = true;
                    // Move element IF new position is withing bounds
                    if (newPos >= 0 && newPos < iNumberEntries) {
                        setSelectedEntryInTab(newPos, objSessionTab);
                        iEntry = newPos;
                    }
                    // Any selection change starts the new entry without a fine scroll offset.
                    fineScrollOffset = 0;
                    // Set selection movement to "current"
                    resetEntrySelectionMovementOfTab(objSessionTab);
                }
            }
        }
        //--------- Find Entries

        boolean show = false;
        // The drawing pass starts at the possibly updated selection and stops once the y position
        // passes the top of the soft key strip.
        for (int i = iEntry; i < iNumberEntries; i++) {
            objEntryToDisplay = (Object[]) entrysToDisplay.elementAt(i);
// Show the entry differently if the displayed entry is selected
            if (isSelectedEntryInTab(objEntryToDisplay, objSessionTab)) {
                 show = true;
                // Fine scrolling might happen if an entry is too high for the screen
                // Also make sure the menu movement hint is not a fine scroll hint
                if(getHeightOfEntry(objEntryToDisplay)+entryFont.getHeight()*2+tabHeight*2-fineScrollOffset>getHeight() && iMenuMode!=iMenuModeTabMenu){
                    // As soon as screen is exceeded, store mode, change mode
                    iLastMenuMode = iMenuMode;
                    iMenuMode = iMenuModeFineScroll;
                    continueBelow = 1;
                    continueAbove = 0;
                    if(comingFromBelow){
                        // Coming from below, start at the bottom of the entry
                        fineScrollOffset = getHeightOfEntry(objEntryToDisplay)-getHeight()+entryFont.getHeight()+tabHeight*2;
                        continueBelow = 0;
                    }
                    if(fineScrollOffset>0)continueAbove = 1;

                }else{
                    // Make sure the mode stays right
                    if(iMenuMode==iMenuModeFineScroll){
                        iLastMenuMode = iMenuMode;
                        iMenuMode = iMenuModeNormal;
                        continueBelow = 0;
                    // Unless the user switched to menus during fine scrolling
                    }else if(iMenuMode!=iMenuModeTabMenu && iLastMenuMode!=iMenuModeNormal){
                        continueAbove = 0;
                    }
// CASE: Selected entry requires a view related to its type
                    int EntryType = getEntryType(objEntryToDisplay);

                    switch (EntryType) {
                        case iMsgTypeText:
                            iMenuMode = iMenuModeNormal;
                            break;
                        case iMsgTypeVoice:
                            // Voice mode is not entered while the recording screen is showing.
                            if(iMenuMode!=iMenuModeTabMenu && iMenuMode!=iMenuModeMainMenu && iScreenMode!=iScreenModeVoiceRecording){
                                iLastMenuMode = iMenuMode;
                                iMenuMode = iMenuModeVoice;
                            }
                            break;
                        case iMsgTypeImage:
                            if(iMenuMode!=iMenuModeTabMenu && iMenuMode!=iMenuModeMainMenu && iMenuMode!=iMenuModePicture){
                                iLastMenuMode = iMenuMode;
                                iMenuMode = iMenuModeImage;
                            }
                            break;
                        case iMsgTypeFile:
                            if(iMenuMode!=iMenuModeTabMenu && iMenuMode!=iMenuModeMainMenu && iMenuMode!=iMenuModePicture){
                                iLastMenuMode = iMenuMode;
                                iMenuMode = iMenuModeFile;
                            }
                            break;
                        case iMsgTypeGigaIcon:
                            iMenuMode = iMenuModeNormal;
                            break;
                        default:
                            break;
                    }
                }
// Show entry background
                screen.setColor(0x000000);
                // Two black boxes offset by a few pixels form the selected entry's background,
                // sized from getHeightOfEntry less the fine scroll offset.
                screen.fillRoundRect(3,yPos+systemFont.getHeight()+3,getWidth(),getHeightOfEntry(objEntryToDisplay)-3-fineScrollOffset,0,0);
                screen.setColor(0x000000);
                screen.fillRoundRect(0,yPos+systemFont.getHeight(),getWidth()-2,getHeightOfEntry(objEntryToDisplay)-2-fineScrollOffset,0,0);
            }
            // Every entry from the selection down is drawn, not only the selected one.
            show=true;
            if (show) {
                // Show the entry with title and time
                yPos = renderEntry(objEntryToDisplay, yPos);
            }
            // Stops once the last entry drawn ended inside the soft key strip.
            if (yPos > getHeight()-TOOLBAR_HEIGHT) {
                break;
            }
        }
        int iLastElement = iNumberEntries-1;
        Object[] objLastEntry = (Object[]) (entrysToDisplay.elementAt(iLastElement));
        // While disconnected, if the newest entry has the system title and there is room below,
        // that entry becomes the selection and a red line marks the end of the drawn text.
        if(!midlet.mConnection.isConnected() && midlet.Res.get("System_key").equals(objLastEntry[iEntryTitle]) && yPos<getHeight()-TOOLBAR_HEIGHT){
            setSelectedEntryInTab(iLastElement, objSessionTab);
            screen.setColor(0xff0000);
            screen.drawLine(0,yPos,getWidth(),yPos);
        }
    }

    /**
     *  Show a single entry at position "ypos" which as an Alias and an Time associated with it
     */
    private int renderEntry(Object[] entry, int yPos) {
        // The entry is skipped when two header lines plus the soft key strip would not fit below
        // yPos. yPos is returned unchanged, so the later entries in the same pass are skipped too.
        if (yPos + TOOLBAR_HEIGHT + 2*systemFont.getHeight() > getHeight()) {
            return yPos;
        }
        // pos[0] is the y cursor and pos[1] the x cursor. An array is used so renderEntryText can
        // hand back both.
        int[] pos = new int[2];
        pos[0] = yPos;
        pos[1] = 0;
// Write Title and Time of entry on the top
        screen.setColor(getEntryColour(entry));
        screen.setFont(systemFont);
        screen.drawString(getEntryTitle(entry), 3, pos[0], Graphics.TOP | Graphics.LEFT);
        // The time is drawn right-aligned at the screen's right edge.
        screen.drawString(getEntryTime(entry), getWidth() - systemFont.charsWidth(getEntryTime(entry).toCharArray(), 0, getEntryTime(entry).length()), yPos, Graphics.TOP | Graphics.LEFT);
        pos[0] += systemFont.getHeight();
        // A rule under the header separates it from the text.
        screen.drawLine(0, pos[0], getWidth(), pos[0]);
        pos = renderEntryText(entry, pos);
        // Leaves half a system-font line of gap before the next entry.
        return pos[0]+=systemFont.getHeight()/2;
    }

    /**
     * Flows the entry's tokens across the clip width. Each word is followed by one space width. A
     * line's height is the font height, or the tallest smiley drawn on that line. Lines above the
     * fine scroll offset are laid out but not drawn; drawn lines are shifted up by the offset.
     */
    private int[] renderEntryText(Object[] entry, int[] pos) {
        int yStart = pos[0];
        Image imageToDraw = null;
// setEntryFont
        screen.setFont(entryFont);
// Find the entry type (Text, File, ...)

        int EntryType = getEntryType(entry);
// LAYOUT STUFF
        int iHight = getHeight()-TOOLBAR_HEIGHT;
        int iEntry = 0; // loop counter
        String strEntryText = ""; // Text of one token
        int iTotalNumbEntries = ((Vector) entry[iEntryText]).size(); // Number of entries in total

// Store length of a token and its width in pixel
        int iEntryLength = 0;
        int iEntryTextSize = 0;
// Character dimensions of the entry font
        int iCharWidth = entryFont.charWidth('A');
        int iSpaceWidth = entryFont.charWidth(' ');
        int iCharHeight = entryFont.getHeight();
// How wide is the screen for layouting
        int iScreenWidth = screen.getClipWidth();
// Start vertical Space, which is a entryheight per line
        int iVertSpace = iCharHeight;
// Start width by the width of the entire screen
        int iRestEntrySize = iScreenWidth;

// HANDLE ENTIRE ENTRY BY TYPE
        switch (EntryType) {
// In normal text mode display all entrys as single token
            case iMsgTypeText:
            case iMsgTypeVoice:

// Loop throw the list containing all tokens that build a message
                while (pos[0] < iHight && iEntry < iTotalNumbEntries) {
// Get one token and save its value
                    strEntryText = (String) ((Vector) entry[iEntryText]).elementAt(iEntry);
// Skip empty token
                    if (strEntryText.equals("")) {
                        iEntry++;
                        continue;
                    }
// Check for smiley token
                    if(strEntryText.equals("<$") && iEntry<((Vector) entry[iEntryText]).size()-2){
                        String strEntryText1 = (String) ((Vector) entry[iEntryText]).elementAt(iEntry+2);
                        if(strEntryText1.equals("$>")){
                            iEntry++;
                            //The smiley itself
                            String strSmiley = (String) ((Vector) entry[iEntryText]).elementAt(iEntry);
                            // An unknown code maps to the fallback image file name from
                            // getSmileyPathByCode.
                            strSmiley = "/icons/emots/" + getSmileyPathByCode(strSmiley);
                            try{
                                imageToDraw = Image.createImage(strSmiley);
                            }catch(IOException ex){
                                ex.printStackTrace();
                            }
                            int iImgWidth = imageToDraw.getWidth(); // Width of Image
                            int iImgHeight = imageToDraw.getHeight(); // Height of Image
                            // Make sure to create a new line if image is too large
                            if(iImgWidth>=iRestEntrySize){
                                iRestEntrySize = iScreenWidth;
                                pos[0] += iVertSpace;
                                pos[1] = 0;
                            }
                            // Make sure the space needed for text is recalculated
                            if(iImgHeight>iVertSpace){
                                // A tall smiley raises the current line's height, so the next line
                                // break moves down by the image height.
                                iVertSpace = iImgHeight;
                            }
                            // Draw if inside chat area
                            if(pos[0]>=yStart+fineScrollOffset){
                                screen.drawImage(imageToDraw, pos[1], pos[0]-fineScrollOffset+2, Graphics.TOP | Graphics.LEFT);
                                // Put cursor to after image
                                pos[1] += iImgWidth;
                                iRestEntrySize = iScreenWidth - pos[1];
                                if(iRestEntrySize<=0){
                                    iRestEntrySize = iScreenWidth;
                                    pos[0] += iVertSpace;
                                    pos[1] = 0;
                                    iVertSpace = iCharHeight;
                                }
                            }
                            // With the continue below, the index moves from the code past the
                            // closing marker, three positions in all from "<$".
                            iEntry = iEntry +2;
                            continue;
                        }
                    }
// Determine the length of the token and how many screen units it takes
                    iEntryTextSize = screen.getFont().stringWidth(strEntryText);
                    iEntryLength = strEntryText.length();
// Skip single tokens with zero length
                    if (iEntryLength > 0) {
// If the token fits on a line but not in the rest of this one, go to a new line
                        if (iEntryTextSize <= iScreenWidth && iEntryTextSize > iRestEntrySize) {
                            iRestEntrySize = iScreenWidth;
                            pos[0] += iVertSpace;
                            iVertSpace = iCharHeight;
                            pos[1] = 0;
                        }
                        // Pieces of a token
                        int posTemp = 0;
                        String strEntryTemp = "";
// If the token is too large, break it over several lines
                        while(iEntryTextSize>iRestEntrySize){
// Determine the size of individual chars one by one
                            while(screen.getFont().stringWidth(strEntryTemp+strEntryText.charAt(posTemp)) <= iRestEntrySize){
                                strEntryTemp = strEntryTemp + strEntryText.charAt(posTemp);
                                posTemp ++;
                            }
                            // Split pieces are drawn without the fine scroll visibility test used
                            // for whole words.
                            screen.drawString(strEntryTemp,pos[1],pos[0]-fineScrollOffset+3,Graphics.TOP | Graphics.LEFT);
                            iRestEntrySize = iScreenWidth;
                            pos[0] += iVertSpace;
                            pos[1] = 0;
                            iVertSpace = iCharHeight;
// Cut off the drawn part and continue with the rest
                            strEntryText = strEntryText.substring(posTemp);
                            iEntryTextSize = screen.getFont().stringWidth(strEntryText);
                            posTemp = 0;
                            strEntryTemp = "";
                        }
// Draw single word if inside chat area
                        if(pos[0]>=yStart+fineScrollOffset){
                            screen.drawString(strEntryText,pos[1],pos[0]-fineScrollOffset+3,Graphics.TOP | Graphics.LEFT);
                // Put cursor to after text
                            pos[1] += iEntryTextSize+iSpaceWidth;
                            // The space left is recomputed. When the line is full, the cursor
                            // wraps and the line height goes back to one font line.
                            iRestEntrySize = iScreenWidth - pos[1];
                            if(iRestEntrySize<=0){
                                iRestEntrySize = iScreenWidth;
                                pos[0] += iVertSpace;
                                pos[1] = 0;
                                iVertSpace = iCharHeight;
                            }
                        }
                    }
// Loop to next token
                    iEntry++;

                }
                // Moves below the last line so the caller's next entry starts on a fresh row.
                pos[0] += iVertSpace;
                break;
            case iMsgTypeImage:
                // The tokens are joined with single spaces to rebuild the file id. Runs of
                // whitespace in the original text therefore become one space.
                Vector words = (Vector) entry[iEntryText];
                StringBuffer fileIdBuf = new StringBuffer();
                for (int i = 0; i < words.size(); i++) {
                    fileIdBuf.append((String)words.elementAt(i));
                    if (i + 1 < words.size()) {
                        fileIdBuf.append(" ");
                    }
                }
                String fileId = fileIdBuf.toString();
                // Once the file is downloaded the menu mode goes back to normal, which hides the
                // save hint.
                if (QPFileInfo.isFileDownloaded(fileId)) {
                    iMenuMode = iMenuModeNormal;
                }
                // Load the thumbnail, or show the loading image
                String thumbFilename = QPFileInfo.getFileThumbname(fileId);
                Image iNewImage = loading_thumbnail;
                if (thumbFilename != null) {
                    byte[] mPngImage = U.fileToBinaryAray(thumbFilename);
                    if (mPngImage != null) {
                        iNewImage = Image.createImage(mPngImage, 0, mPngImage.length);
                    }
                }
                Image thumbToDraw = U.scaleImage(iNewImage, 80);
                // The thumbnail is centered horizontally and drawn one pixel below the header. Its
                // height plus one advances the y cursor.
                pos[1] = (getWidth()/2) - (thumbToDraw.getWidth()/2); // Center the image
                if(pos[0]+1>=yStart+fineScrollOffset){
                    screen.drawImage(thumbToDraw, pos[1], pos[0]+1-fineScrollOffset, Graphics.TOP | Graphics.LEFT);
                }
                pos[1] = 0;
                pos[0] += thumbToDraw.getHeight()+1;
                break;
            case iMsgTypeFile:
                // File entries rebuild their id the same way as image entries.
                words = (Vector) entry[iEntryText];
                fileIdBuf = new StringBuffer();
                for (int i = 0; i < words.size(); i++) {
                    fileIdBuf.append((String)words.elementAt(i));
                    if (i + 1 < words.size()) {
                        fileIdBuf.append(" ");
                    }
                }
                fileId = fileIdBuf.toString();
                if (QPFileInfo.isFileDownloaded(fileId)) {
                    iMenuMode = iMenuModeNormal;
                }
                String filename = QPFileInfo.getFileFilename(fileId);
                // Integer division rounds down: 5000 bytes shows as 4 kB.
                int filesize = (QPFileInfo.getFileFilesize(fileId) / 1024);
                // The display text goes through split, so a file name containing spaces is wrapped
                // word by word.
                String[] textToDisplay = split(filename + " [" + filesize + " kB]");
                
                iTotalNumbEntries = textToDisplay.length;
                while (pos[0] < iHight && iEntry < iTotalNumbEntries) {
                    // Get one token and save its value
                    strEntryText = textToDisplay[iEntry];
                    // Skip blank token
                    if (strEntryText.equals("")) {
                        iEntry++;
                        continue;
                    }
                    // Determine the length of the token and how many screen units it takes
                    iEntryLength = strEntryText.length();
                    // Skip single tokens with zero length
                    if (iEntryLength > 0) {
                        // If the token does not fit in the rest of the line, go to a new line
                        if (iEntryLength * iCharWidth >= iRestEntrySize) {
                            iRestEntrySize = iScreenWidth;
                            pos[0] += iVertSpace;
                            pos[1] = 0;
                        }
                        if(pos[0]>=yStart+fineScrollOffset){
                            screen.drawString(strEntryText, pos[1], pos[0]-fineScrollOffset+3, Graphics.TOP | Graphics.LEFT);
                            // Put cursor to after text
                            pos[1] += iEntryLength * iCharWidth;
                            iRestEntrySize = iScreenWidth - pos[1];
                            if(iRestEntrySize<=0){
                                iRestEntrySize = iScreenWidth;
                                pos[0] += iVertSpace;
                                pos[1] = 0;
                            }
                        }
                    }
                // Loop to next token
                    iEntry++;
                }
                pos[0] += iVertSpace;
                break;
        }
        
        return pos;
    }

    private void renderHints() {
// If ScrollBelow or ScrollAbove is active, write an indication on the right side
        if(continueBelow!=0){
            screen.drawImage(hint_contBelow, (getWidth() - hint_contBelow.getWidth()), (getHeight() / 2) + hint_contBelow.getHeight() +2, Graphics.TOP | Graphics.LEFT);
        }
        if(continueAbove!=0){
            // The up arrow is placed using the down arrow's width, so both arrows line up on the
            // same right edge.
            screen.drawImage(hint_contAbove, (getWidth() - hint_contBelow.getWidth()), (getHeight() / 2) - hint_contBelow.getHeight() -2, Graphics.TOP | Graphics.LEFT);
        }
        // When fine scrolling, show the hint
        if(iMenuMode==iMenuModeFineScroll){
            screen.drawImage(hint_go_next, 0, (getHeight() - hint_go_next.getHeight()), Graphics.TOP | Graphics.LEFT);
            screen.drawImage(hint_go_prev, (getWidth() - hint_go_prev.getWidth()), (getHeight() - hint_go_prev.getHeight()), Graphics.TOP | Graphics.LEFT);
        }
        if (iMenuMode == iMenuModeVoice) {
            // Voice entries show a playable or a not-playable hint, depending on AMR file support.
            if(QPConfiguration.getInstance().IS_AMR_FILE_SUPPORTED){
                screen.drawImage(hint_voice, (getWidth()/4)-(hint_voice.getWidth()/2), (getHeight()-hint_voice.getHeight()), Graphics.TOP | Graphics.LEFT);
            }else{
                screen.drawImage(hint_no_voice, (getWidth()/4)-(hint_voice.getWidth()/2), (getHeight()-hint_voice.getHeight()), Graphics.TOP | Graphics.LEFT);
            }
        }
        if(iMenuMode == iMenuModeImage || iMenuMode == iMenuModeFile){
            screen.drawImage(hint_save, (getWidth()/4)-(hint_save.getWidth()/2), (getHeight()-hint_save.getHeight()), Graphics.TOP | Graphics.LEFT);
        }
        //menu hint
        if (!isVoiceKeyPressed && showMenuHint) {
            screen.drawImage(hint_menu, (getWidth()/2)-(hint_menu.getWidth()/2), getHeight()-hint_menu.getHeight()-5-TOOLBAR_HEIGHT, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the popup for the tab menu, centered above the soft key strip.
     */
    private void renderTabMenu() {

        int iActiveTabMenuItems = 0;
        int iActiveTab = getActiveTabIndex();
        Object[] objActiveTab = getSessionTab(iActiveTab);
        String strTabTitle = getSessionTabTitle(objActiveTab);

        // PUBLIC shows one item fewer, which drops the last item, close tab.
        if (strTabTitle.equals("PUBLIC")) {
            iActiveTabMenuItems = iNumbTabMenuItems - 1;
        } else {
            iActiveTabMenuItems = iNumbTabMenuItems;
        }

        int iImageWidth = Exit_image.getWidth();

        int tabmenuHeight = iActiveTabMenuItems * tabmenuFont.getHeight();
        // The width is taken from the close tab label, not from the widest label, plus the icon
        // width and 7 pixels of padding.
        int tabmenuWidth = tabmenuFont.charsWidth(midlet.Res.get("Close_tab_key").toCharArray(), 0, midlet.Res.get("Close_tab_key").length());

        tabmenuWidth += 3 + iImageWidth + 1 + 3;

        tabmenuHeight += 4;
        // Example at 240 pixels wide with 5 items, a font height of 14 and a popup 83 wide: height
        // = 5 * 14 + 4 = 74, x = 120 - 41 = 79, y = height - 74 - TOOLBAR_HEIGHT.
        int xCursor = (getWidth() / 2) - (tabmenuWidth / 2);
        int yCursor = getHeight() - tabmenuHeight - TOOLBAR_HEIGHT;


        // draw menu background
        screen.setColor(tabmenuBgColor);
        screen.fillRoundRect(xCursor, yCursor, tabmenuWidth, tabmenuHeight, 7, 7);
        // draw menu border
        screen.setColor(tabmenuColor);
        screen.drawRoundRect(xCursor, yCursor, tabmenuWidth - 1, tabmenuHeight - 1, 7, 7);
        // draw selectionbar
        screen.setColor(tabmenuSelectedColor);
        // The highlight bar sits one font line per index below the popup's top padding.
        screen.fillRoundRect(xCursor + 2, yCursor + 2 + (iTabMenuIndex * tabmenuFont.getHeight()), tabmenuWidth - 2 - 2, tabmenuFont.getHeight(), 2, 2);
        xCursor += 3;
        yCursor += 2;
        // draw menutitles
        screen.setFont(tabmenuFont);
        screen.setColor(tabmenuSelectedTextColor);
        for (int i = 0; i < iActiveTabMenuItems; i++) {
            String StrMenuTitle = (String) vTabMenu.elementAt(i);
            DrawImageForMenutitle(StrMenuTitle, xCursor, yCursor);

            screen.drawString(StrMenuTitle, xCursor + iImageWidth + 1, yCursor, Graphics.TOP | Graphics.LEFT);
            yCursor += screen.getFont().getHeight();
        }

    }
    
    /**
     * Same layout as renderTabMenu for the two picture items. The width comes from the take
     * picture label, and the popup is shifted right by half an icon width.
     */
    private void renderPictureMenu() {
        U.log(this, "renderPictureMenu");
        int iPicMenuItems = vPictureMenu.size();

        int iImageWidth = Exit_image.getWidth();

        int picmenuHeight = iPicMenuItems * tabmenuFont.getHeight();
        int picmenuWidth = tabmenuFont.charsWidth(midlet.Res.get("Take_pic_key").toCharArray(), 0, midlet.Res.get("Take_pic_key").length());

        picmenuWidth += 3 + iImageWidth + 1 + 3;

        picmenuHeight += 4;
        int xCursor = (getWidth() / 2) - (picmenuWidth / 2)+iImageWidth/2;
        int yCursor = getHeight() - picmenuHeight - TOOLBAR_HEIGHT;


        // draw menu background
        screen.setColor(tabmenuBgColor);
        screen.fillRoundRect(xCursor, yCursor, picmenuWidth, picmenuHeight, 7, 7);
        // draw menu border
        screen.setColor(tabmenuColor);
        screen.drawRoundRect(xCursor, yCursor, picmenuWidth - 1, picmenuHeight - 1, 7, 7);
        // draw selectionbar
        screen.setColor(tabmenuSelectedColor);
        screen.fillRoundRect(xCursor + 2, yCursor + 2 + (iPictureMenuIndex * tabmenuFont.getHeight()), picmenuWidth - 2 - 2, tabmenuFont.getHeight(), 2, 2);
        xCursor += 3;
        yCursor += 2;
        // draw menutitles
        screen.setFont(tabmenuFont);
        screen.setColor(tabmenuSelectedTextColor);
        for (int i = 0; i < iPicMenuItems; i++) {
            String StrMenuTitle = (String) vPictureMenu.elementAt(i);
            DrawImageForMenutitle(StrMenuTitle, xCursor, yCursor);

            screen.drawString(StrMenuTitle, xCursor + iImageWidth + 1, yCursor, Graphics.TOP | Graphics.LEFT);
            yCursor += screen.getFont().getHeight();
        }

    }
    
    /**
     * Picks each item's icon by comparing its label with the resource texts. Logged in, the active
     * icons are used; logged out, mostly the inactive ones. A label that matches no key gets no
     * icon.
     */
    private void DrawImageForMenutitle(String StrMenuTitle, int xCursor, int yCursor) {
        
        if(midlet.mConnection.isLoggedIn()){

                if (StrMenuTitle.compareTo(midlet.Res.get("Send_Msg_key")) == 0) {
                    screen.drawImage(chat_image, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);

                } else if (StrMenuTitle.compareTo(midlet.Res.get("Users_key")) == 0) {
                    screen.drawImage(QUserslist_image, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);

                } else if (StrMenuTitle.compareTo(midlet.Res.get("Image_key")) == 0 || StrMenuTitle.compareTo(midlet.Res.get("QpicSetting_key")) == 0) {
                    screen.drawImage(Qpic_image, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);

                } else if (StrMenuTitle.compareTo(midlet.Res.get("File_key")) == 0) {
                    screen.drawImage(Qfile_image, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);
                
                } else if (StrMenuTitle.compareTo(midlet.Res.get("File_key")) == 0){
                    screen.drawImage(Qfile_image, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);
                
                }else if (StrMenuTitle.compareTo(midlet.Res.get("Lounge_key")) == 0){
                    screen.drawImage(QLounge_image, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);
                    
                } else if (StrMenuTitle.compareTo(midlet.Res.get("Qporter_Key")) == 0) {
                    screen.drawImage(Qporter_image, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);
                    
                } else if (StrMenuTitle.compareTo(midlet.Res.get("Options_key")) == 0) {
                    screen.drawImage(configure_image, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);
               
                }else if (StrMenuTitle.compareTo(midlet.Res.get("Talk_key")) == 0){
                    screen.drawImage(Qtalk_image, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);
                    
                } else if (StrMenuTitle.compareTo(midlet.Res.get("Exit_key")) == 0) {
                    screen.drawImage(Exit_image, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);

                } else if (StrMenuTitle.compareTo(midlet.Res.get("Invite_key")) == 0) {
                    screen.drawImage(Qinvite_image, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);

                } else if (StrMenuTitle.compareTo(midlet.Res.get("Close_tab_key")) == 0) {

                    // On the public tab the close item's icon is drawn inactive, since closing
                    // PUBLIC is refused.
                    int iTabIndex = getSessionTabIndex("PUBLIC");
                    int iActiveTabIndex = getActiveTabIndex();
                    if (iTabIndex == iActiveTabIndex) {
                        screen.drawImage(Exit_image_inactive, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);
                    }else {
                        screen.drawImage(Exit_image, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);
                    }

                }
            
        }else{
                if (StrMenuTitle.compareTo(midlet.Res.get("Send_Msg_key")) == 0) {
                    screen.drawImage(chat_image_inactive, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);

                } else if (StrMenuTitle.compareTo(midlet.Res.get("Users_key")) == 0) {
                    screen.drawImage(QUserslist_image_inactive, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);

                } else if (StrMenuTitle.compareTo(midlet.Res.get("Image_key")) == 0 || StrMenuTitle.compareTo(midlet.Res.get("QpicSetting_key")) == 0) {
                    screen.drawImage(Qpic_image, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);

                } else if (StrMenuTitle.compareTo(midlet.Res.get("File_key")) == 0) {
                    screen.drawImage(Qfile_image_inactive, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);
                    
                 }else if (StrMenuTitle.compareTo(midlet.Res.get("Lounge_key")) == 0){
                    screen.drawImage(QLounge_image_inactive, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);
                    
                } else if (StrMenuTitle.compareTo(midlet.Res.get("Qporter_Key")) == 0) {
                    screen.drawImage(Qporter_image, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);
                    
                } else if (StrMenuTitle.compareTo(midlet.Res.get("Options_key")) == 0) {
                    screen.drawImage(configure_image, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);
               
                }else if (StrMenuTitle.compareTo(midlet.Res.get("Talk_key")) == 0){
                    screen.drawImage(Qtalk_image_inactive, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);
                    
                } else if (StrMenuTitle.compareTo(midlet.Res.get("Exit_key")) == 0) {
                    screen.drawImage(Exit_image_inactive, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);

                } else if (StrMenuTitle.compareTo(midlet.Res.get("Invite_key")) == 0) {
                    screen.drawImage(Qinvite_image_inactive, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);

                } else if (StrMenuTitle.compareTo(midlet.Res.get("Close_tab_key")) == 0) {
                    screen.drawImage(Exit_image_inactive, xCursor, yCursor, Graphics.TOP | Graphics.LEFT);

                }
            
        }
        
    }


    /**
     * Adjusts vMainMenu during painting. For group type 3 the Users item at index 0 is removed
     * once; for other types it is put back once. Size 5 serves as the marker for which state the
     * menu is in.
     */
    private void renderMainMenu() {

if(midlet.mQPUsersList.m_currentGroupType== 3){
    if(vMainMenu.size()==5){
    vMainMenu.removeElementAt(0);
    }
}else{
    if(vMainMenu.size()!=5){
    vMainMenu.insertElementAt(midlet.Res.get("Users_key"),0);
 }
}
        // The item count comes from the vector after that adjustment. The key handler's wrap
        // counts must agree with it.
        int iActiveMenuItems = vMainMenu.size();
        int iImageWidth = Exit_image.getWidth();
        int tabmenuHeight = iActiveMenuItems * tabmenuFont.getHeight();
        // The width is based on the Qporter label plus the icon and padding.
        int tabmenuWidth = tabmenuFont.charsWidth(midlet.Res.get("Qporter_Key").toCharArray(), 0, midlet.Res.get("Qporter_Key").length());
        tabmenuWidth += 3 + iImageWidth + 1 + 3;
        tabmenuHeight += 4;

        int xCursor = (getWidth() / 2) + (getWidth() / 6);
        int yCursor = getHeight() - tabmenuHeight - TOOLBAR_HEIGHT;

        // Narrow popups are widened to a third of the screen and start at width/2 + width/6. At
        // 240 pixels that is 80 wide at x = 160, ending at the right edge. Wider popups are
        // right-aligned.
        if (tabmenuWidth < getWidth() / 3) {
            tabmenuWidth = getWidth() / 3;
        } else {
            xCursor = getWidth() - (tabmenuWidth);
        }


        // draw menu background
        screen.setColor(tabmenuBgColor);
        screen.fillRoundRect(xCursor, yCursor, tabmenuWidth, tabmenuHeight, 7, 7);
        // draw menu border
        screen.setColor(tabmenuColor);
        screen.drawRoundRect(xCursor, yCursor, tabmenuWidth - 1, tabmenuHeight - 1, 7, 7);
        // draw selectionbar
        screen.setColor(tabmenuSelectedColor);
        screen.fillRoundRect(xCursor + 2, yCursor + 2 + (iMainMenuIndex * tabmenuFont.getHeight()), tabmenuWidth - 2 - 2, tabmenuFont.getHeight(), 2, 2);
        xCursor += 3;
        yCursor += 2;
        // draw menutitles
        screen.setFont(tabmenuFont);
        screen.setColor(tabmenuSelectedTextColor);
        for (int i = 0; i < iActiveMenuItems; i++) {
            String menutitle = (String) vMainMenu.elementAt(i);
            DrawImageForMenutitle(menutitle, xCursor, yCursor);
            screen.drawString(menutitle, xCursor + iImageWidth + 1, yCursor, Graphics.TOP | Graphics.LEFT);

            yCursor += screen.getFont().getHeight();
        }

    }

    private void ExceuteMainMenuCommand() {
        // Looks up the highlighted label and runs the matching action.
        String menuItemName = (String) vMainMenu.elementAt(iMainMenuIndex);

        if (menuItemName.equals(MAIN_USERS_ACTION)) {
            // The users list and lounges both need a logged-in connection. A progress screen is
            // shown before the request, with the target form as its next screen.
            if (midlet.mConnection.isLoggedIn()) {
                midlet.splash = QPProgressScreen.getInstance(midlet, " Loading userlist...", midlet.getDisplay(), midlet.get_UsersForm());
                midlet.getDisplay().setCurrent(midlet.splash);

                midlet.showUsersList(midlet.mQPUsersList.m_currentGroupName);
            }

        } else if (menuItemName.equals(MAIN_LOUNGES_ACTION)) {
            if (midlet.mConnection.isLoggedIn()) {
                midlet.splash = QPProgressScreen.getInstance(midlet, " Loading list of lounges...", midlet.getDisplay(), midlet.get_LoungeForm());
                midlet.getDisplay().setCurrent(midlet.splash);
                midlet.ShowLounges();
            }
        } else if (menuItemName.equals(MAIN_QPORTER_ACTION)) {
            // The Qporter and exit alerts are shown with this canvas as the screen to return to.
            midlet.getDisplay().setCurrent(midlet.get_BrowserAlert(),this);
        } else if (menuItemName.equals(MAIN_OPTIONS_ACTION)) {
            midlet.getDisplay().setCurrent(midlet.get_OptionsForm());
        } else if (menuItemName.equals(MAIN_EXIT_ACTION)) {
            midlet.getDisplay().setCurrent(midlet.get_AlertExit(),this);
        }
    }

    /**
     *  Add a message entry to one of the private or public tabs.
     */
    public void addEntry(String TabTitle, String EntryTitle, int EntryType, String timestamp, String entryText, int color) {
        // Any open menu is closed when a message arrives.
        U.log(this, "addEntry(): [" + TabTitle + "] " + entryText);
        iMenuMode = iMenuModeNormal;
        int iEntries;

        Object[] objNewEntry;
        Object[] objSessionTab = getSessionTab(TabTitle);
        // A missing tab is created and appended at the end of the tab list.
        if (objSessionTab == null) {
            objSessionTab = CreateNewSessionTab(TabTitle);
            addSessionTab(objSessionTab);
        }
        // Non-empty text adds an entry. Empty text adds nothing and instead makes that tab the
        // active one.
        if(!entryText.equals("")){
        iEntries = getSessionTabNumbEntries(objSessionTab);
        // The entry's index is the count before adding: a tab with 3 entries gives the new one
        // index 3.
        objNewEntry = createNewEntry(EntryTitle, EntryType, timestamp, entryText, color, iEntries);
        addHistoryEntry(objSessionTab, objNewEntry);
        //Auto scroll
        if (EntryTitle.equals(midlet.mQPUsersList.m_currentUserName)) {
            setSelectedEntryInTab(iEntries, objSessionTab);
        }
//Make tab visible in layout
        int iActivTabIndex = getActiveTabIndex();
        int iTabIndex = getSessionTabIndex(TabTitle);
        // A tab other than the shown one starts blinking to mark unread text.
        if (iActivTabIndex != iTabIndex) {
            setSessionTabState(objSessionTab, iStateBlinking);
        }
        }else {
            String strTitle = (String) objSessionTab[iStrTabTitle];
            // Look up the tab index by title and make that tab the active one
            int iSessionTabIndex = getSessionTabIndex(strTitle);
            // Move ChatSession State to inactive
            Object[] objTab;
            for (int i = 0; i < getSessionTabsCount(); i++) {
                objTab = getSessionTab(i);
                if (getSessionTabState(objTab) == iStateActive) {
                    setSessionTabState(objTab, iStateInactive);
                }
            }
            // The empty-text branch switches the active tab directly, without the selected-user
            // update that activeTabMoveLeft and activeTabMoveRight make.
            QPSession[iActivTab] = "" + iSessionTabIndex;
            setSessionTabState(objSessionTab, iStateActive);
        }
        // Drops any pending selection move, so a stale arrow press is not applied on the next
        // paint.
        resetEntrySelectionMovementOfTab(objSessionTab);
        repaint();
    }
    
    /**
     * Linear search through the codes. It returns the image file name at the same position, or the
     * fallback file name when no code matches.
     */
    private String getSmileyPathByCode(String code){
        for(int i=0;i<Smileys.size();i++){
            if(((String)Smileys.elementAt(i)).equals(code)){
                return (String)Emoticons.elementAt(i);
            }
        }
        return "emot_empty.png";
    }

    /**
     *  If the screen is shown, the menumode is set to normal (showing the public tab).
     */
    protected void showNotify() {
        // When the canvas comes back into view on the normal screen, any menu left open is closed.
        U.log(this, "showNotify()");
        if (iScreenMode == iScreenModeNormal) {
            iMenuMode = iMenuModeNormal;
        }
        repaint();
    }

    protected void hideNotify() {
    }

    /**
     * Acts only on the recording screen and only after a press started a recording.
     */
    protected void keyReleased(int keyCode) {
        if (iScreenMode == iScreenModeVoiceRecording && iLastScreenMode != iScreenModeNormal) {
            isVoiceKeyPressed = false;
            // Resetting the mode marker first means a second release event does not start another
            // thread.
            iLastScreenMode = iScreenModeNormal;
            Thread thrd = new Thread(){
                public void run(){
                    //If the recording lasted long enough, stop it and show the voice entry, otherwise discard it.
                    if(recorder.getRecordDuration() >= 1){
                        recorder.stopRecord();
                        isPlayerRecording = false;
                        isVoiceRecordingScreen = false;
                        iMenuMode = iMenuModeVoice;
                        iScreenMode = iScreenModeNormal;
                        repaint();
                    }else{
                        recorder.cleanup();
                        closeScreen();
                    }
                }
            };
            thrd.start();
        }
    }

// Main events function
    private void HandleScreenModeNormal(int keyCode) {
// Some keys have different behaviour in certain modes
        switch (iMenuMode) {

            // The non-normal menu modes get their own handlers. All of them return at once except
            // fine scroll.
            case iMenuModeFineScroll:
                HandleMenuModeFineScroll(keyCode);
                break;
            case iMenuModeTabMenu:
                HandleMenuModeTabMenu(keyCode);
                return;
            case iMenuModeMainMenu:
                HandleMenuModeMainMenu(keyCode);
                return;
            case iMenuModeVoice:
                HandleMenuModeVoice(keyCode);
                repaint();
                return;
            case iMenuModeImage:
                HandleMenuModeImage(keyCode);
                repaint();
                return;
            case iMenuModePicture:
                U.log(this, "HandleScreenModeNormal:iMenuModePictureMenu");
                HandleMenuModePictureMenu(keyCode);
                return;
            case iMenuModeFile:
                HandleMenuModeFile(keyCode);
                repaint();
                return;
        }
        // Get the state of the current tab
        int iActivTabIndex = getActiveTabIndex();
        Object[] objActivTab = getSessionTab(iActivTabIndex);
        // Reset fine scrolling info (also for normal mode)
        fineScrollOffset = 0;
        continueAbove = 0;
        continueBelow = 0;
        iLastMenuMode = iMenuModeNormal;
        // getGameAction gives UP, DOWN, LEFT, RIGHT or FIRE, or 0 for keys without a game meaning.
        int gameAction = getGameAction(keyCode);
        // Positive key codes only count as game keys on platform 2 and on BlackBerry
        if(keyCode>0 && QPConfiguration.getPlatform() != QPConfiguration.PLATFORM_INTENT && !QPConfiguration.getInstance().IS_BLACKBERRY){
            // Once forced to 0, digit and letter keys skip the arrow cases and reach the soft key
            // tests below. Unless they match a soft key, they open the message box.
            gameAction = 0;
        }
        switch (gameAction) {
            case UP:
                if (continueAbove != 1)
                {
                    selectPreviousEntry(objActivTab);
                } else {
                    iMenuMode = iMenuModeFineScroll;
                }
                repaint();
                return;
            case LEFT:
                // Switching tabs needs at least two tabs.
                if (getSessionTabsCount() > 1) {
                    activeTabMoveLeft();
                }
                repaint();
                return;
            case RIGHT:
                if (getSessionTabsCount() > 1) {
                    activeTabMoveRight();
                }
                repaint();
                return;
            case DOWN:
                selectNextEntry(objActivTab);
                repaint();
                return;
            // FIRE opens the tab menu, which is drawn on the next paint.
            case FIRE:
                iMenuMode = iMenuModeTabMenu;
                repaint();
                return;
        }
        String strTabTitle = getSessionTabTitle(objActivTab);
        boolean isPublic = strTabTitle.equals("PUBLIC");
        // The left soft key on PUBLIC opens the users list, or the lounges for userlist-free
        // groups. In a private tab it opens the message box addressed to the tab's user; an empty
        // title gives a broadcast.
        if (keyCode == SOFT_KEY_LEFT) {
            if(isPublic){
                if (midlet.mConnection.isLoggedIn()) {
                    if(midlet.mQPUsersList.m_currentGroupType != QPLounge.TYPE_USERLISTFREE){
                        //Open User List
                        midlet.splash = QPProgressScreen.getInstance(midlet, " Loading userlist...", midlet.getDisplay(), midlet.get_UsersForm());
                        midlet.getDisplay().setCurrent(midlet.splash);

                        midlet.showUsersList(midlet.mQPUsersList.m_currentGroupName);
                    }else{
                        //Open Loungelist
                        midlet.splash = QPProgressScreen.getInstance(midlet, " Loading list of lounges...", midlet.getDisplay(), midlet.get_LoungeForm());
                        midlet.getDisplay().setCurrent(midlet.splash);
                        midlet.ShowLounges();
                    }
                }
            }else{
                if (midlet.mConnection.isLoggedIn()) {
                    if (strTabTitle.length() > 0) {
                        midlet.get_MessageBox().setTitle(midlet.Res.get("Private_Msg_Title") + ": " + strTabTitle);
                        midlet.SetSelectedUser(strTabTitle);
                    } else {
                        midlet.get_MessageBox().setTitle(midlet.Res.get("Broadcast_Msg_Title"));
                        midlet.SetSelectedUser("");
                    }
                    midlet.getDisplay().setCurrent(midlet.get_MessageBox());
                }
            }
            
        } else if(keyCode == SOFT_KEY_RIGHT){
            // The right soft key on PUBLIC opens the main menu. In a private tab it opens the
            // recording screen, but only when logged in with AMR encoding.
            if(isPublic){
                iMenuMode = iMenuModeMainMenu;
                repaint();
            }else{
                if(midlet.mConnection.isLoggedIn() && QPConfiguration.getInstance().IS_AMR_ENCODING_SUPPORTED){
                    iScreenMode = iScreenModeVoiceRecording;
                    isVoiceRecordingScreen = true;
                    repaint();
                }
            }
        } else if(keyCode != QPConfiguration.MENU_KEY || !QPConfiguration.getInstance().IS_SERIES_60_THIRD) {
            if (midlet.mConnection.isLoggedIn()){
                if(isPublic){
                    midlet.get_MessageBox().setTitle(midlet.Res.get("Broadcast_Msg_Title"));
                    midlet.SetSelectedUser("");
                    midlet.getDisplay().setCurrent(midlet.get_MessageBox());

                }else{
                    String sUserName = strTabTitle;

                    midlet.get_MessageBox().setTitle(midlet.Res.get("Private_Msg_Title") + ": " + sUserName);
                    midlet.SetSelectedUser(sUserName);
                    midlet.getDisplay().setCurrent(midlet.get_MessageBox());
                    
                }
            }
        }
        
    }

    private void HandleScreenModeVoiceRecording(int keyCode) {
        // While a recording key is held, repeated presses only repaint, which advances the bar
        // animation.
        if (isVoiceKeyPressed) {
            repaint();
            return;
        }
        // The right soft key leaves the recording screen without recording.
        if (keyCode == SOFT_KEY_RIGHT) {
            closeScreen();
            return;
        }
        // Any other key starts a recording. The mode marker tells keyReleased that this press
        // began it.
        isVoiceKeyPressed = true;
        recorder = new QPRecorder(this);
        iLastScreenMode = iScreenModeVoiceRecording;
        try {
            recorder.start();
        }
        catch(OutOfMemoryError me) {
            U.log(this, "handleScreenModeVoiceRecording(): " + me.toString());
            System.gc();
            midlet.ShowOutOfMemoryAlert();
        }
        repaint();
    }
    private void HandleScreenModeDisplayImp(int keyCode) {
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case 0:
                if (keyCode == SOFT_KEY_LEFT) {
                    iScreenMode = iScreenModeNormal;
                    repaint();
                    return;
                }
                break;
        }
    }
    
    private void HandleScreenModeEmoticons(int keyCode) {
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            // A non-game key closes the selector. The left soft key first inserts the highlighted
            // smiley.
            case 0:
                if (keyCode == SOFT_KEY_LEFT) {
                    insertSelectedSmiley();
                }
                closeScreen();
                return;
            // Up and down move by a whole row; left and right move by one cell, so leaving the
            // start of a row lands on the end of the previous row.
            case UP:
                lastSmileySelection = currentSmileySelection;
                currentSmileySelection-=smileysPerRow;
                break;
            case LEFT:
                lastSmileySelection = currentSmileySelection;
                currentSmileySelection--;
                break;
            case RIGHT:
                lastSmileySelection = currentSmileySelection;
                currentSmileySelection++;
                break;
            case DOWN:
                lastSmileySelection = currentSmileySelection;
                currentSmileySelection += smileysPerRow;
                break;
            case FIRE:
                insertSelectedSmiley();
                closeScreen();
                return;
        }
        // The selection is clamped to the range 1 to nbSmileys.
        if(currentSmileySelection>SmileysRes.nbSmileys) currentSmileySelection = SmileysRes.nbSmileys;
        if(currentSmileySelection<1) currentSmileySelection = 1;
        
        
        int iSmiley_Y = getSmileyYByIdx(currentSmileySelection);
        // Scrolls the grid by one 50-pixel row when the selected row leaves the visible band
        // between the header and the bottom hints. With offset 40 and row 3, the bottom is at 40 +
        // 150 + 50 = 240, and that is compared with height - hint height - (banner height + 10).
        if(smileyYOffset+iSmiley_Y*50+50>getHeight()-hint_ok.getHeight()-(brand_background.getHeight()+10)){
            smileyYOffset-=50;
            fullSmileyRedraw = true;
        }
        if(smileyYOffset+iSmiley_Y*50-(brand_background.getHeight()+10)<0){
            smileyYOffset+=50;
            fullSmileyRedraw = true;
        }
        repaint();
    }
    
    private void insertSelectedSmiley(){
        // Inserts the code at the message box caret, wrapped as "<$ code $>". The spaces make
        // split produce the three tokens that renderEntryText recognizes as a smiley.
        String ASCIISmiley = SmileysRes.get("Smiley_"+currentSmileySelection);
        midlet.get_MessageBox().insert("<$ "+ASCIISmiley+" $>", midlet.get_MessageBox().getCaretPosition());
    }

// Tab Menu for in Chat Area
    private void HandleMenuModeTabMenu(int keyCode) {
        // Up and down wrap within the visible items. Left, right and other non-fire keys close the
        // menu. FIRE closes it and runs the highlighted action.
        iLastMenuMode = iMenuModeTabMenu;

        int iActiveTab = getActiveTabIndex();
        Object[] objActiveTab = getSessionTab(iActiveTab);
        String strTabTitle = getSessionTabTitle(objActiveTab);

        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case UP:
                if (strTabTitle.equals("PUBLIC")) {
                    iTabMenuIndex--;
                    if (iTabMenuIndex < 0) {
                        // On PUBLIC the wrap goes to the second-to-last item, because close tab is
                        // hidden there.
                        iTabMenuIndex = iNumbTabMenuItems - 1 - 1;
                    }
                } else {
                    iTabMenuIndex--;
                    if (iTabMenuIndex < 0) {
                        iTabMenuIndex = iNumbTabMenuItems - 1;
                    }
                }
                repaint();
                break;
            case LEFT:
            case RIGHT:
                iMenuMode = iMenuModeNormal;
                iTabMenuIndex = 0;
                repaint();
                break;
            case DOWN:
                if (strTabTitle.equals("PUBLIC")) {
                    // Example with 6 items on PUBLIC: down from index 4 gives (4 + 1) % 5 = 0.
                    iTabMenuIndex = (iTabMenuIndex + 1) % (iNumbTabMenuItems - 1);
                } else {
                    iTabMenuIndex = ((iTabMenuIndex + 1) % iNumbTabMenuItems);
                }
                repaint();
                break;
            case FIRE:
                // The mode is set to normal before the action runs, so a mode the action sets,
                // such as the picture submenu, is kept.
                iMenuMode = iMenuModeNormal;
                executeActionCode();
                iTabMenuIndex = 0;
                repaint();
                break;
            default:
                iMenuMode = iMenuModeNormal;
                repaint();
                break;
        }
        gameAction = 999;
    }
    
    /**
     * Up and down both step forward, which with two items simply toggles the highlight.
     */
    private void HandleMenuModePictureMenu(int keyCode) {
        U.log(this, "HandleMenuModePictureMenu");
        iLastMenuMode = iMenuModePicture;

        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case UP:
            case DOWN:
                iPictureMenuIndex = (iPictureMenuIndex + 1) % iNumbPictureMenuItems;
                repaint();
                break;
            case LEFT:
            case RIGHT:
                iMenuMode = iMenuModeNormal;
                iPictureMenuIndex = 0;
                repaint();
                break;
            case FIRE:
                // Here the action runs before the mode is reset. The camera choice changes the
                // screen mode, not the menu mode, so it is not undone.
                executePictureActionCode();
                iMenuMode = iMenuModeNormal;
                iPictureMenuIndex = 0;
                repaint();
                break;
            default:
                System.out.println("iMenuMode = iMenuModeTabMenu repaint");
                iMenuMode = iMenuModeNormal;
                repaint();
                break;
        }
        gameAction = 999;
    }

    private void HandleMenuModeMainMenu(int keyCode) {
        // The wrap counts below depend on renderMainMenu having already removed or restored the
        // Users item.
        iLastMenuMode = iMenuModeMainMenu;

        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case UP:

                // Userlist-free groups show four items, so up wraps to index 3.
                if (midlet.mQPUsersList.m_currentGroupType == QPLounge.TYPE_USERLISTFREE) {
                    iMainMenuIndex--;
                    if (iMainMenuIndex < 0) {
                        iMainMenuIndex = iNumbMainMenuItems - 2;
                    }
                } else {
                    iMainMenuIndex--;
                    if (iMainMenuIndex < 0) {
                        iMainMenuIndex = iNumbMainMenuItems - 1;
                    }
                }
                repaint();
                break;

            case DOWN:
                if (midlet.mQPUsersList.m_currentGroupType == QPLounge.TYPE_USERLISTFREE) {
                    // Example for a userlist-free group: down from index 3 gives (3 + 1) % 4 = 0.
                    iMainMenuIndex = ((iMainMenuIndex + 1) % (iNumbMainMenuItems - 1));
                } else {
                    iMainMenuIndex = ((iMainMenuIndex + 1) % iNumbMainMenuItems);
                }
                repaint();
                break;
            case FIRE:
                // ExceuteMainMenuCommand reads the label at iMainMenuIndex, so the index is reset
                // only after it runs.
                ExceuteMainMenuCommand();
                iMenuMode = iMenuModeNormal;
                iMainMenuIndex = 0;
                repaint();
                break;
            default:
                iMenuMode = iMenuModeNormal;
                iMainMenuIndex = 0;
                repaint();
                break;
        }


    }

    /**
     * Moves the view within a tall selected entry one entry line at a time, or leaves fine scroll
     * mode and moves the selection.
     */
    private void HandleMenuModeFineScroll(int keyCode){
        iLastMenuMode = iMenuMode;
        continueAbove = 0;
        continueBelow = 0;

        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            // A non-game key leaves fine scrolling. The left soft key moves to the next entry; any
            // other key moves to the previous one.
            case 0:
                iLastMenuMode = iMenuMode;
                iMenuMode = iMenuModeNormal;
                fineScrollOffset = 0; continueAbove = 0; continueBelow = 0;
                if(keyCode!=SOFT_KEY_LEFT)
                    selectPreviousEntry(getSessionTab(getActiveTabIndex()));
                else
                    selectNextEntry(getSessionTab(getActiveTabIndex()));
                break;
            case UP:
                // Up scrolls back one line; at the top it falls back to selecting the previous
                // entry.
                if(fineScrollOffset>0)
                    fineScrollOffset = fineScrollOffset-entryFont.getHeight();
                else{
                    fineScrollOffset = 0;
                    if(continueAbove!=0){
                        // Stopped at fine scrolling, must be going top again
                        continueAbove = 0;
                    }else {
                        // When reaching the top, go to normal mode and select the previous entry
                        iLastMenuMode = iMenuMode;
                        iMenuMode = iMenuModeNormal;
                        fineScrollOffset = 0;
                        selectPreviousEntry(getSessionTab(getActiveTabIndex()));
                        continueBelow = 0;
                    }
                }
                break;
            case DOWN:
                // Down adds one line with no bound here.
                fineScrollOffset = fineScrollOffset+entryFont.getHeight();
                break;
            // Switching tabs keeps fine scroll mode; the next paint re-evaluates it for the new
            // tab's selection.
            case LEFT:
                if (getSessionTabsCount() > 1) {
                    activeTabMoveLeft();
                }
                break;
            case RIGHT:
                if (getSessionTabsCount() > 1) {
                    activeTabMoveRight();
                }
                break;
            case FIRE:
                iMenuMode = iMenuModeTabMenu;
                break;
            default:
                showMenuHint = true;
                break;
        }
        gameAction = 999;
        repaint();
    }

    private void HandleMenuModeImage(int keyCode) {

        // Handles keys while an image entry is selected. HandleScreenModeNormal repaints after
        // this returns.
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case UP:

                // Up selects the previous entry, or enters fine scrolling when the view continues
                // above.
                if(continueAbove!=1){
                    // Select the previous entry and go back to normal mode
                    selectPreviousEntry(getSessionTab(getActiveTabIndex()));
                    iMenuMode=iMenuModeNormal;
                }else{
                    iLastMenuMode = iMenuMode;
                    iMenuMode = iMenuModeFineScroll;
                }
                break;
            case LEFT:
                iLastMenuMode = iMenuMode;
                iMenuMode = iMenuModeNormal;
                fineScrollOffset = 0;
                continueAbove = 0;
                continueBelow = 0;
                // Switching tabs also clears the fine scroll state, so the new tab starts at its
                // selection's top.
                activeTabMoveLeft();
                break;

            case RIGHT:
                iLastMenuMode = iMenuMode;
                iMenuMode = iMenuModeNormal;
                fineScrollOffset = 0;
                continueAbove = 0;
                continueBelow = 0;
                activeTabMoveRight();
                break;

            case DOWN:
                iMenuMode = iMenuModeNormal;
                selectNextEntry(getSessionTab(getActiveTabIndex()));
                break;
            case 0:
                // The left soft key downloads the selected entry's file, and the right soft key
                // opens the main menu.
                if (keyCode == SOFT_KEY_LEFT) {
                    downloadFile();
                    iMenuMode = iMenuModeNormal;
                }else if (keyCode == SOFT_KEY_RIGHT) {
                    iMenuMode = iMenuModeMainMenu;
                }
                break;
            case FIRE:
                iLastMenuMode = iMenuMode;
                iMenuMode = iMenuModeTabMenu;
                break;
            default:
                showMenuHint = true;
                break;
        }
    }

    private void HandleMenuModeFile(int keyCode) {

        // Same key handling as for image entries, used when a file entry is selected.
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case UP:

                if(continueAbove!=1){
                    // Select the previous entry and go back to normal mode
                    selectPreviousEntry(getSessionTab(getActiveTabIndex()));
                    iMenuMode=iMenuModeNormal;
                }else{
                    iLastMenuMode = iMenuMode;
                    iMenuMode = iMenuModeFineScroll;
                }
                break;
            case LEFT:
                iLastMenuMode = iMenuMode;
                iMenuMode = iMenuModeNormal;
                fineScrollOffset = 0;
                continueAbove = 0;
                continueBelow = 0;
                activeTabMoveLeft();
                break;

            case RIGHT:
                iLastMenuMode = iMenuMode;
                iMenuMode = iMenuModeNormal;
                fineScrollOffset = 0;
                continueAbove = 0;
                continueBelow = 0;
                activeTabMoveRight();
                break;

            case DOWN:
                iMenuMode = iMenuModeNormal;
                selectNextEntry(getSessionTab(getActiveTabIndex()));
                break;
            case 0:
                if (keyCode == SOFT_KEY_LEFT) {
                    downloadFile();
                    iMenuMode = iMenuModeNormal;
                }else if (keyCode == SOFT_KEY_RIGHT) {
                    iMenuMode = iMenuModeMainMenu;
                }
                break;
            case FIRE:
                iLastMenuMode = iMenuMode;
                iMenuMode = iMenuModeTabMenu;
                break;
            default:
                showMenuHint = true;
                break;
        }
    }
    
    private void downloadFile(){
        // Downloads the file behind the selected entry of the active tab.
        int iActiveTabIndex = getActiveTabIndex();
        Object[] objTabByIndex = getSessionTab(iActiveTabIndex);
        int iEntry = getSelectedTabEntry(objTabByIndex);
        Object[] objEntryByIndex = getSessionTabEntry(objTabByIndex, iEntry);

        Vector text = (Vector) objEntryByIndex[iEntryText];
        // The file id is rebuilt by joining tokens with single spaces, exactly as the render code
        // does for image and file entries.
        StringBuffer fileMetaIdBuf = new StringBuffer();
        for (int i = 0; i < text.size(); i++) {
            fileMetaIdBuf.append((String)text.elementAt(i));
            if (i + 1 < text.size()) {
                fileMetaIdBuf.append(" ");
            }
        }
        String fileMetaId = fileMetaIdBuf.toString();
        String filename = QPFileInfo.getFileFilename(fileMetaId);
        // A progress screen names the file and returns to this canvas.
        midlet.splash = QPProgressScreen.getInstance(midlet, "Downloading " + filename + " in progress", null, this);
        midlet.getDisplay().setCurrent(midlet.splash);
        
        QPFileInfo.downloadContent(fileMetaId, 4);
    }
    
    private void HandleMenuModeVoice(int keyCode) {

        // Handles keys while a voice entry is selected. The left soft key plays the message and
        // the right soft key records or opens the menu.
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case LEFT:
                iLastMenuMode = iMenuMode;
                iMenuMode = iMenuModeNormal;
                fineScrollOffset = 0;
                continueAbove = 0;
                continueBelow = 0;
                activeTabMoveLeft();
                break;

            case RIGHT:
                iLastMenuMode = iMenuMode;
                iMenuMode = iMenuModeNormal;
                fineScrollOffset = 0;
                continueAbove = 0;
                continueBelow = 0;
                activeTabMoveRight();
                break;

            case UP:
                if(continueAbove!=1){
                    selectPreviousEntry(getSessionTab(getActiveTabIndex()));
                    iMenuMode=iMenuModeNormal;
                }else{
                    iLastMenuMode = iMenuMode;
                    iMenuMode = iMenuModeFineScroll;
                }
                break;
            case DOWN:
                iMenuMode = iMenuModeNormal;
                selectNextEntry(getSessionTab(getActiveTabIndex()));
                break;
            case 0:
                if (keyCode == SOFT_KEY_RIGHT) {
                    if (midlet.mConnection.isLoggedIn()) {
                        int iActiveTab = getActiveTabIndex();
                        Object[] objActiveTab = getSessionTab(iActiveTab);
                        String sTabTitle = getSessionTabTitle(objActiveTab);

                        // On PUBLIC the right soft key opens the main menu. In a private tab it
                        // opens the recording screen when AMR encoding is supported.
                        if(sTabTitle.equals("PUBLIC")){
                            iLastMenuMode = iMenuMode;
                            iMenuMode = iMenuModeMainMenu;
                        }else{
                            if (QPConfiguration.getInstance().IS_AMR_ENCODING_SUPPORTED) {
                                iScreenMode = iScreenModeVoiceRecording;
                            }
                        }
                    }
                    // This break skips the showMenuHint reset at the end of the case.
                    break;
                } else {
                    if (keyCode == SOFT_KEY_LEFT) {
                        playCurrentVoice();
                    }
                }
                showMenuHint = true;
                break;
            case FIRE:
                iLastMenuMode = iMenuMode;
                iMenuMode = iMenuModeTabMenu;
                break;
            default:
                showMenuHint = true;
                break;
        }
    }

    private void playCurrentVoice(){
        // Nothing happens when AMR files are not supported, and keys stay unblocked.
        if (QPConfiguration.getInstance().IS_AMR_FILE_SUPPORTED) {
            U.netlog(this, "Going to play...");

            //Block key handling while playing
            keyblocked = true;

            int iActiveTabIndex = getActiveTabIndex();
            Object[] objTabByIndex = getSessionTab(iActiveTabIndex);
            int iEntry = getSelectedTabEntry(objTabByIndex);
            Object[] objEntryByIndex = getSessionTabEntry(objTabByIndex, iEntry);

            Vector text = (Vector)objEntryByIndex[iEntryText];
            String filename = null;
            // With more than three tokens, the fourth is taken as the file name; otherwise the
            // first. For tokens a b c d e the name is d.
            if (text.size() > 0) {
                if (text.size() > 3) {
                    filename = (String)text.elementAt(3);
                } else {
                    filename = (String)text.elementAt(0);
                }
            }
            // Only names ending in .amr are played, from the configured voice folder.
            if (filename != null && filename.endsWith(".amr")) {
                String sQTalkFolder = QPConfiguration.getInstance().voiceFolder;
                try {
                    QPPlayerThread.play(sQTalkFolder + filename);
                } catch (Exception e) {
                    U.netlog(this, "handleMenuModeVoice(): left soft key: " + e.toString());
                }
            } else {
                U.netlog(this, "handleMenuModeVoice(): left soft key: wrong filename: " + filename);
            }
            
            // Reached whether or not play threw, because the exception is caught above, so keys
            // are unblocked again.
            keyblocked = false;
        }
    }

    private void HandleScreenModeCamera(int keyCode) {
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case 0:
                // The right soft key closes the preview and releases the player.
                if (keyCode == SOFT_KEY_RIGHT) {
                    iScreenMode = iScreenModeNormal;
                    iMenuMode = iMenuModeNormal;
                    discardPlayer();
                    repaint();
                    return;
                }
                // The left soft key or FIRE queues a snapshot and returns to the chat view. The
                // player stays open until takeSnapshot releases it.
                if (keyCode == SOFT_KEY_LEFT) {
                    iScreenMode = iScreenModeNormal;
                    iMenuMode = iMenuModeNormal;
                    U.log(this, "will take snapshot");
                    operationsQueue.addOperation(new TakeSnapshotOperation());
                    return;
                }
                break;
            case FIRE:
                iScreenMode = iScreenModeNormal;
                iMenuMode = iMenuModeNormal;
                operationsQueue.addOperation(new TakeSnapshotOperation());
                break;
        }
    }

    protected void keyRepeated(int keyCode) {
        // Held keys repeat through the same handling as presses, which lets arrow keys scroll
        // continuously.
        keyPressed(keyCode);
    }

    protected void keyPressed(int keyCode) {
        // While voice playback has keys blocked, every key is dropped.
        if (keyblocked) return;
        
        showMenuHint = false;
        switch (iScreenMode) {
            case iScreenModeNormal:
                HandleScreenModeNormal(keyCode);
                break;
            case iScreenModeConnecting:
                // Any key dismisses the connecting screen.
                iScreenMode = iScreenModeNormal;
                break;
            case iScreenModeStatus:
            // Status and about close on any key.
            case iScreenModeAbout:
                closeScreen();
                break;
            case iScreenModeEmoticons:
                HandleScreenModeEmoticons(keyCode);
                break;
            case iScreenModeVoiceRecording:
                HandleScreenModeVoiceRecording(keyCode);
                break;
            case iScreenModeCamera:
                HandleScreenModeCamera(keyCode);
                break;
        }
    }

    private void closeScreen() {
        // Cleans up what the current screen needs, then returns to the normal chat view. The
        // emoticon selector hands the display back to the message box and forces a full grid
        // redraw next time.
        if (iScreenMode == iScreenModeEmoticons) {
            midlet.getDisplay().setCurrent(midlet.get_MessageBox());
            fullSmileyRedraw = true;
        } else if (iScreenMode == iScreenModeVoiceRecording) {
            isVoiceRecordingScreen = false;
        } else if (iScreenMode == iScreenModeConnecting) {
            // On the connecting screen the progress screen is stopped when one exists.
            if (midlet.splash != null) {
                midlet.splash.Stop();
            }
        }
        iScreenMode = iScreenModeNormal;
        repaint();
    }

    public void closeSplashConnecting() {
        // Public entry point to closeScreen.
        closeScreen();
    }
    
    public void showRecordVoiceScreen() {
        // Draws the recording screen with a bar and a play marker. While recording, the marker
        // steps across the bar once per paint.
        paintBlackBackground();
        screen.drawImage(brand_background, 0, 0, Graphics.TOP | Graphics.LEFT);
        screen.setColor(0xB2B2B2);
        screen.setFont(headlineFont);
        screen.drawString("Voice Recording", 30, brand_background.getHeight() / 2 , Graphics.TOP | Graphics.LEFT);
        screen.setFont(statsFont);
        screen.setColor(0xB2B2B2);

        screen.drawImage(bar_voice, (getWidth()-bar_voice.getWidth())/2, (getHeight() / 2) + (screen.getFont().getHeight())+5, Graphics.TOP | Graphics.LEFT);

        screen.drawImage(hint_close, getWidth()-hint_close.getWidth()-10, getHeight()-hint_close.getHeight()-5, Graphics.TOP | Graphics.LEFT);

        if (!isPlayerRecording) {
            screen.drawString("Press any key to record.", 10, (getHeight() / 2) - 10, Graphics.TOP | Graphics.LEFT);

            screen.drawImage(play_voice, (getWidth()-bar_voice.getWidth())/2, (getHeight() / 2) + (screen.getFont().getHeight())+5-(play_voice.getHeight()/2), Graphics.TOP | Graphics.LEFT);
        }else{
            // The step wraps from 19 to 0, so the marker cycles across the bar in 20 paints.
            VoicePos++;
            if(VoicePos==20){
                VoicePos=0;
            }

        screen.drawString("Release key to send voice.", 10, (getHeight() / 2) - 10, Graphics.TOP | Graphics.LEFT);
        // Marker x = bar left + barWidth * step / 20. For a bar 100 wide starting at 70, step 5
        // gives 70 + 25 = 95.
        int x = (getWidth()-bar_voice.getWidth())/2+((bar_voice.getWidth()*VoicePos)/20);
            screen.drawImage(play_voice, x, (getHeight() / 2) + (screen.getFont().getHeight())+5-(play_voice.getHeight()/2), Graphics.TOP | Graphics.LEFT);
        } 
    }

    public void showStatusScreen() {
        // Draws the login name, group, sent message count and the total and online user counts,
        // one per font line below the banner.
        paintBlackBackground();
        screen.drawImage(brand_background, 0, 0, Graphics.TOP | Graphics.LEFT);
        screen.setColor(0xB2B2B2);
        
        screen.setFont(headlineFont);
        int x = getWidth();
        int textW = headlineFont.charsWidth("STATUS".toCharArray(), 0, "STATUS".length());
        screen.drawString("STATUS", (x - textW) / 2 , brand_background.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        // The heading is drawn twice, one pixel apart, to make it look heavier.
        screen.drawString("STATUS", ((x - textW) / 2)+1 , (brand_background.getHeight() / 2)+1, Graphics.TOP | Graphics.LEFT);
        screen.drawImage(public_brand, getWidth() - 100, brand_background.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
        
        
        screen.setFont(statsFont);
        screen.setColor(0xB2B2B2);
        screen.drawString(midlet.Res.get("Login_Status_key") + "  " + midlet.mQPUsersList.m_currentUserName, 5, brand_background.getHeight() + 8, Graphics.TOP | Graphics.LEFT);
        screen.drawString(midlet.Res.get("Frequency_Status_key") + "  " + midlet.mQPUsersList.m_currentGroupName, 5, brand_background.getHeight() + 8+ screen.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        screen.drawString(midlet.Res.get("Number_Msgs_sent_key") + "  " + midlet.mConnection.m_MsgSent, 5, brand_background.getHeight() + 8 + 2 * screen.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        screen.drawString(midlet.Res.get("total_users_number_key") + "  " + midlet.mQPUsersList.NBUsers, 5, brand_background.getHeight() + 8 + 3 * screen.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
        screen.drawString(midlet.Res.get("Number_users_online_key") + "  " + midlet.mQPUsersList.NBUsersOnline, 5, brand_background.getHeight() + 8 + 4 * screen.getFont().getHeight(), Graphics.TOP | Graphics.LEFT);
    
    }

    private void showAboutScreen() {
        int posy = getHeight()/2;
        
        paintBlackBackground();
        screen.drawImage(brand_background, 0, 0, Graphics.TOP | Graphics.LEFT);
        screen.drawImage(public_brand, 2, posy, Graphics.TOP | Graphics.LEFT);
        screen.drawImage(public_brand, 60, posy+30, Graphics.TOP | Graphics.LEFT);
        screen.drawImage(public_brand, public_brand.getWidth()+10, getHeight()-60, Graphics.TOP | Graphics.LEFT);
        screen.drawImage(public_brand, 10, getHeight()-80, Graphics.TOP | Graphics.LEFT);
        screen.drawImage(public_brand, 40, 80, Graphics.TOP | Graphics.LEFT);
        screen.drawImage(public_brand, public_brand.getWidth() - 8, (getHeight()/2)-(brand_background.getHeight()/2)+28, Graphics.TOP | Graphics.LEFT);
        
        
        
        int x = getWidth();
        int textW = headlineFont.charsWidth(midlet.Res.get("XMS_TITLE").toCharArray(), 0, midlet.Res.get("XMS_TITLE").length());
        screen.setColor(0xB2B2B2);
        screen.setFont(headlineFont);
        screen.drawString(midlet.Res.get("XMS_TITLE"), (x - textW) / 2 , brand_background.getHeight() / 2+1, Graphics.TOP | Graphics.LEFT);

        screen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        posy = posy - screen.getFont().getHeight();
        screen.drawString(midlet.Res.get("Version_key") + " " + XMS.VERSION_MAIN, 35, posy, Graphics.TOP | Graphics.LEFT);
        posy = posy + screen.getFont().getHeight();
        screen.drawString(midlet.Res.get("Version_subkey") + " " + XMS.VERSION_RELEASE, 40, posy, Graphics.TOP | Graphics.LEFT);

        posy = getHeight()-screen.getFont().getHeight();
        screen.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        screen.drawString(midlet.Res.get("Copyright_key"), 5, posy, Graphics.TOP | Graphics.LEFT);
    }

    private void showConnectScreen() {
        // The progress screen uses this canvas as the screen to return to.
        midlet.splash = QPProgressScreen.getInstance(midlet, midlet.Res.get("ConnectionWait_Msg"), midlet.getDisplay(), this);
        midlet.getDisplay().setCurrent(midlet.splash);
    }
    
    private void showSmileysSelector(){
        Image imagetodraw = null;
        int iImageWidth = 30;
        int iBackgroundHeight = brand_background.getHeight();
        int iSmiley_Y = 0;
        int iSmiley_X = 0;
        // A full redraw clears the screen and draws every visible cell. Otherwise only the old
        // highlight is erased, by redrawing its frame in the cell colour.
        if(fullSmileyRedraw){
            paintBlackBackground();
            screen.drawImage(brand_background, 0, 0, Graphics.TOP | Graphics.LEFT);
            fullSmileyRedraw = false;
            for(int i=1;i<SmileysRes.nbSmileys+1;i++){
                iSmiley_Y = getSmileyYByIdx(i);
                iSmiley_X = getSmileyXByIdx(i);
                // A row is drawn only when it ends below the header band. Drawing stops at the
                // first cell that would reach the bottom hint row.
                if(smileyYOffset+iSmiley_Y*50+50>iBackgroundHeight+10){
                    if(smileyYOffset+iSmiley_Y*50+50>=getHeight()-hint_ok.getHeight()){
                        break;
                    }
                    screen.setColor(tabmenuSelectedColor);
                    screen.fillRect(smileyXOffset+iSmiley_X*50, smileyYOffset+iSmiley_Y*50, 50, 50);
                    try{
                        imagetodraw = Image.createImage("/icons/emots/"+ (String)EmosRes.get("Smiley_"+i));

                        // Each image is placed as if 30 pixels wide, centered in its 50-pixel
                        // cell, and 12 pixels below the cell's top.
                        screen.drawImage(imagetodraw, smileyXOffset+((50-iImageWidth)/2)+iSmiley_X*50, smileyYOffset+iSmiley_Y*50+12, Graphics.TOP | Graphics.LEFT);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }else{
            iSmiley_Y = getSmileyYByIdx(lastSmileySelection);
            iSmiley_X = getSmileyXByIdx(lastSmileySelection);
            screen.setColor(tabmenuSelectedColor);
            screen.drawRect(smileyXOffset+iSmiley_X*50, smileyYOffset+iSmiley_Y*50, 50, 50);
        }
            iSmiley_X = getSmileyXByIdx(currentSmileySelection);
            iSmiley_Y = getSmileyYByIdx(currentSmileySelection);
       
        screen.setColor(tabmenuColor);
        screen.drawRect(smileyXOffset+iSmiley_X*50, smileyYOffset+iSmiley_Y*50, 50, 50);
        screen.setColor(0xB2B2B2);
        screen.setFont(headlineFont);
        int x = getWidth();
        int textW = headlineFont.charsWidth("EMOTICONS".toCharArray(), 0, "EMOTICONS".length());
        screen.drawString("EMOTICONS", (x - textW) / 2 , brand_background.getHeight() / 2, Graphics.TOP | Graphics.LEFT);

        screen.drawImage(hint_ok, 0, getHeight()-hint_ok.getHeight(), Graphics.TOP | Graphics.LEFT);
        screen.drawImage(hint_close, getWidth()-hint_close.getWidth(), getHeight()-hint_close.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    
    private int getSmileyYByIdx (int idx){
        // Converts the one-based index to a zero-based row: index 6 with 4 per row is row 1.
        int row = (idx-1)/smileysPerRow;
        return row;
    }
    
    private int getSmileyXByIdx (int idx){
        // Zero-based column: index 6 with 4 per row is column 1.
        int field = (idx-1)%smileysPerRow;
        return field;
    }

    /** 
     * Show screen where user pushes the button to take a snapshot.
     */
    private void showCamera() {
        // Everything runs only when no player exists, so only the first camera paint builds the
        // preview and draws the overlay.
        if (player == null) {
            try {
                // The capture locator is chosen by the device model prefix.
                if (midlet.getModel().startsWith("7373")) {
                    player = Manager.createPlayer("capture://image");
                } else {
                    player = Manager.createPlayer("capture://video");
                }
                player.realize();
                videoControl = (VideoControl) (VideoControl) player.getControl("VideoControl");
                // Without a video control the player is released and no preview is shown.
                if (videoControl == null) {
                    U.log(this, "null video control");
                    discardPlayer();
                } else {
                    videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                    int x = 0;
                    int y = 0;
                    // On devices where this configuration check is false, the preview is set to
                    // 160 by 120 and centered. A 240 by 320 screen puts it at (40, 100).
                    if (!QPConfiguration.getInstance().isSeries60Third()) {
                        int canvasWidth = getWidth();
                        int canvasHeight = getHeight();
                        videoControl.setDisplaySize(160, 120);
                        int displayWidth = videoControl.getDisplayWidth();
                        int displayHeight = videoControl.getDisplayHeight();
                        x = (canvasWidth - displayWidth) / 2;
                        y = (canvasHeight - displayHeight) / 2;
                    }
                    videoControl.setDisplayLocation(x, y);
                    // Prefetch and start come before setVisible, so the preview shows once frames
                    // are flowing.
                    player.prefetch();
                    player.start();
                    videoControl.setVisible(true);
                }
            } catch (OutOfMemoryError me) {
                U.log(this, "showCamera(): " + me);
                System.gc();
                midlet.ShowOutOfMemoryAlert();
            } catch (Exception e) {
                U.netlog(this, "showCamera(): " + e.toString());
                discardPlayer();
            }
            // On PLATFORM_SONY, briefly showing another canvas and then this one again forces the
            // display to show the preview.
            if (QPConfiguration.getPlatform() == QPConfiguration.PLATFORM_SONY) {
                midlet.getDisplay().setCurrent(new EmptyCanvas());
                midlet.getDisplay().setCurrent(this);
            }
            
            // The overlay is drawn with the Graphics of the current paint: a black screen, a
            // heading, and the take and close hints.
            screen.setColor(0x000000);
            screen.fillRect(0, 0, getWidth(), getHeight());
            screen.setColor(0xB2B2B2);
            screen.setFont(headlineFont);
            screen.drawString("Qpic: ", 65, 10, Graphics.TOP | Graphics.LEFT);
            screen.drawImage(hint_takeImpr, 0, getHeight() - hint_takeImpr.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            screen.drawImage(hint_close, getWidth() - hint_close.getWidth() + 10, getHeight() - hint_close.getHeight(), Graphics.BOTTOM | Graphics.RIGHT);
            U.log(this, "return from showCamera()");
        }
    }

    /*
     * Take a snapshot, save it as a JPEG file and send it to the user of the active tab.
     */
    private void takeSnapshot() {
        // Does nothing unless the camera player is still open.
        if (player != null) {
            byte[] mPngImage = null;
            try {
                System.getProperty("microedition.platform");
                // The snapshot encoding argument is chosen by device model or platform string;
                // other devices use the default encoding.
                if ("N80".equals(midlet.getModel())) {
                    mPngImage = videoControl.getSnapshot("encoding=jpeg");
                } else if (System.getProperty("microedition.platform").startsWith("Nokia6300") || System.getProperty("microedition.platform").startsWith("NokiaN95") || System.getProperty("microedition.platform").startsWith("NokiaE65")) {
                    mPngImage = videoControl.getSnapshot("encoding=image/jpg");
                } else {
                    mPngImage = videoControl.getSnapshot(null);
                }
            } catch (OutOfMemoryError me) {
                U.log(this, "takeSnapshot(): " + me);
                System.gc();
                midlet.ShowOutOfMemoryAlert();
            } catch (Exception e) {
                U.netlog(this, "takeSnapshot(): " + e);
            }

            // The camera is released before saving, whether or not the snapshot succeeded.
            discardPlayer();

            if (mPngImage == null) {
                midlet.log("Failed to take snapshot!");
                return;
            }
                
            String fileName = U.getUniqueFilename() + ".jpg";
            QPFileInfo file = new QPFileInfo(null, fileName, 2, 0, mPngImage.length, mPngImage.length, mPngImage, midlet.mConnection);
            // The save starts while this thread holds the lock. A notify needs that same lock, so
            // it cannot fire before wait releases it, and the completion signal cannot be missed.
            synchronized(file.saveFinishedSync) {
                file.startSavingFile();
                midlet.splash = QPProgressScreen.getInstance(midlet, "Saving " + fileName + " in progress", null, this);
                midlet.getDisplay().setCurrent(midlet.splash);
                try {
                    file.saveFinishedSync.wait();
                } catch (Exception e) {
                    U.netlog(this, "takeSnapshot(): while waiting for end of saving: " + e.toString());
                }
            }

            // The photo goes to the user of the active tab, or -1 when the tab title is not a
            // known user.
            String username = getSessionTabTitle(getSessionTab(getActiveTabIndex()));
            QPUser user = midlet.mQPUsersList.getUserByName(username);
            int userid = -1;
            if (user != null) {
                userid = user.m_ID;
            }
            try {
                U.log(this, "filename: " + fileName);
                // The sent path is the configured file folder plus the generated name, matching
                // where the file was saved.
                String url = QPConfiguration.getInstance().fileFolder + fileName;
                int fileLength = mPngImage.length;
                midlet.sendFile(userid, url, fileName, fileLength, 2);
            } catch (Exception e) {
                U.log(this, "send file: " + e);
                e.printStackTrace();
            }
            repaint();
        }
    }

    public void discardPlayer() {
        // Closing releases the camera, and the null lets showCamera build a new player next time.
        if (player != null) {
            player.close();
            player = null;
        }
        // The camera flag is cleared even when no player existed.
        isCameraScreen = false;
    }

    private void paintBlackBackground() {
        // The caller's drawing colour is saved and restored, so only the black fill is affected.
        int color = screen.getColor();
        screen.setColor(0, 0, 0);
        screen.fillRect(0, 0, getWidth(), getHeight());
        screen.setColor(color);
    }
    
    private static String getScreenModeName(int iScreenMode) {
        // A new Integer is used for the lookup because Hashtable compares keys with equals.
        return (String)screenModeNames.get(new Integer(iScreenMode));
    }
    
    private static String getMenuModeName(int iMenuMode) {
        return (String)menuModeNames.get(new Integer(iMenuMode));
    }
    
    /**
     * Queue operation that runs takeSnapshot when the operations queue executes it, instead of
     * inside the key handler.
     */
    private class TakeSnapshotOperation implements QPOperation {
        public void execute() {
            takeSnapshot();
        }
    }

} //ChatSession
