/*
 * Tracks per-id download metadata in a shared static table, uploads local or in-memory files to
 * the server in fragments, rebuilds files from incoming fragments, and downloads files over HTTP
 * into the configured folder. An upload first registers its url under a random client ID and sends
 * an info packet; when sendContentData later receives the server's ID, it removes that entry and
 * starts a DataSender that reads and sends the file chunk by chunk. An incoming file is an
 * instance built from its first fragment: appendFragment fills the body and the run() thread
 * started by startSavingFile polls until every byte has arrived, writes the file, then notifies
 * saveFinishedSync. downloadContent starts a DataReceiver that reads url and name from the
 * metadata table and may block on confirmation alerts. The static xms must be assigned before any
 * alert, splash or session call is reached.
 */
package evdalio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;

import evdalio.NetPackets.QPNetPacket;

/* Starting a thread, further delegated to either DataSender or DataReceiver:
 *   sendContentInfo(...) -> sendContentData(...) -> DataSender()
 *   downloadContent(..)  -> DataReceiver()
 */
 
class QPFileInfo implements Runnable {
	public static final int TYPE_AUDIO = 1;
	public static final int TYPE_PHOTO = 2;
	public static final int TYPE_BINARY = 4;
	
	public int fileAction;	// selects the target folder, see getLocationPath()
	public String  filename;
	public String username;
	public byte[] body;
	public int userId = -1;
	/**
	 * Set by the constructor; appendFragment ignores fragments carrying any other id.
	 */
	private int fileId = -1;
	/**
	 * body is allocated with fileLength bytes, and processedLength counts bytes copied so far; the
	 * file is saved once the two are equal.
	 */
	private int fileLength;
	private int processedLength;
	/**
	 * Ends the polling loop in run(); set by stop() or just before the file is saved.
	 */
	private boolean done;
	private Thread m_thread;
	private QPServerConnection connection;
	public static XMS xms = null;

	/**
	 * Lazily created singleton; the shown code only reads and adds entries, so metadata stays in
	 * the table for the life of the class.
	 */
	private static class FileMetaManager {
		public static FileMetaManager instance = null;
		public Hashtable id2imageMetaData = null;

		private FileMetaManager() {
			id2imageMetaData = new Hashtable();
		}

		public static FileMetaManager getInstance(){
			if (instance == null){
				instance = new FileMetaManager();
			}
			return instance;
		}

		// returns the metadata for the id, creating an empty entry if there is none yet
		public FileMetaData getFileMetaData(String id) {
			FileMetaData image = (FileMetaData)id2imageMetaData.get(id);
			if (image == null) {
				image = new FileMetaData();
				id2imageMetaData.put(id, image);
			}
			return image;
		}
	}

	/**
	 * Per-id record; fields stay null, 0 or false until the matching static setter runs.
	 */
	private static class FileMetaData {
		public String thumbname = null;
		public String filename = null;
		public int filesize = 0;
		public String url = null;
		public boolean isDownloaded = false;
	}

	public static void setFileThumbnail(String id, String thumbname) {
		
		U.log("QPFileInfo", "setFileThumbnail(): id = " + id + ", thumbname = " + thumbname);
		// getFileMetaData creates the entry when the id is unknown, so a thumbnail can be set
		// before the url.
		FileMetaData imageMetaData = FileMetaManager.getInstance().getFileMetaData(id);
		imageMetaData.thumbname = thumbname;
	}
	
	public static void setFileUrl(String id, String url, String filename, int filesize) {
		U.log("QPFileInfo", "setFileUrl(): id = " + id + ", url = " + url + ", filename = " + filename + ", filesize = " + filesize);
		FileMetaData imageMetaData = FileMetaManager.getInstance().getFileMetaData(id);
		imageMetaData.url = url;
		imageMetaData.filename = filename;
		imageMetaData.filesize = filesize;
		// A new url means the file must be fetched again, so the downloaded flag is reset.
		imageMetaData.isDownloaded = false;
	}

	public static void setFileDownloaded(String id, boolean isDownloaded) {
		U.log("QPFileInfo", "setFileDownloaded(): id = " + id + ", isDownloaded = " + isDownloaded);
		FileMetaData imageMetaData = FileMetaManager.getInstance().getFileMetaData(id);
		imageMetaData.isDownloaded = isDownloaded;
	}

