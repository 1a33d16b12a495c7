/*
 * Holds one shared set of user settings and device capability flags for the MIDlet. The private
 * constructor loads default settings and reads system properties for AMR and snapshot support. It
 * then matches the microedition.platform name against the device prefix tables and picks the soft
 * key codes. exportSettings turns the settings into a Vector of strings in IDX_ order, and rsSave
 * writes them as one UTF-8 record per index; importSettings reverses this through rsLoad and
 * getValueByKey. A second record store keeps name/value pairs written with writeUTF. On the first
 * run propInitializeProperties probes the device and stores these pairs; after that it replays
 * them through propSetProperty into the PIM/WMA flags and the prefix fields.
 */
package evdalio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Callers reach the only instance through getInstance, because the constructor is private.
 */
public class QPConfiguration {

    /* QPConfiguration.getValueByKey indexes */
    public static final int IDX_USERNAME = 0;

    /**
     * Each IDX_ value is the position in rsData, and the settings record id minus one, of one
     * setting. exportSettings must call addKeyValue in exactly this order. IDX_IS_VOICE carries
     * the isAutoPlay flag.
     */
    public static final int IDX_PASSWORD = 1;

    public static final int IDX_SERVERNAME = 2;

    public static final int IDX_IS_AUDIO_NOTIFICATION = 3;

    public static final int IDX_IS_VIBRATE_NOTIFICATION = 4;

    public static final int IDX_IS_VOICE = 5;

    public static final int IDX_IS_PIC_MODE = 6;

    public static final int IDX_IMAGE_FOLDER = 7;

    public static final int IDX_MAX_SIZE_ALLOWED = 8;

    public static final int IDX_FILE_FOLDER = 9;

    public static final int IDX_VOICE_FOLDER = 10;

    /* QPConfiguration.getPlatform() values */
    public static final int PLATFORM_DEFAULT = 0;

    /**
     * getPlatform also returns this value for device names starting with "Sun", so file properties
     * use the Sony naming there as well.
     */
    public static final int PLATFORM_SONY = 1;

    public static final int PLATFORM_INTENT = 2;

    /**
     * These are not final: setKeys overwrites both soft keys in the constructor, so they hold
     * device values only after getInstance has run once. MENU_KEY is not changed in this class.
     */
    public static int SOFT_KEY_LEFT = -6;
    public static int SOFT_KEY_RIGHT = -7;
    public static int MENU_KEY = -12;

    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static QPConfiguration instance = null;

    public boolean IS_AMR_ENCODING_SUPPORTED = false;

    public boolean IS_AMR_FILE_SUPPORTED = false;

    public boolean IS_SNAPSHOT_SUPPORTED = false;

    public boolean IS_SERIES_60_THIRD = false;

    public boolean IS_SERIES_40_THIRD_FP1 = false;

    public boolean IS_SERIES_40_THIRD_FP2 = false;

    public boolean IS_SONY = false;

    public boolean IS_WTK = false;

    public boolean IS_BLACKBERRY = false;

    public boolean IS_INTENT = false;
    
    /**
     * Only propSetProperty changes this flag and IS_WMA_AVAILABLE, and only ever to true.
     */
    public boolean IS_PIM_AVAILABLE = false;
    
    public boolean IS_WMA_AVAILABLE = false;

    //--- Recordstore settings section ---
    private RecordStore rsSettings = null;
    /**
     * Setting values as strings in IDX_ order, filled by addKeyValue or rsLoad and emptied by
     * rsRemoveData.
     */
    private Vector rsData = new Vector();
    private RecordStore rsProperties = null;
    /**
     * Each element is a two-element Vector of [name, value]; propGetRecords appends to it.
     */
    private Vector propData = new Vector();
    
    /* True when we do not know the default prefix*/
    public boolean isPrefixToConfirm = true;
    
    /* Default country prefix for current cell */
    public String defaultPrefix = "";

