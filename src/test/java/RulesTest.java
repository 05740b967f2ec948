/*
 * Checks ShapeList's overlap and transform rules and World.sweep movement, using small shapes
 * whose results can be worked out by hand. shapes() builds one-entry lists and body() builds 8x8
 * actors. The sweep test moves one actor through a chain of steps, and each assert depends on
 * where the previous step left it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The collision and movement rules the jobs rest on: ShapeList and World.sweep. */
public class RulesTest {
    /**
     * Each value is cast to byte, so 200 is stored as a negative byte; the unsigned-width assert
     * below relies on that.
     */
    static ShapeList shapes(int type, int mask, int a, int b, int c, int d) {
        ShapeList s = new ShapeList();
        s.add(type, mask, new byte[]{(byte) a, (byte) b, (byte) c, (byte) d});
        return s;
    }

    @Test
    public void rectanglesOverlapOnlyPastASharedEdgeAndWithACommonMaskBit() {
        ShapeList a = shapes(0, 1, 0, 0, 4, 4);
        ShapeList b = shapes(0, 2, 0, 0, 2, 2);
        // a covers cells 0-3 on both axes. At offset (4,0), b starts on a's right edge and does
        // not overlap. At (3,3) they share cell (3,3).
        assertFalse(ShapeList.intersects(a, 0, 0, 0, b, 0, 4, 0, false));
        assertTrue(ShapeList.intersects(a, 0, 0, 0, b, 0, 3, 3, false));
        // With the last argument true the masks count: 1 and 2 share no bit, while 3 and 1 do.
        assertFalse(ShapeList.intersects(a, 0, 0, 0, b, 0, 3, 3, true));
        b.masks[0] = 3;
        assertTrue(ShapeList.intersects(a, 0, 0, 0, b, 0, 3, 3, true));
        // widths are unsigned: 200 reaches far right
        assertTrue(ShapeList.intersects(shapes(0, 1, 0, 0, 200, 1), 0, 0, 0, b, 0, 150, 0, false));
    }

    @Test
    public void segmentsCrossOrTouchAndMeetRectanglesTheyEnterOrLieIn() {
        ShapeList cross = shapes(1, 1, 0, 0, 4, 4);
        // (0,0)-(4,4) and (0,4)-(4,0) cross at (2,2). (4,4)-(8,0) only touches at the end point
        // (4,4), and (1,0)-(5,4) runs parallel one cell off.
        assertTrue(ShapeList.intersects(cross, 0, 0, 0, shapes(1, 1, 0, 4, 4, 0), 0, 0, 0, false));
        assertTrue(ShapeList.intersects(cross, 0, 0, 0, shapes(1, 1, 4, 4, 8, 0), 0, 0, 0, false));
        assertFalse(ShapeList.intersects(cross, 0, 0, 0, shapes(1, 1, 1, 0, 5, 4), 0, 0, 0, false));
        ShapeList rect = shapes(0, 1, 0, 0, 10, 10);
        // A segment wholly inside the 10x10 rectangle counts, and so does one passing through with
        // both ends outside. One starting on x = 10 only meets the right edge.
        assertTrue(ShapeList.intersects(shapes(1, 1, 2, 2, 3, 3), 0, 0, 0, rect, 0, 0, 0, false));
        assertTrue(ShapeList.intersects(rect, 0, 0, 0, shapes(1, 1, -5, 5, 20, 5), 0, 0, 0, false));
        assertFalse(ShapeList.intersects(rect, 0, 0, 0, shapes(1, 1, 10, 0, 12, 9), 0, 0, 0, false));
        // boxX is a segment's smaller x: 0 for cross plus 2 for (2,9)-(7,3). boxHeight of that
        // segment is 9 - 3 = 6.
        assertEquals(2, cross.boxX(0) + shapes(1, 1, 2, 9, 7, 3).boxX(0));
        assertEquals(6, shapes(1, 1, 2, 9, 7, 3).boxHeight(0));
    }

