package evdalio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemListener;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Displays PictureBrowser screen used to select images for sending
 */
public class PictureBrowser extends Canvas implements CommandListener, FileSystemListener {

    /** reference to the main object to get access to its resources and functions */
    public static XMS xms = null;

    /** Singleton pattern: instance of the class */
    private static PictureBrowser instance = null;

    // *******************************
    // Folder images
    private static String FS = System.getProperty("file.separator") != null ? System.getProperty("file.separator") : "/";

    /** Resource picture for folders */
    private static javax.microedition.lcdui.Image IMG_DIR = null;

    /** Resource picture for files */
    private static javax.microedition.lcdui.Image IMG_FILE = null;

    private static javax.microedition.lcdui.Font FONT = null;
    // *******************************

    /** distance between columns in pixels */
    private static final int SLIDER_WIDTH = 10;

    /** default thumbnail width in pixels */
    private static final int DEFAULT_THUMB_WIDTH = 75;

    /** Operation ID */
    private static final int OP_INIT = 0;
    /** Operation ID */
    private static final int OP_REFRESH = 1;
    /** Operation ID */
    private static final int OP_OPEN = 2;
    /** Operation ID */
    private static final int OP_SCROLL = 3;

    /** Upper dir */
    private static final String UPPER_DIR = "..";

    /** Cancel command */
    private Command cmdCancel = null;

    /** Open item command */
    private Command cmdOpen = null;

    /** id of the QPUser initiating the file transfer */
    public int userId = -1;

    /** width in pixels of the elements in the list (folder/file images, thumbnails, selector...) */
    private int currentThumbWidth = 0;

    /** Queue of operations, i.e. how some tasks are launched and serialized */
    private QPOperationsList opQueue = new QPOperationsList("opPicBrowserTh");

    /** List of the system root directories, e.g. c:/, d:/, memory card, etc */
    private Vector rootList = new Vector();

    /** The current directory for which the content is displayed correctly in the dir and files vectors */
    private FileConnection currentDir = null;

    /** Links an item number in the list of all items to the file name of that item */
    private Hashtable item2filename = new Hashtable();

    /** Brand image as background */
    public Image brand_background = null;

    /** Object used to paint on the canvas screen */
    private Graphics screen = null;

    /** Margin for the folder picture, so picture appears centered */
    private int folderMargin = 0;

    /** Margin for the file picture, so picture appears centered. Can be bigger than folderMargin */
    private int fileMargin = 0;

    /** Current x coordinate varying as items are displayed */
    private int currentX = SLIDER_WIDTH;

    /** Current y coordinate varying as items are displayed */
    private int currentY = 0;

    /** Id of the position where selection rectangle should be drawn */
    private int currentSelectorPos = 0;

    /** Last position of the selector rectangle. Used to clean up the earlier drawn */
    private int lastSelectorPos = 0;

    /** number of columns of items */
    private int colCount = 0;

    /** default left margin */
    private int defaultMargin = 0;

    /** current x coordinate of the selection rectangle */
    private int selectorX = SLIDER_WIDTH;

    /** current y coordinate of the selection rectangle */
    private int selectorY = 0;

    /** used to simulate scrolling. It's detemined which row number is on top of the screen */
    private int screenOffset = 0;

    /** number of item rows per screen */
    private int rowsQuantity = 0;

    /** vector of files */
    private Vector files = new Vector();

    /** vector of folders */
    private Vector dirs = new Vector();

    /** progress screen used for long operations displaying */
    public QPProgressScreen splash = null;

    /** links filename to thumbnail image */
    private Hashtable filename2image = new Hashtable();

    // *******************************
    // Margins and other constants
    private static final int MARGIN_HORIZ = 5;
    private static final int MARGIN_VERT = 5;
    private static final int INNER_MARGIN = 2;

