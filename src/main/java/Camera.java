/**
 * The view over the map: left, top, width and height in map pixels, drawn at originX, originY on
 * the screen. Box 0 of the player may use the x range left to left + limit.
 */
public final class Camera {
    public int left, top, width, height, limit;
    int originX, originY;
    private final int mapWidth, mapHeight;

    Camera(int mapWidth, int mapHeight) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
    }

    /**
     * Also resets limit to the full width.
     */
    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        this.limit = w;
    }

    public void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /** Moves the view's top-left corner to x, y, kept on the map. */
    public void scrollTo(int x, int y) {
        // Clamped to 0 through map size minus view size: a 320 px map with a 240 px view keeps
        // left in 0..80, and a map narrower than the view pins it at 0.
        this.left = Math.max(0, Math.min(x, this.mapWidth - this.width));
        this.top = Math.max(0, Math.min(y, this.mapHeight - this.height));
    }
}
