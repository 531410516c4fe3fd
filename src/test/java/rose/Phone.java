package rose;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * A phone for the tests: MicroEmulator in this JVM with a record store in memory of its own, a
 * display that paints the current screen into an offscreen image, and keys pressed through the
 * emulator. The game's classes come from MicroEmulator's MIDlet class loader, so its state is
 * read by reflection.
 */
public class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7;

    // One display for the JVM: MicroEmulator's device keeps the context it was first made with.
    private static J2SEMutableImage screenImage;

    private static Graphics screenGraphics;

    private static final DisplayComponent displayComponent = new DisplayComponent() {
        public void addDisplayRepaintListener(DisplayRepaintListener l) {
        }

        public void removeDisplayRepaintListener(DisplayRepaintListener l) {
        }

        public MutableImage getDisplayImage() {
            return screenImage;
        }

        public synchronized void repaintRequest(int x, int y, int width, int height) {
            MIDletAccess access = MIDletBridge.getMIDletAccess();
            if (access == null || access.getDisplayAccess() == null
                    || access.getDisplayAccess().getCurrent() == null) {
                return;
            }
            J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
            if (screenImage == null) {
                screenImage = new J2SEMutableImage(display.getFullWidth(), display.getFullHeight());
                screenGraphics = screenImage.getImage().getGraphics();
            }
            display.paintDisplayable(screenGraphics, x, y, width, height);
        }
    };

    private final Common emulator;

    public Phone() {
        final InputMethod inputMethod = new J2SEInputMethod();
        final FontManager fontManager = new J2SEFontManager();
        final J2SEDeviceDisplay[] display = new J2SEDeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display[0];
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                return false;
            }
        };
        display[0] = new J2SEDeviceDisplay(context);
        emulator = new Common(context);
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "rose.CMidlet"));
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
    }

    private final List<Object> games = new ArrayList<>();

    /** Starts CMidlet as the phone does; a second launch uses the same record store. */
    public Phone launch() {
        emulator.initMIDlet(true);
        games.add(game());
        return settle();
    }

    /** Waits until the events queued so far, such as a change of screen, have been handled. */
    public Phone settle() {
        DisplayAccess display = display();
        if (display == null) {
            return this;
        }
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        try {
            done.await(10, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        return this;
    }

    public Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    public Displayable current() {
        return display().getCurrent();
    }

    public Object game() {
        return get(midlet(), "app");
    }

    /** A field of the game, such as "screen". */
    public int field(String name) {
        return ((Number) get(game(), name)).intValue();
    }

    public int var(int index) {
        return ((int[]) get(game(), "vars"))[index];
    }

    public void setVar(int index, int value) {
        ((int[]) get(game(), "vars"))[index] = value;
    }

    /** Pixels of the last painted screen. */
    public BufferedImage screenshot() {
        synchronized (displayComponent) {
            BufferedImage copy = new BufferedImage(screenImage.getWidth(), screenImage.getHeight(),
                    BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(screenImage.getImage(), 0, 0, null);
            return copy;
        }
    }

    /** Chooses the first command of the current screen, as its soft key does. */
    public Phone command() {
        Displayable screen = current();
        Object command = ((java.util.Vector<?>) invoke(Displayable.class, screen, "getCommands")).get(0);
        display().commandAction((javax.microedition.lcdui.Command) command, screen);
        return settle();
    }

    /** Calls a static method of one of the game's classes. */
    public Object call(String className, String method, Object... args) {
        try {
            return invoke(midlet().getClass().getClassLoader().loadClass(className), null, method, args);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Object invoke(Class<?> type, Object target, String name, Object... args) {
        for (java.lang.reflect.Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no method " + name);
    }

    /** Presses and releases a key once the current screen has been painted. */
    public Phone press(int key) {
        waitFor(() -> field("menuReturn") == field("screen") || field("menuReturn") == -1);
        DisplayAccess display = display();
        display.keyPressed(key);
        display.keyReleased(key);
        return settle();
    }

    public Phone frames(int count) {
        int end = field("tick") + count;
        waitFor(() -> field("tick") >= end || field("tick") < end - count);
        return this;
    }

    public Phone waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out on screen " + field("screen"));
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return this;
    }

    /** From launch through the intro pages and the poem to the title, its animation skipped. */
    public Phone toTitle() {
        launch().waitScreen(13).press(SELECT).press(SELECT).waitScreen(14).press(SELECT);
        return waitFor(() -> field("tick") >= 60).frames(2);
    }

    /** Picks a title item with the arrows and confirms it with the left soft key. */
    public Phone choose(int item) {
        while (field("selectorCursor") != item) {
            press(RIGHT);
        }
        return press(SOFT_LEFT);
    }

    /** A new game from the title, through the story and the opening cutscene, ready to walk. */
    public Phone newGame() {
        toTitle().choose(0).waitScreen(90).press(SELECT).waitScreen(100);
        // The cutscene ends with a step back to x 96, then a shake.
        waitFor(() -> field("screen") == 100 && var(8) == 96).frames(3);
        return waitScreen(100);
    }

    /** Walks up to the talker until it is selected, and opens the dialog. */
    public Phone talk() {
        pressUntil(UP, 40, () -> var(16) == 0);
        return press(Canvas.KEY_NUM5).waitScreen(150);
    }

    /** Reads the dialog through to the yes/no choice and picks the answer on that side. */
    public Phone answer(int side) {
        waitFor(() -> field("phase") == -1);
        while (field("screen") == 150) {
            press(SELECT).frames(1);
        }
        waitFor(() -> (Boolean) get(game(), "choosing"));
        return press(side).press(SELECT);
    }

    /** Walks back west, turns to face north and walks to the trigger by the north wall. */
    public Phone walkToTrigger(int screen) {
        pressUntil(DOWN, 30, () -> var(8) <= 100);
        pressUntil(LEFT, 6, () -> var(7) == 90 << 10);
        return pressUntil(UP, 30, () -> field("screen") == screen);
    }

    /** From a new game through the talk and the elevator to the shooter floor. */
    public Phone toShooter() {
        newGame().talk().answer(LEFT).waitScreen(155).press(SELECT).waitScreen(100);
        walkToTrigger(175).press(RIGHT).press(SELECT);
        return waitScreen(202).waitScreen(201).waitScreen(100);
    }

    /** Opens the menu and runs a row. */
    public Phone menuRow(int row) {
        press(SOFT_LEFT).waitScreen(195);
        pressUntil(DOWN, 8, () -> field("menuCursor") == row);
        return press(SELECT);
    }

    public short actor(int index, int column) {
        return ((short[][]) get(game(), "actors"))[index][column];
    }

    /** Presses a key until the condition holds, at most the given number of times. */
    public Phone pressUntil(int key, int times, BooleanSupplier condition) {
        for (int i = 0; i < times && !condition.getAsBoolean(); i++) {
            press(key);
            frames(1);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("not reached on screen " + field("screen"));
        }
        return this;
    }

    public Phone waitScreen(int screen) {
        return waitFor(() -> field("screen") == screen);
    }

    /** Ends the game loop, so no thread outlives the test. */
    public void stop() {
        for (Object game : games) {
            set(game, "running", Boolean.FALSE);
        }
    }

    static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }
}
