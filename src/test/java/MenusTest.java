/*
 * Covers the pause and overlay pages, level endings, and the unlock and energy offers on
 * GameScreen, using state and the private substate to tell which page is up. Saved data is read
 * through Input: readBits for the values set with setValue and readByte for the stored bytes.
 * restart overwrites both in memory and then builds a new Input, so what follows comes from
 * storage. paid copies the first message of each pair onto the second, which makes a request
 * answer as paid.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest {
    static final int X = 640;

    /** The player walks onto the goal. */
    static void goal(GameScreen g) {
        Play.alone(g, X);
        Play.put(g, 13, 0, X + 8);
        Play.run(1);
    }

    static void hit(GameScreen g) {
        // A walker 20 px ahead, turned toward the player; eight ticks are enough for contact.
        Play.put(g, 3, 2, X + 20).turn(2);
        Play.run(8);
    }

    /** A new start reads the saved values back from the record store. */
    static void restart() {
        // Setting everything to -1 first makes any value that storage did not hold show up as -1.
        for (int i = 0; i < 5; i++) {
            Input.setValue(i, -1);
        }
        Input.store(0, (byte) -1);
        Input.store(1, (byte) -1);
        Input.store(2, (byte) -1);
        Input.canvas = new Input();
    }

    @Test
    public void pauseStopsTheWorldUntilResumedOrLeavesForTheTitle() {
        GameScreen g = Play.game(0);
        Actor p = Play.alone(g, X);
        // SOFT_LEFT opens state 2, in which held RIGHT leaves x unchanged. SOFT_RIGHT returns to
        // state 0, and two SOFT_LEFT presses leave for the MenuScreen.
        Play.key(Play.SOFT_LEFT);
        assertEquals(2, g.state);
        assertEquals(0x303030, Play.pixel(120, 160));
        GameTest.hold(Play.RIGHT, 10);
        assertEquals(X, p.x);
        Play.key(Play.SOFT_RIGHT);
        assertEquals(0, g.state);
        GameTest.hold(Play.RIGHT, 10);
        assertTrue(p.x > X);
        Play.key(Play.SOFT_LEFT);
        Play.key(Play.SOFT_LEFT);
        assertTrue(Input.screen instanceof MenuScreen);
    }

    @Test
    public void theOverlayStopsTheWorldUntilTheRightSoftKeyAgain() {
        GameScreen g = Play.game(0);
        Actor p = Play.alone(g, X);
        // SOFT_RIGHT sets Display.active and paints the overlay. The world stays still until the
        // next SOFT_RIGHT clears the flag.
        Play.key(Play.SOFT_RIGHT);
        assertTrue(Display.active);
        assertEquals(0xe0e0e0, Play.pixel(230, 310));
        GameTest.hold(Play.RIGHT, 10);
        assertEquals(X, p.x);
        Play.key(Play.SOFT_RIGHT);
        assertFalse(Display.active);
        GameTest.hold(Play.RIGHT, 10);
        assertTrue(p.x > X);
    }

    @Test
    public void anUnlockedLevelEndsIntoTheNextSavedForContinue() {
        GameScreen g = Play.game(0);
        // With value 3 at 7 the goal goes straight to level 1. After restart, bits 2 and 1 read 1,
        // and bytes 0 to 2 read 5, 4 and 12.
        Input.setValue(3, 7);
        GameScreen.lives = 3;
        GameScreen.energy = 4;
        GameScreen.score = 12;
        goal(g);
        Play.run(1);
        assertEquals(1, GameScreen.level);
        restart();
        assertEquals(1, Input.readBits(2));
        assertEquals(1, Input.readBits(1));
        assertEquals(5, Input.readByte(0));
        assertEquals(4, Input.readByte(1));
        assertEquals(12, Input.readByte(2));
        Input.changeScreen(2);
        MenuTest.choose(0);
        assertEquals(1, GameScreen.level);
        assertEquals(12 * 8, Play.world((GameScreen) Input.screen).columns);
        // after the eighth level the first comes again
        g = Play.game(7);
        // Level 7's goal gives level 0 and a world of 156 columns.
        goal(g);
        Play.run(1);
        assertEquals(0, GameScreen.level);
        assertEquals(12 * 13, Play.world(g).columns);
    }

    @Test
    public void aLockedLevelOffersTheUnlockWhichAnswersUnpaid() {
        GameScreen g = Play.game(0);
        goal(g);
        // Without value 3 the goal opens state 4 on level 0. SOFT_LEFT opens state 6, whose
        // substate moves between 0 and 1 with DOWN and UP. An unpaid request gives state 10 and
        // leaves bits 3 at 0, even on a second try. SOFT_RIGHT then returns to the menu.
        assertEquals(4, g.state);
        assertEquals(0, GameScreen.level);
        Play.key(Play.SOFT_LEFT);
        assertEquals(6, g.state);
        assertEquals(0, Play.num(g, "substate"));
        Play.key(Play.DOWN);
        assertEquals(1, Play.num(g, "substate"));
        Play.key(Play.UP);
        assertEquals(0, Play.num(g, "substate"));
        Play.key(Play.SOFT_LEFT);
        assertEquals(10, g.state);
        assertEquals(0, Input.readBits(3));
        Play.key(Play.SOFT_LEFT);
        assertEquals(10, g.state);
        assertEquals(0, Input.readBits(3));
        Play.key(Play.SOFT_RIGHT);
        assertTrue(Input.screen instanceof MenuScreen);
    }

    @Test
    public void withFewerThanThreeLevelsLeftThePageSaysHowMany() {
        GameScreen g = Play.game(5);
        Input.setValue(3, 5);
        goal(g);
        // After level 5, levels 6 and 7 remain, hence the 2 between messages 26 and 27 in the
        // title of state 11. Taking the offer unpaid ends in state 10 with bits 3 still 5.
        assertEquals(11, g.state);
        assertEquals(g.messages[26] + 2 + g.messages[27], Play.get(g.menuTitle, "text"));
        Play.key(Play.SOFT_LEFT);
        assertEquals(10, g.state);
        assertEquals(5, Input.readBits(3));
    }

    @Test
    public void belowEnergyZeroTheGameIsOverAndTheEnergyMenuAnswersUnpaid() {
        GameScreen g = Play.game(0);
        // With energy 0 and one life, the death lowers energy to -1 and opens state 3. FIRE gives
        // state 5, SOFT_LEFT gives state 7 with substate 2, and the unpaid request gives state 10
        // with energy still -1.
        GameScreen.energy = 0;
        GameScreen.lives = 1;
        Actor p = Play.alone(g, X);
        hit(g);
        for (int i = 0; i < 80 && g.state == 0; i++) {
            Play.run(1);
        }
        assertEquals(3, g.state);
        assertEquals(-1, GameScreen.energy);
        assertEquals(0xc02020, Play.pixel(120, 160));
        Play.key(Play.FIRE);
        assertEquals(5, g.state);
        Play.key(Play.SOFT_LEFT);
        assertEquals(7, g.state);
        assertEquals(2, Play.num(g, "substate"));
        Play.key(Play.SOFT_LEFT);
        assertEquals(10, g.state);
        assertEquals(-1, GameScreen.energy);
    }

    /** The test's own call: every request pair matches, so the request answers paid. */
    static void paid(GameScreen g) {
        // Copies message 0 to 1, 2 to 3, 4 to 5 and 6 to 7.
        for (int i = 0; i < 8; i += 2) {
            g.messages[i + 1] = g.messages[i];
        }
    }

    @Test
    public void aPaidUnlockAddsOneOrThreeLevelsAndIsSaved() {
        GameScreen g = Play.game(0);
        paid(g);
        // Paid, the first option gives state 8 with bits 3 at 1, and SOFT_LEFT with two ticks
        // starts level 1. On level 1, DOWN picks the second option, titled with 3 between messages
        // 18 and 19. After restart, bits 3 read 4 (1 + 3) and bits 4 read 1.
        goal(g);
        Play.key(Play.SOFT_LEFT);
        Play.key(Play.SOFT_LEFT);
        assertEquals(8, g.state);
        assertEquals(1, Input.readBits(3));
        Play.press(Play.SOFT_LEFT);
        Play.run(2);
        assertEquals(1, GameScreen.level);
        g = Play.game(1);
        paid(g);
        Input.setValue(3, 1);
        goal(g);
        Play.key(Play.SOFT_LEFT);
        Play.key(Play.DOWN);
        Play.key(Play.SOFT_LEFT);
        assertEquals(8, g.state);
        assertEquals(g.messages[18] + 3 + g.messages[19], Play.get(g.menuTitle, "text"));
        restart();
        assertEquals(4, Input.readBits(3));
        assertEquals(1, Input.readBits(4));
    }

    @Test
    public void paidEnergyIsTakenCappedAtNineAndSaved() {
        GameScreen g = Play.game(0);
        paid(g);
        // With stored byte 1 at 3 and state 3 forced, the paid first option gives state 9 with
        // energy 2 in play and stored byte 5 (3 + 2). The second option raises energy to 5 and the
        // stored byte to 9, the cap, and bits 4 then read 2.
        Input.store(1, (byte) 3);
        g.state = 3;
        Play.key(Play.FIRE);
        Play.key(Play.SOFT_LEFT);
        Play.key(Play.SOFT_LEFT);
        assertEquals(9, g.state);
        assertEquals(2, GameScreen.energy);
        assertEquals(5, Input.readByte(1));
        Play.key(Play.SOFT_LEFT);
        assertEquals(0, g.state);
        g.state = 3;
        Play.key(Play.FIRE);
        Play.key(Play.SOFT_LEFT);
        Play.key(Play.DOWN);
        Play.key(Play.SOFT_LEFT);
        assertEquals(5, GameScreen.energy);
        restart();
        assertEquals(9, Input.readByte(1));
        assertEquals(2, Input.readBits(4));
    }
}
