/*
 * Drives the game one tick at a time through Play and checks each gameplay rule by what it leaves
 * behind: pixels in the painted frame, fields of the player and other Actors, the World's tiles
 * and actor lists, and the static counters on GameScreen. Each test starts from Play.game or
 * Play.alone, which reset the record store, canvas and level, so the static counters only carry
 * over where a test sets them itself. The helpers hold, jump and dropOn press keys on Input.canvas
 * and run ticks. A pressed key stays down until released, so each helper releases or clears what
 * it pressed before it returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameTest {
    /**
     * Player start x in pixels for most tests. Play.alone shifts it left by 5 for setPosition, so
     * 640 becomes 20480, and X / 16 = 40 is the tile column under the player.
     */
    static final int X = 640;

    /**
     * Keeps the key down for exactly the given number of ticks and releases it afterwards, so the
     * next step starts with no key held. Play.press, by contrast, releases the key before any tick
     * runs.
     */
    static void hold(int key, int ticks) {
        Input.canvas.keyPressed(key);
        Play.run(ticks);
        Input.canvas.keyReleased(key);
    }

    /**
     * Linear search of one World actor list for an actor of the given kind; an empty list gives
     * false.
     */
    static boolean has(Actor[] list, int kind) {
        for (int i = 0; i < list.length; i++) {
            if (list[i].kind == kind) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loadingBarThenTheLevelWithItsHud() {
        Play.game(0);
        // The loading screen is painted directly after progress is set to 40. The pixel at x 90 is
        // filled and the one at x 110 is not, so the bar's length follows the progress.
        Input.setProgress(40);
        Input.canvas.paint(Play.frame.getGraphics());
        assertEquals(0xffffff, Play.pixel(90, 165));
        assertEquals(0, Play.pixel(110, 165));
        // Progress 100 lets the next tick move from the loading screen to the level.
        Input.setProgress(100);
        Play.run(1);
        // five life icons 14 px apart on the HUD bar, the player below it
        for (int i = 0; i < 6; i++) {
            assertEquals(i < 5 ? 0xff6060 : 0x202040, Play.pixel(64 + 14 * i, 12));
        }
        // The player's frame position is its world position minus the camera's left and top, plus
        // 20, the camera originY seen at rest in the landing test.
        Actor p = Play.player((GameScreen) Input.screen);
        Camera c = Play.camera((GameScreen) Input.screen);
        assertEquals(0x2040ff, Play.pixel(p.x - c.left, 20 + p.y - c.top - 5));
        // Lives are a static counter that is read on each paint, so lowering it to 3 blanks icon
        // index 3 after one tick.
        GameScreen.lives = 3;
        Play.run(1);
        assertEquals(0x202040, Play.pixel(64 + 14 * 3, 12));
    }

    @Test
    public void walkRunBrakeTurnAndSlowDown() {
        Actor p = Play.alone(Play.game(0), X);
        // After 30 ticks of RIGHT the player is at full speed: state 4, speedX 320 and animation
        // 4, more than 150 px ahead.
        hold(Play.RIGHT, 30);
        assertEquals(4, p.vars[0]);
        assertEquals(320, p.speedX);
        assertEquals(4, p.animation);
        assertTrue(p.x > X + 150);
        // LEFT pressed while the player still moves right gives state 8 and takes 32 off speedX in
        // the first tick (320 to 288). Within 14 more ticks the player faces 2 and moves left.
        Input.canvas.keyPressed(Play.LEFT);
        Play.run(1);
        assertEquals(8, p.vars[0]);
        assertEquals(288, p.speedX);
        Play.run(14);
        assertEquals(2, p.facing);
        assertTrue(p.speedX < 0);
        // With no key held, ten ticks bring speedX to 0 and the state back to 1.
        Input.canvas.keyReleased(Play.LEFT);
        Play.run(10);
        assertEquals(1, p.vars[0]);
        assertEquals(0, p.speedX);
    }

    @Test
    public void aKeyPlayDoesNotReadHoldsTheWorldForItsTick() {
        Actor p = Play.alone(Play.game(0), X);
        Input.canvas.keyPressed(Play.RIGHT);
        Play.run(5);
        int x = p.x;
        // RIGHT stays held, yet the tick that Play.key runs after the '*' press leaves x where it
        // was. Only the following tick moves the player again.
        Play.key('*');
        assertEquals(x, p.x);
        Play.run(1);
        assertTrue(p.x > x);
    }

    /** How high the player rises after the jump key, holding key meanwhile (0 for none). */
    static int jump(Actor p, int jumpKey, int key) {
        if (key != 0) {
            Input.canvas.keyPressed(key);
        }
        // Play.press releases the jump key before the tick runs, so the press alone starts the
        // jump. Any held key stays down until Input.clear.
        Play.press(jumpKey);
        int top = p.y;
        Play.run(1);
        assertEquals(16, p.vars[0]);
        // Tracks the smallest y, which is the highest point because y grows downward. It stops
        // once vars[0] has bit 1 or bit 4 set (the ground states 1 and 4 seen in the walking
        // test), or after 40 ticks.
        for (int i = 0; i < 40 && (p.vars[0] & 5) == 0; i++) {
            top = Math.min(top, p.y);
            Play.run(1);
        }
        assertEquals(Play.GROUND, p.y);
        Input.clear();
        // Height is GROUND minus the highest y reached; for example, a top of 230 gives 272 - 230
        // = 42.
        return Play.GROUND - top;
    }

    @Test
    public void jumpWithUpOrFireHigherWithSpeed() {
        GameScreen g = Play.game(0);
        Actor p = Play.alone(g, X);
        // Standing jumps with FIRE and with UP reach the same height, over 32 px.
        int standing = jump(p, Play.FIRE, 0);
        assertTrue(standing > 32);
        assertEquals(standing, jump(p, Play.UP, 0));
        // alone returns the same player object, so p still refers to the repositioned player. A
        // 25-tick run-up then makes the jump higher.
        Play.alone(g, X);
        hold(Play.RIGHT, 25);
        assertTrue(jump(p, Play.FIRE, Play.RIGHT) > standing);
    }

    @Test
    public void crouchOnTheGroundAndStandOnRelease() {
        Actor p = Play.alone(Play.game(0), X);
        // DOWN held on the ground gives state 2 with animation 6. One tick after the release the
        // state is back to 1.
        Input.canvas.keyPressed(Play.DOWN);
        Play.run(3);
        assertEquals(2, p.vars[0]);
        assertEquals(6, p.animation);
        Input.canvas.keyReleased(Play.DOWN);
        Play.run(1);
        assertEquals(1, p.vars[0]);
    }

    @Test
    public void downInTheAirHoversDropsAndLandsWithShakeAndDust() {
        GameScreen g = Play.game(0);
        Actor p = Play.alone(g, X);
        // Four ticks into a jump, DOWN switches the player to state 128, in which y stays fixed
        // for at least three ticks.
        Play.press(Play.FIRE);
        Play.run(4);
        Play.key(Play.DOWN);
        assertEquals(128, p.vars[0]);
        int y = p.y;
        Play.run(3);
        assertEquals(y, p.y);
        boolean shook = false;
        // Waits up to 30 ticks for state 512. By then the player is on GROUND and lists[6] holds a
        // kind 17 actor. During the next eight ticks camera originY leaves its resting value 20 at
        // least once and ends back at 20.
        for (int i = 0; i < 30 && p.vars[0] != 512; i++) {
            Play.run(1);
        }
        assertEquals(Play.GROUND, p.y);
        assertTrue(has(Play.world(g).lists[6], 17));
        for (int i = 0; i < 8; i++) {
            shook |= Play.camera(g).originY != 20;
            Play.run(1);
        }
        assertTrue(shook);
        assertEquals(1, p.vars[0]);
        assertEquals(20, Play.camera(g).originY);
    }

    /** Drops the player from above x onto what is there, and runs to the tick of the hit. */
    static void dropOn(GameScreen g, Actor p) {
        // Keeps the fixed-point x and puts the player 60 px above the ground, in the same units
        // (shifted left by 5) as fixedX.
        p.setPosition(p.fixedX, (Play.GROUND - 60) << 5);
        Play.run(1);
        // DOWN pressed in the air starts the drop. The loop stops at the first tick in state 256
        // with upward speed, or after 40 ticks.
        Play.press(Play.DOWN);
        for (int i = 0; i < 40 && !(p.vars[0] == 256 && p.speedY < 0); i++) {
            Play.run(1);
        }
    }

    @Test
    public void aDropBreaksKickableTilesAndBlocksAndBouncesOff() {
        GameScreen g = Play.game(0);
        World w = Play.world(g);
        Actor p = Play.alone(g, X + 8);
        // X + 8 = 648 falls in column 40. Row 16 covers y 256 to 271, just above GROUND, since 272
        // / 16 = 17.
        w.setTile(3, X / 16, 16);
        dropOn(g, p);
        // The drop removes the tile (-1), leaves two actors in lists[4] and bounces the player up
        // with speedY -384.
        assertEquals(-1, w.tileAt(X / 16, 16));
        assertEquals(2, w.lists[4].length);
        assertEquals(-384, p.speedY);
        Play.run(30);
        Play.alone(g, X + 8);
        // A kind 1 block placed in list 1 is moved to lists[4] when hit, where it has state 4 and
        // upward speed.
        Actor block = Play.put(g, 1, 1, X + 8);
        dropOn(g, p);
        assertEquals(0, w.lists[1].length);
        assertEquals(block, w.lists[4][0]);
        assertEquals(4, block.vars[0]);
        assertTrue(block.speedY < 0);
    }

    @Test
    public void coinsScoreAndEveryFiftiethGivesEnergyUpToNine() {
        GameScreen g = Play.game(0);
        World w = Play.world(g);
        // the first level's opening: four coins ahead on the ground row
        hold(Play.RIGHT, 40);
        // Each coin adds 1 to score and turns its tile into -1. Kind 2 actors appear in lists[4]
        // and are gone 40 ticks later.
        assertEquals(4, GameScreen.score);
        assertEquals(-1, w.tileAt(6, 16));
        assertEquals(-1, w.tileAt(9, 16));
        assertTrue(has(w.lists[4], 2));
        Play.run(40);
        assertFalse(has(w.lists[4], 2));
        Actor p = Play.alone(g, X);
        // Coin tiles one and five columns ahead. With score at 49 the first coin wraps score to 0
        // and raises energy from 8 to 9, adding a kind 18 actor to lists[6]. The second wrap
        // leaves energy at 9.
        w.setTile(4, X / 16 + 1, 16);
        w.setTile(4, X / 16 + 5, 16);
        GameScreen.score = 49;
        GameScreen.energy = 8;
        hold(Play.RIGHT, 12);
        assertEquals(0, GameScreen.score);
        assertEquals(9, GameScreen.energy);
        assertTrue(has(w.lists[6], 18));
        GameScreen.score = 49;
        hold(Play.RIGHT, 20);
        assertEquals(0, GameScreen.score);
        assertEquals(9, GameScreen.energy);
        assertTrue(p.x > X + 64);
    }

    @Test
    public void walkersWakeNearAndTurnAtWallsAndEdges() {
        GameScreen g = Play.game(0);
        World w = Play.world(g);
        Play.alone(g, X);
        // Two walkers 40 and 80 px ahead. With far's vars[2] set to 0, one tick puts only the near
        // walker in state 1.
        Actor near = Play.put(g, 3, 2, X + 40);
        Actor far = Play.put(g, 3, 2, X + 80);
        far.vars[2] = 0;
        Play.run(1);
        assertEquals(1, near.vars[0]);
        assertEquals(0, far.vars[0]);
        Play.alone(g, X);
        Actor walker = Play.put(g, 3, 2, X + 80);
        // The walker at x 720 (column 45) meets the wall tile at column 47 and faces 2 within 12
        // ticks. It then turns back to facing 0 at the hole in row 17 at column 42 without passing
        // it: x stays above 42 * 16 + 10 = 682.
        w.setTile(2, 47, 16);
        w.setTile(-1, 42, 17);
        Play.run(12);
        assertEquals(2, walker.facing);
        Play.run(18);
        assertEquals(0, walker.facing);
        assertTrue(walker.x > 42 * 16 + 10);
    }

    @Test
    public void theJumperJumpsOnceWoken() {
        GameScreen g = Play.game(0);
        Play.alone(g, X);
        // A jumper 30 px ahead shows animation 2 after 20 ticks and, during the next 20 ticks,
        // rises more than 40 px above GROUND.
        Actor jumper = Play.put(g, 4, 2, X + 30);
        int top = jumper.y;
        Play.run(20);
        assertEquals(2, jumper.animation);
        for (int i = 0; i < 20; i++) {
            Play.run(1);
            top = Math.min(top, jumper.y);
        }
        assertTrue(top < Play.GROUND - 40);
    }

    @Test
    public void theShooterFiresAShotThatHurts() {
        GameScreen g = Play.game(0);
        World w = Play.world(g);
        Actor p = Play.alone(g, X);
        Actor shooter = Play.put(g, 7, 2, X + 60);
        // turn(2) faces the shooter toward the player behind it. Its shot is added to lists[5] as
        // kind 8 with facing 2 and moves to smaller x.
        shooter.turn(2);
        for (int i = 0; i < 10 && w.lists[5].length == 0; i++) {
            Play.run(1);
        }
        assertEquals(1, w.lists[5].length);
        Actor shot = w.lists[5][0];
        assertEquals(8, shot.kind);
        assertEquals(2, shot.facing);
        int x = shot.x;
        Play.run(1);
        assertTrue(shot.x < x);
        // The shot reaching the player costs one life (5 to 4) and puts the player in state 1024.
        for (int i = 0; i < 20 && GameScreen.lives == 5; i++) {
            Play.run(1);
        }
        assertEquals(4, GameScreen.lives);
        assertEquals(1024, p.vars[0]);
    }

    @Test
    public void theDropperComesDownFromAboveThenFliesAtThePlayer() {
        GameScreen g = Play.game(0);
        World w = Play.world(g);
        // spawn clears the level 100 px before the first type 10 entry. One tick later the spawned
        // actor is in lists[2], above the camera's top.
        Play.spawn(g, 10);
        Play.run(1);
        Actor dropper = w.lists[2][0];
        assertEquals(10, dropper.kind);
        assertTrue(dropper.y + dropper.offsetY < Play.camera(g).top);
        // it falls to the player's height, waits out its animation, then flies at the player
        for (int i = 0; i < 80 && dropper.vars[0] != 2; i++) {
            Play.run(1);
        }
        // One tick after state 2 the dropper moves with speedX -256 and is within 16 px of GROUND.
        Play.run(1);
        assertEquals(-256, dropper.speedX);
        assertTrue(Math.abs(dropper.y - Play.GROUND) <= 16);
    }

    @Test
    public void fallingHazardsReturnToTheirPlaceAndFallAgain() {
        GameScreen g = Play.game(0);
        World w = Play.world(g);
        Play.spawn(g, 11);
        Play.run(1);
        Actor hazard = w.lists[2][0];
        int start = hazard.y;
        // The type 11 hazard falls, turns invisible, and is found above its start and inactive.
        // Twelve ticks later it is visible again and below its start.
        Play.run(5);
        assertTrue(hazard.y > start);
        for (int i = 0; i < 40 && hazard.visible; i++) {
            Play.run(1);
        }
        assertTrue(hazard.y < start);
        assertFalse(hazard.active);
        Play.run(12);
        assertTrue(hazard.visible);
        assertTrue(hazard.y > start);
    }

    @Test
    public void conveyorsCarryThePlayerAndSpringsGiveUnderIt() {
        GameScreen g = Play.game(0);
        Actor p = Play.alone(g, X);
        // A kind 12 actor under the player carries it 10 px in 5 ticks, from 640 to 650.
        Play.put(g, 12, 0, X);
        Play.run(5);
        assertEquals(X + 10, p.x);
        Play.alone(g, X);
        // A kind 14 spring shows animation 1 while the player stands on it, and 0 once the player
        // is moved 40 px away.
        Actor spring = Play.put(g, 14, 0, X);
        Play.run(1);
        assertEquals(1, spring.animation);
        p.setPosition((X + 40) << 5, p.fixedY);
        Play.run(1);
        assertEquals(0, spring.animation);
    }

    @Test
    public void aStompBouncesThePlayerAndKnocksTheEnemyAway() {
        GameScreen g = Play.game(0);
        World w = Play.world(g);
        Actor p = Play.alone(g, X);
        Actor enemy = Play.put(g, 9, 2, X);
        // The player starts 50 px above a kind 9 enemy at the same x. Within 20 ticks it is in
        // state 64 moving up, the enemy is in state 6, lists[6] gains a kind 16 actor and no life
        // is lost. After 30 more ticks lists[2] is empty.
        p.setPosition(p.fixedX, (Play.GROUND - 50) << 5);
        for (int i = 0; i < 20 && p.vars[0] != 64; i++) {
            Play.run(1);
        }
        assertEquals(64, p.vars[0]);
        assertTrue(p.speedY < 0);
        assertEquals(6, enemy.vars[0]);
        assertTrue(has(w.lists[6], 16));
        assertEquals(5, GameScreen.lives);
        Play.run(30);
        assertEquals(0, w.lists[2].length);
    }

    @Test
    public void aSideHitCostsALifeWithKnockbackAndABlink() {
        GameScreen g = Play.game(0);
        Actor p = Play.alone(g, X);
        Actor walker = Play.put(g, 3, 2, X + 20);
        // Contact with the walker costs one life and gives state 1024 and speedX -128, away from
        // the walker. During the next 20 ticks the player is hidden on at least one tick while
        // lives stay at 4.
        walker.turn(2);
        for (int i = 0; i < 10 && p.vars[0] != 1024; i++) {
            Play.run(1);
        }
        assertEquals(4, GameScreen.lives);
        assertEquals(-128, p.speedX);
        boolean blinked = false;
        for (int i = 0; i < 20; i++) {
            Play.run(1);
            blinked |= !p.visible;
        }
        assertTrue(blinked);
        assertEquals(4, GameScreen.lives);
    }

    @Test
    public void theLastLifeKillsAndTheLevelRestartsAtTheRestartPoint() {
        GameScreen g = Play.game(0);
        Actor p = Play.alone(g, X);
        // The restart point is given in pixels: column 69, row 16. After the death, energy falls
        // from 2 to 1, and the next tick puts the player at 69 * 16 + 8 = 1112 on GROUND with 5
        // lives.
        g.spawnX = 69 * 16;
        g.spawnY = 16 * 16;
        GameScreen.lives = 1;
        Play.put(g, 3, 2, X + 20).turn(2);
        // With one life left, the hit gives state 2048 and 0 lives.
        Play.run(8);
        assertEquals(2048, p.vars[0]);
        assertEquals(0, GameScreen.lives);
        for (int i = 0; i < 80 && GameScreen.energy == 2; i++) {
            Play.run(1);
        }
        assertEquals(1, GameScreen.energy);
        Play.run(1);
        assertEquals(69 * 16 + 8, p.x);
        assertEquals(Play.GROUND, p.y);
        assertEquals(5, GameScreen.lives);
        assertEquals(1, p.vars[0]);
    }

    @Test
    public void fallingBelowTheFloorKills() {
        GameScreen g = Play.game(0);
        World w = Play.world(g);
        Actor p = Play.alone(g, X);
        // Opens a two-column hole through rows 17 to 19 under the player. Falling out costs one
        // energy, 2 to 1, within 100 ticks.
        for (int row = 17; row < 20; row++) {
            w.setTile(-1, X / 16 - 1, row);
            w.setTile(-1, X / 16, row);
        }
        for (int i = 0; i < 100 && GameScreen.energy == 2; i++) {
            Play.run(1);
        }
        assertEquals(1, GameScreen.energy);
    }

    @Test
    public void theCameraFollowsForwardOnlyAndStaysOnTheMap() {
        GameScreen g = Play.game(0);
        Camera c = Play.camera(g);
        Actor p = Play.alone(g, X);
        int left = c.left;
        // Walking right moves the camera's left edge by more than 100 px. Walking left for 120
        // ticks never lowers it, and the player's box 0 stops at that edge.
        hold(Play.RIGHT, 40);
        Play.run(20);
        assertTrue(c.left > left + 100);
        left = c.left;
        hold(Play.LEFT, 120);
        assertTrue(c.left >= left);
        assertEquals(c.left, p.x + p.shape.boxX(0));
        World w = Play.world(g);
        // Near the right end the camera stops at columns * 16 - 240, a 240 px wide view, and the
        // right side of the player's box 0 stops at the map's last pixel.
        Play.alone(g, w.columns * 16 - 30);
        hold(Play.RIGHT, 20);
        assertEquals(w.columns * 16 - 240, c.left);
        assertEquals(w.columns * 16, p.x + p.shape.boxX(0) + p.shape.boxWidth(0));
        assertTrue(c.top >= 0 && c.top + c.height <= w.floorY);
    }

    @Test
    public void theGoalEndsTheLevelOnlyOnTheGround() {
        GameScreen g = Play.game(0);
        // With value 3 at 7, MenusTest shows that a goal leads straight into the next level.
        Input.setValue(3, 7);
        Actor p = Play.alone(g, X);
        Play.put(g, 13, 0, X);
        // The player starts 40 px above a kind 13 goal. Three airborne ticks leave level 0,
        // landing on the goal sets level 1, and one tick later the world has 96 columns.
        p.setPosition(p.fixedX, (Play.GROUND - 40) << 5);
        Play.run(3);
        assertEquals(0, GameScreen.level);
        Play.run(20);
        assertEquals(1, GameScreen.level);
        Play.run(1);
        assertNotSame(p, Play.player(g).shape);
        assertEquals(12 * 8, Play.world(g).columns);
    }
}