    @Test
    public void mirroringFlipsBoxesAndCellsAboutThePivotAndLeavesCopiesApart() {
        ShapeList s = shapes(0, 1, 8, 1, 2, 3);
        s.add(1, 1, new byte[]{0, 0, 1, 2});
        ShapeList copy = s.copy();
        // Orientation 2 with pivot 0 sends cell c to -1 - c. Columns 8-9 become -9 and -10, and
        // the segment's x of 0 and 1 become -1 and -2, while the source list keeps boxX 8.
        copy.transform(2, 0, 0);
        assertEquals(-10, copy.boxX(0));
        assertEquals(1, copy.boxY(0));
        assertEquals(-2, copy.boxX(1));
        assertEquals(8, s.boxX(0));
        // With orientation 1 and pivot 64 the expected values put row c at 3 - c. Rows 1-3 become
        // 2 down to 0, and the segment's y of 0 and 2 become 3 and 1.
        s.transform(1, 64, 64);
        assertEquals(4 - 1 - 3, s.boxY(0));
        assertEquals(3, s.coords[1][1]);
        assertEquals(1, s.coords[1][3]);
        // orientation 4 swaps the axes about the pivot
        ShapeList turned = shapes(1, 1, 1, 2, 3, 5);
        // Each end point (x, y) becomes (y, x), so (1,2)-(3,5) turns into (2,1)-(5,3).
        turned.transform(4, 0, 0);
        assertEquals(2, turned.coords[0][0]);
        assertEquals(1, turned.coords[0][1]);
        assertEquals(5, turned.coords[0][2]);
        assertEquals(3, turned.coords[0][3]);
    }

    /**
     * The box spans x - 4 to x + 3 and y - 8 to y - 1. setPosition is given coordinates times 32,
     * while the asserts read x and y in whole pixels.
     */
    static Actor body(World w, int x, int y) {
        Actor a = new Actor();
        a.shape.add(0, 1, new byte[]{-4, -8, 8, 8});
        a.setPosition(x << 5, y << 5);
        return a;
    }

    @Test
    public void sweepStopsAtSolidTilesAndBlocksAndTellsWhichWay() {
        GameScreen g = Play.game(0);
        Play.alone(g, 640);
        World w = Play.world(g);
        Actor a = body(w, 100, 260);
        a.speedY = 640;
        assertEquals(2, w.sweep(a, 1, false));
        assertEquals(Play.GROUND, a.y);
        assertEquals(0, a.speedY);
        // setTile takes tile, column, row. Column 7 begins at x 112, so the 10-pixel move from 100
        // stops at 108 with the box's right edge at 111.
        w.setTile(2, 7, 16);
        a.speedX = 320;
        assertEquals(8, w.sweep(a, 1, false));
        assertEquals(108, a.x);
        assertEquals(0, a.speedX);
        // a collectible is no wall
        w.setTile(4, 5, 16);
        a.speedX = -320;
        // Tile 4, the id MakeData writes for 'o', is passed through: x goes from 108 by -10 to 98.
        assertEquals(0, w.sweep(a, 1, false));
        assertEquals(98, a.x);
        a.speedX = 0;
        w.setTile(3, 6, 14);
        a.speedY = -1280;
        // Tile 3 in row 14 ends at y 240, so the 40-pixel rise stops with the box top there and y
        // at 248. The next 40-pixel fall lands again.
        assertEquals(0x80, w.sweep(a, 1, false));
        assertEquals(15 * 16 + 8, a.y);
        a.speedY = 1280;
        assertEquals(2, w.sweep(a, 1, false));
        // The block's box spans 76-83, so the 15-pixel move left from 98 stops at 88, with a's
        // left edge at 84.
        Actor block = body(w, 80, Play.GROUND);
        w.place(1, block);
        a.speedX = -480;
        assertEquals(4, w.sweep(a, 1, false));
        assertEquals(88, a.x);
        // Once the block is inactive the same kind of move passes into it, and touches reports
        // false although the boxes overlap.
        block.active = false;
        a.speedX = -320;
        assertEquals(0, w.sweep(a, 1, false));
        assertFalse(World.touches(a, 0, block, 0, false));
        a.speedX = 0;
        // below the map nothing holds
        for (int row = 17; row < 20; row++) {
            // At x 78 the box edges lie in columns 4 and 5, so clearing rows 17-19 there leaves
            // five 20-pixel falls with nothing to land on.
            w.setTile(-1, (a.x - 4) / 16, row);
            w.setTile(-1, (a.x + 3) / 16, row);
        }
        a.speedY = 640;
        for (int i = 0; i < 5; i++) {
            assertEquals(0, w.sweep(a, 1, false));
        }
        assertTrue(a.y > w.floorY);
    }
}
