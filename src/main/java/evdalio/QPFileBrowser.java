package evdalio;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * File Browser: different types of search (all files, pictures, directories)
 * can be configured
 *
 */
class QPFileBrowser extends List implements CommandListener, FileSystemListener {

	public static final int BROWSER_TYPE_DIR = 0;
	public static final int BROWSER_TYPE_ALL_FILES = 1;
	public static final int BROWSER_TYPE_ONLY_PICTURES = 2;

	private static Image ROOT_IMAGE;
	private static Image FOLDER_IMAGE;
	private static Image FILE_IMAGE;

	/**
	 * Only a starting guess: loadRoots() overwrites it with the last character of the first root
	 * when that is "/" or "\", so directory checks made before roots are loaded can use a
	 * different separator.
	 */
	private static String FS =
		System.getProperty("file.separator") != null ? System.getProperty("file.separator") : "/";

	private Command cmdOpen;
	private Command cmdClose;
	private Command cmdUseCurrent;
	private Command cmdUseSelected;
	private Command cmdMkdir;
	private Command cmdRename;
	private Command cmdDelete;

	// Type of operation (initialize/load browser, open selected file/directory, etc.) 
	// passed to operation queue. Some operation are initiated by the browser itself,
	// other operations are initiated by user by selecting appropriate menu command.
	private static final int OP_INIT = 1;
	private static final int OP_OPEN = 2;
	private static final int OP_USE_CURRENT = 3;
	private static final int OP_USE_SELECTED = 4;
	private static final int OP_MKDIR = 5;
	private static final int OP_RENAME = 6;
	private static final int OP_DELETE = 7;

	// alert types
	private static final String ALERT_FOLDER_EXIST = "folderExist";
	private static final String ALERT_CANT_CREATE = "cantCreate";
	private static final String ALERT_CANT_CREATE_SUBDIR = "cantCreateSubDir";
	private static final String ALERT_CANT_SAVE_SUBDIR = "cantSaveSubDir";
	private static final String SUB_PHOTO_FOLDER = "photos";
	private static final String SUB_SOUND_FOLDER = "sounds";
	private static final String UPPER_DIR = "..";

	private final XMS xms;
	/**
	 * All operations run one after another in this queue, so commands from the UI thread never
	 * block on file access. stopBrowser() aborts it.
	 */
	private final QPOperationsList operationsQueue = new QPOperationsList("opFileBrowserTh");

	private Vector						// of Strings, each represents root folder (one drive)
		rootsList = new Vector();

	/**
	 * Null means the list shows drive roots, not a directory. Several operations test this to
	 * choose between root and directory behaviour.
	 */
	private FileConnection currentRoot		// current root (null if no root)
		= null;

	private int browserType = -1;
	public int userid = -1;

	/**
	 * Remembers whether the open filenameForm was asked for by mkdir or rename, so the typed text
	 * goes to the right operation when OK is pressed.
	 */
	private int currentOperationCode = 0;

	private Displayable next = null;

	private TextField textField = null;

	private QPFileNameForm filenameForm = null;

	// menu command priorities
	private static final int PRI_OPEN = 1;
	private static final int PRI_USE_CURRENT = 2;
	private static final int PRI_USE_SELECTED = 3;
	private static final int PRI_MKDIR = 4;
	private static final int PRI_RENAME = 5;
	private static final int PRI_DELETE = 6;

	/**
	 * One queued request. parameter is null when the operation should first ask the user for a
	 * name, and holds the typed name once the form is confirmed.
	 */
	private class BrowserFileOperations implements QPOperation {

		private final String parameter;

		private final int operationCode;

		BrowserFileOperations(int operationCode) {
			this.parameter = null;
			this.operationCode = operationCode;
		}

		BrowserFileOperations(String parameter, int operationCode) {
			this.parameter = parameter;
			this.operationCode = operationCode;
		}

