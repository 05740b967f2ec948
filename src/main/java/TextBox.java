/*
 * Wraps a string into lines at word breaks, sizes a box to fit them within its limits, and draws
 * the lines clipped inside that box with a scroll bar when needed. setText stores the text and
 * wraps it at once, and draw wraps again if Display's font has been replaced since. update
 * advances a counter that draw turns into a pixel offset, so it must run once a tick for a tall
 * text to move.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text wrapped to a box of at most the width and height it was made with; width and height are
 * the box the text takes. style bit 1 draws the border and bit 2 the fill. A text longer than the
 * box scrolls with update, and a bar in highlightColor shows where it stands.
 */
public final class TextBox {
    private static final int PAD = 2;
    /** Ticks the text rests at each end of its scroll. */
    private static final int REST = 20;
    /**
     * Extra pixels between lines; height is worked out at wrap time, so set spacing before
     * setText.
     */
    public byte spacing;
    public byte style;
    public int highlightColor, textColor, fillColor, borderColor;
    public int width, height;
    private final int fontStyle, maxWidth, maxHeight;
    private String text = "";
    private String[] lines = new String[0];
    /** The font the lines were wrapped for, and the one they are drawn with. */
    private Font wrappedFor, font;
    private int scroll;

    /** fontStyle is a Font style (0 plain, 2 italic); the text takes Display's current font. */
    public TextBox(int fontStyle, int width, int height, int textColor, int borderColor, int fillColor, int style) {
        this.fontStyle = fontStyle;
        this.maxWidth = width;
        this.maxHeight = height;
        this.textColor = textColor;
        this.borderColor = borderColor;
        this.fillColor = fillColor;
        this.style = (byte) style;
    }

    public void setText(String s) {
        this.text = s;
        this.scroll = 0;
        wrap();
    }

    private void wrap() {
        this.wrappedFor = Display.font;
        // Same face and size as Display's font, with this box's own style.
        this.font = Font.getFont(Display.font.getFace(), this.fontStyle, Display.font.getSize());
        int room = this.maxWidth - (PAD << 1);
        Vector out = new Vector();
        String[] paragraphs = Display.split(this.text, '\n');
        for (int p = 0; p < paragraphs.length; p++) {
            String[] words = Display.split(paragraphs[p], ' ');
            // A word wider than the room still gets a line of its own; words are never broken.
            String line = words[0];
            for (int w = 1; w < words.length; w++) {
                if (this.font.stringWidth(line + " " + words[w]) > room) {
                    out.addElement(line);
                    line = words[w];
                } else {
                    line += " " + words[w];
                }
            }
            out.addElement(line);
        }
        this.lines = new String[out.size()];
        out.copyInto(this.lines);
        int widest = 0;
        for (int i = 0; i < this.lines.length; i++) {
            widest = Math.max(widest, this.font.stringWidth(this.lines[i]));
        }
        this.width = Math.min(widest, room) + (PAD << 1);
        this.height = Math.min(textHeight(), this.maxHeight - (PAD << 1)) + (PAD << 1);
    }

    private int textHeight() {
        // There is no spacing after the last line: 3 lines of 16 px with spacing 2 take 3 × 18 - 2
        // = 52 px.
        return this.lines.length * (this.font.getHeight() + this.spacing) - this.spacing;
    }

    /** Scrolls a text taller than the box by a pixel a tick, resting at both ends. */
    public void update() {
        int hidden = textHeight() - (this.height - (PAD << 1));
        // scroll counts from 1 up to hidden + 2 * REST, then drops to 0; with hidden 30 it starts
        // over after 70.
        if (hidden > 0 && ++this.scroll > hidden + 2 * REST) {
            this.scroll = 0;
        }
    }

    /** Back to the top of the text. */
    public void clear() {
        this.scroll = 0;
    }

    public void draw(Graphics g, int x, int y) {
        // A different Font object from Display.setFont forces a new wrap.
        if (this.wrappedFor != Display.font) {
            wrap();
        }
        Display.drawBox(g, x, y, this.width, this.height, this.style & 2, this.fillColor);
        Display.drawBox(g, x, y, this.width, this.height, this.style & 1, this.borderColor);
        int inner = this.height - (PAD << 1);
        int hidden = textHeight() - inner;
        // The first REST ticks keep the top in view, the next hidden ticks move one pixel each,
        // and the rest hold the end: with hidden 30, scroll 21 gives offset 1 and scroll 60 gives
        // offset 30.
        int offset = Math.max(0, Math.min(this.scroll - REST, hidden));
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // clipRect narrows the current clip to the inner strip; the clip saved above is restored
        // at the end.
        g.clipRect(x, y + PAD, this.width, inner);
        g.setFont(this.font);
        g.setColor(this.textColor);
        int lineHeight = this.font.getHeight() + this.spacing;
        for (int i = 0; i < this.lines.length; i++) {
            g.drawString(this.lines[i], x + PAD, y + PAD + i * lineHeight - offset, Graphics.TOP | Graphics.LEFT);
        }
        if (hidden > 0) {
            // Bar position and length scale by inner / textHeight: inner 40, text height 80 and
            // offset 40 give a 20 px bar starting 20 px down.
            Display.drawBox(g, x + this.width - PAD, y + PAD + offset * inner / textHeight(), PAD, inner * inner / textHeight(), 2, this.highlightColor);
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
