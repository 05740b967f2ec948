/*
 * Starts a headless MicroEmulator with an in-memory record store once, in the static block, and
 * creates the game's Main. Tests call canvas, menu or game to reset storage, the saved menu cursor
 * and the overlay flag and to build a fresh Input. press, key and run then feed keys and advance
 * Input.tick, painting every tick into frame so that pixel can read colors back. get, num and set
 * reach private fields by reflection, and alone, spawn and put reshape the World for one test.
 */
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

/**
 * Runs the game's own classes in a headless MicroEmulator: keys go to the Input canvas and ticks
 * run as its loop runs them, each painted into a 240x320 frame.
 */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /** The top of the ground in every level. */
    static final int GROUND = 272;
    static final Image frame;

    static {
        org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--quiet"});
        new Main();
        frame = Image.createImage(240, 320);
    }

    /** A new canvas over an empty record store, with the menu cursor at the title. */
    static void canvas() {
        // Zeroes the five values and three bytes and commits them, so the new Input reads an empty
        // store.
        for (int i = 0; i < 5; i++) {
            Input.setValue(i, 0);
        }
        for (int i = 0; i < 3; i++) {
            Input.store(i, (byte) 0);
        }
        Input.commit();
        set(MenuScreen.class, null, "savedRow", Byte.valueOf((byte) 0));
        set(MenuScreen.class, null, "savedCol", Byte.valueOf((byte) 0));
        Display.active = false;
        Input.clear();
        Input.canvas = new Input();
    }

    static MenuScreen menu() {
        canvas();
        Input.changeScreen(2);
        return (MenuScreen) Input.screen;
    }

    static GameScreen game(int level) {
        canvas();
        // level is stored as a byte. Energy 2 is the count that death tests see drop to 1.
        GameScreen.level = (byte) level;
        GameScreen.energy = 2;
        GameScreen.score = 0;
        Input.changeScreen(6);
        return (GameScreen) Input.screen;
    }

    static void press(int key) {
        // A tap with no tick between down and up; hold in GameTest keeps a key down across ticks.
        Input.canvas.keyPressed(key);
        Input.canvas.keyReleased(key);
    }

    /** Presses and releases the key, then runs a tick. */
    static void key(int key) {
        press(key);
        run(1);
    }

    /** Runs n ticks, painting each. */
    static void run(int n) {
        for (int i = 0; i < n; i++) {
            Input.tick();
            // Exit sets Input.canvas to null during a tick, so painting is skipped from then on.
            if (Input.canvas != null) {
                Input.canvas.paint(frame.getGraphics());
            }
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte so that colors compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    static Object get(Object o, String name) {
        try {
            // Searches only the object's own class, not its superclasses. Any failure becomes an
            // IllegalStateException carrying the field name.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new IllegalStateException(name);
        }
    }

    static int num(Object o, String name) {
        return ((Number) get(o, name)).intValue();
    }

    static void set(Class c, Object o, String name, Object value) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (Exception e) {
            throw new IllegalStateException(name);
        }
    }

    static Actor player(GameScreen g) {
        return (Actor) get(g, "player");
    }

    static World world(GameScreen g) {
        return (World) get(g, "world");
    }

    static Camera camera(GameScreen g) {
        return world(g).views[0];
    }

    /**
     * Puts the player standing at x with the view on it, and empties the level: flat ground, no
     * actors, nothing more to spawn.
     */
    static Actor alone(GameScreen g, int x) {
        World w = world(g);
        for (int col = 0; col < w.columns; col++) {
            for (int row = 0; row < w.rows; row++) {
                // Rows above GROUND / 16 = 17 get tile 0 and the rest get tile 1, so the top of
                // row 17, at y 272, is the ground.
                w.setTile(row < GROUND / 16 ? 0 : 1, col, row);
            }
        }
        for (int list = 0; list < 7; list++) {
            // Lists 0 to 6 are emptied except list 3.
            if (list != 3) {
                w.lists[list] = new Actor[0];
            }
        }
        set(GameScreen.class, g, "spawnIndex", Integer.valueOf(((short[][]) get(g, "spawnTable")).length));
        Actor p = player(g);
        // Positions are given in 1/32 px, hence the shift by 5. The view starts 96 px left of the
        // player.
        p.setPosition(x << 5, GROUND << 5);
        g.screenX = x - 96;
        camera(g).scrollTo(g.screenX, g.screenY);
        return p;
    }

    /** Lets the level's first object of this type spawn, with the player 100 px before it. */
    static Actor spawn(GameScreen g, int type) {
        short[][] table = (short[][]) get(g, "spawnTable");
        for (int i = 0;; i++) {
            // Column 2 of a table row is taken as its x. spawnIndex is then set back to row i, so
            // that entry spawns on a later tick.
            if (table[i][0] == type) {
                Actor p = alone(g, table[i][2] - 100);
                set(GameScreen.class, g, "spawnIndex", Integer.valueOf(i));
                return p;
            }
        }
    }

    /** A copy of the game's configured actor of this kind, standing on the ground with its box 0 at x. */
    static Actor put(GameScreen g, int kind, int list, int x) {
        Actor a = ((Actor[]) get(g, "actors"))[kind].copy();
        // Puts the bottom of box 0 on GROUND: y = GROUND - boxY - boxHeight, so a box at offset
        // -20 and 20 high gives y = 272 + 20 - 20 = 272.
        a.setPosition(x << 5, (GROUND - a.shape.boxY(0) - a.shape.boxHeight(0)) << 5);
        world(g).place(list, a);
        return a;
    }
}
