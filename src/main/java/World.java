/*
 * Loads a level from the world pak, keeps its tile grid and its lists of actors, moves actors
 * against tiles and other actors, and draws both through one camera. The first load also reads the
 * templates and tile images into static fields, which later levels reuse. A level is set up by
 * reset for empty lists, then loadBytes for the map, then build for a camera sized to that map.
 * Movement runs sweep, then blocked, then solid for each tile and intersects for each actor;
 * touches and collides test overlap without moving anything.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The tile map, the actor lists and the view. /world.pak holds the actor templates and tile images
 * (entry 0 lists them), then each level's map and objects (entries 1 + 2 * level and 2 + 2 *
 * level). Tile ids -1 and 0 are empty, 4 is a collectible and every other id is solid.
 */
public final class World {
    /** Templates by kind; 0 is the player. */
    public static Actor[] actors;
    /**
     * Frame n draws tile id n, so frame 0 is never drawn.
     */
    private static ImageStrip tileImages;
    /**
     * 0 enemies and platforms, 1 blocks, 2 hazards, 3 the player, 4 effects, 5 pickups, 6 short
     * effects.
     */
    public Actor[][] lists;
    public Camera[] views = new Camera[1];
    public int tileWidth = 16, tileHeight = 16, columns, rows, floorY;
    /**
     * Row-major: the cell at col, row is stored at row * columns + col.
     */
    private byte[] tiles;

    public void reset() {
        this.lists = new Actor[7][0];
    }

    /** Loads the map of the level and returns its object bytes. */
    public byte[] loadBytes(int level) {
        Display.loadPak("/world.pak");
        // Templates load once for the whole run, on the first level loaded.
        if (actors == null) {
            try {
                readTemplates(new DataInputStream(new ByteArrayInputStream(Display.readEntry(0))));
            } catch (IOException e) {
                throw new IllegalStateException("/world.pak");
            }
        }
        // Level 0 reads entries 1 and 2, and level 3 reads entries 7 and 8.
        byte[] map = Display.readEntry(1 + 2 * level);
        // The map entry holds columns and rows as unsigned bytes, then the tiles row by row: 100
        // by 15 gives 1500 tile bytes and a floorY of 240.
        this.columns = map[0] & 255;
        this.rows = map[1] & 255;
        this.tiles = new byte[this.columns * this.rows];
        System.arraycopy(map, 2, this.tiles, 0, this.tiles.length);
        this.floorY = this.rows * this.tileHeight;
        byte[] objects = Display.readEntry(2 + 2 * level);
        // The pak table is freed, but the returned objects array stays held by the caller.
        Display.releaseResources();
        return objects;
    }

    private static void readTemplates(DataInputStream in) throws IOException {
        tileImages = new ImageStrip();
        // A count byte is followed by one pak entry index per tile image; the pak must still be
        // loaded, which loadBytes ensures.
        for (int i = in.readUnsignedByte(); i > 0; i--) {
            tileImages.add(Display.loadImage(in.readUnsignedByte()));
        }
        actors = new Actor[in.readUnsignedByte()];
        for (int kind = 0; kind < actors.length; kind++) {
            int images = in.readUnsignedByte();
            // A kind with no images has no template, and its slot stays null.
            if (images == 0) {
                continue;
            }
            Actor a = actors[kind] = new Actor();
            a.images = new ImageStrip();
            for (int i = 0; i < images; i++) {
                a.images.add(Display.loadImage(in.readUnsignedByte()));
            }
            // offsetX and offsetY are signed bytes, layer is a byte and the template speed a
            // signed short.
            a.offsetX = in.readByte();
            a.offsetY = in.readByte();
            a.layer = in.readByte();
            a.speedX = in.readShort();
            a.animations = new byte[in.readUnsignedByte()][];
            for (int i = 0; i < a.animations.length; i++) {
                a.animations[i] = new byte[in.readUnsignedByte()];
                in.readFully(a.animations[i]);
            }
            // Each box is four bytes plus one unsigned byte passed on to shape.add.
            for (int i = in.readUnsignedByte(); i > 0; i--) {
                byte[] box = new byte[4];
                in.readFully(box);
                a.shape.add(0, in.readUnsignedByte(), box);
            }
        }
    }

    /** The view over the map. */
    public void build() {
        // Needs loadBytes first, since columns and floorY come from the map.
        this.views[0] = new Camera(this.columns * this.tileWidth, this.floorY);
    }

    public int tileAt(int col, int row) {
        return this.tiles[row * this.columns + col];
    }

    public void setTile(int id, int col, int row) {
        this.tiles[row * this.columns + col] = (byte) id;
    }

    private boolean solid(int col, int row) {
        // Cells outside the map are never solid, so an actor can leave the map sideways or below.
        if (col < 0 || row < 0 || col >= this.columns || row >= this.rows) {
            return false;
        }
        int id = tileAt(col, row);
        return id != -1 && id != 0 && id != 4;
    }

    public void place(int list, Actor a) {
        Actor[] old = this.lists[list];
        // A new array is made each time, so a loop holding the old one does not see the added
        // actor.
        this.lists[list] = new Actor[old.length + 1];
        System.arraycopy(old, 0, this.lists[list], 0, old.length);
        this.lists[list][old.length] = a;
    }

    public void removeAt(int list, int i) {
        Actor[] old = this.lists[list];
        // Later entries shift down one place, so a forward loop that removes at i must test i
        // again.
        this.lists[list] = new Actor[old.length - 1];
        System.arraycopy(old, 0, this.lists[list], 0, i);
        System.arraycopy(old, i + 1, this.lists[list], i, old.length - i - 1);
    }

