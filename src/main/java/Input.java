/*
 * Runs the game: one thread repeats tick, repaint and a sleep that fills the rest of each frame,
 * while the canvas's key callbacks set bits from the event thread. latch copies those bits into
 * the per-tick fields under the same lock, so a screen's update sees one steady key state for the
 * whole tick. A level reload is timed by tick count and started at the top of a tick. Saved values
 * live in static arrays that the constructor reads from the record store and commit writes back.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The full-screen canvas and the game's loop and state, all static as the screens call it. Every
 * Display.frameMillis the loop runs a pending level load, updates and repaints the screen and
 * counts the tick. Keys are bits: digit n is 1 << n, * 1024, # 2048, UP 4096, DOWN 8192, LEFT
 * 16384, RIGHT 32768, the left soft key 65536, the right one 131072 and FIRE 262144.
 */
public final class Input extends Canvas implements Runnable {
    /**
     * The loop runs only while this points at the running canvas; destroyApp clearing it stops the
     * thread.
     */
    static Input canvas;
    static Screen screen;
    /** Keys down now, and the keys that went down and came up since the last tick. */
    private static int down, pressedSince, releasedSince;
    /** What the current tick sees. */
    private static int heldKeys, pressedKeys, releasedKeys;
    private static int ticks;
    /**
     * -1 means no reload is pending.
     */
    private static int reloadAt = -1;
    /**
     * -1 hides the loading bar; 0 to 99 shows it in place of the screen.
     */
    private static int progress = -1;
    /** Saved data: small values and bytes, kept in one record by commit. */
    private static int[] values = new int[5];
    private static byte[] bytes = new byte[3];

