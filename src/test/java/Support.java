import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.EmulatorContext;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Sets MicroEmulator up headless once and drives the real GameContext: keys go through
 * keyPressed and frames through paint, as the phone does.
 */
class Support
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7;
    static GameContext game;
    static final Image screen = setUp();

    private static Image setUp() {
        try {
            return start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Image start() throws java.io.IOException {
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String n) { return Support.class.getResourceAsStream(n); }
            public boolean platformRequest(String u) { return false; } };
        DeviceFactory.setDevice(DeviceImpl.create(ctx, Support.class.getClassLoader(), DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class));
        final RecordStoreManager rms = new MemoryRecordStoreManager();
        MicroEmulator emu = new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return rms; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String k) { return null; }
            public InputStream getResourceAsStream(String n) { return Support.class.getResourceAsStream(n); }
            public void notifyDestroyed(MIDletContext c) {}
            public void destroyMIDletContext(MIDletContext c) {}
            public int checkPermission(String p) { return 1; }
            public boolean platformRequest(String u) { return false; } };
        rms.init(emu);
        MIDletBridge.setMicroEmulator(emu);
        MIDletBridge.setCurrentMIDlet(new GameMIDlet());
        return Image.createImage(320, 240);
    }

    /** A fresh game on the title screen, sound off, with no saved game. */
    static GameContext title() {
        try {
            javax.microedition.rms.RecordStore.deleteRecordStore("save0");
        } catch (javax.microedition.rms.RecordStoreException e) {
            // there was none
        }
        return restart();
    }

    /** The program started again on the title screen, its saved games kept, sound off. */
    static GameContext restart() {
        game = new GameContext();
        GameContext.systemMenu.soundOn = false;
        frames(1);
        return game;
    }

    /** A new game on the field. */
    static GameContext field() {
        title();
        keys(FIRE);
        return game;
    }

    /** A new game with the menu open on page tab, entered. */
    static GameContext page(int tab) {
        field();
        keys(MENU);
        for (int i = 0; i < tab; i++) {
            keys(RIGHT);
        }
        keys(FIRE);
        return game;
    }

    /** A new game on the field, entered into place n of the field's list. */
    static GameContext place(int n) {
        field();
        for (int i = 0; i < n; i++) {
            keys(DOWN);
        }
        keys(FIRE);
        return game;
    }

    /** The text of the message on screen, or null. */
    static String message() {
        return GameContext.dialog.messageActive != 0 ? GameContext.dialog.messageText : null;
    }

    /** Presses each key, drawing a frame after each. */
    static void keys(int... codes) {
        for (int code : codes) {
            game.keyPressed(code);
            frames(1);
        }
    }

    static void frames(int n) {
        Graphics g = screen.getGraphics();
        for (int i = 0; i < n; i++) {
            game.paint(g);
        }
    }
}