    /**
     * Matched with startsWith against microedition.platform, so any text after the model name (for
     * example "NokiaE61/1.0") still matches.
     */
    private static String[] SERIES_60_THIRD = {
    	"Nokia3250",
    	"Nokia5500",
    	"NokiaE50",
    	"NokiaE60",
    	"NokiaE61",
    	"NokiaE65",
    	"NokiaE70",
    	"NokiaN71",
    	"NokiaN73",
    	"NokiaN77",
    	"NokiaN80",
    	"NokiaN91",
    	"NokiaN92",
    	"NokiaN93",
    	"NokiaN93i",
    	"NokiaE51",
    	"NokiaE90",
		"NokiaN76",
		"NokiaN81",
		"NokiaN95",
		"Nokia6290",
		"Nokia6110",
		"Nokia6120",
		"Nokia5700",
        // Samsung devices are treated like Series 60 3rd edition
        "Samsungi520",
        "Samsungi550",
        "Samsungi560"
    };
    
    private static String[] SERIES_40_THIRD_FP1 = {
    	"Nokia6151",
        "Nokia6233"
    };
    
    private static String[] SERIES_40_THIRD_FP2 = {
    	"Nokia5300",
        "Nokia6300",
        "Nokia7373",
        "Nokia7390"
    };
    
    /**
     * setServer joins this host and port as "host:port" unless the xms.server property is set.
     */
    private static final String DEF_SERVER_HOST = "203.0.113.10";
    
    private static final int DEF_SERVER_PORT = 30008;
    
    private static final String RS_SETTINGS = "XMSRecordDev";
    
    private static final String RS_PROPERTIES = "DB_PROPERTIES";

    // ---------------------------------------------------------------------------------------
    private QPConfiguration() {

        // Runs before the capability checks; it needs none of the flags, because getFileProperty
        // reads the platform name itself.
        this.loadDefaults();

        /*
         * Check whether the platform supports AMR audio encoding and AMR files.
         */
        final String enc = System.getProperty("audio.encodings");
        // A substring test, so any encodings list that mentions "amr" sets the flag.
        this.IS_AMR_ENCODING_SUPPORTED = (enc != null && (enc.indexOf("amr") != -1));
        
        // Stops at the first content type for the "file" protocol that contains "amr", such as
        // "audio/amr".
        final String type[] = Manager.getSupportedContentTypes("file");
        for (int i = 0, n = type.length; i < n; i++) {
            if (type[i].indexOf("amr") != -1) {
                this.IS_AMR_FILE_SUPPORTED = true;
                break;
            }
        }

        // Snapshots count as supported only when video capture is reported true and snapshot
        // encodings are listed.
        this.IS_SNAPSHOT_SUPPORTED = "true".equals(System.getProperty("supports.video.capture"))
                && U.isStringGood(System.getProperty("video.snapshot.encodings"));

        final String deviceName = System.getProperty("microedition.platform");
        this.IS_SERIES_40_THIRD_FP1 = QPConfiguration.getSeries40ThirdFP1(deviceName);
        this.IS_SERIES_40_THIRD_FP2 = QPConfiguration.getSeries40ThirdFP2(deviceName);
        this.IS_SERIES_60_THIRD = QPConfiguration.getSeries60Third(deviceName);
        this.IS_SONY = deviceName.startsWith("Sony");
        this.IS_WTK = deviceName.startsWith("Sun");
        this.IS_BLACKBERRY = deviceName.startsWith("RIM");
        this.IS_INTENT = deviceName.startsWith("intent");
        // Must come after IS_INTENT is set on the line above, because setKeys branches on it.
        this.setKeys();
    }

    /**
     * The value's index equals the number of addKeyValue calls since the last rsRemoveData.
     */
    public void addKeyValue(final String new_value) {

	this.rsData.addElement(new_value);
    }

    /*
     * Stores the current settings in the settings record store
     */
    public boolean exportSettings() {

        try {
            // Emptying rsData first makes the following adds start again at index 0, so they line
            // up with the IDX_ constants.
            this.rsRemoveData();

            this.addKeyValue(this.username);
            this.addKeyValue(this.password);
            this.addKeyValue(this.server.substring(0, this.server.indexOf(":")));

            if (this.isAudioNotification == true) {
                this.addKeyValue("TRUE");
            } else {
                this.addKeyValue("FALSE");
            }

            if (this.isVibrateNotification == true) {
                this.addKeyValue("TRUE");
            } else {
                this.addKeyValue("FALSE");
            }

            // Stored at IDX_IS_VOICE.
            if (this.isAutoPlay == true) {
                this.addKeyValue("TRUE");
            } else {
                this.addKeyValue("FALSE");
            }

            if (this.isPictureMode == true) {
                this.addKeyValue("TRUE");
            } else {
                this.addKeyValue("FALSE");
            }

            this.addKeyValue(this.pictureFolder);

            // Stored as decimal text, e.g. "204800"; importSettings parses it back.
            this.addKeyValue(Integer.toString(this.maxTransferSize));

            this.addKeyValue(this.fileFolder);

            this.addKeyValue(this.voiceFolder);

            // rsSave writes rsData index i to record id i + 1.
            this.rsSave();

            return true;
        } catch (final Exception e) {
            U.netlog(this, "while exporting settings: " + e.toString());
            return false;
        }
    }

