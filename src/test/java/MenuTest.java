/*
 * Checks the title menu through MenuScreen's private fields, read with Play.get and Play.num:
 * savedRow and savedCol for the cursor, state for the open page, itemTable for the items, and the
 * TextBox of the help and about pages. Each test starts from Play.menu, which clears the record
 * store and the saved cursor. choose then moves down the item column to one entry. The continue
 * test commits progress through Input and makes a new Input to read it back, and the exit test
 * reads MIDlet's private destroyed flag.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class MenuTest {
    /**
     * Narrowed to byte, the type that Play.canvas stores in these static fields.
     */
    static byte row() {
        return (byte) Play.num(Input.screen, "savedRow");
    }

    static byte col() {
        return (byte) Play.num(Input.screen, "savedCol");
    }

    /** Any key opens the item row; then the cursor goes down col times and FIRE chooses. */
    static void choose(int col) {
        // After the opening press, 30 ticks run before any cursor key.
        Play.press(Play.FIRE);
        Play.run(30);
        for (int i = 0; i < col; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.FIRE);
    }

    @Test
    public void anyKeyShowsTheItemsWhichWrapAndTheRightSoftKeyHidesThem() {
        Play.menu();
        Play.press(Play.SOFT_RIGHT);
        Play.run(30);
        assertEquals(1, row());
        assertEquals(0, Play.num(Input.screen, "state"));
        // The column wraps across the five items: UP from 0 gives 4 and DOWN from 4 gives 0.
        Play.key(Play.UP);
        assertEquals(4, col());
        Play.key(Play.DOWN);
        assertEquals(0, col());
        Play.key(Play.DOWN);
        // With the cursor on 1, the key code '2' leaves the column at 0.
        Play.key(2 + '0');
        assertEquals(0, col());
        Play.press(Play.SOFT_RIGHT);
        Play.run(30);
        assertEquals(0, row());
        assertEquals(0, Play.num(Input.screen, "state"));
    }

    @Test
    public void newGameStartsTheFirstLevelWithFreshCounts() {
        Play.menu();
        GameScreen.level = 4;
        GameScreen.energy = 7;
        GameScreen.score = 33;
        choose(0);
        assertTrue(Input.screen instanceof GameScreen);
        assertEquals(0, GameScreen.level);
        assertEquals(5, GameScreen.lives);
        assertEquals(2, GameScreen.energy);
        assertEquals(0, GameScreen.score);
        assertEquals(12 * 13, Play.world((GameScreen) Input.screen).columns);
    }

    @Test
    public void continueIsOfferedOnlyWithSavedProgressAndRestoresIt() {
        Play.menu();
        assertEquals(5, ((byte[][]) Play.get(Input.screen, "itemTable"))[1].length);
        // Level value 2 and bytes 4, 6 and 17 are committed. The later changes to value 1, value 2
        // and byte 1 are never committed, so the new Input must show the committed ones.
        Input.setValue(1, 3);
        Input.setValue(2, 2);
        Input.store(0, (byte) 4);
        Input.store(1, (byte) 6);
        Input.store(2, (byte) 17);
        Input.commit();
        Input.setValue(1, 0);
        Input.setValue(2, 0);
        Input.store(1, (byte) 0);
        // a new start reads the record store back
        Input.canvas = new Input();
        Input.changeScreen(2);
        // With saved progress the item row grows from five to six entries and starts with 2.
        // Choosing it restores level 2, energy 6 and score 17.
        byte[] items = ((byte[][]) Play.get(Input.screen, "itemTable"))[1];
        assertEquals(6, items.length);
        assertEquals(2, items[0]);
        choose(0);
        assertTrue(Input.screen instanceof GameScreen);
        assertEquals(2, GameScreen.level);
        assertEquals(6, GameScreen.energy);
        assertEquals(17, GameScreen.score);
        assertEquals(12 * 8, Play.world((GameScreen) Input.screen).columns);
    }

    @Test
    public void helpPageWrapsAndScrollsItsTextAndAboutShowsTheOther() {
        MenuScreen menu = Play.menu();
        choose(1);
        assertEquals(1, Play.num(menu, "state"));
        TextBox box = (TextBox) Play.get(menu, "textBox");
        String[] lines = (String[]) Play.get(box, "lines");
        Font font = (Font) Play.get(box, "font");
        StringBuffer words = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Every wrapped line fits in the screen width minus 20. Joined with spaces, the lines
            // hold the same words as entry 16 of /menu.pak once runs of spaces are collapsed.
            assertTrue(font.stringWidth(lines[i]) <= Display.width - 20);
            words.append(lines[i]).append(' ');
        }
        String help = Main.decodeText(Display.readBytes("/menu.pak", 16));
        assertEquals(help.replace('\n', ' ').replaceAll(" +", " ").trim(), words.toString().replaceAll(" +", " ").trim());
        assertTrue(box.height <= Display.height - 50);
        // The box fits in the screen height minus 50, and 60 ticks scroll it by more than 20.
        Play.run(60);
        assertTrue(Play.num(box, "scroll") > 20);
        Play.press(Play.SOFT_RIGHT);
        Play.run(20);
        assertEquals(0, Play.num(menu, "state"));
        // Back on the items the cursor is still on help (1). DOWN and FIRE then open state 2,
        // whose text is entry 15.
        assertEquals(1, col());
        Play.key(Play.DOWN);
        Play.key(Play.FIRE);
        assertEquals(2, Play.num(menu, "state"));
        assertEquals(Main.decodeText(Display.readBytes("/menu.pak", 15)), Play.get(Play.get(menu, "textBox"), "text"));
    }

    @Test
    public void moreGamesAsksTheHostToOpenTheAddressAndStays() throws Exception {
        final Vector shown = new Vector();
        // Host messages are collected through the emulator's listener, and the sleep gives the
        // request time to arrive there.
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                shown.addElement(text);
            }
        });
        MenuScreen menu = Play.menu();
        choose(3);
        Thread.sleep(500);
        assertTrue(shown.toString().indexOf("http://localhost/games") >= 0);
        assertSame(menu, Input.screen);
        assertEquals(0, Play.num(menu, "state"));
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Play.menu();
        choose(4);
        // Exit sets Input.canvas to null, and the MIDlet's private destroyed field, read by
        // reflection, is true.
        assertNull(Input.canvas);
        java.lang.reflect.Field destroyed = javax.microedition.midlet.MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        assertTrue(destroyed.getBoolean(Main.instance));
    }
}