		/**
		 * Actual implementation of required operation which result is opening/closing/etc.
		 * different root folder/directory/file
		 */
		public void execute() {
			switch (operationCode) {
				// A text field path takes precedence over the configured folder. If it cannot be
				// opened, the browser falls back to the list of roots.
				case OP_INIT :
					String initDir = QPConfiguration.getInstance().fileFolder;
					if (textField != null) {
						initDir = textField.getString();
					}
					U.log(this, "Initial browser path: " + initDir);
					loadRoots();
					closeCurrentRoot();
					if (initDir != null) {
						try {
							currentRoot = (FileConnection) Connector.open(initDir, Connector.READ);
							// a folder that is missing or can't be listed falls back to the roots
							currentRoot.list();
							prepareDirsMenu();
							displayCurrentRoot();
						} catch (Exception e) {
							U.log(this, "execute(): init: " + e);
							e.printStackTrace();
							prepareRootMenu();
							displayAllRoots();
						}
					} else {
						prepareRootMenu();
						displayAllRoots();
					}
					break;
					
				case OP_OPEN : openSelected(); break;
				case OP_USE_CURRENT : useCurrentDir(); break;
				case OP_USE_SELECTED : useSelectedDir(); break;
				
				case OP_MKDIR :
					if (parameter != null) {
						// currentRoot is never null here. The one-argument createNewDir() returns
						// early on null, so the form that supplies parameter is never shown
						// without a directory.
						createNewDir(currentRoot.getURL(), parameter, true);
					} else {
						createNewDir();
					}
					break;
				case OP_RENAME :
					if (parameter != null) {
						renameCurrent(parameter);
					} else {
						renameCurrent();
					}
					break;
				case OP_DELETE : deleteCurrent(); break;
			}
		}
	}

	// used to open file browser
	QPFileBrowser(XMS xms, int type, Displayable next) {
		super("Files Browser", Choice.IMPLICIT);
		this.xms = xms;
		this.next = next;
		this.browserType = type;
        
		// Operations allowed on any type of browser (picture, directory, all)
		cmdOpen = new Command(xms.Res.get("Open_key"), Command.ITEM, 1);
		cmdClose = new Command(xms.Res.get("Cancel_key"), Command.BACK, 1);
		addCommand(cmdOpen);
		addCommand(cmdClose);
                
		// Commands allowed only on directory browser
		if (browserType == BROWSER_TYPE_DIR) {
			cmdUseCurrent = new Command(xms.Res.get("Use_Dir_key"), Command.ITEM, 2);
			// "Use selected" - selects only currently highlighted directory
			cmdUseSelected = new Command("Use selected folder", Command.ITEM, 3);
			cmdMkdir = new Command(xms.Res.get("Create_Dir_key"), Command.ITEM, 4);
			cmdRename = new Command("Rename", Command.ITEM, 5);
			cmdDelete = new Command("Delete", Command.ITEM, 6);
		}
                
		// Makes choosing an item the same as the Open command, so the menu entry and the select
		// key queue the same operation.
		setSelectCommand(cmdOpen);

		try {
			// The images are static, so every new browser reloads them. If loading fails they keep
			// their old values or stay null, and entries are then shown without icons.
			ROOT_IMAGE = Image.createImage("/root.png");
			FOLDER_IMAGE = Image.createImage("/dir.png");
			FILE_IMAGE = Image.createImage("/file.png");
		} catch (java.io.IOException e) {
			// ignore
		}
		setCommandListener(this);

		// Loading starts when the object is built. init() and rootChanged() queue the same reload
		// later.
		operationsQueue.addOperation(this.new BrowserFileOperations(OP_INIT));
        
		// Lasts until stopBrowser(). While registered, any mount or unmount queues a full OP_INIT,
		// which throws away the current position.
		FileSystemRegistry.addFileSystemListener(this);
	}

	/**
	 * Check if specified directory/folder is writable by creating and deleting
	 * a temporary file in it.
	 * 
	 * @param url directory URL
	 * @return whether the test file could be created
	 */
	private boolean checkPermissions(String url) {
		// Writability is tested by writing a real file, because read-only media would otherwise
		// only fail later on save. The name comes from the current time, so repeated checks rarely
		// collide with an existing file.
		boolean result = false;
		if (!U.isStringGood(url)) return result;
		FileConnection file = null;
		// here some files can be left even if there is exception occurs
		String filename = System.currentTimeMillis() + ".jpg";
		try {
			file = (FileConnection)Connector.open(url+filename);
			// Deletes a leftover with the same name first, so create() does not fail on an
			// existing file.
			if (file.exists()) file.delete();
			file.create();
			result = true;
		} catch (Exception e) {
			U.netlog(this, "checkPermissions(): "+e.getMessage());
		} finally {
			if (file != null) {
				try {
					// The delete runs even after a failed create, so an exception can be logged
					// here for a file that was never made.
					file.delete();
				} catch (Exception e) {
					U.netlog(this, "Can't delete file: "+file.getName()+" "+e.getMessage());
				}
				try {
					file.close();
				} catch (Exception e) {}
			}
		}
		return result;
	}
        
