package Bubble;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's default phone, set up once, headless, with its record stores in
 * memory; then the game as gameLoop sets it up.
 */
class Phone {
    /**
     * Shared by every test; init sets it up only once per JVM.
     */
    static EmulatorContext context;

    /** The phone's parts; its screen paints the current displayable into an image. */
    static class Context implements EmulatorContext, DisplayComponent {
        J2SEDeviceDisplay display = new J2SEDeviceDisplay(this);
        J2SEInputMethod input = new J2SEInputMethod();
        J2SEFontManager fonts = new J2SEFontManager();
        /**
         * 176×220 is larger than the game's 128×131 screen.
         */
        BufferedImage screen = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);

        public DisplayComponent getDisplayComponent() {
            return this;
        }

        public InputMethod getDeviceInputMethod() {
            return input;
        }

        public DeviceDisplay getDeviceDisplay() {
            return display;
        }

        public FontManager getDeviceFontManager() {
            return fonts;
        }

        public InputStream getResourceAsStream(String name) {
            // Resources come from the test classpath.
            return Phone.class.getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
            return false;
        }

        public void repaintRequest(int x, int y, int width, int height) {
            // Paints at once, on the calling thread, into the image.
            display.paintDisplayable(screen.createGraphics(), x, y, width, height);
        }

        public MutableImage getDisplayImage() {
            return null;
        }

        public void addDisplayRepaintListener(DisplayRepaintListener listener) {
        }

        public void removeDisplayRepaintListener(DisplayRepaintListener listener) {
        }
    }

    /**
     * synchronized, so test threads never build two emulators.
     */
    static synchronized void init() {
        if (context != null) {
            return;
        }
        context = new Context();
        // "--rms memory" keeps record stores in memory, not in files.
        new Common(context).initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory"})),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
    }

    /** A new MainPRG, current in the phone, as the host hands it startApp. */
    static MainPRG midlet() {
        init();
        MainPRG game = new MainPRG();
        // Host calls that look up the current MIDlet find this one.
        MIDletBridge.setCurrentMIDlet(game);
        return game;
    }

    /** A screen set up as gameLoop sets it up, before the language ring. */
    static GameScreen screen() {
        GameScreen screen = new GameScreen();
        screen.initScreen(128, 131);
        screen.resetTimer();
        screen.initTrig();
        screen.setFont(32, 0, 8);
        return screen;
    }

    /** The game as gameLoop sets it up, the first language chosen, on the title menu. */
    static MainPRG game() {
        MainPRG game = midlet();
        game.screen = screen();
        // The key is queued before the ring starts, so selectLanguage returns on its first read
        // without needing another thread.
        game.screen.keyPressed(-21);
        game.screen.selectLanguage();
        game.screen.resetTimer(); // the ring's last frame on time, as when a player confirms
        game.loadSettings();
        game.screen.initRegistration("028");
        // Cleared so the title menu has five entries.
        game.screen.registrationNeeded = false;
        game.loadAssets();
        game.initBoard();
        return game;
    }

    /** startApp, then the left soft key on the language ring; returns on the title menu. */
    static MainPRG started() throws Exception {
        final MainPRG game = midlet();
        game.startApp();
        waitFor(() -> game.screen.images[2] != null);
        hit(game.screen, -21);
        waitFor(() -> game.grid != null);
        return game;
    }

    /** The level's board, then these rows of digits; the other cells empty. */
    static void board(MainPRG game, String... rows) {
        // The level is loaded first for its state; its cells are then overwritten.
        game.loadLevel(1);
        for (int row = 0; row <= game.lastRow; row++) {
            for (int col = 0; col < game.columns; col++) {
                // Digit '3' gives colour 3. Rows past those given are emptied.
                game.grid[col][row].color = row < rows.length ? rows[row].charAt(col) - '0' : 0;
            }
        }
    }

    /** Fires a bubble of this colour with key 5 and runs the frames until it lands. */
    static void fire(MainPRG game, int colour) {
        game.flyingBubble.color = colour;
        game.screen.keyPressed(53);
        game.handleGameInput();
        // Capped at 100 frames, so a shot that never lands fails the test instead of hanging it.
        for (int frame = 0; frame < 100 && game.flyingBubble.moving; frame++) {
            game.landShot();
            game.drawSprites();
        }
    }

    /** Presses and releases a key, as soon as the running game has read it. */
    static void hit(final GameScreen screen, final int key) throws Exception {
        screen.keyPressed(key);
        // The key stays down until the game reads it. Releasing earlier could drop the press.
        waitFor(() -> !screen.isKeyDown(key));
        screen.keyReleased(key);
    }

    static void waitFor(BooleanSupplier check) throws Exception {
        // Polls every 5 ms and gives up after 20 s.
        long end = System.currentTimeMillis() + 20000;
        while (!check.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(5);
        }
    }

    static Thread run(Runnable part) {
        Thread thread = new Thread(part);
        thread.start();
        return thread;
    }

    /** Whether the MIDlet has told the host it is destroyed. */
    static boolean ended(MIDlet midlet) {
        try {
            // Reads MIDlet's private destroyed flag through reflection.
            Field destroyed = MIDlet.class.getDeclaredField("destroyed");
            destroyed.setAccessible(true);
            return destroyed.getBoolean(midlet);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Colours (0xRRGGBB) of a part of an image. */
    static int[] pixels(Image image, int x, int y, int width, int height) {
        int[] rgb = new int[width * height];
        image.getRGB(rgb, 0, width, x, y, width, height);
        for (int i = 0; i < rgb.length; i++) {
            // The alpha byte is dropped, so pixels compare with 0xRRGGBB colours.
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    static int count(int[] pixels, int colour) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] == colour) {
                n++;
            }
        }
        return n;
    }

    static byte[] resource(String name) throws Exception {
        InputStream in = Phone.class.getResourceAsStream(name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1; b = in.read()) {
            out.write(b);
        }
        return out.toByteArray();
    }
}
