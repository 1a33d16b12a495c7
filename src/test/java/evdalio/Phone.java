package evdalio;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.function.Supplier;

import java.awt.Graphics2D;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.device.ui.*;

/**
 * Test helper: the phone of one test class. It starts the packed MIDlet from its JAD in
 * MicroEmulator without a window, and acts on its screens as a user would.
 */
public class Phone {
    /** The vibrations (ms) the MIDlet asked of the phone, whose own vibrator does nothing. */
    public final List<Integer> vibrations = new java.util.Vector<>();

    /**
     * The host's device, counting the vibrations asked of it. Its event thread's queue takes a
     * repaint from another thread under the lock under which the event thread clears the pending
     * repaint: the host's own queue reads it twice without that lock and can throw in between.
     */
    public static class CountingDevice extends J2SEDevice {
        /**
         * Set by start() once Headless has made the device; null until then.
         */
        List<Integer> vibrations;

        public boolean vibrate(int duration) {
            vibrations.add(duration);
            return super.vibrate(duration);
        }

        /**
         * Only the event dispatcher differs from the host's; every other part comes from the
         * host's factory.
         */
        public UIFactory getUIFactory() {
            UIFactory ui = super.getUIFactory();
            return new UIFactory() {
                public EventDispatcher createEventDispatcher(Display display) {
                    EventDispatcher queue = new EventDispatcher() {
                        // Read by reflection because the lock is private; the name must match the
                        // host's field.
                        final Object repaintsLock = field(this, EventDispatcher.class, "serviceRepaintsLock");

                        public void put(Event event) {
                            synchronized (repaintsLock) {
                                super.put(event);
                            }
                        }
                    };
                    // A daemon thread, so the dispatcher never keeps the JVM alive.
                    Thread thread = new Thread(queue, "event-thread");
                    thread.setDaemon(true);
                    thread.start();
                    return queue;
                }

                public AlertUI createAlertUI(Alert alert) {
                    return ui.createAlertUI(alert);
                }

                public CanvasUI createCanvasUI(Canvas canvas) {
                    return ui.createCanvasUI(canvas);
                }

                public CommandUI createCommandUI(Command command) {
                    return ui.createCommandUI(command);
                }

                public FormUI createFormUI(Form form) {
                    return ui.createFormUI(form);
                }

                public ListUI createListUI(javax.microedition.lcdui.List list) {
                    return ui.createListUI(list);
                }

                public TextBoxUI createTextBoxUI(TextBox textBox) {
                    return ui.createTextBoxUI(textBox);
                }
            };
        }
    }

    /** The addresses the MIDlet asked the phone to open (platformRequest). */
    public final List<String> platformRequests = new ArrayList<>();
    /**
     * A new temporary directory for each phone, under target.
     */
    public final File home;

    public Phone() throws Exception {
        // Port 1: no server listens there, so the MIDlet's connection fails.
        this(1);
    }

    /** A phone whose MIDlet talks to the chat server on this port of 127.0.0.1. */
    public Phone(int serverPort) throws Exception {
        home = Files.createTempDirectory(new File("target").toPath(), "phone").toFile();
        // System properties are global: the last Phone built sets them for every phone in the JVM.
        System.setProperty("user.home", home.getPath());
        System.setProperty("xms.server", "127.0.0.1:" + serverPort);
        System.setProperty("fileconn.dir.photos", "file:///c/photos/");
        System.setProperty("fileconn.dir.tones", "file:///c/tones/");
        System.setProperty("wireless.messaging.sms.smsc", "+491709999999");
        System.setProperty("audio.encodings", "encoding=audio/amr");
        System.setProperty("supports.video.capture", "true");
        System.setProperty("video.snapshot.encodings", "encoding=jpeg");
        System.setProperty("microedition.pim.version", "1.0");
        File contacts = new File(home, "contacts.txt");
        // Two contacts, the first with two numbers.
        Files.write(contacts.toPath(), "Zoe Zed;+48601111111;+48602222222\nAdam Ant;0171222222\n".getBytes());
        System.setProperty("pim.contacts", contacts.getPath());
        // Folders under root c for the photos and tones directories set above.
        new File(home, ".microemulator/filesystem/c/photos/Qporter").mkdirs();
        new File(home, ".microemulator/filesystem/c/tones/Qporter").mkdirs();
    }