    /** constructor */
    private PictureBrowser() {
        try {
            brand_background = javax.microedition.lcdui.Image.createImage("/icons/brand_bg.png");
        } catch (Exception e) {
            U.log(this, "PictureBrowser(): Fix images paths or files not found. " + e);
        }

        cmdCancel = new Command(xms.Res.get("Cancel_key"), Command.CANCEL, 1);
        cmdOpen = new Command(xms.Res.get("Open_key"), Command.ITEM, 1);
        addCommand(cmdCancel);
        addCommand(cmdOpen);
        setCommandListener(this);

        addInitOperation();
    }

    /**
     * This is the Singleton pattern. Single instance of the class is returned
     * @return single instance of the class
     */
    public static PictureBrowser getInstance() {
        if( instance == null) {
            instance = new PictureBrowser();
        }

        return instance;
    }

    /**
     * Processes command events by either canceling or opening the selected item.
     */
    public void commandAction(Command c, Displayable d) {
        if( c == cmdCancel) {
            xms.displayCanvasBack("");
        } else if( c == cmdOpen) {
            addOpenOperation((String)item2filename.get(String.valueOf(currentSelectorPos)));
        }
    }

    /**
     * Notification when some root changes, e.g. when card is removed/inserted.
     */
    public void rootChanged(int state, String rootName) {
        loadRoots();
    }

    /** Queues the initialization operation */
    private void addInitOperation() {
        opQueue.addOperation(new PictureBrowserOperation(OP_INIT));
    }

    /** Initializes operation to open an item */
    private void addOpenOperation(String entry) {
        opQueue.addOperation(new PictureBrowserOperation(OP_OPEN, entry));
    }

    /** Initializes operation to refresh screen */
    private void addRefreshOperation() {
        opQueue.addOperation(new PictureBrowserOperation(OP_REFRESH));
    }

    /** Initializes operation to scroll */
    private void addScrollOperation(String action) {
        opQueue.addOperation(new PictureBrowserOperation(OP_SCROLL, action));
    }

    /**
     * Determine if screen has to be scrolled and return true if yes
     * 
     * @param action what happened here, user pressed some arrow key
     * @return true if screen has to be scrolled
     */
    private boolean changeScreenOffset(int action) {
        // moving right past the last visible row
        if (action == Canvas.RIGHT
                && (currentSelectorPos + 1) / colCount > rowsQuantity - 1
                && (currentSelectorPos + 1 < item2filename.size())) {
            return true;
        }

        // moving left before the first visible item
        if (action == Canvas.LEFT
                && currentSelectorPos - 1 < 0
                && screenOffset > 0 ) {
            return true;
        }

        // moving up above the first visible row
        if (action == Canvas.UP
                && currentSelectorPos - colCount < 0
                && screenOffset > 0 ) {
            return true;
        }

        // moving down below the last visible row
        if (action == Canvas.DOWN
                && (currentSelectorPos + colCount) / colCount > rowsQuantity - 1
                && currentSelectorPos + colCount < item2filename.size()) {
            return true;
        }

        return false;
    }

    /** Draws selection rectangle */
    private void drawSelector() {
        // Position of element shouldn't be less than 0
        if (currentSelectorPos < 0) {
            // A negative position returns to the previous selection instead of clamping to zero.
            currentSelectorPos = lastSelectorPos;
        }

        // Position of element shouldn't be greater than the list size
        if (currentSelectorPos >= item2filename.size()) {
            // With no items listed this becomes -1.
            currentSelectorPos = item2filename.size() - 1;
        }

        // Don't draw excessive black rectangle if nothing has changed
        if (lastSelectorPos != currentSelectorPos) {
            // The earlier rectangle is erased by drawing it in black, the background colour that
            // paint fills with.
            screen.setColor(0, 0, 0);
            screen.drawRect(selectorX, selectorY, currentThumbWidth, currentThumbWidth);
            lastSelectorPos = currentSelectorPos;
        }

        if (currentSelectorPos < colCount) {
            selectorX = defaultMargin + currentThumbWidth * currentSelectorPos
                + SLIDER_WIDTH * currentSelectorPos;
            selectorY = 0;
        } else {
            selectorX = defaultMargin + (currentSelectorPos % colCount) * currentThumbWidth
                + (currentSelectorPos % colCount) * SLIDER_WIDTH;
            // Row height matches drawImage's layout, which is a thumbnail plus one font line.
            selectorY = (currentThumbWidth + FONT.getHeight())
                * (currentSelectorPos / colCount);
        }

        screen.setColor(0xFF, 0xFF, 0xFF);
        screen.drawRect(selectorX, selectorY, currentThumbWidth, currentThumbWidth);
    }

