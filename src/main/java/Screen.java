/*
 * Lets Input drive whichever screen is current through per-tick updates, painting and visibility
 * notices.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game: Input runs update once a tick, paints it, and forwards the canvas's
 * hideNotify and showNotify.
 */
public interface Screen {
    void update();

    void paint(Graphics graphics);

    void hideNotify();

    void showNotify();
}