	// Launch the data receiver thread
	public static void downloadContent(String fileMetaId, int action) {
		// The receiver reads the url and file name stored under fileMetaId, so setFileUrl must
		// have run for that id before this call.
		String dstDir = QPConfiguration.getInstance().fileFolder;
		DataReceiver dataReceiver = new DataReceiver(fileMetaId, dstDir);
		U.log("QPFileInfo", "Starting data receiver: fileMetaId=" + fileMetaId + ", dstDir=" + dstDir);
		dataReceiver.start();
	}
	
	/**
	 * Like every getter below, an unknown id gets an empty entry created, so it yields null, 0 or
	 * false instead of failing.
	 */
	public static String getFileThumbname(String id) {
		FileMetaData imageMetaData = FileMetaManager.getInstance().getFileMetaData(id);
		return imageMetaData.thumbname;
	}

	public static String getFileUrl(String id) {
		FileMetaData imageMetaData = FileMetaManager.getInstance().getFileMetaData(id);
		return imageMetaData.url;
	}

	public static String getFileFilename(String id) {
		FileMetaData imageMetaData = FileMetaManager.getInstance().getFileMetaData(id);
		return imageMetaData.filename;
	}

	public static boolean isFileDownloaded(String id) {
		FileMetaData imageMetaData = FileMetaManager.getInstance().getFileMetaData(id);
		return imageMetaData.isDownloaded;
	}

	public static int getFileFilesize(String id) {
		FileMetaData imageMetaData = FileMetaManager.getInstance().getFileMetaData(id);
		return imageMetaData.filesize;
	}

	// returns the size of the file at url, or -1 if it does not exist or cannot be read
	public static int getFileSize(String url) {
		int result = -1;
		FileConnection fc = null;
		try {
			// Any failure to open or query leaves result at -1, the same value as a missing file.
			fc = (FileConnection)Connector.open(url, Connector.READ);
			if (fc.exists()) {
				result = (int)fc.fileSize();
			}
		} catch (Exception e) {
			U.log("QPFileInfo", "getFileSize(): " + e.toString());
		} finally {
			if (fc != null) {
				try { fc.close(); } catch (Exception e) {}
			}
		}
		U.log("QPFileInfo", "Size of " + url + " is " + result);
		return result;
	}

	/**
	 * Maps an Integer client ID to the Body awaiting the server's reply; every access synchronizes
	 * on the table itself.
	 */
	private static Hashtable fileClientId = new Hashtable();

	/**
	 * A pending upload: the source url and whether it is private, stamped with its creation time.
	 */
	private static class Body {
		/**
		 * 10 * 60 * 1000 = 600000 ms, so entries older than ten minutes count as expired.
		 */
		private static final int TIMEOUT = 10 * 60 * 1000;
		private boolean prv = false;
		private String url = null;
		private long timestamp = 0;
		public Body(boolean prv, String url) {
			timestamp = System.currentTimeMillis();
			this.url = url;
			this.prv = prv;
		}
		public boolean timeout() {
			return System.currentTimeMillis() - timestamp > TIMEOUT;
		}
		public String getUrl() {
			return url;
		}
		public boolean isPrivate() {
			return prv;
		}
	}

	public static void sendContentInfo(
		String url,
		String name,
		int length,
		int type,
		int dstId,
		QPServerConnection connection)
	{
		int packetId = 0;
		Integer clientId = new Integer(-1);
		// A destination id of 0 means broadcast; any other id makes the upload private.
		boolean prv = dstId != 0;

		// drop expired entries, generate an unused client ID and save the url associated to it
		synchronized (fileClientId) {
			// Expired keys are collected first and removed afterwards, so the table is not changed
			// while its keys are being enumerated.
			final Vector oldEntries = new Vector();
			{
				for (Enumeration en = fileClientId.keys(); en.hasMoreElements();) {
					Integer key = (Integer)en.nextElement();
					if (((Body)fileClientId.get(key)).timeout()) {
						oldEntries.addElement(key);
					}
				}
			}
			for (Enumeration en = oldEntries.elements(); en.hasMoreElements();) {
				Integer key = (Integer)en.nextElement();
				fileClientId.remove(key);
			}

			// The loop body is empty: random IDs are drawn until one is not already in the table.
			for (clientId = new Integer(U.getRandomInt(2));
				 fileClientId.containsKey(clientId);
				 clientId = new Integer(U.getRandomInt(2)));
			U.netlog("QPFileInfo", "sendContentInfo: clientId = " +
				clientId + ", type = " + type + ", name = " +
				name + ", groupId = " + dstId + ", length = " + length);
			Body body = new Body(prv, url);
			fileClientId.put(clientId, body);
			packetId = (prv) ? QPNetPacket.QP_PACKET_FILE_PRIVATE_INFO : QPNetPacket.QP_PACKET_FILE_BROADCAST_INFO;
		}
		// The packet is built and sent outside the lock; only the table update needs it.
		QPNetPacket packet = new QPNetPacket(packetId, clientId.intValue(), name, type, dstId, length);
		connection.sendMessageToServer(packet);
	}

