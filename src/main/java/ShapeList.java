/**
 * Parallel arrays with one entry per shape. Type 0 is an axis-aligned rectangle stored as x, y,
 * width, height, and its width and height are read as unsigned bytes (0 to 255). Type 1 is a
 * segment stored as two signed endpoints x1, y1, x2, y2. masks holds a bit mask that intersects
 * compares between two shapes.
 */
public final class ShapeList {
    /**
     * Shape type per index. The box methods return 0 for any type other than 0 or 1.
     */
    public byte[] types = new byte[0];
    public int[] masks = new int[0];
    /**
     * Entries below count are the valid shapes; copy copies only these.
     */
    public int count = 0;
    public byte[][] coords = new byte[0][];

    /**
     * Appends one shape. The shape array is stored by reference, so the caller's array and this
     * list share it, and transform changes both.
     */
    public final void add(int type, int mask, byte[] shape) {
        this.types = Main.growBytes(this.types, this.count, 1);
        this.masks = Main.growInts(this.masks, this.count, 1);
        byte[][] oldCoords = this.coords;
        this.coords = new byte[this.count + 1][];
        // Only the outer array is rebuilt, one slot longer; the existing per-shape arrays are
        // moved over, not duplicated.
        System.arraycopy(oldCoords, 0, this.coords, 0, this.count);
        this.types[this.count] = (byte) type;
        this.masks[this.count] = mask;
        this.coords[this.count] = shape;
        this.count++;
    }

    public final int boxX(int index) {
        switch (this.types[index]) {
            case 0:
                return this.coords[index][0];
            case 1:
                // For a segment, the bounding box starts at the smaller endpoint coordinate.
                return Math.min(this.coords[index][0], this.coords[index][2]);
            default:
                return 0;
        }
    }

    public final int boxY(int index) {
        switch (this.types[index]) {
            case 0:
                return this.coords[index][1];
            case 1:
                return Math.min(this.coords[index][1], this.coords[index][3]);
            default:
                return 0;
        }
    }

    public final int boxWidth(int index) {
        switch (this.types[index]) {
            case 0:
                return this.coords[index][2] & 0xFF;
            case 1:
                // A segment's width is the plain endpoint difference. The collision tests add 1 to
                // it, so a vertical segment has width 0 here but 1 there.
                return Math.abs(this.coords[index][0] - this.coords[index][2]);
            default:
                return 0;
        }
    }

    public final int boxHeight(int index) {
        switch (this.types[index]) {
            case 0:
                return this.coords[index][3] & 0xFF;
            case 1:
                return Math.abs(this.coords[index][1] - this.coords[index][3]);
            default:
                return 0;
        }
    }

    /**
     * Deep copy: arrays trimmed to count and a new byte array per shape, so transforming the copy
     * leaves this list unchanged.
     */
    public final ShapeList copy() {
        ShapeList copy = new ShapeList();
        copy.types = new byte[this.count];
        System.arraycopy(this.types, 0, copy.types, 0, this.count);
        copy.masks = new int[this.count];
        System.arraycopy(this.masks, 0, copy.masks, 0, this.count);
        copy.coords = new byte[this.count][];
        for (int i = this.count - 1; i >= 0; i--) {
            copy.coords[i] = new byte[this.coords[i].length];
            System.arraycopy(this.coords[i], 0, copy.coords[i], 0, this.coords[i].length);
        }
        copy.count = this.count;
        return copy;
    }

