/*
 * Writes the four pak files the game loads into the directory given as the first argument: menu
 * images and texts, HUD images, one entry of messages, and the world data. Every image is a
 * solid-colour rectangle encoded as PNG. The world pak holds a definition entry first, then a map
 * entry and an object entry for each level, then every image. Definitions therefore refer to
 * images by entry index counted from 1 + 2 * LEVELS.length. main sets dir once, and pak reads it
 * for every file.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Makes the game's data files: java tools/MakeData.java src/main/resources
 * A pak is an unsigned short entry count, then each entry as an int length and its bytes. All art
 * is placeholder: plain single-colour rectangles of the sizes the game needs.
 */
public class MakeData {
    static String dir;

    public static void main(String[] args) throws IOException {
        dir = args.length > 0 ? args[0] : "src/main/resources";
        menu();
        hud();
        messages();
        world();
    }

    /**
     * Fills the whole w by h image with one RGB colour and returns the PNG bytes, which become one
     * pak entry.
     */
    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Entries are written in list order, so an entry's position in the list is its index in the
     * pak. DataOutputStream writes the count as a big-endian short and each length as a big-endian
     * int. The try block closes the file even when a write fails.
     */
    static void pak(String name, List<byte[]> entries) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(dir + "/" + name))) {
            out.writeShort(entries.size());
            for (byte[] entry : entries) {
                out.writeInt(entry.length);
                out.write(entry);
            }
        }
    }

    /** Images 0-14 as MenuScreen takes them, the About (15) and Help (16) texts, the address (17). */
    static void menu() throws IOException {
        // Positions below match the indices in the comment above, so inserting an entry shifts
        // every later one.
        List<byte[]> e = new ArrayList<>();
        e.add(png(140, 28, 0x2050a0)); // 0 About title
        e.add(png(40, 40, 0xf0a020)); // 1 banner
        e.add(png(200, 120, 0x3070c0)); // 2 title art
        e.add(png(16, 16, 0xffffff)); // 3 page decoration
        e.add(png(140, 28, 0x20a050)); // 4 Help title
        e.add(png(120, 18, 0xffd040)); // 5 item 0: press a key
        // Six colours give entries 6-11, one per menu item after item 0.
        int[] items = {0xe04040, 0x40c040, 0x4080e0, 0xc040c0, 0x808080, 0x40c0c0};
        for (int colour : items) {
            e.add(png(110, 20, colour)); // 6-11 items 1 new game, 2 continue, 3 help, 4 about, 5 exit, 6 more games
        }
        e.add(png(10, 16, 0xff4020)); // 12 arrow
        e.add(png(130, 28, 0x203050)); // 13 cursor backdrop
        e.add(png(240, 70, 0x50a040)); // 14 ground under the menu
        // Texts use \n for line breaks and are stored as UTF-8 bytes.
        e.add(text("A platform game.\nRun, jump and drop through eight levels.\n\nVersion 1.0"));
        e.add(text("Left and right (4, 6) walk; hold them to run. Up, 2 or FIRE jumps, higher with speed. "
                + "Down or 8 crouches on the ground; in the air it hovers, then drops and breaks kickable tiles and blocks below.\n"
                + "Land on enemies to knock them away; touching them from the side costs a life.\n"
                + "Every 50 coins give one energy. When the lives run out, an energy is spent and the level starts again from the last restart point.\n"
                + "Left soft key: pause. Right soft key: the overlay."));
        e.add(text("http://localhost/games"));
        pak("menu.pak", e);
    }

    /** 0-9 digits, 10 overlay, 11 game over, 12 life icon, 13 pause text, 14 pause shade, 15 HUD bar, 16 pause frame. */
    static void hud() throws IOException {
        List<byte[]> e = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            // Each digit is darker than the one before; digit 9 is 0xffffff - 0x909090 = 0x6f6f6f.
            e.add(png(8, 12, 0xffffff - i * 0x101010));
        }
        // Entries 10-16, in the order the comment above lists them.
        e.add(png(120, 40, 0xe0e0e0));
        e.add(png(160, 60, 0xc02020));
        e.add(png(10, 10, 0xff6060));
        e.add(png(80, 20, 0xffffff));
        e.add(png(200, 120, 0x303030));
        e.add(png(240, 20, 0x202040));
        e.add(png(80, 20, 0x808080));
        pak("else.pak", e);
    }

    /** One line for each index GameScreen names. */
    static void messages() throws IOException {
        String[] lines = {
            // Lines 0-7 stand in for the purchase: GameScreen pays only when both lines of a pair
            // (0/1, 2/3, 4/5, 6/7) are equal. Each pair differs, so it always answers unpaid.
            "UNLOCK 1", "unlock one level", "UNLOCK 3", "unlock three levels",
            "UNLOCK ONE", "unlock 1 level", "UNLOCK THREE", "unlock 3 levels",
            "This level is locked. Unlock more levels?", "Unlock 1 level", "Unlock 3 levels",
            "Out of energy. Buy more?", "2 energy", "5 energy",
            "Choose and confirm with the left soft key.", "Next", "Select", "Back",
            "You got ", " more levels.", " energy.",
            "Play", "The request failed.", "Try again?", "Retry", "Leave",
            "Only ", " levels are left to unlock. Unlock one?"};
        List<byte[]> e = new ArrayList<>();
        // All lines become one entry joined by \n, so a line's index is its position in this
        // array. A line containing a newline itself would shift every later index.
        e.add(text(String.join("\n", lines)));
        pak("message.pak", e);
    }

    // Level pieces, 12 rows each: the bottom 12 of the map's 20. '.' empty, '#' ground, 'X' brick,
    // 'k' kickable, 'o' coin; objects: 'S' start, 'R' restart point, 'G' goal, 'b' block, 'w'
    // walker, 'j' jumper, 'c' chaser, 'x' breaker, 't' shooter, 'e' watcher, 'd' dropper, '!' falling
    // hazard, '=' conveyor, 's' spring.
    static final String[][] PIECES = {
        {"............", "............", "............", "............", "............", "............",
         "............", "............", "..S...oooo..", "############", "############", "############"},
        {"............", "............", "............", "............", "....oooo....", "............",
         "............", ".....kk.....", ".....kk.....", "############", "############", "############"},
        {"............", "............", "............", "............", "............", "............",
         ".....b......", "...XXXX.....", ".........b..", "############", "############", "############"},
        {"............", "............", "............", "............", "............", "............",
         "............", "............", "..=.....s...", "############", "############", "############"},
        {"............", "............", "............", "............", "............", "............",
         "............", "............", "X......w...X", "############", "############", "############"},
        {"............", "............", "............", "............", "............", "............",
         "....oooo....", "............", ".........R..", "####....####", "####....####", "####....####"},
        {"............", "............", "............", "............", "............", "............",
         "............", "............", "...j.....e..", "############", "############", "############"},
        {"............", "............", "............", "............", "............", "............",
         "............", "............", "X.......c..X", "############", "############", "############"},
        {"............", "............", "............", "............", "............", "............",
         "............", "............", "........t...", "############", "############", "############"},
        {"............", "............", "............", "............", "............", "............",
         "............", "............", "..k......x..", "############", "############", "############"},
        {"............", "............", "............", "............", "............", "............",
         "............", "......d.....", "............", "############", "############", "############"},
        {"......!.....", "............", "............", "............", "............", "............",
         "............", "............", "............", "############", "############", "############"},
        {"............", "............", "............", "............", "............", "............",
         "............", "............", ".......G...X", "############", "############", "############"},
    };

    /** The pieces of each level: the first shows every part, the others mix them. */
    static final String[] LEVELS = {"0123456789ABC", "0415869C", "02537A5C", "0645B19C", "01852A6C", "0795B34C",
        "0A2574B8C", "06958127AC"};

    /**
     * An object's type is its position here: 'S' 0, 'b' 1, 'w' 3, up to 's' 14. The '.' at 2 and 8
     * keep those types from being placed from a map, and 'R' is absent because level() gives it
     * type 15.
     */
    static final String OBJECTS = "Sb.wjcxt.ed!=Gs";

    static void world() throws IOException {
        List<byte[]> e = new ArrayList<>();
        List<byte[]> images = new ArrayList<>();
        // Entries 1 to 2 * LEVELS.length hold the level maps and objects, so with eight levels
        // images start at 17.
        int first = 1 + 2 * LEVELS.length;
        ByteArrayOutputStream defs = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(defs);
        // Five tile images in the order of the ids level() writes: 0 '.', 1 '#', 2 'X', 3 'k', 4
        // 'o'. Their entry indices are 17-21.
        int[][] tiles = {{16, 16, 0}, {16, 16, 0x8b5a2b}, {16, 16, 0xa03020}, {16, 16, 0xf09030}, {12, 12, 0xffe000}};
        d.writeByte(tiles.length);
        for (int[] t : tiles) {
            images.add(png(t[0], t[1], t[2]));
            d.writeByte(first + images.size() - 1);
        }
        // kind: images {w, h, rgb}..., offset x, y, layer, speed x, animations (frame lists), boxes {x, y, w, h, mask}
        byte[] boxes16 = {-7, -15, 14, 15, 1, -7, -16, 14, 4, 0, 8, 1, 2, 2, 0, -7, -2, 14, 2, 0};
        // Four animations of 4, 4, 4 and 8 frames, every frame image 0.
        byte[][] four = {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 0, 0}};
        // The null sits at position 15, the type level() gives to 'R', and writes only an image
        // count of 0 with no further fields.
        Object[][] kinds = {
            {new int[]{16, 24, 0x2040ff}, -8, -24, 8, 0, new byte[][]{n(4), n(6), n(6), n(6), n(6), n(3), n(2), n(4), n(4), n(4), n(6), n(2), n(8), n(4), n(4)},
                new byte[]{-6, -22, 12, 22, 1, -6, -24, 12, 4, 0, -6, 0, 12, 4, 1, -6, -2, 12, 4, 0}},
            {new int[]{16, 16, 0xc06010, 8, 8, 0xc06010}, -8, -16, 3, 0, new byte[][]{{0}, {1, 1, 1, 1}}, new byte[]{-8, -16, 16, 16, 1}},
            {new int[]{12, 12, 0xffe000}, -6, -12, 10, 0, new byte[][]{n(2)}, new byte[]{-6, -12, 12, 12, 0}},
            {new int[]{16, 16, 0xe02020}, -8, -16, 5, 0, four, boxes16},
            {new int[]{16, 16, 0x9020c0}, -8, -16, 5, 0, four, boxes16},
            {new int[]{16, 16, 0x801010}, -8, -16, 5, 0, four, boxes16},
            {new int[]{16, 16, 0x707070}, -8, -16, 5, 0, four, boxes16},
            {new int[]{16, 16, 0x108010}, -8, -16, 5, 0, four, boxes16},
            {new int[]{8, 8, 0x101010}, -4, -8, 6, 0, four, new byte[]{-4, -8, 8, 8, 1, -4, -8, 8, 2, 0, 4, 1, 1, 1, 0, -4, -1, 8, 1, 0}},
            {new int[]{16, 24, 0x10a0a0}, -8, -24, 5, 0, four, new byte[]{-7, -23, 14, 23, 1, -7, -24, 14, 4, 0, 8, 1, 2, 2, 0, -7, -2, 14, 2, 0}},
            {new int[]{16, 16, 0xe020e0}, -8, -16, 6, 0, four, boxes16},
            {new int[]{12, 16, 0x90b0d0}, -6, -16, 6, 0, four, new byte[]{-6, -16, 12, 16, 1}},
            {new int[]{32, 6, 0x505050}, -16, -6, 2, 64, new byte[][]{n(4)}, new byte[]{-16, -6, 32, 6, 1}},
            {new int[]{16, 32, 0xffffff}, -8, -32, 2, 0, new byte[][]{n(4)}, new byte[]{-8, -32, 16, 32, 0}},
            {new int[]{16, 12, 0x30c030, 16, 12, 0x107010}, -8, -12, 2, 0, new byte[][]{{0}, {1}}, new byte[]{-8, -12, 16, 12, 0, -8, -12, 16, 12, 0}},
            null,
            {new int[]{16, 8, 0xffffff}, -8, -8, 9, 0, new byte[][]{n(6)}, new byte[0]},
            {new int[]{16, 6, 0xd0d0d0}, -8, -6, 9, 0, new byte[][]{n(6)}, new byte[0]},
            {new int[]{12, 12, 0xffc000}, -6, -12, 9, 0, new byte[][]{n(20)}, new byte[0]},
        };
        // The kind count goes first, then each record in list order, so a kind's position is its
        // index.
        d.writeByte(kinds.length);
        for (Object[] k : kinds) {
            if (k == null) {
                d.writeByte(0);
                continue;
            }
            int[] art = (int[]) k[0];
            // Each w, h, rgb triple becomes one image. The record holds the count, then each
            // image's entry index as a byte; kind 0's single image, for example, is 22, just after
            // the five tile images.
            d.writeByte(art.length / 3);
            for (int i = 0; i < art.length; i += 3) {
                images.add(png(art[i], art[i + 1], art[i + 2]));
                d.writeByte(first + images.size() - 1);
            }
            // writeByte keeps the low 8 bits, so negative offsets such as -8 go out as two's
            // complement bytes; only the speed takes a short.
            d.writeByte((Integer) k[1]);
            d.writeByte((Integer) k[2]);
            d.writeByte((Integer) k[3]);
            d.writeShort((Integer) k[4]);
            byte[][] animations = (byte[][]) k[5];
            d.writeByte(animations.length);
            // Each animation is its frame count followed by the image number of each frame.
            for (byte[] frames : animations) {
                d.writeByte(frames.length);
                d.write(frames);
            }
            byte[] b = (byte[]) k[6];
            // Boxes are their count, b.length / 5, followed by the raw bytes; a kind with no boxes
            // writes a count of 0.
            d.writeByte(b.length / 5);
            d.write(b);
        }
        // The definitions are entry 0, and each level then adds two entries, which is why images
        // begin at first.
        e.add(defs.toByteArray());
        for (String level : LEVELS) {
            level(level, e);
        }
        // Images go last, in the order their indices were handed out above.
        e.addAll(images);
        pak("world.pak", e);
    }

    /** An animation of n frames of image 0. */
    static byte[] n(int count) {
        // A new byte array is all zero, so every frame is image 0 of the kind.
        return new byte[count];
    }

    /** The map (columns, rows, tile ids) and the objects in parseLevel's format. */
    static void level(String pieces, List<byte[]> e) {
        // Levels are 20 rows tall with 12 columns per piece. Level 0, with 13 pieces, is 156
        // columns; the shortest, with 8 pieces, is 96.
        int rows = 20;
        int columns = pieces.length() * 12;
        // Two header bytes come first, then one tile byte per cell, row by row. columns goes in as
        // its low 8 bits, so 156 is stored as the byte -100.
        byte[] map = new byte[2 + columns * rows];
        map[0] = (byte) columns;
        map[1] = (byte) rows;
        // A TreeMap keeps groups in ascending type order, so the output runs from type 0 up, with
        // 'R' (15) last.
        Map<Integer, List<int[]>> objects = new TreeMap<>();
        for (int p = 0; p < pieces.length(); p++) {
            // A piece digit is read in base 16, so 'A' to 'C' pick pieces 10-12.
            String[] art = PIECES[Character.digit(pieces.charAt(p), 16)];
            for (int r = 0; r < art.length; r++) {
                for (int c = 0; c < 12; c++) {
                    char ch = art[r].charAt(c);
                    int col = p * 12 + c;
                    // The 12 piece rows land on map rows 8-19; rows 0-7 keep tile 0.
                    int row = rows - art.length + r;
                    // indexOf gives '.' 0, '#' 2, 'X' 3, 'k' 4, 'o' 5 and -1 for anything else. So
                    // the tiles become 1-4, and both '.' and object letters leave tile 0.
                    int tile = "..#Xko".indexOf(ch);
                    map[2 + row * columns + col] = (byte) (tile > 0 ? tile - 1 : 0);
                    if (ch == 'R') {
                        objects.computeIfAbsent(15, t -> new ArrayList<>()).add(new int[]{col, row, 0});
                    } else if (OBJECTS.indexOf(ch) >= 0 && ch != '.') {
                        int type = OBJECTS.indexOf(ch);
                        // enemies face left, towards the player; walkers patrol 4 tiles, the dropper comes back for 8
                        int packed = type == 0 || type == 12 ? 0 : (type == 10 ? 8 : 4) << 2 | 3;
                        objects.computeIfAbsent(type, t -> new ArrayList<>()).add(new int[]{col, row, packed});
                    }
                }
            }
        }
        // Object data is a total count, then for each type the type, its count and each object's
        // column, row and packed value, one byte each. write keeps the low 8 bits, so columns up
        // to 155 fit.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int total = 0;
        for (List<int[]> list : objects.values()) {
            total += list.size();
        }
        out.write(total);
        for (Map.Entry<Integer, List<int[]>> group : objects.entrySet()) {
            out.write(group.getKey());
            out.write(group.getValue().size());
            for (int[] o : group.getValue()) {
                out.write(o[0]);
                out.write(o[1]);
                out.write(o[2]);
            }
        }
        // Map then objects, two entries per level, which is what first in world() counts on.
        e.add(map);
        e.add(out.toByteArray());
    }
}