	public static void sendContentData(int clientId, int serverId, QPServerConnection connection) {
		Body body = null;
		synchronized (fileClientId) {
			// Removing the entry lets each client ID start at most one sender; expiry is checked
			// only in sendContentInfo, so an expired entry not yet purged is still used here.
			body = (Body)fileClientId.remove(new Integer(clientId));
		}
		if (body == null) {
			U.log("QPFileInfo", "file body with id " + clientId + " not found"); 
			U.netlog("QPFileInfo", "no body found for clientId = " + clientId);
			// With no pending entry nothing is sent, but the splash must still be dismissed.
			stopSplashScreen();
			return;
		}

		DataSender dataSender = new DataSender(body.isPrivate(), serverId, body.getUrl(), connection);
		dataSender.start();
	}

	/**
	 * Sends bytes already in memory, without the info handshake and server ID.
	 */
	public static void sendContentOldWay(String filename, int fileAction,
										 int userId, byte[] bytes, QPServerConnection connection)
	{
		DataSender dataSender = new DataSender(filename, fileAction, userId, bytes, connection);
		dataSender.start();
	}
	
	/**
	 * Either stops the running splash or, with none, shows the session screen again.
	 */
	private static void stopSplashScreen () {
		if (xms.splash != null) {
			xms.splash.Stop();
		}
		else {
			xms.getDisplay().setCurrent(xms.QPSession);
		}
	}

	// Sends file data to the server in chunks on its own thread.
	private static class DataSender extends Thread {
		private QPServerConnection connection = null;
		private boolean oldVersion;
		private byte[] bytes = null;
		private boolean prv = false;
		private int serverId = 0;
		private String url = null;
		private String filename = null;
		private int fileAction = 0;
		private int userId = 0;

		/**
		 * New mode: streams the file at url using the server-assigned ID.
		 */
		public DataSender(boolean prv, int serverId, String url, QPServerConnection connection) {
			this.connection = connection;
			this.oldVersion = false;
			this.url = url;
			this.prv = prv;
			this.serverId = serverId;
		}
		
		/**
		 * Old mode: sends the given bytes under a random file id.
		 */
		public DataSender(String filename, int fileAction, int userId, byte[] bytes, QPServerConnection connection) {
			this.connection = connection;
			this.oldVersion = true;
			this.bytes = bytes;
			this.filename = filename;
			this. fileAction = fileAction;
			this.userId = userId;
		}
		
		public void run() {
			U.netlog(this, "run(): oldVersion=" + oldVersion + 
							" before: memory free/total [kB]: " + Runtime.getRuntime().freeMemory() / 1024 + " / " +
							Runtime.getRuntime().totalMemory() / 1024);
			// Throwable is caught so the splash is always dismissed below, even after an
			// out-of-memory error.
			try {
				if (oldVersion) sendOldWay();
				else send();
			} catch (Throwable e) {
				U.log(this, "run(): " + e);
				e.printStackTrace();
			}
			U.netlog(this, "run(): oldVersion=" + oldVersion +
							" after: memory free/total [kB]: " + Runtime.getRuntime().freeMemory() / 1024 + " / " +
							Runtime.getRuntime()	.totalMemory() / 1024);
			stopSplashScreen();
		}