    // pivotX and pivotY are the pivot coordinates in 1/32 units
    public final void transform(int orientation, int pivotX, int pivotY) {
        for (int i = 0; i < this.count; i++) {
            int[] rect;
            switch (this.types[i]) {
                case 0:
                    rect = Main.transformRect(this.coords[i][0], this.coords[i][1], this.coords[i][2] & 0xFF, this.coords[i][3] & 0xFF, pivotX >> 5, pivotY >> 5, orientation);
                    this.coords[i][0] = (byte) rect[0];
                    this.coords[i][1] = (byte) rect[1];
                    this.coords[i][2] = (byte) rect[2];
                    this.coords[i][3] = (byte) rect[3];
                    break;
                case 1:
                    int x1 = this.coords[i][0];
                    int y1 = this.coords[i][1];
                    int x2 = this.coords[i][2];
                    int y2 = this.coords[i][3];
                    switch (orientation) {
                        case 1:
                            // Because the subtraction binds tighter than the shift, the whole
                            // difference is shifted. Example: pivotY 320 (10 units) and y1 3 give
                            // (640 - 112) >> 5 = 16, so cell 3 mirrors to cell 16.
                            y1 = (pivotY << 1) - ((y1 << 5) + 16) >> 5;
                            y2 = (pivotY << 1) - ((y2 << 5) + 16) >> 5;
                            break;
                        case 2:
                            x1 = (pivotX << 1) - ((x1 << 5) + 16) >> 5;
                            x2 = (pivotX << 1) - ((x2 << 5) + 16) >> 5;
                            break;
                        case 3:
                            x1 = (pivotX << 1) - ((x1 << 5) + 16) >> 5;
                            x2 = (pivotX << 1) - ((x2 << 5) + 16) >> 5;
                            y1 = (pivotY << 1) - ((y1 << 5) + 16) >> 5;
                            y2 = (pivotY << 1) - ((y2 << 5) + 16) >> 5;
                            break;
                        case 4:
                            // The added and removed 16 cancel, so x becomes y plus (pivotX -
                            // pivotY) / 32 and y becomes x plus the reverse. The original x is
                            // read from coords because x1 has already been replaced on the line
                            // above.
                            x1 = pivotX - pivotY + ((y1 << 5) + 16) - 16 >> 5;
                            y1 = pivotY - pivotX + ((this.coords[i][0] << 5) + 16) - 16 >> 5;
                            x2 = pivotX - pivotY + ((y2 << 5) + 16) - 16 >> 5;
                            y2 = pivotY - pivotX + ((this.coords[i][2] << 5) + 16) - 16 >> 5;
                            break;
                        case 5:
                            // Cases 5 to 7 also swap the axes but mirror one or both. A mirrored
                            // cell c maps to the pivot sum minus c minus 1 in whole units.
                            // Example: a pivot sum of 640 and y1 3 give (640 - 112 - 16) >> 5 =
                            // 16, which is 20 - 3 - 1.
                            x1 = pivotX + pivotY - ((y1 << 5) + 16) - 16 >> 5;
                            y1 = pivotY - pivotX + ((this.coords[i][0] << 5) + 16) - 16 >> 5;
                            x2 = pivotX + pivotY - ((y2 << 5) + 16) - 16 >> 5;
                            y2 = pivotY - pivotX + ((this.coords[i][2] << 5) + 16) - 16 >> 5;
                            break;
                        case 6:
                            x1 = pivotX - pivotY + ((y1 << 5) + 16) - 16 >> 5;
                            y1 = pivotX + pivotY - ((this.coords[i][0] << 5) + 16) - 16 >> 5;
                            x2 = pivotX - pivotY + ((y2 << 5) + 16) - 16 >> 5;
                            y2 = pivotX + pivotY - ((this.coords[i][2] << 5) + 16) - 16 >> 5;
                            break;
                        case 7:
                            x1 = pivotX + pivotY - ((y1 << 5) + 16) - 16 >> 5;
                            y1 = pivotX + pivotY - ((this.coords[i][0] << 5) + 16) - 16 >> 5;
                            x2 = pivotX + pivotY - ((y2 << 5) + 16) - 16 >> 5;
                            y2 = pivotX + pivotY - ((this.coords[i][2] << 5) + 16) - 16 >> 5;
                            break;
                    }
                    this.coords[i][0] = (byte) x1;
                    this.coords[i][1] = (byte) y1;
                    this.coords[i][2] = (byte) x2;
                    this.coords[i][3] = (byte) y2;
                    break;
            }
        }
    }

    public static boolean intersects(ShapeList first, int index1, int tx1, int ty1, ShapeList second, int index2, int tx2, int ty2, boolean checkPhysicsLayer) {
        // With checkPhysicsLayer false the masks are ignored. Otherwise the two masks must share
        // at least one bit.
        if (!checkPhysicsLayer || (first.masks[index1] & second.masks[index2]) != 0) {
            // Dispatches on the pair of types, with each shape shifted by its own offset. For a
            // mixed pair, the type 0 shape is passed first, so intersectsLineRect always receives
            // the rectangle first.
            if (first.types[index1] == 0 && second.types[index2] == 0) {
                return intersectsAARect(first, index1, tx1, ty1, second, index2, tx2, ty2);
            }
            if (first.types[index1] == 1 && second.types[index2] == 1) {
                return intersectsLineLine(first, index1, tx1, ty1, second, index2, tx2, ty2);
            }
            if (first.types[index1] == 0) {
                return intersectsLineRect(first, index1, tx1, ty1, second, index2, tx2, ty2);
            }
            if (second.types[index2] == 0) {
                return intersectsLineRect(second, index2, tx2, ty2, first, index1, tx1, ty1);
            }
        }
        return false;
    }

    private static boolean intersectsAARect(ShapeList first, int index1, int offsetX1, int offsetY1, ShapeList second, int index2, int offsetX2, int offsetY2) {
        // The offsets shift only x and y; widths and heights are read as unsigned bytes.
        return rectsOverlap(first.coords[index1][0] + offsetX1, first.coords[index1][1] + offsetY1, first.coords[index1][2] & 0xFF, first.coords[index1][3] & 0xFF, second.coords[index2][0] + offsetX2, second.coords[index2][1] + offsetY2, second.coords[index2][2] & 0xFF, second.coords[index2][3] & 0xFF);
    }