    /*
     * will return value saved in rs from interface values
     */
    public String getValueByKey(final int key) {

	// Throws if the key is beyond the loaded values; importSettings catches that and returns
	// false.
	return (String) (this.rsData.elementAt(key));
    }

    public static QPConfiguration getInstance() {

        if (QPConfiguration.instance == null) {
            QPConfiguration.instance = new QPConfiguration();
        }
        return QPConfiguration.instance;
    }

    /*
     * will return constant of current platform
     */
    public static int getPlatform() {

        final String deviceName = System.getProperty("microedition.platform");
        // Sun (toolkit emulator) names get the Sony branch too, so getFileProperty uses
        // fileconn/filconn names there.
        if (deviceName.startsWith("Sony") || deviceName.startsWith("Sun")) {
            return QPConfiguration.PLATFORM_SONY;
        } else if (deviceName.startsWith("intent")) {
            return QPConfiguration.PLATFORM_INTENT;
        } else {
            return QPConfiguration.PLATFORM_DEFAULT;
        }
    }

    /**
     * Returns a system property; on the Sony platform the <code>fileconn</code>
     * or <code>filconn</code> variant of it.
     */
    public static String getFileProperty(final String name) {

        if (QPConfiguration.getPlatform() == QPConfiguration.PLATFORM_SONY) {
            // E.g. "fileconn.dir.photos": the first '.' is at 8, s becomes ".dir.photos", and
            // "fileconn.dir.photos" is tried before "filconn.dir.photos".
            final int idx = name.indexOf(".");
            final String s = name.substring(idx, name.length());
            final String p = System.getProperty("fileconn" + s);
            return p != null ? p : System.getProperty("filconn" + s);
        } else {
            return System.getProperty(name);
        }
    }