		private void sendOldWay(){
			
			// With F as the fragment max size and 2.5F bytes, the start packet carries F bytes,
			// then fragments at offsets F and 2F carry F and 0.5F bytes. An empty array still
			// sends a start packet with no data.
			int written = 0;
			int totalLength = bytes.length;
			int toWriteLength = Math.min(totalLength, QPNetPacket.FILE_FRAGMENT_MAX_SIZE);
			byte[] toWriteBytes = new byte[toWriteLength];
			System.arraycopy(bytes, written, toWriteBytes, 0, toWriteLength);
			QPNetPacket packet;
			// One random id ties the start packet and all following fragments together.
			int fileId = U.getRandomInt(2);
			int packetType;
			// The fragment type is derived by adding 1 to this start type, so the two start types
			// decide the pair used.
			if (userId == -1) packetType = QPNetPacket.QP_PACKET_BROADCAST_FILE_START_PACKET;			// public: for all contacts
			else packetType = QPNetPacket.QP_PACKET_PRIVATE_FILE_START_PACKET;      // private: for one contact (userId)
			packet = new QPNetPacket(packetType, userId, filename, fileAction, fileId, bytes.length, toWriteBytes);
			connection.sendMessageToServer(packet);
			written += toWriteLength;
	
			while (written < totalLength) {
				toWriteLength = Math.min(totalLength - written, QPNetPacket.FILE_FRAGMENT_MAX_SIZE);
				toWriteBytes = new byte[toWriteLength];
				System.arraycopy(bytes, written, toWriteBytes, 0, toWriteLength);
				// the following chunks are next-fragment packets (181/183) at their offset
				packet = new QPNetPacket(packetType + 1,
										userId,
										fileId,
										written,
										toWriteBytes, 0);
				connection.sendMessageToServer(packet);
				written += toWriteLength;
			}
		}

		/**
		 * Example with F = 4 and a 10-byte file: chunks at offsets 0, 4 and 8 with 4, 4 and 2
		 * bytes, and only the third is marked last. An empty file sends no packet at all.
		 */
		private void send() {
			FileConnection iConn = null;
			InputStream iStream = null;
			try {
				iConn = getInputConnection();
				// A missing file or a directory ends the send here; run() still dismisses the
				// splash.
				if (iConn == null) return; 
				iStream = iConn.openInputStream();

				int totalLength = (int)iConn.fileSize();
				int written = 0;
				while (written < totalLength) {
					int toWriteLength = Math.min(totalLength - written, QPNetPacket.FILE_FRAGMENT_MAX_SIZE);
					// each chunk gets a buffer of its own length: the packet carries all of it
					byte[] toWriteBytes = new byte[toWriteLength];
					int read = 0;
					// read may return fewer bytes than asked, so it repeats until the chunk buffer
					// is full.
					while(read < toWriteLength) {
						read += iStream.read(toWriteBytes, read, toWriteLength - read);
					}
					boolean last = false;
					// last is set only on the chunk whose end reaches totalLength.
					if (written + toWriteLength >= totalLength) { 
						// the whole file is going to be transfered 
						last = true;	// last chunk 
					}
					
					int packetId = (prv) ? QPNetPacket.QP_PACKET_FILE_PRIVATE_DATA : QPNetPacket.QP_PACKET_FILE_BROADCAST_DATA;
					QPNetPacket packet = new QPNetPacket(packetId,
						serverId,
						written,
						toWriteLength, toWriteBytes, last);
					connection.sendMessageToServer(packet);
					written += toWriteLength;
				}
			} catch (Exception e) {
				U.log(this, "send(): " + e.toString());
			} finally {
				if (iStream != null) {
					try { iStream.close(); } catch (Exception e) {}
				}
				if (iConn != null) {
					try { iConn.close(); } catch (Exception e) {}
				}
			}
		}
		
		// returns an open connection to the file at url, or null if it is not an existing file
		private FileConnection getInputConnection(){
			FileConnection iConn = null;
			boolean isFile = false;
			try {
				iConn = (FileConnection)Connector.open(url, Connector.READ);
				isFile = iConn.exists() && !iConn.isDirectory();
			} catch (Exception e) {
				U.log(this, "getInputConnection(): " + e.toString());
			} finally {
				if (!isFile && iConn != null) {
					try {
						iConn.close(); 
						iConn = null;
					} catch (Exception e) {}
				}
			}
			return iConn;
		}
	}

