/*
 * Starts the game by creating the Input canvas on the first startApp, opening the title menu and
 * starting its loop thread; later startApp calls only make the canvas current again. destroyApp
 * stops that loop by clearing Input.canvas. The static helpers decode pak text, grow arrays and
 * mirror rectangles for the other classes.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the Input canvas once, makes it current and starts its loop on the title
 * menu. Also holds the small array and text helpers the other classes share.
 */
public final class Main extends MIDlet {
    public static Main instance;

    public Main() {
        instance = this;
    }

    protected void startApp() {
        if (Input.canvas == null) {
            Input.canvas = new Input();
            // The menu is set before the thread starts, so the first tick already has a screen.
            Input.changeScreen(2);
            new Thread(Input.canvas).start();
        }
        javax.microedition.lcdui.Display.getDisplay(this).setCurrent(Input.canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Input.canvas = null;
    }

    /** Pak texts are UTF-8. */
    public static String decodeText(byte[] bytes) {
        try {
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform's default encoding if UTF-8 is unsupported.
            return new String(bytes);
        }
    }

    /** A new array of count + n entries holding the first count of the old one. */
    public static byte[] growBytes(byte[] array, int count, int n) {
        byte[] grown = new byte[count + n];
        System.arraycopy(array, 0, grown, 0, count);
        return grown;
    }

    public static int[] growInts(int[] array, int count, int n) {
        int[] grown = new int[count + n];
        System.arraycopy(array, 0, grown, 0, count);
        return grown;
    }

    /**
     * The rectangle x, y, w, h mirrored about the pivot in whole cells: orientation 2 mirrors x, 1
     * mirrors y and 3 both. Any other orientation leaves it as it is.
     */
    public static int[] transformRect(int x, int y, int w, int h, int pivotX, int pivotY, int orientation) {
        if (orientation == 2 || orientation == 3) {
            // Mirrors about the pivot and keeps the width: x 2, w 4 and pivot 0 give x -6, so the
            // span 2..6 becomes -6..-2.
            x = 2 * pivotX - x - w;
        }
        if (orientation == 1 || orientation == 3) {
            y = 2 * pivotY - y - h;
        }
        return new int[]{x, y, w, h};
    }
}