    /** Box boxA of a meets box boxB of b; inactive actors touch nothing. */
    public static boolean touches(Actor a, int boxA, Actor b, int boxB, boolean checkLayer) {
        return a.active && b.active && ShapeList.intersects(a.shape, boxA, a.x, a.y, b.shape, boxB, b.x, b.y, checkLayer);
    }

    public boolean collides(Actor a, int box, Actor[] list, int box2, boolean checkLayer) {
        for (int i = 0; i < list.length; i++) {
            // Skips a itself, so an actor may be checked against its own list.
            if (list[i] != a && touches(a, box, list[i], box2, checkLayer)) {
                return true;
            }
        }
        return false;
    }

    /** Box 0 of a at px, py meets a solid tile or box 0 of an actor in lists[list]. */
    private boolean blocked(Actor a, int px, int py, int list, boolean checkLayer) {
        int left = px + a.shape.boxX(0);
        int top = py + a.shape.boxY(0);
        // Right and bottom are the last covered pixels: a box at 20 with width 16 ends at 35, so
        // tile columns 1 and 2 are checked.
        int right = left + a.shape.boxWidth(0) - 1;
        int bottom = top + a.shape.boxHeight(0) - 1;
        // A negative edge starts at cell -1, which solid treats as empty.
        for (int row = top < 0 ? -1 : top / this.tileHeight; row <= bottom / this.tileHeight; row++) {
            for (int col = left < 0 ? -1 : left / this.tileWidth; col <= right / this.tileWidth; col++) {
                if (solid(col, row)) {
                    return true;
                }
            }
        }
        Actor[] others = this.lists[list];
        for (int i = 0; i < others.length; i++) {
            if (others[i] != a && others[i].active
                    && ShapeList.intersects(a.shape, 0, px, py, others[i].shape, 0, others[i].x, others[i].y, checkLayer)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves a by its speeds, x first, a pixel at a time. Box 0 stops at solid tiles and at box 0 of
     * the actors in lists[list], and the stopped speed becomes 0. Returns 2 when stopped moving
     * down, 4 moving left, 8 moving right and 0x80 moving up. An inactive actor touches nothing,
     * so it moves freely.
     */
    public int sweep(Actor a, int list, boolean checkLayer) {
        if (!a.active) {
            a.move();
            return 0;
        }
        int result = 0;
        // to is the pixel where the move ends; when it equals x the loop is skipped, so moves
        // within one pixel are never tested.
        int to = (a.fixedX + a.speedX) >> 5;
        int step = a.speedX > 0 ? 1 : -1;
        int fixed = a.fixedX + a.speedX;
        for (int px = a.x; px != to; px += step) {
            if (blocked(a, px + step, a.y, list, checkLayer)) {
                result |= step > 0 ? 8 : 4;
                a.speedX = 0;
                // A blocked move stops at the start of the last free pixel and loses its fraction:
                // fixedX 320 with speedX 70 would end at 390, pixel 12; if pixel 12 is blocked,
                // fixedX becomes 352.
                fixed = px << 5;
                break;
            }
        }
        // X is applied before Y is tried, so the vertical test runs from the new column.
        a.setPosition(fixed, a.fixedY);
        to = (a.fixedY + a.speedY) >> 5;
        step = a.speedY > 0 ? 1 : -1;
        fixed = a.fixedY + a.speedY;
        for (int py = a.y; py != to; py += step) {
            if (blocked(a, a.x, py + step, list, checkLayer)) {
                // The bits add up: stopping on a right wall while landing gives 8 | 2 = 10.
                result |= step > 0 ? 2 : 0x80;
                a.speedY = 0;
                fixed = py << 5;
                break;
            }
        }
        a.setPosition(a.fixedX, fixed);
        return result;
    }

    /** The visible tiles, then the visible actors by layer (0 to 15), through views[0]. */
    public void drawWorld(Graphics g) {
        Camera view = this.views[0];
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        // Drawing is clipped to the view's screen rectangle, and the old clip is restored at the
        // end.
        g.setClip(view.originX, view.originY, view.width, view.height);
        g.setColor(0x6ca0dc);
        g.fillRect(view.originX, view.originY, view.width, view.height);
        int dx = view.originX - view.left;
        int dy = view.originY - view.top;
        // One row past the view is included for a partly shown tile: top 40 and height 240 give
        // rows 2 to 17, capped at the map's last row.
        int lastRow = Math.min(this.rows - 1, (view.top + view.height) / this.tileHeight);
        int lastCol = Math.min(this.columns - 1, (view.left + view.width) / this.tileWidth);
        for (int row = view.top / this.tileHeight; row <= lastRow; row++) {
            for (int col = view.left / this.tileWidth; col <= lastCol; col++) {
                // Only ids above 0 are drawn, so the collectible id 4 is drawn even though it is
                // not solid.
                if (tileAt(col, row) > 0) {
                    tileImages.drawFrame(g, tileAt(col, row), col * this.tileWidth + dx, row * this.tileHeight + dy);
                }
            }
        }
        // Layers form the outer loop, so a higher layer draws over a lower one whatever its list;
        // an actor whose layer lies outside 0 to 15 is never drawn.
        for (int layer = 0; layer < 16; layer++) {
            for (int list = 0; list < this.lists.length; list++) {
                for (int i = 0; i < this.lists[list].length; i++) {
                    Actor a = this.lists[list][i];
                    if (a.visible && a.layer == layer) {
                        // Anchor 20 is TOP | LEFT, so the frame's top-left sits at x + offsetX;
                        // facing is passed as the transform.
                        a.images.draw(g, a.animations[a.animation][a.frame], a.x + a.offsetX + dx, a.y + a.offsetY + dy, 0, 0, a.facing, 20);
                    }
                }
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