	// a file name must name an entry directly inside the target folder
	private static boolean isPlainFileName(String name) {
		// Rejects null, empty, "." and "..", and any name holding a forward or back slash, so the
		// name cannot climb out of or descend below the folder.
		if (name == null || name.length() == 0 || name.equals(".") || name.equals("..")) {
			return false;
		}
		return name.indexOf('/') < 0 && name.indexOf('\\') < 0;
	}

	/**
	 * Shows the failed step as an error alert for 3000 ms.
	 */
	public static void showSaveErrorAlert(String stage) {
		Alert saveAlert = new Alert("Save error", "Cannot save file: " + stage, 
			null, AlertType.ERROR);
		saveAlert.setTimeout(3000);
		xms.getDisplay().setCurrent(saveAlert);
	}

	/**
	 * The first fragment is copied to offset 0 of a buffer sized to the whole file, so
	 * processedLength must not exceed fileLength or the length of body, or arraycopy throws.
	 */
	public QPFileInfo(String username,
					  String filename,
					  int fileAction,
					  int fileId,
					  int fileLength,
					  int processedLength,
					  byte[] body,
					  QPServerConnection connection)
	{
			this.username=username;
			this.filename = filename;
			this.fileAction = fileAction;
			this.fileId = fileId;
			this.fileLength = fileLength;
			this.processedLength = processedLength;
			this.body = new byte[fileLength];
			this.connection =connection;
			System.arraycopy(body, 0, this.body, 0, processedLength);
	}

	public void appendFragment(int fileId,
							   int fileOffset,
							   byte[] fragment)
	{
		// A fragment for another file is dropped; a repeated fragment is copied over the same
		// bytes but counted again in processedLength.
		if(this.fileId == fileId) {
			System.arraycopy(fragment, 0, this.body, fileOffset, fragment.length);
			this.processedLength += fragment.length;
		}
	}

	private boolean isFullyPrecessed() {
		// Exact equality, so saving starts only when the byte count matches the length precisely.
		return (this.processedLength == this.fileLength);
	}

	/**
	 * Both sound actions go to the voice folder; every other action, known or not, goes to the
	 * file folder.
	 */
	private String getLocationPath() {
		switch(this.fileAction) {
			case QPNetPacket.FILE_ACTION_NOACTION:
				return QPConfiguration.getInstance().fileFolder;
			case QPNetPacket.FILE_ACTION_PLAY_SOUND:
			case QPNetPacket.FILE_ACTION_PLAY_AMR_SOUND:
				return QPConfiguration.getInstance().voiceFolder;
		
			case QPNetPacket.FILE_ACTION_SHOW_IMAGE:
				return QPConfiguration.getInstance().fileFolder;
				
			default:
				return QPConfiguration.getInstance().fileFolder;
		}
	}

	public void stop() {
		this.done = true;
	}

	private void saveFile() {
		// The flag on the connection is set before any file work, whatever the outcome.
		connection.SaveFilefinished = true;
		FileConnection dir = null;
		FileConnection file = null;
		OutputStream os = null;
		// stage names the step in progress for the error alert; it is cleared only after a
		// successful flush.
		String stage = null;
		try { 
			// open the target directory
			stage = "dir open error, fix folder settings";
			dir = (FileConnection)Connector.open(getLocationPath());
			
			// if the directory does not exist, let's create one
			stage = "dir exists error, fix folder settings";
			if (!dir.exists()) {
				dir.mkdir();
			}
			
			stage = "file open error, fix folder settings";
			if (!isPlainFileName(this.filename)) {
				throw new IOException("invalid file name: " + this.filename);
			}
			// The filename is appended directly, so the configured folder string must end with a
			// path separator for the file to land inside it.
			file = (FileConnection)Connector.open(getLocationPath() + this.filename);

			stage = "file exists error, fix folder settings";
			if (file.exists()){
				// An existing file is deleted first because create() on an existing file throws.
				file.delete();
			}
            
			stage = "file create error, fix folder settings";
			file.create();
            
			stage = "file write error, fix folder settings";
			os = file.openOutputStream();
			os.write(this.body);

			os.flush();
			stage = null;
		} catch (SecurityException e) {
			U.netlog(this, "saveFile(): stage - " + stage + ": " + e.toString());
			// A permission failure replaces the step message with a hint about filesystem
			// permissions.
			stage = "need permissions to filesystem";
		} catch (Exception e) {
			U.netlog(this, "saveFile(): stage - " + stage + ": " + e.toString());
		} finally {
			if (os != null) {
				try { os.close(); } catch (Exception e) {}
			}
			if (file != null) {
				try { file.close(); } catch (Exception e) {}
			}
			if (dir != null) {
				try { dir.close(); } catch (Exception e) {}
			}
		}
		if (stage != null) {
			showSaveErrorAlert(stage);
		}
		// Waiters are woken after every save attempt, successful or not.
		synchronized(saveFinishedSync) {
			saveFinishedSync.notifyAll();
		}
	}

