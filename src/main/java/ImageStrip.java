/*
 * Holds images in the order they were added and draws one by its index, either plainly at a
 * top-left point or placed and transformed through Display.drawImage.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of frames drawn by index.
 */
public final class ImageStrip {
    private Image[] frames = new Image[0];

    public void add(Image image) {
        // Grows by one slot per add, copying the old array, so each image's index is its add
        // order.
        Image[] grown = new Image[frames.length + 1];
        System.arraycopy(frames, 0, grown, 0, frames.length);
        grown[frames.length] = image;
        frames = grown;
    }

    public int frameWidth(int i) {
        return frames[i].getWidth();
    }

    public int frameHeight(int i) {
        return frames[i].getHeight();
    }

    public void drawFrame(Graphics g, int i, int x, int y) {
        g.drawImage(frames[i], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** As Display.drawImage. */
    public void draw(Graphics g, int i, int x, int y, int w, int h, int transform, int anchor) {
        Display.drawImage(g, frames[i], x, y, w, h, transform, anchor);
    }
}
