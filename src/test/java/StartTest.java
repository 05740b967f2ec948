/*
 * Starts the MIDlet and checks that its loop runs. After startApp the title menu is up, a FIRE
 * press is taken within a second, the tick advances by at least 10, and destroyApp clears the
 * shared canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletStartsTheLoopOnTheTitleMenu() throws Exception {
        Play.canvas();
        // Clearing the static canvas first makes the asserts see the one startApp installs.
        Input.canvas = null;
        Main main = new Main();
        main.startApp();
        assertTrue(Input.screen instanceof MenuScreen);
        int tick = Input.getTick();
        Input.canvas.keyPressed(Play.FIRE);
        Input.canvas.keyReleased(Play.FIRE);
        Thread.sleep(1000);
        assertSame(Input.canvas, javax.microedition.lcdui.Display.getDisplay(main).getCurrent());
        assertTrue(Input.getTick() >= tick + 10);
        // the running loop took the key: the title gave way to the item row
        assertEquals(1, Play.num(Input.screen, "savedRow"));
        main.destroyApp(true);
        assertNull(Input.canvas);
        Thread.sleep(200);
    }
}