    Input() {
        setFullScreenMode(true);
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            // Layout matches commit: five ints, then three bytes, in record 1. Any failure is
            // ignored, leaving what was read so far and zeros for the rest.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                in.readFully(bytes);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public void run() {
        while (canvas == this) {
            long start = System.currentTimeMillis();
            tick();
            // Checked again because tick may have ended the MIDlet through changeScreen(0).
            if (canvas == this) {
                repaint();
                serviceRepaints();
            }
            // A tick taking 30 ms sleeps 20; one taking over 50 does not sleep, so the game slows
            // down rather than skipping ticks.
            long rest = Display.frameMillis - (System.currentTimeMillis() - start);
            if (rest > 0) {
                try {
                    Thread.sleep(rest);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** One tick: latch the keys, run a pending level load, update the screen. */
    static void tick() {
        latch();
        if (reloadAt >= 0 && ticks >= reloadAt) {
            // Cleared before the load so that a setLevel made inside loadLevel is kept. A pending
            // reload requires the current screen to be a GameScreen.
            reloadAt = -1;
            ((GameScreen) screen).loadLevel();
        }
        screen.update();
        ticks++;
    }

    private static synchronized void latch() {
        // A key pressed and released between two ticks is no longer in down, so pressedSince is
        // folded in: on that tick it reads as held, pressed and released.
        heldKeys = down | pressedSince;
        pressedKeys = pressedSince;
        releasedKeys = releasedSince;
        pressedSince = 0;
        releasedSince = 0;
    }

    private static synchronized void key(int bit, boolean press) {
        if (press) {
            down |= bit;
            pressedSince |= bit;
        } else {
            down &= ~bit;
            releasedSince |= bit;
        }
    }

    private static int bitOf(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            // KEY_NUM0 to KEY_NUM9 are consecutive codes, so digit 5 gives bit 32.
            return 1 << (keyCode - Canvas.KEY_NUM0);
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                return 1024;
            case Canvas.KEY_POUND:
                return 2048;
            case -1:
                return 4096;
            case -2:
                return 8192;
            case -3:
                return 16384;
            case -4:
                return 32768;
            case -6:
                return 65536;
            case -7:
                return 131072;
            case -5:
                return 262144;
            default:
                return 0;
        }
    }

    protected void keyPressed(int keyCode) {
        key(bitOf(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        key(bitOf(keyCode), false);
    }

    /** A key of the mask went down this tick; -1 takes any key. */
    public static boolean pressed(int mask) {
        return (pressedKeys & mask) != 0;
    }

    public static boolean held(int mask) {
        return (heldKeys & mask) != 0;
    }

    public static boolean released(int mask) {
        return (releasedKeys & mask) != 0;
    }

    /**
     * A key that play does not read (0, * or #) went down this tick. The keys play reads stay out
     * of it, so the world still advances on the tick that brings a jump or a drop.
     */
    public static boolean anyPressed() {
        return pressed(1 | 1024 | 2048);
    }

    public static synchronized void clear() {
        // Raw and latched keys are both wiped, so a key still held reads as up until it is pressed
        // again.
        down = pressedSince = releasedSince = 0;
        heldKeys = pressedKeys = releasedKeys = 0;
    }

    public static int getTick() {
        return ticks;
    }

    /** 0 ends the MIDlet, 2 opens the title menu and 6 a game at GameScreen.level. */
    public static void changeScreen(int id) {
        // Any screen change cancels a pending reload; an unknown id does nothing else.
        reloadAt = -1;
        switch (id) {
            case 0:
                // destroyApp clears canvas, which ends the run loop after this tick.
                Main.instance.destroyApp(true);
                Main.instance.notifyDestroyed();
                return;
            case 2:
                screen = new MenuScreen();
                return;
            case 6:
                screen = new GameScreen();
                return;
        }
    }

    public static void showMenu(int mode) {
        MenuScreen menu = (MenuScreen) screen;
        // The screen must be a MenuScreen, and the mode is set before enterMode acts on it.
        menu.setMode(mode);
        menu.enterMode();
    }

    /** The game screen loads its level again once delay more ticks have begun. */
    public static void setLevel(int delay) {
        // Read at the start of a tick: setLevel(3) during tick 10 loads at the start of tick 13.
        reloadAt = ticks + delay;
    }

    /** Shows the loading bar at percent; 100 ends the load. */
    public static void setProgress(int percent) {
        progress = percent < 100 ? percent : -1;
        if (canvas != null) {
            canvas.repaint();
            // serviceRepaints paints at once, so a load running inside a tick can show its bar
            // before the tick ends.
            canvas.serviceRepaints();
        }
    }

    public static void setEnabled(boolean enabled) {
        Display.active = enabled;
    }

    public static void clearTo(Graphics g, int colour) {
        g.setColor(colour);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    public static void setValue(int i, int value) {
        // Changes memory only; commit must run for it to reach the record store.
        values[i] = value;
    }

    public static int readBits(int i) {
        return values[i];
    }

    public static void store(int i, byte value) {
        bytes[i] = value;
    }

    public static byte readByte(int i) {
        return bytes[i];
    }

    /** Writes the saved values and bytes to the record store. */
    public static void commit() {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(out);
            for (int i = 0; i < values.length; i++) {
                data.writeInt(values[i]);
            }
            data.write(bytes);
            byte[] record = out.toByteArray();
            RecordStore store = RecordStore.openRecordStore("save", true);
            if (store.getNumRecords() == 0) {
                // Record ids start at 1, so the first add creates the record that the constructor
                // and later commits use as record 1. Write failures are dropped and the values
                // stay in memory.
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    protected void paint(Graphics g) {
        // The loading bar replaces the screen's own painting while a load runs.
        if (progress >= 0) {
            clearTo(g, 0xff000000);
            int barY = Display.originY + (Display.height >> 1);
            Display.drawBox(g, Display.originX + 20, barY, Display.width - 40, 10, 1, -1);
            // The fill scales the 200 px bar: progress 50 fills 100 px.
            Display.drawBox(g, Display.originX + 20, barY, (Display.width - 40) * progress / 100, 10, 2, -1);
        } else if (screen != null) {
            screen.paint(g);
        }
    }

    protected void hideNotify() {
        if (screen != null) {
            screen.hideNotify();
        }
    }

    protected void showNotify() {
        if (screen != null) {
            screen.showNotify();
        }
    }
}