    /** Starts the MIDlet and waits for its first screen after the splash. */
    public Phone start() throws Exception {
        // The file record store and file system live under user.home; Headless makes the device
        // from this class name.
        Headless.main(new String[] { "--rms", "file", "--impl", "org.microemu.cldc.file.FileSystem",
                "--device", CountingDevice.class.getName(), new File("target/XMS.jad").toURI().toString() });
        ((CountingDevice) DeviceFactory.getDevice()).vibrations = vibrations;
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // start() sets a new emulator each time, so the proxy is set again on each start, restarts
        // included.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] { MicroEmulator.class }, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        platformRequests.add((String) args[0]);
                        // Recorded and refused: false tells the MIDlet nothing needs to quit for
                        // the request.
                        return false;
                    }
                    return method.invoke(emulator, args);
                }));
        return this;
    }

    public MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet()).getDisplayAccess();
    }

    public Displayable current() {
        return display().getCurrent();
    }

    /** Waits up to 15 s for the condition, and fails with the message when it doesn't come. */
    public static <T> T await(String what, Supplier<T> condition) {
        // Polls every 50 ms for 15 s; null and FALSE mean not yet, and any other value is
        // returned.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            T value = condition.get();
            if (value != null && !Boolean.FALSE.equals(value))
                return value;
            sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits for a screen of the given type whose title is the given one (null: any title). */
    public <T extends Displayable> T awaitScreen(Class<T> type, String title) {
        return type.cast(await(type.getSimpleName() + " " + title, () -> {
            Displayable d = current();
            return type.isInstance(d) && (title == null || title.equals(d.getTitle())) ? d : null;
        }));
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Rethrown unchecked so lambdas passed to await can sleep.
            throw new RuntimeException(e);
        }
    }

    /** Labels of the commands the current screen offers. */
    public List<String> commands() {
        List<String> labels = new ArrayList<>();
        // getCommands is not public, so it is called by reflection.
        for (Object c : (Vector<?>) call(current(), Displayable.class, "getCommands"))
            labels.add(((Command) c).getLabel());
        return labels;
    }

    /** Chooses the command with this label on the current screen. */
    public void command(String label) {
        Displayable d = current();
        for (Object c : (Vector<?>) call(d, Displayable.class, "getCommands")) {
            if (((Command) c).getLabel().equals(label)) {
                // The first command whose label matches is the one chosen.
                display().commandAction((Command) c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d + ", only " + commands());
    }

    /** Chooses the default command of the item, as the select key does. */
    public void select(Item item) {
        // The item's default command and listener are private fields; an item without a listener
        // fails here.
        Command c = (Command) field(item, Item.class, "defaultCommand");
        ((javax.microedition.lcdui.ItemCommandListener) field(item, Item.class, "commandListener")).commandAction(c, item);
    }

    /**
     * The key codes the emulated display takes; FIRE selects, and the soft keys open the lists and
     * menus.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** Closes the alert on the screen with its dismiss command. */
    public void dismiss() {
        display().commandAction(Alert.DISMISS_COMMAND, awaitScreen(Alert.class, null));
    }

    /** Logs in from the login form, and waits for the chat screen. */
    public Canvas login(String name, String password) {
        Form login = awaitScreen(Form.class, "Login");
        ((TextField) login.get(1)).setString(name);
        ((TextField) login.get(2)).setString(password);
        command("Login");
        return awaitChat();
    }

    /** Waits for the chat screen. */
    public Canvas awaitChat() {
        return (Canvas) await("the chat screen", () -> {
            Displayable d = current();
            // Matched by simple name, as the MIDlet's classes come from their own class loader.
            return d.getClass().getSimpleName().equals("QPChatSession") ? d : null;
        });
    }

    /** The entries ("title: text") of the chat tab with this title, empty while there is none. */
    public List<String> entries(String tab) {
        List<String> lines = new ArrayList<>();
        // In the session, index 4 holds the tabs; a tab's 1 is its title and 7 its entries; an
        // entry's 0 is its title and 5 its words.
        Object session = field(call(midlet(), midlet().getClass(), "get_QPSession"), "QPSession");
        // Copying a Vector goes through its synchronized toArray, so a MIDlet thread adding
        // meanwhile can't break the loop.
        for (Object t : new ArrayList<Object>((Vector<?>) ((Object[]) session)[4])) {
            Object[] tabData = (Object[]) t;
            if (!tabData[1].equals(tab))
                continue;
            for (Object e : new ArrayList<Object>((Vector<?>) tabData[7])) {
                Object[] entry = (Object[]) e;
                lines.add(entry[0] + ": " + String.join(" ", new ArrayList<String>((Vector<String>) entry[5])));
            }
        }
        return lines;
    }

    /** Waits for the welcome line of a login, and for the connecting splash to hand over the screen. */
    public void awaitWelcome(String user, String lounge) {
        awaitEntry("PUBLIC", "System: " + user + " welcome to " + lounge);
        // the start requests bring a second welcome; the splash's animation thread ends within
        // 250 ms of each, showing the chat screen
        await("the end of the login", () -> {
            // Done once the entry count holds for 700 ms, longer than the 250 ms the splash takes
            // to end.
            int lines = entries("PUBLIC").size();
            sleep(700);
            return lines == entries("PUBLIC").size();
        });
    }

    /** Waits for an entry in the tab, and returns it. */
    public String awaitEntry(String tab, String entry) {
        try {
            return await(entry, () -> entries(tab).contains(entry) ? entry : null);
        } catch (AssertionError e) {
            // The failure lists the tab's entries.
            throw new AssertionError(e.getMessage() + " in " + tab + ", which has " + entries(tab));
        }
    }

    /** Opens a menu of the chat screen (its mode, the key that opens it) and chooses the entry. */
    private void menu(int mode, int openKey, java.util.function.Predicate<Canvas> atEntry) {
        Canvas chat = awaitChat();
        // One step per poll: the open key until the menu's mode shows, DOWN until the entry; 100
        // ms lets the canvas catch up. FIRE then chooses.
        await("menu entry", () -> {
            if (!field(chat, "iMenuMode").equals(mode))
                key(openKey);
            else if (!atEntry.test(chat))
                key(DOWN);
            else
                return true;
            sleep(100);
            return null;
        });
        key(FIRE);
    }

    /** Opens the chat screen's main menu and chooses its entry at the given place. */
    public void mainMenu(int entry) {
        // Mode 2 is the main menu; its index counts entries from the top.
        menu(2, SOFT_RIGHT, chat -> field(chat, "iMainMenuIndex").equals(entry));
    }

    /** Quits the MIDlet with the main menu's Exit, and starts it again. */
    public void restart() throws Exception {
        mainMenu(4);
        awaitScreen(Alert.class, "Exit");
        command("Yes");
        // Once the chat canvas is gone, the MIDlet has ended.
        await("the MIDlet's end", () -> !(current() instanceof Canvas));
        start();
    }

    /** Opens the menu of the chat screen's active tab and chooses the entry with this label. */
    public void tabMenu(String label) {
        // Mode 1 is the tab menu, opened with FIRE; the label at the current index must match.
        menu(1, FIRE, chat -> ((Vector<?>) field(chat, "vTabMenu")).elementAt((Integer) field(chat, "iTabMenuIndex"))
                .equals(label));
    }

    /** The title of the chat screen's active tab. */
    public String activeTab() {
        Canvas chat = awaitChat();
        Object[] tab = (Object[]) call(chat, chat.getClass(), "getSessionTab", call(chat, chat.getClass(), "getActiveTabIndex"));
        return (String) tab[1];
    }

    /** Opens the private tab of the user from the lounge's users list. */
    public void openTab(String user) {
        // The users list opens from the PUBLIC tab with the left soft key.
        showTab("PUBLIC");
        key(SOFT_LEFT);
        javax.microedition.lcdui.ChoiceGroup users = (javax.microedition.lcdui.ChoiceGroup) awaitScreen(Form.class, "QUsers").get(0);
        await(user + " in the users list", () -> {
            for (int i = 0; i < users.size(); i++)
                if (users.getString(i).equals(user)) {
                    users.setSelectedIndex(i, true);
                    return true;
                }
            return null;
        });
        // Waits for the splash to end before the command, so it can't cover the tab.
        awaitSplashEnd();
        command("Priv.Chat");
        await(user + "'s tab", () -> activeTab().equals(user));
    }

    /** Waits until no splash thread runs, so none can show its next screen over the one a test uses. */
    public static void awaitSplashEnd() {
        // A splash runs while some thread is inside QPProgressScreen.run.
        await("the splash's end", () -> Thread.getAllStackTraces().values().stream().noneMatch(stack -> Arrays.stream(stack)
                .anyMatch(f -> f.getClassName().equals("evdalio.QPProgressScreen") && f.getMethodName().equals("run"))));
    }

    /** Moves to the chat tab with this title. */
    public void showTab(String title) {
        await(title + " tab", () -> {
            if (activeTab().equals(title))
                return true;
            // LEFT moves one tab a poll; a title no tab has times out.
            key(LEFT);
            sleep(100);
            return null;
        });
    }

    /** The texts that the current canvas draws. */
    public List<String> screenText() {
        List<String> texts = new ArrayList<>();
        Displayable d = current();
        // Draws into an image of the canvas's size, keeping only the texts.
        J2SEMutableImage image = new J2SEMutableImage(d.getWidth(), d.getHeight());
        Graphics2D canvas = (Graphics2D) image.getImage().getGraphics();
        canvas.setClip(0, 0, d.getWidth(), d.getHeight());
        Graphics g = new J2SEDisplayGraphics(canvas, image) {
            public void drawString(String s, int x, int y, int anchor) {
                texts.add(s);
            }

            public void drawSubstring(String s, int offset, int len, int x, int y, int anchor) {
                texts.add(s.substring(offset, offset + len));
            }
        };
        // on the event thread, so that no repaint of the host's own swaps the canvas's Graphics meanwhile
        java.util.concurrent.CountDownLatch painted = new java.util.concurrent.CountDownLatch(1);
        getDisplay().callSerially(() -> {
            call(d, Canvas.class, "paint", g);
            painted.countDown();
        });
        // Waits for the event thread to run the paint.
        await("the paint", () -> painted.getCount() == 0);
        return texts;
    }

    /** Holds a key down for the given time. */
    public void hold(int code, long ms) {
        display().keyPressed(code);
        sleep(ms);
        display().keyReleased(code);
    }

    /** A file of the phone's file system, by its file:/// URL. */
    public File file(String url) {
        return new File(home, ".microemulator/filesystem/" + url.substring("file:///".length()));
    }

    /** What the MIDlet's sound player plays now, or last played. */
    public javax.microedition.media.Player speaker() throws Exception {
        // A static field, so no target; the class loads through the MIDlet's own loader.
        return (javax.microedition.media.Player) field(null,
                midlet().getClass().getClassLoader().loadClass("evdalio.QPPlayerThread"), "player");
    }

    public void key(int code) {
        display().keyPressed(code);
        display().keyReleased(code);
    }

    public Display getDisplay() {
        return Display.getDisplay(midlet());
    }

    /** A field of the MIDlet's own objects, by name. */
    public static Object field(Object target, String name) {
        // Tries the class, then each superclass; IllegalStateException means not declared in that
        // one.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                return field(target, c, name);
            } catch (IllegalStateException e) {
                // look in the superclass
            }
        }
        throw new AssertionError("no field " + name + " in " + target.getClass());
    }

    static Object field(Object target, Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * A null argument fits any type; of the primitives, only int and boolean take their boxes, so
     * other primitive parameters never fit.
     */
    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length)
            return false;
        for (int i = 0; i < types.length; i++)
            if (args[i] != null && !(types[i].isPrimitive() ? types[i] == int.class && args[i] instanceof Integer
                    || types[i] == boolean.class && args[i] instanceof Boolean : types[i].isInstance(args[i])))
                return false;
        return true;
    }

    /** Calls a method of the MIDlet's own objects, by name. */
    public static Object call(Object target, Class<?> type, String name, Object... args) {
        // Only methods declared in type itself; the first with the name and fitting arguments is
        // called.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (Exception e) {
                    // Every failure, the called method's own included, comes out unchecked.
                    throw new RuntimeException(e);
                }
            }
        }
        throw new AssertionError("no method " + name + " in " + type);
    }
}