    private static boolean intersectsLineLine(ShapeList first, int index1, int offsetX1, int offsetY1, ShapeList second, int index2, int offsetX2, int offsetY2) {
        int left1 = first.coords[index1][0] + offsetX1;
        int top1 = first.coords[index1][1] + offsetY1;
        int right1 = first.coords[index1][2] + offsetX1;
        int bottom1 = first.coords[index1][3] + offsetY1;
        int left2 = second.coords[index2][0] + offsetX2;
        int top2 = second.coords[index2][1] + offsetY2;
        int right2 = second.coords[index2][2] + offsetX2;
        int bottom2 = second.coords[index2][3] + offsetY2;
        // Quick reject on the endpoints' bounding boxes. Each box is widened by 1, so a horizontal
        // or vertical segment still has size 1 and touching pixels count. The cross-product test
        // runs only when the boxes overlap.
        if (rectsOverlap(Math.min(left1, right1), Math.min(top1, bottom1), Math.abs(left1 - right1) + 1, Math.abs(top1 - bottom1) + 1, Math.min(left2, right2), Math.min(top2, bottom2), Math.abs(left2 - right2) + 1, Math.abs(top2 - bottom2) + 1)) {
            return segmentsCross(left1, top1, right1, bottom1, left2, top2, right2, bottom2);
        }
        return false;
    }

    private static boolean intersectsLineRect(ShapeList first, int index1, int offsetX1, int offsetY1, ShapeList second, int index2, int offsetX2, int offsetY2) {
        return rectHitsSegment(first.coords[index1][0] + offsetX1, first.coords[index1][1] + offsetY1, first.coords[index1][2] & 0xFF, first.coords[index1][3] & 0xFF, second.coords[index2][0] + offsetX2, second.coords[index2][1] + offsetY2, second.coords[index2][2] + offsetX2, second.coords[index2][3] + offsetY2);
    }

    private static boolean rectHitsSegment(int rectX, int rectY, int rectW, int rectH, int segX1, int segY1, int segX2, int segY2) {
        if (rectsOverlap(rectX, rectY, rectW, rectH, Math.min(segX1, segX2), Math.min(segY1, segY2), Math.abs(segX1 - segX2) + 1, Math.abs(segY1 - segY2) + 1)) {
            // A hit is an endpoint inside the rectangle, counted half-open from rectX to rectX +
            // rectW - 1, or a crossing with any of its four edges. The edges run between the
            // inclusive corner pixels. A segment lying wholly inside is caught by the endpoint
            // test.
            return ((segX1 >= rectX && segX1 < rectX + rectW && segY1 >= rectY && segY1 < rectY + rectH) || ((segX2 >= rectX && segX2 < rectX + rectW && segY2 >= rectY && segY2 < rectY + rectH) || segmentsCross(rectX, rectY, (rectX + rectW) - 1, rectY, segX1, segY1, segX2, segY2) || segmentsCross(rectX, rectY, rectX, (rectY + rectH) - 1, segX1, segY1, segX2, segY2) || segmentsCross((rectX + rectW) - 1, rectY, (rectX + rectW) - 1, (rectY + rectH) - 1, segX1, segY1, segX2, segY2) || segmentsCross(rectX, (rectY + rectH) - 1, (rectX + rectW) - 1, (rectY + rectH) - 1, segX1, segY1, segX2, segY2)));
        }
        return false;
    }

    private static boolean segmentsCross(int line1p1x, int line1p1y, int line1p2x, int line1p2y, int line2p1x, int line2p1y, int line2p2x, int line2p2y) {
        int[] v1 = MathUtil.vector(line2p2x, line2p2y, line2p1x, line2p1y);
        int[] v2 = MathUtil.vector(line1p2x, line1p2y, line1p1x, line1p1y);
        return MathUtil.cross(v1, MathUtil.vector(line1p1x, line1p1y, line2p1x, line2p1y)) * MathUtil.cross(MathUtil.vector(line1p2x, line1p2y, line2p1x, line2p1y), v1) >= 0 && MathUtil.cross(v2, MathUtil.vector(line2p1x, line2p1y, line1p1x, line1p1y)) * MathUtil.cross(MathUtil.vector(line2p2x, line2p2y, line1p1x, line1p1y), v2) >= 0;
    }

    private static boolean rectsOverlap(int rect1X, int rect1Y, int rect1W, int rect1H, int rect2X, int rect2Y, int rect2W, int rect2H) {
        // Compares doubled centres: boxes overlap when the gap between their 2x + w values is
        // below the sum of the widths, and the same for y. Example: x 0 w 4 against x 4 w 2 gives
        // |4 - 10| = 6, not below 6, so edge-adjacent boxes miss. With x 3 the gap is 4, so they
        // overlap.
        return Math.abs((rect1X << 1) + rect1W - ((rect2X << 1) + rect2W)) < rect1W + rect2W && Math.abs((rect1Y << 1) + rect1H - ((rect2Y << 1) + rect2H)) < rect1H + rect2H;
    }
}