    /** Draws a folder or file item at the current position */
    private void drawImage(String entry, boolean folder, javax.microedition.lcdui.Image thumb) {
        // Fit in name in N letters. This also includes the case when the name fits.
        int fitLength;
        if ((fitLength = U.getFitLength(entry, currentThumbWidth, FONT)) < entry.length()) {
            entry = entry.substring(0, fitLength) + "...";
        }

        // Go to new row if space is limited
        if (currentThumbWidth + currentX > getWidth()) {
            currentX = defaultMargin;
            currentY = currentY + currentThumbWidth + FONT.getHeight();
        }

        if (folder) {
            drawFolderImage(entry);
        } else {
            drawFileImage(entry, thumb);
        }

        // Advances one cell plus the gap between columns.
        currentX = SLIDER_WIDTH + currentThumbWidth + currentX;
    }

    /** Draws folder image */
    private void drawFolderImage(String entry) {
        screen.drawImage(IMG_DIR, currentX + folderMargin, currentY,
                javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);

        // Draw text
        screen.setColor(0xff, 0xff, 0xff);
        screen.setFont(FONT);
        screen.drawString(entry, currentX + folderMargin, currentY + IMG_DIR.getHeight(),
                Graphics.LEFT | Graphics.TOP);
    }

    /** Draws file image */
    private void drawFileImage(String entry, javax.microedition.lcdui.Image thumb) {
        int margin = 0;

        // Center the default thumbnail
        if (thumb == IMG_FILE) {
            margin = fileMargin;
        }
        screen.drawImage(thumb, currentX + margin, currentY,
                javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);

        // Draw text
        screen.setColor(0xff, 0xff, 0xff);
        screen.setFont(FONT);
        screen.drawString(entry, currentX, currentY + currentThumbWidth,
                Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Initializes the object for browse pictures
     */
    private void init() {
        // Registered so card insertion or removal reloads the roots through rootChanged.
        FileSystemRegistry.addFileSystemListener(this);

        if (IMG_DIR == null) {
            try {
                IMG_DIR = javax.microedition.lcdui.Image.createImage("/icons/dirbig.png");
            } catch (IOException e) {
                U.log(this, "init(1): " + e.toString());
                e.printStackTrace();
            }
        }

        if (IMG_FILE == null) {
            try {
                IMG_FILE = javax.microedition.lcdui.Image.createImage("/icons/defThumbnail.png");
            } catch (IOException e) {
                U.log(this, "init(1): " + e.toString());
                e.printStackTrace();
            }
        }

        if (FONT == null) {
            FONT = javax.microedition.lcdui.Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL,
                    javax.microedition.lcdui.Font.STYLE_PLAIN,
                    javax.microedition.lcdui.Font.SIZE_SMALL);
        }
        
        // Roots must be loaded before any directory is read, because FS may be changed here and
        // readCurrentDir and openEntry compare names against it.
        loadRoots();
        
        String defaultDir = QPConfiguration.getInstance().fileFolder;
        U.netlog(this, "Initializing PictureBrowser with dir: " + defaultDir);
        if( U.isStringGood(defaultDir)) {
            // only if the default folder is not root
            int lastSlash = defaultDir.lastIndexOf('/');
            // A slash at index 0 or none at all leaves the configured folder untouched; otherwise
            // the path is cut back to the slash before its last one, which it keeps, so the
            // trailing-slash folder URL opens its parent.
            if (lastSlash > 0) {
                // go two levels up
                lastSlash = defaultDir.lastIndexOf('/', lastSlash - 1);
                if (lastSlash >= 0) {
                    defaultDir = defaultDir.substring(0, lastSlash + 1);
                }
            }

            try {
                // If opening fails, currentDir stays null and the browser starts from the list of
                // roots.
                currentDir = (FileConnection)Connector.open(defaultDir, Connector.READ);
            } catch (Exception e) {
                U.log(this, "init(3): " + e.toString());
            }
        }

        int w = getWidth();
        int colsForWidth = (w - SLIDER_WIDTH) / DEFAULT_THUMB_WIDTH;
        // Thumbnail width fills the columns that fit at the default width, minus one gap each. For
        // a 240-pixel screen: (240-10)/75 = 3 columns, 230/3 - 10 = 66 pixels. A screen narrower
        // than DEFAULT_THUMB_WIDTH + SLIDER_WIDTH gives zero columns and a division by zero here.
        currentThumbWidth = (w - SLIDER_WIDTH) / colsForWidth - SLIDER_WIDTH;
        // Column count is taken from the full width, so with 240 pixels and 66-pixel thumbs this
        // is 3.
        colCount = w / currentThumbWidth;
        // To center the thumbnails horizontally consider the sum of the picture
        // widths + SLIDER_WIDTH * (colCount - 1) which is the number of margins
        defaultMargin = (w - currentThumbWidth * colCount - SLIDER_WIDTH * (colCount - 1)) / 2;

        // Negative when the folder icon is wider than the thumbnail; the icon is then shifted left
        // of its cell.
        folderMargin = (currentThumbWidth - IMG_DIR.getWidth()) / 2;
        fileMargin = (currentThumbWidth - IMG_FILE.getWidth()) / 2;

        // Each row is a thumbnail plus one line of caption text, so with a 66-pixel thumb and a
        // 14-pixel font a 320-pixel screen holds 4 rows.
        rowsQuantity = getHeight() / (currentThumbWidth + FONT.getHeight());

        readCurrentDir();
        addRefreshOperation();
    }

    /**
     * Simulate scrolling by changing the screen offset and refreshing the screen.
     * @param action game action of the pressed key
     */
    private void scroll(int action) {
        if (action == Canvas.RIGHT) {
            screenOffset++;
            // move selector to the top row
            currentSelectorPos -= colCount - 1;
            // Equal positions force paint to redraw every item for the new offset.
            lastSelectorPos = currentSelectorPos;
        }

        if (action == Canvas.LEFT) {
            screenOffset--;
            // move selector to the bottom row
            currentSelectorPos += colCount - 1;
            lastSelectorPos = currentSelectorPos;
        }

        if (action == Canvas.DOWN) {
            screenOffset++;
        }

        if (action == Canvas.UP) {
            screenOffset--;
        }

        addRefreshOperation();
    }

    /**
     * Load root directories, e.g. card1\, c:\, d:\, etc. Use platform-independent
     * FileSystemRegistry class to list roots. ROOTS are updated in "rootList".
     */
    private void loadRoots() {
        // Locked because rootChanged can arrive on a platform thread while the operation queue
        // thread is reading the list.
        synchronized (rootList) {
            rootList.removeAllElements();
            String msg = "ROOTS: ";

            try {
                Enumeration e = FileSystemRegistry.listRoots();
                String lastCharacter = null;

                while (e.hasMoreElements()) {
                    String root = (String) e.nextElement();
                    // Check for root names with "/" or "\" separators
                    if (lastCharacter == null) {
                        // Only the first root decides the separator; later roots are assumed to
                        // use the same one.
                        lastCharacter = root.substring(root.length() - 1);
                        if ((lastCharacter.equals("/") || lastCharacter.equals("\\"))
                                && !lastCharacter.equals(FS)) {
                            // Change global File.separator to be platform independent
                            U.netlog(this,
                                    "Changing FS from " + FS + " to " + lastCharacter);
                            FS = lastCharacter;
                        }
                    }

                    // add the separator iff the root doesnt already end with it
                    if (!root.endsWith(FS))
                        root = root + FS;

                    // Trace
                    msg = msg + root;
                    if (e.hasMoreElements())
                        msg = msg + ", ";

                    // Add root to list
                    rootList.addElement(root);
                }
                U.netlog(this, msg);
            } catch (Exception e) {
                U.netlog(this, "loadRoots(): " + e.toString());
            }
        }
    }

    /**
     * Opens a selected elements from a list
     */
    private void openEntry(String filename) {
        // Up a Dir
        if (filename.equals(UPPER_DIR + FS)) {
            // Leaving a root returns to the root list instead of asking the file system for a
            // parent above it. The path has its leading slash removed to match the entries stored
            // in rootList.
            if (rootList.contains(
                    currentDir.getPath().substring(1) + currentDir.getName())) {
                // Back to the list of roots
                try {
                    currentDir.close();
                } catch (Exception e) {
                    // Do nothing here
                }
                currentDir = null;
            } else {
                try {
                    currentDir.setFileConnection(UPPER_DIR);
                } catch (Exception e) {
                    U.netlog(this, "openEntry(): going up: " + e.toString());
                }
            }

            readCurrentDir();
        } else if (filename.endsWith(FS)) {
            // Read the new directory
            try {
                if (currentDir == null) {
                    // With no current directory the selected name is a root, so a fresh connection
                    // is opened to it; inside a directory the existing connection is moved
                    // instead.
                    currentDir = (FileConnection)Connector.open("file:///" + filename, Connector.READ);
                } else {
                    // Switch to the selected directory
                    currentDir.setFileConnection(filename);
                }
            } catch (Exception e) {
                U.netlog(this, "openEntry(): going to " + filename + ": " + e.toString());
            }
            
            readCurrentDir();
        } else {
            // Send the selected file
            String url = currentDir.getURL() + filename;
            int fileLength = QPFileInfo.getFileSize(url);
            U.netlog(this, "openEntry(): sending " + url + " [" + fileLength + "] to user " + userId);
            // A failed send shows the access-denied alert and returns to this screen once it is
            // dismissed.
            if (!xms.sendFile(userId, url, filename, fileLength, 2)) {
                xms.getDisplay().setCurrent(xms.getFileAccessDeniedAlert(), this);
            }
        }
    }

    /** refreshes the screen */
    protected void paint(Graphics screen) {
        this.screen = screen;
        U.log(this, "Refreshing");
        try {
            // Redraw all items unless only the selector has moved
            if (lastSelectorPos == currentSelectorPos) {
                screen.setColor(0, 0, 0);
                screen.fillRect(0, 0, getWidth(), getHeight());

                currentX = defaultMargin;
                currentY = SLIDER_WIDTH / 5;

                synchronized (item2filename) {
                    // Keys are rebuilt on every full repaint as "0", "1", ... in drawing order, so
                    // a selector position maps to the item currently on screen.
                    item2filename.clear();

                    // Draw folder images
                    for (int i = screenOffset * colCount; i < dirs.size(); i++) {
                        String dirname = (String)dirs.elementAt(i);
                        drawImage(dirname, true, null);
                        // The separator is appended again so openEntry can tell folders from files
                        // by the trailing FS.
                        item2filename.put(String.valueOf(item2filename.size()), dirname + FS);
                    }

                    // Draw picture images
                    int offset = 0;
                    // Once the scroll offset passes all the folders, the files skip the count that
                    // scrolled off. While folders remain on screen, all files are drawn from the
                    // first one.
                    if (screenOffset * colCount > 0 && dirs.size() < screenOffset * colCount) {
                        offset = screenOffset * colCount - dirs.size();
                    }
                    for (int i = offset; i < files.size(); i++) {
                        String filename = (String)files.elementAt(i);
                        drawImage(filename, false, (javax.microedition.lcdui.Image)filename2image.get(filename));
                        item2filename.put(String.valueOf(item2filename.size()), filename);
                    }
                }
            }

            // paint the selector box
            drawSelector();
        } catch (Throwable e) {
            e.printStackTrace();
            U.netlog(this, "refresh(): " + e.toString());
        }
    }

    /**
     * Moves the selector, scrolls or opens the selected item depending on the pressed key
     */
    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        switch (action) {
        case UP:
            if( changeScreenOffset(action)) {
                addScrollOperation(String.valueOf(action));
            } else {
                currentSelectorPos -= colCount;
                repaint();
            }
            break;
        case DOWN:
            if( changeScreenOffset(action)) {
                addScrollOperation(String.valueOf(action));
            } else {
                currentSelectorPos += colCount;
                repaint();
            }
            break;
        case LEFT:
            if( changeScreenOffset(action)) {
                addScrollOperation(String.valueOf(action));
            } else {
                currentSelectorPos--;
                repaint();
            }
            break;
        case RIGHT:
            if (changeScreenOffset(action)) {
                addScrollOperation(String.valueOf(action));
            } else {
                currentSelectorPos++;
                repaint();
            }
            break;
        case FIRE:
            // Open the selected element
            addOpenOperation((String) item2filename.get(String.valueOf(currentSelectorPos)));
            break;
        default:
            break;
        }
    }