	/**
	 * Monitor notified once saveFile finishes, for threads waiting on the save.
	 */
	public Object saveFinishedSync = new Object();
	public void run() {
		// Polls every 200 ms; done is set before saving, so the file is written once and the loop
		// then ends.
		while(!done) {
			U.sleepms(200);
			if (isFullyPrecessed()){
				done = true;
				saveFile();
				xms.QPSession.repaint();
			}

		}
	}

	public void startSavingFile() {
		// Each call starts another thread over this same instance.
		m_thread = new Thread(this);
		m_thread.start();	
	}
	
	/**
	 * Downloads one file over HTTP into dstDir, pausing for user confirmation when the target
	 * already exists or the size exceeds the configured limit.
	 */
	public static class DataReceiver extends Thread {
		private String fileMetaId = null;
		private String filename = null;
		private String dstDir = null;
		private boolean downloadConfirmed = true;
		private boolean overwriteConfirmed = true;
		private String stage = null;
		
		public DataReceiver(String fileMetaId, String dstDir) {
			this.fileMetaId = fileMetaId;
			this.dstDir = dstDir;
			// The name is read from the metadata table once, at construction.
			this.filename = getFileFilename(fileMetaId);
		}

		// a staircase of blocking alerts - to ease communication with
		// the user.
		public void run() {
			HttpConnection iConn = null;
			InputStream iStream = null;
			FileConnection oConn = null;
			OutputStream oStream = null;
			long totalLength = 0;
			
			try {
				if (isFileExists()) {
					// The thread waits on its own monitor until notified; overwriteConfirmed stays
					// false unless confirmOverwrite() is called before that notify.
					overwriteConfirmed = false;
					synchronized (this) {
						Alert confirmationAlert = new OverwriteConfirmationAlert(xms, filename, this);
						xms.getDisplay().setCurrent(confirmationAlert);
						this.wait();
					}
					
					if (overwriteConfirmed == false) {
						U.log(this, "File already exists, download aborted");
						stopSplashScreen();
						return;
					}
					
					
					// The alert replaced the splash, so it is reset and shown again before
					// downloading.
					xms.splash.isInitialized = false;
					xms.getDisplay().setCurrent(xms.splash);
				}
				U.sleep(2);
				String srcUrl = getFileUrl(fileMetaId);
				U.log(this, "Trying to download url: " + srcUrl);
				stage = "http connection error";
				iConn = (HttpConnection)Connector.open(srcUrl, Connector.READ);
				// getLength returns -1 when the server sends no length; -1 is never above the
				// limit, so no size confirmation is asked.
				totalLength = iConn.getLength();
				U.log(this, "total length: " + totalLength);
				
				// For example, with a limit of 100000 and a reported length of 150000, the
				// download waits for confirmDownload().
				if (totalLength > QPConfiguration.getInstance().maxTransferSize) {
					downloadConfirmed = false;
					synchronized (this) {
						Alert confirmationAlert = new SizeConfirmationAlert(xms, totalLength, this);
						xms.getDisplay().setCurrent(confirmationAlert);
						this.wait();
					}
					
					if (downloadConfirmed == false) {
						U.log(this, "File too big, download aborted");
						stopSplashScreen();
						return;
					}
					
					
					xms.splash.isInitialized = false;
					xms.getDisplay().setCurrent(xms.splash);
				}
				
				iStream = iConn.openInputStream();
				oConn = getOutputConnection();
				
				if (oConn != null) stage = "file write error, fix folder settings";
				oStream = oConn.openOutputStream();
				
				int read = 0;
				int written = 0;
				// A 65535-byte buffer is used for each read.
				byte[] buf = new byte[65535];//65 k
				// Without a reported length (-1) the file is read to the stream's end.
				while ((written < totalLength || totalLength < 0)
					   && (read = iStream.read(buf)) != -1)
				{
					oStream.write(buf, 0, read);
					written += read;
				}
				// A stream that ends before the reported length is treated as a connection
				// failure; with no reported length this check never fires.
				if (written < totalLength) {
					stage = "http connection error";
					throw new IOException("the stream ended after " + written + " bytes");
				}
				oStream.flush();
				stage = null;
				U.log(this, "written: " + written);
				setFileDownloaded(fileMetaId, true);
				// The saved file's path becomes the thumbnail for this id.
				setFileThumbnail(fileMetaId, dstDir + filename);
			} catch (Exception e) {
				U.netlog(this, "DataReceiver.run(): stage - " + stage + ": " + e.toString());
			} finally {
				if (oStream != null) {
					try { oStream.close(); } catch (Exception e) {}
				}
				if (oConn != null) {
					try { oConn.close(); } catch (Exception e) {}
				}
				if (iStream != null) {
					try { iStream.close(); } catch (Exception e) {}
				}
				if (iConn != null) {
					try { iConn.close(); } catch (Exception e) {}
				}
			}
			stopSplashScreen();
			// stage still holds the last step reached when something failed; the alert follows a
			// 500 ms pause after the splash is dismissed.
			if (stage != null) {
				U.sleepms(500);
				showSaveErrorAlert(stage);
			}
		}
		