    /**
     * Returns true when the device name starts with any listed model; the two other lookups below
     * work the same way with their own tables.
     */
    private static boolean getSeries40ThirdFP1(final String vendorName) {

        for (int i = 0; i < QPConfiguration.SERIES_40_THIRD_FP1.length; i++) {
            if (vendorName.startsWith(QPConfiguration.SERIES_40_THIRD_FP1[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean getSeries40ThirdFP2(final String vendorName) {

        for (int i = 0; i < QPConfiguration.SERIES_40_THIRD_FP2.length; i++) {
            if (vendorName.startsWith(QPConfiguration.SERIES_40_THIRD_FP2[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean getSeries60Third(final String vendorName) {

        for (int i = 0; i < QPConfiguration.SERIES_60_THIRD.length; i++) {
            if (vendorName.startsWith(QPConfiguration.SERIES_60_THIRD[i])) {
                return true;
            }
        }
        return false;
    }

    public int getSoftKeyRight() {

        return QPConfiguration.SOFT_KEY_RIGHT;
    }

    public int getSoftKeyLeft() {

        return QPConfiguration.SOFT_KEY_LEFT;
    }

    public boolean isSeries40ThirdFP1() {

        return this.IS_SERIES_40_THIRD_FP1;
    }

    public boolean isSeries40ThirdFP2() {

        return this.IS_SERIES_40_THIRD_FP2;
    }

    public boolean isSeries60Third() {

        return this.IS_SERIES_60_THIRD;
    }

    public boolean isSony() {

        return this.IS_SONY;
    }

    public boolean isSupportingSnapshot() {

        return this.IS_SNAPSHOT_SUPPORTED;
    }

    public boolean isWtk() {

        return this.IS_WTK;
    }

    /*
     * Loads the settings from the settings record store; the server is always the default one
     */

    public boolean importSettings() {

        // rsLoad returns true only when the store held at least one record, so an empty store
        // leaves all current settings untouched.
        if (this.rsLoad() == true) {
            try {
                this.setUsername(this.getValueByKey(QPConfiguration.IDX_USERNAME));
                this.setPassword(this.getValueByKey(QPConfiguration.IDX_PASSWORD));

                // The stored host is not used; the server is always reset to the "xms.server"
                // setting or DEF_SERVER_HOST:DEF_SERVER_PORT.
                this.setServer(QPConfiguration.DEF_SERVER_HOST, QPConfiguration.DEF_SERVER_PORT);

                // Only the exact text "TRUE" gives true; any other stored value gives false.
                this.setAudioNotification("TRUE".equals(this
                        .getValueByKey(QPConfiguration.IDX_IS_AUDIO_NOTIFICATION)));
                this.setVibrateNotification("TRUE".equals(this
                        .getValueByKey(QPConfiguration.IDX_IS_VIBRATE_NOTIFICATION)));
                this.setAutoPlay("TRUE".equals(this.getValueByKey(QPConfiguration.IDX_IS_VOICE)));
                this.setPictureMode("TRUE".equals(this.getValueByKey(QPConfiguration.IDX_IS_PIC_MODE)));

                this.setPictureFolder(this.getValueByKey(QPConfiguration.IDX_IMAGE_FOLDER));
                // A non-numeric value throws here and the method returns false. The settings
                // applied on earlier lines stay changed, so an import can stop halfway.
                this.setMaxTransferSize(Integer.parseInt(this.getValueByKey(QPConfiguration.IDX_MAX_SIZE_ALLOWED)));
                this.setFileFolder(this.getValueByKey(QPConfiguration.IDX_FILE_FOLDER));
                this.setVoiceFolder(this.getValueByKey(QPConfiguration.IDX_VOICE_FOLDER));
            } catch (final Exception e) {
                U.netlog(this, "while importing settings: " + e.toString());
                return false;
            }
            return true;
        }

        return false;
    }

    public void loadDefaults() {

        // isAutoPlay, isPictureMode and maxTransferSize are not reset here, so on a new instance
        // they keep their field values: false, false and 204800.
        this.setUsername("");
        this.setPassword("");
        this.setServer(QPConfiguration.DEF_SERVER_HOST, QPConfiguration.DEF_SERVER_PORT);

        this.setAudioNotification(true);
        this.setVibrateNotification(true);

        this.setPictureFolder(QPConfiguration.getFileProperty("fileconn.dir.photos"));
        // If the photos property is missing, the string becomes "nullQporter/", and
        // normalizeFolder turns that into null.
        this.setFileFolder(QPConfiguration.getFileProperty("fileconn.dir.photos") + "Qporter" + "/");
        this.setVoiceFolder(QPConfiguration.getFileProperty("fileconn.dir.tones") + "Qporter" + "/");
    }
    
    //--------------------------------------------------------------------------
    //--- Properties section ---
    //--------------------------------------------------------------------------
    
    /* Method initialize and check properties*/
    public void propInitializeProperties() {
        // Appends any stored pairs to propData. An empty result means this is the first run or the
        // store was deleted.
        propGetRecords();
        if (propData.isEmpty()) {
    	propCheckProperties();
    	// the stored pairs are read back, so that propSetNewDefaultPrefix can rewrite them
    	propGetRecords();
        } else {
            // Replays each stored pair into the fields without probing the device again.
            Vector temp = null;            
            
            for (int i=0; i<propData.size(); i++) {
                temp = (Vector)propData.elementAt(i);
                propSetProperty((String)temp.elementAt(0), (String)temp.elementAt(1));
            }            
        }
    }
    
    /* Method set next defaul prefix in properties when it's entered manually */
    public void propSetNewDefaultPrefix(String prefix) {
        RecordStore db = null;
        Vector temp = null;
        try {
            // Opening with create=true makes sure the store exists, and it is closed because
            // deleteRecordStore fails on an open store. Together these steps empty the store
            // before the pairs are written again.
            db = RecordStore.openRecordStore(QPConfiguration.RS_PROPERTIES, true);
            db.closeRecordStore();        	            
            RecordStore.deleteRecordStore(QPConfiguration.RS_PROPERTIES);
        } catch (Exception e) {                    
            U.log(this, "recordstore error:" + e.getMessage());                    
        }
        // Writes back only the pairs already in propData. A name missing from propData is still
        // set in memory by the propSetProperty calls below, but it is not stored.
        for (int i = 0; i < propData.size(); i++) {
            temp = (Vector)propData.elementAt(i);
            if (String.valueOf(temp.elementAt(0)).equals(QPConfiguration.DEFAULT_PREFIX_PROPERTY)) {
                temp.setElementAt(prefix, 1);
            }
            if (String.valueOf(temp.elementAt(0)).equals(QPConfiguration.PREFIX_TO_CONFIRM_PROPERTY)) {
                temp.setElementAt("0", 1);
            }
            propSaveRecord((String)temp.elementAt(0), (String)temp.elementAt(1));
        }
        propSetProperty(QPConfiguration.DEFAULT_PREFIX_PROPERTY, prefix);
        
        // A manually entered prefix needs no further confirmation.
        propSetProperty(QPConfiguration.PREFIX_TO_CONFIRM_PROPERTY, "0");
    }
    
    /* Method get properties records from DB and store its as vector in propData vector */
    private void propGetRecords() {
	RecordStore db = null;
	try {
	    db = RecordStore.openRecordStore(QPConfiguration.RS_PROPERTIES, true);
	    // Walks record ids 1 to getNumRecords. This class only appends to this store or deletes it
	    // as a whole, so the ids stay contiguous.
	    if (db.getNumRecords() > 0) {
		for (int i = 1; i <= db.getNumRecords(); i++) {
		    final byte[] data_out = db.getRecord(i);
		    final DataInputStream is = new DataInputStream(new ByteArrayInputStream(data_out));
		    final Vector temp = new Vector();
		    // The two readUTF calls match the two writeUTF calls in propSaveRecord: the name
		    // first, then the value.
		    temp.addElement(is.readUTF());
		    temp.addElement(is.readUTF());
		    propData.addElement(temp);
		    is.close();
		}
	    }
	    db.closeRecordStore();
	} catch (final Exception ex) {
	    // If a record fails, the pairs read before it stay in propData.
	    System.out.print("error during reading properties recordstore\n" + ex.getMessage());
	}
    }
    
    /* Method which stores properties record */
    private boolean propSaveRecord(String name, String value) {
        RecordStore db = null;
        DataOutputStream dos = null;
        byte[] data_in = null;
        boolean result = false;        
        try {
            db = RecordStore.openRecordStore(QPConfiguration.RS_PROPERTIES, true);                        
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            // Each property becomes one record holding two length-prefixed strings; the store is
            // opened and closed on every call.
            dos.writeUTF(name);
            dos.writeUTF(value);
            data_in = baos.toByteArray();
            db.addRecord(data_in, 0, data_in.length);
            db.closeRecordStore();
            
            result = true;
        } catch (final Exception ex) {
            System.out.print("error during saving property:" + name + "\n" + ex.getMessage());
        }
        return result;
    }
    
    // Applies a stored property: PIM and WMA availability, the default prefix
    // and whether the prefix still has to be confirmed.
    private void propSetProperty(String name, String value) {
        // Only the value "1" turns a flag on; any other value leaves the flags as they are.
        if (name.equals(QPConfiguration.PIM_PROPERTY) && value.equals("1")) {
            this.IS_PIM_AVAILABLE = true;
    	} 
        if (name.equals(QPConfiguration.WMA_PROPERTY) && value.equals("1")) {
            this.IS_WMA_AVAILABLE = true;
        }
        // An empty value keeps the current defaultPrefix.
        if (name.equals(QPConfiguration.DEFAULT_PREFIX_PROPERTY) && (!value.equals(""))) {
            defaultPrefix = value;
        }
        // Values other than "1" and "0" leave isPrefixToConfirm unchanged; its initial value is
        // true.
        if (name.equals(QPConfiguration.PREFIX_TO_CONFIRM_PROPERTY)) {
            if (value.equals("1")) {
                isPrefixToConfirm = true;
            } else if (value.equals("0")) {
                isPrefixToConfirm = false;
            }
        }
    }
    
    /* Method which checks the device properties and stores them */
    private void propCheckProperties() {
        //check if PIM support
        if (null != System.getProperty(QPConfiguration.PIM_PROPERTY)) {
            // Any non-null PIM version string counts as support. The flag is set only if the pair
            // was stored.
            if (propSaveRecord(QPConfiguration.PIM_PROPERTY, "1")) {
                propSetProperty(QPConfiguration.PIM_PROPERTY, "1");    
            }
        }
            
        //read SMS service center address
        String prefix = null;	    
        try {
            // Any Throwable from reading the property is ignored, and the device is then treated
            // as having no SMS center address.
            prefix = System.getProperty(WMA_PROPERTY);
        } catch (Throwable t) {}
        
        if (null != prefix) {
            // The SMS center address is mapped to the prefix that is stored as the default.
            prefix = QPCountryPrefixes.getInstance().getPrefix(prefix);
            if (propSaveRecord(WMA_PROPERTY, "1")) {
                propSetProperty(WMA_PROPERTY, "1");
                // The prefix is saved only after the WMA pair was saved successfully.
                if (propSaveRecord(DEFAULT_PREFIX_PROPERTY, prefix)) {
                    propSetProperty(DEFAULT_PREFIX_PROPERTY, prefix);
                }
            }    	  			
        }
        // Written on every first run, so isPrefixToConfirm stays true until
        // propSetNewDefaultPrefix stores "0".
        if (propSaveRecord(QPConfiguration.PREFIX_TO_CONFIRM_PROPERTY, "1")) {
            propSetProperty(QPConfiguration.PREFIX_TO_CONFIRM_PROPERTY, "1");
        }
    }
    
    // --- RecordStore settings section ---
    
    /* Method for closing the settings record store */
    public void rsClose() {

        try {
            // Setting the handle to null lets rsClose run again without effect and lets rsOpen
            // reopen the store.
            if (this.rsSettings != null) {
                this.rsSettings.closeRecordStore();
                this.rsSettings = null;
            }
        } catch (final Exception e) {
            U.netlog(this, "Exception close Function " + e);
        }
    }

    /* Deletes a record store */
    public void rsDelete() {

        // rsOpen creates the store if it is missing, and the store is closed again because
        // deleteRecordStore requires a closed store.
        if (this.rsOpen()) {
            this.rsClose();

            try {
                RecordStore.deleteRecordStore(QPConfiguration.RS_SETTINGS);
            } catch (final RecordStoreException e) {
                U.netlog(this, "while deleting record store: " + e.toString());
            }
        }
    }

    /* Method loads data from records */
    public boolean rsLoad() {

        if (!this.rsOpen()) {
            return false;
        }

        boolean error = false;

        try {
            if (this.rsSettings.getNumRecords() > 0) {
                // rsData is cleared only when records exist. An empty store leaves rsData as it
                // was and returns false.
                this.rsData.removeAllElements();

                for (int i = 1; i <= this.rsSettings.getNumRecords(); i++) {
                    final byte[] bytes = this.rsSettings.getRecord(i);
                    // Each record is decoded as UTF-8, matching the encoding used in rsSave.
                    final String value = new String(bytes, "UTF-8");

                    this.rsData.addElement(value);
                }
                // Despite its name, error set to true means the load succeeded.
                error = true;
            }
        } catch (final Exception e) {
            U.log(this, "while loading records: " + e.toString());
            return false;
        } finally {
            // Runs on the success path and on the error path, so every rsLoad leaves the store
            // closed.
            this.rsClose();
        }

        return error;
    }

    /* Method open or create record store */
    public boolean rsOpen() {

        // Closes any earlier handle so that at most one handle to the settings store is open.
        this.rsClose();

        try {
            this.rsSettings = RecordStore.openRecordStore(QPConfiguration.RS_SETTINGS, true);
        } catch (final Exception e) {
            U.netlog(this, "while opening record store: " + e.toString());
            return false;
        }

        return true;
    }

    /* Method for removing stored data */
    public void rsRemoveData() {

	this.rsData.removeAllElements();
    }

    /*
     * Method which stores the data in the records of the settings record store;
     * data is in Vector as Strings
     */
    public boolean rsSave() {

        if (!this.rsOpen()) {
            return false;
        }

        // true means success; it becomes false only when an exception is caught.
        boolean error = true;

        try {
            for (int i = 0; i < this.rsData.size(); i++) {
                // Prefixing "" turns a null element into the text "null", so a null username is
                // stored as "null".
                final String value = "" + this.rsData.elementAt(i);
                final byte[] bytes = value.getBytes("UTF-8");
                try {
                    // Overwrites an existing record. A missing id throws InvalidRecordIDException
                    // and the value is appended instead. Records beyond rsData.size() are not
                    // removed, so a later rsLoad reads them back as well.
                    this.rsSettings.setRecord(i + 1, bytes, 0, bytes.length);
                } catch (final InvalidRecordIDException e) {
                    this.rsSettings.addRecord(bytes, 0, bytes.length);
                }
            }
        } catch (final Exception e) {
            error = false;
            U.log(this, "while saving records: " + e.toString());
        } finally {
            this.rsClose();
        }

        return error;
    }

    private void setKeys() {

        if (this.IS_INTENT) {
            // Intent devices report different key codes for the two soft keys.
            QPConfiguration.SOFT_KEY_LEFT = 57345;
            QPConfiguration.SOFT_KEY_RIGHT = 57346;
        } else {
            QPConfiguration.SOFT_KEY_LEFT = -6;
            QPConfiguration.SOFT_KEY_RIGHT = -7;
        }
    }

    private String normalizeFolder(String s) {

        if (!U.isStringGood(s) || s.startsWith("null")) {
            s = null;
        } else if (!s.endsWith("/")) {
            s += "/";
        }
        return s;
    }

    public void setAudioNotification(final boolean isAudioNotification) {

        this.isAudioNotification = isAudioNotification;
    }

    public void setPictureMode(final boolean isPictureMode) {

        this.isPictureMode = isPictureMode;
    }

    public void setAutoPlay(final boolean isAutoPlay) {

        this.isAutoPlay = isAutoPlay;
    }

    public void setFileFolder(final String fileFolder) {

        this.fileFolder = this.normalizeFolder(fileFolder);
    }

    public void setMaxTransferSize(final int maxTransferSize) {

        // Only 20480, 61440, 204800 and 1048576 bytes are accepted; e.g. 100000 is stored as
        // 204800.
        switch (maxTransferSize) {
        case 20 * 1024:
        case 60 * 1024:
        case 200 * 1024:
        case 1024 * 1024:
            this.maxTransferSize = maxTransferSize;
            break;
        default:
            // Unknown sizes fall back to the default
            this.maxTransferSize = 200 * 1024;
        }
    }

    public void setPassword(final String password) {

        this.password = password;
    }

    public void setPictureFolder(final String pictureFolder) {

        this.pictureFolder = this.normalizeFolder(pictureFolder);
    }

    public void setServer(final String host, final int port) {

        // The setting "xms.server" (host:port) points the MIDlet at another chat server.
        final String setting = System.getProperty("xms.server");
        // When xms.server is set it replaces host and port entirely. exportSettings expects it to
        // contain ':'.
        this.server = setting != null ? setting : host + ":" + port;
    }

    public void setUsername(final String username) {

        this.username = username;
    }

    public void setVibrateNotification(final boolean isVibrateNotification) {

        this.isVibrateNotification = isVibrateNotification;
    }

    public void setVoiceFolder(final String voiceFolder) {

        this.voiceFolder = this.normalizeFolder(voiceFolder);
    }
    
    //property names
    private static String PIM_PROPERTY = "microedition.pim.version";
    /**
     * The PIM and WMA names are system property keys; the other two names exist only as keys in
     * the properties store.
     */
    private static String WMA_PROPERTY = "wireless.messaging.sms.smsc";
    private static String PREFIX_TO_CONFIRM_PROPERTY = "prefixToConfirm";
    private static String DEFAULT_PREFIX_PROPERTY = "defaultPrefixProperty";    
    public String username = null;

    public String password = null;

    /**
     * Kept as "host:port" by setServer.
     */
    public String server = null;

    public boolean isAudioNotification = false;

    public boolean isVibrateNotification = false;

    public boolean isAutoPlay = false;

    public boolean isPictureMode = false;

    /**
     * The three folder fields are either null or end with '/', as normalizeFolder guarantees.
     */
    public String pictureFolder = null;

    public String fileFolder = null;

    public String voiceFolder = null;

    /**
     * A maximum size of data to transfer.
     */
    public int maxTransferSize = 200 * 1024;

}