	/**
	 * Checks if sub folder of specified folder exists and creates it if not
	 * @param parent
	 * @param dirName
	 * @return whether sub folder exists(created)
	 */
	private boolean checkSubFolder(String parent, String dirName) {
		// Returns true if either the subfolder or, failing that, the parent folder is writable and
		// was stored in the configuration. Returns false only after an alert is shown.
		boolean status = true; // folder exists or created, so return true
		String path = parent + dirName + FS;
		if (isExistingDir(path)) {
			if (checkPermissions(path)) {
				if (dirName.equals(SUB_PHOTO_FOLDER)) {
					QPConfiguration.getInstance().setFileFolder(path);
				} else if (dirName.equals(SUB_SOUND_FOLDER)) {
					QPConfiguration.getInstance().setVoiceFolder(path);
				}
			} else {
				status = false;
			}
		} else {
			if (createNewDir(parent, dirName, false)) {
				if (dirName.equals(SUB_PHOTO_FOLDER)) {
					QPConfiguration.getInstance().setFileFolder(path);
				} else if (dirName.equals(SUB_SOUND_FOLDER)) {
					QPConfiguration.getInstance().setVoiceFolder(path);
				}
			} else {
				status = false;
			}
		}
		// Fallback: if the subfolder is unusable, the parent folder itself is stored as the photo
		// or sound folder.
		if (!status) {
			if (checkPermissions(parent)) {
				if (dirName.equals(SUB_PHOTO_FOLDER)) {
					QPConfiguration.getInstance().setFileFolder(parent);
				} else if (dirName.equals(SUB_SOUND_FOLDER)) {
					QPConfiguration.getInstance().setVoiceFolder(parent);
				}
				status = true;
			} else {
				showBrowserAlert(ALERT_CANT_SAVE_SUBDIR);
			}
		}
		return status;
	}

