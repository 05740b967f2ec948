/*
 * Loads a resource pak into memory and hands out its entries as raw bytes or images, and draws
 * anchored images, text and boxes on the Graphics the screens pass in. loadPak replaces the held
 * entries, readEntry and loadImage read from them, and releaseResources drops them, so reads must
 * come between a load and the release. drawImage and drawText share one anchoring rule that turns
 * a box and a Graphics anchor into the point handed to the MIDP call, and text always uses the
 * shared font field that setFont replaces.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static screen, resource and drawing helpers. A pak is an unsigned short entry count followed by
 * each entry as an int length and its bytes. Colours are 0xAARRGGBB, and a colour whose alpha is
 * 0 draws nothing.
 */
public final class Display {
    /** The game area on the canvas. */
    public static final int width = 240, height = 320, originX = 0, originY = 0;
    /** The row of soft-key labels at the bottom. */
    public static final int statusHeight = 20;
    public static final int frameMillis = 50;
    /** The in-game overlay: the world is paused while it shows. */
    public static boolean active;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    private static byte[][] entries;

    /** 8 is the small font and 16 the large one. */
    public static void setFont(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    }

    public static void loadPak(String name) {
        try {
            DataInputStream in = new DataInputStream(Display.class.getResourceAsStream(name));
            // Each load replaces the entries of any earlier pak, so indices always refer to the
            // pak loaded last.
            entries = new byte[in.readUnsignedShort()][];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new byte[in.readInt()];
                in.readFully(entries[i]);
            }
            in.close();
        } catch (IOException e) {
            // Read failures become an unchecked exception carrying only the pak's name.
            throw new IllegalStateException(name);
        }
    }

    public static byte[] readEntry(int i) {
        return entries[i];
    }

    public static Image loadImage(int i) {
        return Image.createImage(entries[i], 0, entries[i].length);
    }

    public static void releaseResources() {
        entries = null;
    }

    public static byte[] readBytes(String name, int i) {
        loadPak(name);
        // The entry array outlives the release, since only the table that holds it is dropped.
        byte[] entry = entries[i];
        releaseResources();
        return entry;
    }

    public static String[] split(String text, char ch) {
        Vector parts = new Vector();
        int start = 0;
        // Every separator ends a part, so "a,,b" gives a, an empty part and b, and text with no
        // separator gives one part holding all of it.
        for (int end; (end = text.indexOf(ch, start)) >= 0; start = end + 1) {
            parts.addElement(text.substring(start, end));
        }
        parts.addElement(text.substring(start));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /** The point of the box x, y, w, h that the anchor names. */
    private static int anchorX(int x, int w, int anchor) {
        // With HCENTER the point is the box's middle, with RIGHT its right edge, otherwise its
        // left edge: x 0 and w 240 centred give 120.
        return (anchor & Graphics.HCENTER) != 0 ? x + (w >> 1) : (anchor & Graphics.RIGHT) != 0 ? x + w : x;
    }

    private static int anchorY(int y, int h, int anchor) {
        return (anchor & Graphics.VCENTER) != 0 ? y + (h >> 1) : (anchor & Graphics.BOTTOM) != 0 ? y + h : y;
    }

    /** Places the image by anchor inside the box x, y, w, h; with w = h = 0 at the point. */
    public static void drawImage(Graphics g, Image image, int x, int y, int w, int h, int transform, int anchor) {
        // The same anchor goes to drawRegion, so the image lies inside the box against the chosen
        // edges.
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, anchorX(x, w, anchor), anchorY(y, h, anchor), anchor);
    }

    /**
     * A line of text placed like drawImage, kept margin pixels from the box's edges, over a
     * background fill of its own size.
     */
    public static void drawText(Graphics g, String text, int colour, int background, int x, int y, int w, int h, int margin, int anchor) {
        g.setFont(font);
        int textX = anchorX(x + margin, w - (margin << 1), anchor);
        int textY = anchorY(y + margin, h - (margin << 1), anchor);
        int textW = font.stringWidth(text);
        // A negative width turns the anchored point back into the text's top-left: with RIGHT,
        // textX 230 and a 50 px text, the fill starts at 180.
        drawBox(g, anchorX(textX, -textW, anchor), anchorY(textY, -font.getHeight(), anchor), textW, font.getHeight(), 2, background);
        g.setColor(colour);
        g.drawString(text, textX, textY, anchor);
    }

    /** Style bit 1 draws the outline and bit 2 fills the box. */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int style, int colour) {
        // Alpha 0 skips drawing entirely; setColor then uses only the low 24 bits.
        if ((colour >>> 24) == 0) {
            return;
        }
        g.setColor(colour);
        if ((style & 2) != 0) {
            g.fillRect(x, y, w, h);
        }
        if ((style & 1) != 0) {
            // One less than the size, so the outline covers the same w by h pixels as the fill.
            g.drawRect(x, y, w - 1, h - 1);
        }
    }

    /** 1 when the two strings are equal, else 0. */
    public static int compareStrings(String a, String b) {
        return a.equals(b) ? 1 : 0;
    }
}