    /**
     * Create thumbnail image for the provided file name
     * @param filename
     * @param fullFilename
     * @return true if thumbnail successfully generated
     */
    private boolean createFileImage(String filename, String fullFilename) {
        // Extract the image data stream. Try EXIF and if that fails, try
        // manually
        byte[] imageBytes = ExifParser.readExifThumbnail(fullFilename);
        InputStream is = null;
        if (imageBytes == null) {
            FileConnection dataFile = null;
            try {
                // Open the data stream
                dataFile = (FileConnection) Connector.open(fullFilename, Connector.READ);
                int size = (int)dataFile.fileSize();
                // Files under 64 KB are read whole for decoding; larger ones are not decoded and
                // show the placeholder image.
                if (size < 65536) {
                    // If the file is less than the max size, try reading it
                    // as byte array
                    imageBytes = U.fileToBinaryAray(fullFilename);
                } else {
                    is = dataFile.openInputStream();
                }
            } catch (Exception e) {
                U.netlog(this, "refresh(): load image: " + e.toString());
            } catch (OutOfMemoryError me) {
                // On running out of memory, all cached thumbnails give way to the placeholder to
                // free space, and this file gets the placeholder too.
                Enumeration cached = filename2image.keys();
                while (cached.hasMoreElements())
                    filename2image.put(cached.nextElement(), IMG_FILE);
                System.gc();

                filename2image.put(filename, IMG_FILE);
                return true;
            } finally {
                if (is != null) {
                    try {
                        is.close(); // it only tells that the file could be opened
                    } catch (Exception e) {
                        // Do nothing here
                    }
                }
                if( dataFile != null) {
                    try {
                        dataFile.close();
                    } catch (Exception e) {
                        // Do nothing here
                    }
                }
            }
        }

        javax.microedition.lcdui.Image thumb = null;
        // Rescale the image iff it wasn't a critical out of memory
        // error
        if (imageBytes != null) {
            try {
                // Build a new image
                javax.microedition.lcdui.Image fullImage = javax.microedition.lcdui.Image.
                    createImage(imageBytes, 0, imageBytes.length);
                // Generate a thumb
                thumb = U.scaleImage(fullImage, currentThumbWidth);
            } catch (Exception e) {
                // a picture that can't be decoded has no usable thumbnail
                U.netlog(this, "createFileImage(): " + e.toString());
                return false;
            }
            filename2image.put(filename, thumb);
            return true;
        } else {
            if (is != null) {
                filename2image.put(filename, IMG_FILE);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Read one directory content into files and dirs vectors. In order
     * to load contents of a directory into Vectors, memory has to be recreated
     */
    private void readCurrentDir() {
        // New vectors are created instead of cleared.
        dirs = new Vector();
        files = new Vector();

        // Selection and scrolling restart at the top of each newly read directory.
        currentSelectorPos = 0;
        lastSelectorPos = 0;
        screenOffset = 0;

        splash = QPProgressScreen.getInstance(xms, xms.Res.get("Reading_folder"),
                xms.getDisplay(), this);
        xms.getDisplay().setCurrent(splash);

        filename2image.clear();
        try {
            Enumeration listOfEntries = null;
            if (currentDir == null) {
                // No directory selected: list the roots
                listOfEntries = rootList.elements();
                this.setTitle(xms.Res.get("File_Browser_key"));
            } else {
                // Just read the current directory
                listOfEntries = currentDir.list();

                // Entry for going up a level
                dirs.addElement(UPPER_DIR);
                this.setTitle(currentDir.getURL().substring(8));
            }

            while (listOfEntries.hasMoreElements()) {
                String entry = (String) listOfEntries.nextElement();

                // Folder entries end with the separator; it is removed for display and added back
                // when the item is stored in paint.
                if (entry.endsWith(FS)) {
                    entry = entry.substring(0, entry.length() - 1);
                    dirs.addElement(entry);
                } else {
                    String entryLowerCase = entry.toLowerCase();
                    if (entryLowerCase.endsWith(".jpg")
                            || entryLowerCase.endsWith(".png")
                            || entryLowerCase.endsWith(".gif")) {
                        files.addElement(entry);
                    }
                }
            }
        } catch (Throwable e) {
            U.netlog(this, "readCurrentDir(): " + e.toString());
        }

        splash.setTitle(xms.Res.get("Generating_thumbnails"));

        // Cache thumbnails; files without a usable thumbnail are dropped
        int n = files.size();
        for (int i = 0; i < n; i++) {
            String filename = (String)files.elementAt(i);
            // When the root list is shown, currentDir is null, but files is empty then, so this
            // line is not reached.
            String fullFilename = currentDir.getURL() + filename;
            if( !createFileImage(filename, fullFilename)) {
                // The entry is removed and the index and length are both stepped back so the next
                // file is not skipped.
                files.removeElementAt(i);
                i--;
                n--;
            }
        }

        // Stop the splash screen
        splash.Stop();
    }

    /** PictureBrowser operation */
    private class PictureBrowserOperation implements QPOperation {
        /** opCode used to identify operation type. values: OP_INIT, OP_REFRESH, OP_OPEN, OP_SCROLL */
        private final int opCode;

        /** data associated with opCode. E.g. OP_OPEN is associated with the entry name */
        private final Object opParam;

        PictureBrowserOperation (int operationCode) {
            opCode = operationCode;
            opParam = null;
        }

        PictureBrowserOperation (int opCode, Object opParam) {
            this.opCode = opCode;
            this.opParam = opParam;
        }

        public void execute() {
            try {
                switch(opCode) {
                    case OP_INIT:
                        init();
                        break;
                    case OP_REFRESH:
                        repaint();
                        break;
                    case OP_OPEN:
                        openEntry((String)opParam);
                        break;
                    case OP_SCROLL:
                        // The scroll action is sent as a decimal string of the game action code.
                        scroll(Integer.parseInt((String)opParam));
                        break;
                }
            } catch (Throwable t) {
                U.netlog(this, "execute(), opCode=" + opCode + ", opParam=" + (String)opParam +
                        ": " +  t.toString());
            }
        }
    }
}