		/**
		 * Two steps on one variable: open the directory, create it if missing and close it, then
		 * open the file path, delete any existing file and create it anew. Returns null when a
		 * step fails with an ordinary exception.
		 */
		private FileConnection getOutputConnection(){
			FileConnection oConn = null;
			try {
				// open the target directory
				stage = "dir open error, fix folder settings";
				oConn = (FileConnection)Connector.open(dstDir, Connector.READ_WRITE);
				// if the directory does not exist, let's create one
				stage = "dir exists error, fix folder settings";
				if (!oConn.exists()) {
					oConn.mkdir();
				}
			} catch (SecurityException e) {
				U.netlog(this, "getOutputConnection(): stage - " + stage + ": " + e.toString());
				stage = "need permissions to filesystem";
			} catch (Exception e) {
				U.netlog(this, "getOutputConnection(): stage - " + stage + ": " + e.toString());
				return null;
			} finally {
				// The directory connection is always closed here, before oConn is reused for the
				// file.
				if (oConn != null) {
					try { oConn.close(); } catch (Exception e) {}
				}
			}

			try { 
				stage = "file open error, fix folder settings";
				if (!isPlainFileName(filename)) {
					throw new IOException("invalid file name: " + filename);
				}
				oConn = (FileConnection)Connector.open(dstDir + filename, Connector.READ_WRITE);

				stage = "file exists error, fix folder settings";
				if (oConn.exists()) {
					oConn.delete();
				}
				
				stage = "file create error, fix folder settings";
				oConn.create();
			} catch (SecurityException e) {
				U.netlog(this, "getOutputConnection(): stage - " + stage + ": " + e.toString());
				stage = "need permissions to filesystem";
			} catch (Exception e) {
				U.netlog(this, "getOutputConnection(): stage - " + stage + ": " + e.toString());
				if (oConn != null) {
					try { oConn.close(); } catch (Exception e2) {}
					oConn = null;
				}
			}
			return oConn;
		}
		
		/**
		 * Invalid names and any open error are reported as not existing.
		 */
		private boolean isFileExists() {
			FileConnection oConn = null;
			boolean result = false;
			if (!isPlainFileName(filename)) {
				return result;
			}
			try {
				oConn = (FileConnection)Connector.open(dstDir + filename, Connector.READ_WRITE);
				if (oConn.exists()) {
					result = true;
				}
			} catch (Exception e2) {
				U.netlog(this, "isFileExists(): " + e2.toString());
			} finally {
				if (oConn != null) {
					try { oConn.close(); } catch (Exception e3) {}
				}
			}
			return result;
		}
		
		/**
		 * Only sets the flag; whoever calls this must also notify this receiver to wake the
		 * waiting run().
		 */
		public void confirmDownload() {
			downloadConfirmed = true;
		}
		
		/**
		 * Only sets the flag; waking the waiting run() needs a notify on this receiver.
		 */
		public void confirmOverwrite() {
			overwriteConfirmed = true;
		}
	}
}