	/**
	 * Closes file browser: stops browser, configures and displays next screen (from where
	 * the browser was opened). Next screen can be retrieved from field next or configured
	 * when "initializing" browser.
	 */
	private void closeBrowser() {
		stopBrowser();
		// Registration flow has priority. The marker is cleared before registerNewUser() so that a
		// later close does not start registration again.
		if (xms.FolderInfoWay != null && xms.FolderInfoWay.equals("Register")) {
			xms.FolderInfoWay = null;
			xms.registerNewUser();
		} else {
			if (textField != null) {
				// Focus returns to the calling form's text field. Both references are cleared so
				// this browser cannot send the user back to a stale screen.
				xms.getDisplay().setCurrentItem(textField);
				textField = null;
			} else {
				if (next != null) {
					xms.getDisplay().setCurrent(next);
					next = null;
				} else {
					xms.displayCanvasBack("");
				}
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (d == this) {
			if (c == cmdOpen) {
				operationsQueue.addOperation(this.new BrowserFileOperations(OP_OPEN));
			} else if (c == cmdUseCurrent) {
				operationsQueue.addOperation(this.new BrowserFileOperations(OP_USE_CURRENT));
			} else if (c == cmdUseSelected) {
				operationsQueue.addOperation(this.new BrowserFileOperations(OP_USE_SELECTED));
			} else if (c == cmdMkdir) {
				operationsQueue.addOperation(this.new BrowserFileOperations(OP_MKDIR));
			} else if (c == cmdRename) {
				operationsQueue.addOperation(this.new BrowserFileOperations(OP_RENAME));
			} else if (c == cmdDelete) {
				operationsQueue.addOperation(this.new BrowserFileOperations(OP_DELETE));
			} else if (c == cmdClose) {
				closeBrowser();
			}
		} else if (d == filenameForm) { // can be input form only for creating and renaming folder
			if (c == filenameForm.cmdOk) {
				// The typed name is not used directly. It goes through the queue with the
				// remembered operation code, which brings it back into execute() with a non-null
				// parameter.
				operationsQueue.addOperation(this.new BrowserFileOperations(filenameForm.getInputText(), currentOperationCode));
			} else if (c == filenameForm.cmdCancel) {}
			// Runs for both OK and Cancel, so the form always returns to the browser.
			xms.getDisplay().setCurrent(this);
		}
	}

	private void createNewDir() {
		U.log(this, "createNewDir()");

		if (currentRoot == null) return;
		currentOperationCode = OP_MKDIR;
		// Only shows the name form. The directory is created later, when the OK command queues
		// OP_MKDIR with the text.
		requestInput(xms.Res.get("New_dir_key"), "Qporter");
	}

	private boolean createNewDir(String path, String dirName, boolean withAlert) {
		U.log(this, "createNewDir("+path+", "+dirName+", "+withAlert+")");
		if (!U.isStringGood(path)) return false;
		if (!path.endsWith(FS)) {
			path += FS;
		}
		// An existing folder counts as success, so callers such as checkSubFolder treat it as
		// usable.
		if (isExistingDir(path + dirName + FS)) {
			if (withAlert) {
				showBrowserAlert(ALERT_FOLDER_EXIST);
			}
			return true;
		}
		boolean result = false;
		FileConnection newDir = null;
		try {
			newDir = (FileConnection) Connector.open(path + dirName, 
									 Connector.WRITE);
			newDir.mkdir();
			result = true;
		} catch (Exception e) {
			U.log(this, "createNewDir(): " + e);
			if (withAlert) {
				showBrowserAlert(ALERT_CANT_CREATE);
			}
		} finally {
			if (newDir != null) {
				try {
					newDir.close();
				} catch (Exception ex) {}
			}
		}
		// The list is refreshed even after a failure.
		displayCurrentRoot();
		return result;
	}

	private void deleteCurrent() {
		U.log(this, "deleteCurrent()");

		if (currentRoot == null) return;
        
		int selectedIndex = getSelectedIndex();
		if (selectedIndex >= 0) {
			String selectedFile = getString(selectedIndex);
			if (!selectedFile.equals(UPPER_DIR)) { // parent directory entry can't be deleted
				FileConnection fileToDelete = null;
				try {
					fileToDelete = (FileConnection)Connector.open(currentRoot.getURL() + selectedFile);
					if (fileToDelete.exists()) {
						fileToDelete.delete();
					}
				} catch (Exception e) {
					U.log(this, "deleteCurrent(): "+e);
				} finally {
					if (fileToDelete != null) {
						try {
							fileToDelete.close();
						} catch (Exception e) {}
					}
				}
			}
		}
		displayCurrentRoot();
	}

	/**
	 * Display in the list all available root folders.
	 */
	private void displayAllRoots() {
		setTitle(xms.Res.get("File_Browser_key"));

		deleteAll();
		Enumeration roots = rootsList.elements();
		while (roots.hasMoreElements()) {
			String root = (String) roots.nextElement();
			append(root, ROOT_IMAGE);
		}
		// Throws if no roots were found, because the list is then empty. The exception reaches the
		// queue, since this method does not catch it.
		setSelectedIndex(0, true);
		closeCurrentRoot();
		currentRoot = null;
	}

	/**
	 * Displays current root folder and its content (including any valid folder and/or file
	 * included in the current directory).
	 */
	private void displayCurrentRoot() {
		try {
			setTitle("Select File - ["+currentRoot.getURL().substring(8)+"]");
			deleteAll();
			// ".." is always the first row, so index 0 is always valid after this point.
			append(UPPER_DIR, FOLDER_IMAGE);
			Vector dirs = new Vector();
			Vector files = new Vector();

			Enumeration listOfEntries = currentRoot.list();
			while (listOfEntries.hasMoreElements()) {
				String entry = (String) listOfEntries.nextElement();
				// The API marks directories with a trailing "/". A device whose separator is "\"
				// would have its folders treated as files here.
				if (entry.endsWith(FS)) {
					dirs.addElement(entry);
				} else {
					if (browserType == BROWSER_TYPE_DIR) { // file shouldn't be displayed
						continue;
					} else if (browserType == BROWSER_TYPE_ONLY_PICTURES) {
						String entryLowerCase = entry.toLowerCase();
						if (entryLowerCase.endsWith(".jpg") || entryLowerCase.endsWith(".png") 
																			|| entryLowerCase.endsWith(".gif")) {
							files.addElement(entry);
						}
					} else { // all files should be displayed
						files.addElement(entry);
					}
				}
			}

			for (int i = 0; i < dirs.size(); i++) {
				append((String) dirs.elementAt(i), FOLDER_IMAGE);
			}
			for (int i = 0; i < files.size(); i++) {
				append((String) files.elementAt(i), FILE_IMAGE);
			}
			setSelectedIndex(0, true);
			// In directory mode, commands that need a selected subfolder are removed when there
			// are none. ".." alone does not count as a folder.
			if (browserType == BROWSER_TYPE_DIR) {
				if (dirs.isEmpty()) {
					prepareNoDirsMenu();            		
				} else {
					prepareDirsMenu();
				}
			}
		} catch (Exception e) {
			U.netlog(this, "displayCurrentRoot(): " + e);
		}
	}

	public void init() {
		operationsQueue.addOperation(this.new BrowserFileOperations(OP_INIT));
	}

	void inputReceived(String input, int code) {
		switch (code) {
			case OP_MKDIR: operationsQueue.addOperation(this.new BrowserFileOperations(input, OP_MKDIR)); break;
			case OP_RENAME: operationsQueue.addOperation(this.new BrowserFileOperations(input, OP_RENAME)); break;
		}
	}

	// return true if the folder of this URL exists
	private boolean isExistingDir(String url) {
		FileConnection dir = null;
		try {
			dir = (FileConnection) Connector.open(url, Connector.READ);
			return dir.exists();
		} catch (Exception e) {
			return false;
		} finally {
			if (dir != null) {
				try {
					dir.close();
				} catch (Exception e) {}
			}
		}
	}

	// Fills rootsList with root folders
	private void loadRoots() {
		if (!rootsList.isEmpty()) {
			rootsList.removeAllElements();
		}
		try {
			Enumeration e = FileSystemRegistry.listRoots();
			String lastCharacter = null;
			while (e.hasMoreElements()) {
				String root = (String) e.nextElement();
				// Only the first root decides the separator. Every root, including the first, is
				// then given that separator at its end.
				if (lastCharacter == null) { 
					// As some devices use different file separator than "/" we need
					// to define what is used on current device
					lastCharacter = root.substring(root.length()-1);
					if ((lastCharacter.equals("/") || lastCharacter.equals("\\")) && !lastCharacter.equals(FS)) {
						U.netlog(this, "Changing FS from "+FS+" to "+lastCharacter);
						FS = lastCharacter;
					}
				}
				if (!root.endsWith(FS)) {
					root = root + FS;
				}
				rootsList.addElement(root);
			}
		} catch (Throwable e) {
			U.log(this, "loadRoots(): "+e);
		}
	}

	/**
	 * Open root/directory/(file if that was send from outside (operation) to file browser):<br/>
	 *   1. Open subdirectory(the name of which separated with separator(/ or \). If there is 
	 *     parent directory (..) then it is somewhere in the "middle" so just change file
	 *     descriptor current root to "..".<br />
	 *   2. If file is selected send it to appropriate user (id of the user that this call
	 *     initiated from).
	 */
	private void openSelected() {
		int selectedIndex = getSelectedIndex();
		if (selectedIndex >= 0) {
			String selectedFile = getString(selectedIndex);
			if (selectedFile.endsWith(FS)) { // selected is directory
				try {
					if (currentRoot == null) { // no directory yet
						currentRoot = (FileConnection) Connector.open("file:///" + selectedFile, Connector.READ);
						prepareNonRootMenu();
					} else {
						// Re-points the existing connection instead of opening a new one. This
						// only works for names relative to the current directory.
						currentRoot.setFileConnection(selectedFile);
					}
					displayCurrentRoot();
				} catch (IOException e) {
				} catch (SecurityException e) {
					// ignore - use tries to present files from forbidden directory
				}            	
			} else if (selectedFile.equals(UPPER_DIR)) { // hit parent directory in file browser
				if (rootsList.contains((currentRoot.getPath().substring(1) + currentRoot.getName()))) {
					displayAllRoots();
					prepareRootMenu();
				} else {
					try {
						currentRoot.setFileConnection("..");
						displayCurrentRoot();
					} catch (IOException e) {}
				}
			} else {
				if (browserType != BROWSER_TYPE_DIR) {
					String url = currentRoot.getURL() + selectedFile;
					boolean res = false;
					int fileLength = QPFileInfo.getFileSize(url);
					U.netlog(this, "openEntry(): sending "+url+" ["+fileLength+"] to user "+userid);
					if (browserType == BROWSER_TYPE_ONLY_PICTURES) {
						// The final argument selects the transfer kind in xms.sendFile: 2 for
						// pictures and 4 for other files.
						res = xms.sendFile(userid, url, selectedFile, fileLength, 2);
					} else {
						res = xms.sendFile(userid, url, selectedFile, fileLength, 4);
					}
					if (res) {
						// The browser is stopped but the screen is not changed here. Showing the
						// next screen is left to the send path.
						stopBrowser();
					} else {
						xms.getDisplay().setCurrent(xms.getFileAccessDeniedAlert(), this);
					}
				}
			}
		}
	}
        
	/**
	 *  Prepares all commands need for directory browser mode.
	 *  
	 */
	private void prepareDirsMenu() {
		if (browserType == BROWSER_TYPE_DIR) {
			addCommand(cmdUseCurrent);
			addCommand(cmdUseSelected);
			addCommand(cmdMkdir);
			addCommand(cmdRename);
			addCommand(cmdDelete);
		}
	}
        
	/**
	 * Remove commands that need a selected folder when the current folder
	 * has no sub folders in directory browser mode
	 */
	private void prepareNoDirsMenu() {
		if (browserType == BROWSER_TYPE_DIR) {
			removeCommand(cmdUseSelected);
			removeCommand(cmdRename);
			removeCommand(cmdDelete);
		}
	}
        
	/**
	 * Add menu for non-root folder in directory browser mode
	 * 
	 */
	private void prepareNonRootMenu() {
		if (browserType == BROWSER_TYPE_DIR) {
			addCommand(cmdUseCurrent);
			addCommand(cmdUseSelected);
			addCommand(cmdMkdir);
			addCommand(cmdRename);
			addCommand(cmdDelete);
		}
	}
        
	/**
	 * Remove all menu items except "Open" and "Cancel" for root folder in
	 * directory browser mode
	 */
	private void prepareRootMenu() {
		if (browserType == BROWSER_TYPE_DIR) {
			removeCommand(cmdUseCurrent);
			removeCommand(cmdUseSelected);
			removeCommand(cmdMkdir);
			removeCommand(cmdRename);
			removeCommand(cmdDelete);
		}
	}

	/**
	 * Renames the folder, name of which (text of it in the list) was selected
	 */
	private void renameCurrent() {
		U.log(this, "renameCurrent()");

		if (currentRoot == null) return;
        
		int selectedIndex = getSelectedIndex();
		if (selectedIndex >= 0) {
			String selectedFile = getString(selectedIndex);
			if (!selectedFile.equals(UPPER_DIR)) {
				if (selectedFile.endsWith(FS)) {
					// The trailing separator is removed only for the suggested name.
					// renameCurrent(String) opens the original entry, slash included.
					selectedFile = selectedFile.substring(0, selectedFile.length()-1);
				}
				currentOperationCode = OP_RENAME;
				requestInput(xms.Res.get("New_name_key"), selectedFile);
			}
		}
	}

	/**
	 * Renames selected folder with specified name
	 * @param newName
	 */
	private void renameCurrent(String newName) {
		U.log(this, "renameCurrent("+newName+")");

		if (currentRoot == null) return;
        
		int selectedIndex = getSelectedIndex();
		if (selectedIndex >= 0) {
			String selectedFile = getString(selectedIndex);
			if (!selectedFile.equals(UPPER_DIR)) {
				FileConnection fileToRename = null;
				try {
					fileToRename = (FileConnection)Connector.open(currentRoot.getURL() + selectedFile);
					if (fileToRename.exists()) {
						// The new name is relative to the entry's own directory. A name with an
						// invalid character makes this throw, and the failure is only logged.
						fileToRename.rename(newName);
					}
				} catch (Exception e) {
					U.log(this, "renameCurrent(): "+e);
				} finally {
					if (fileToRename != null) {
						try {
							fileToRename.close();
						} catch (Exception e) {}
					}
				}
				displayCurrentRoot();
			}
		}
	}

	private void requestInput(String label, String text) {
		U.log(this, "requestInput()");

		// A single form is created and reused, and every use replaces its question and text.
		if (filenameForm == null) {
			filenameForm = new QPFileNameForm(xms);
			filenameForm.setCommandListener(this);
		}

		filenameForm.setQuestion(label, text);

		xms.getDisplay().setCurrent(filenameForm);
	}

	public void rootChanged(int state, String rootName) {
		// Any file system change triggers a full reload. The state and rootName arguments are
		// ignored.
		operationsQueue.addOperation(this.new BrowserFileOperations(OP_INIT));
	}
        
	/**
	 * Configures what screen should be displayed after closing file browser 
	 * @param next
	 */
	public void setNext(Displayable next) {
		this.next = next;
	}
        
	/**
	 * Allows to register text field component that receives the path
	 * of the selected folder
	 * @param textField
	 */
	public void setTextField(TextField textField) {
		this.textField = textField;
	}

	private void showBrowserAlert(String type) {
		Alert browserAlert = null;
		if (type.equals(ALERT_FOLDER_EXIST)) {
			browserAlert = new Alert(xms.Res.get("alert_DirAlreadyExist_title"),
									 xms.Res.get("alert_DirAlreadyExist_content"), null, AlertType.ALARM);
		}
		if (type.equals(ALERT_CANT_CREATE)) {
			browserAlert = new Alert(xms.Res.get("alert_CantCreateDir_title"),
									 xms.Res.get("alert_CantCreateDir_content"), null, AlertType.ALARM);
		}
		if (type.equals(ALERT_CANT_CREATE_SUBDIR)) {
			browserAlert = new Alert(xms.Res.get("alert_CantCreateSubDir_title"),
									 xms.Res.get("alert_CantCreateSubDir_content"), null, AlertType.ALARM);
		}
		if (type.equals(ALERT_CANT_SAVE_SUBDIR)) {
			browserAlert = new Alert(xms.Res.get("alert_CantSaveSubDir_title"),
									 xms.Res.get("alert_CantSaveSubDir_content"), null, AlertType.ALARM);
		}
		if (browserAlert != null) {
			// After a 3 second timeout the display falls back to the previous screen, because no
			// next screen is given.
			browserAlert.setTimeout(3000);
			xms.getDisplay().setCurrent(browserAlert);
		}
	}

	private void stopBrowser() {
		operationsQueue.abort();
		FileSystemRegistry.removeFileSystemListener(this);
		closeCurrentRoot();
	}

	// closes the connection of the folder on display, if there is one
	private void closeCurrentRoot() {
		if (currentRoot != null) {
			try {
				currentRoot.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Saves current folder path: if there is appropriate text field, then the path is returned
	 * ("to" the text field), otherwise it is saved of photos and sound folder. If there is
	 * no "photos" and "sounds" folders in current one - each need to be created
	 */
	private void useCurrentDir() {
		U.log(this, "useCurrentDir()");

		// Assumes a directory is open. The command only exists in directory mode, where the root
		// menu removes it.
		String path = currentRoot.getURL();
		if (textField != null) {
			U.log(this, "Checking permissions");
			if (checkPermissions(path)) {
				textField.setString(path);
				closeBrowser();
			} else {
				showBrowserAlert(ALERT_CANT_SAVE_SUBDIR);
			}
		} else {
			// Checks if sub folders for photos and sounds are exist
			if (checkSubFolder(path, SUB_PHOTO_FOLDER) && checkSubFolder(path, SUB_SOUND_FOLDER)) {
				QPConfiguration.getInstance().exportSettings();
				closeBrowser();
			}
		}
	}

	/**
	 * Saves the path of the selected directory (selected in filer browser):
	 *   - if there is appropriate text field, then the path is returned to it 
	 *   - if there is no such text field, then it is saved in sounds and photos folder  
	 *   - checks if photos and sounds folders exist in parent directory - if not
	 * creates each
	 *   
	 * Doesn't work with parent folder (..)
	 * 
	 */
	private void useSelectedDir() {
		U.log(this, "useSelectedDir()");

		int selectedIndex = getSelectedIndex();
		if (selectedIndex < 0) return;
        
		String dirName = getString(selectedIndex);
		if (UPPER_DIR.equals(dirName)) return; // doesn't work for parent folder
        
		if (!getString(selectedIndex).endsWith(FS)) return; // not folder
		String parent = currentRoot.getURL();        
		// dirName still ends with the separator, so path is a directory URL ready for appending a
		// file name or subfolder.
		String path = parent + dirName;
		if (textField != null) {
			if (checkPermissions(path)) {
				textField.setString(path);
				closeBrowser();
			} else {
				showBrowserAlert(ALERT_CANT_SAVE_SUBDIR);
			}
		} else {
			// Checks if sub folders for photos and sounds are exist
			if (checkSubFolder(path, SUB_PHOTO_FOLDER) && checkSubFolder(path, SUB_SOUND_FOLDER)) {
				QPConfiguration.getInstance().exportSettings();
				closeBrowser();
			}
		}
	}
		
}
