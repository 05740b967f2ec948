/**
 * A thing in the world. x and y are pixels, fixedX and fixedY the same in 1/32 px, and speeds are
 * 1/32 px per tick. shape holds its boxes relative to x, y: 0 the body, 1 the top, 2 the probe or
 * kick box and 3 the feet. The drawn frame's box is offsetX, offsetY, getWidth(), getHeight().
 * facing is 0 (right) or 2 (left), which is also the frame's Sprite transform.
 */
public final class Actor {
    public int x, y, fixedX, fixedY, speedX, speedY;
    public byte facing, kind, variant, layer;
    public boolean visible = true, active = true, alive = true;
    public byte[] params;
    public short[] behaviour;
    public int[] vars;
    public ShapeList shape = new ShapeList();
    public int offsetX, offsetY;
    /** Frame lists indexing images. */
    public byte[][] animations;
    public int animation, frame;
    ImageStrip images;

    /**
     * Both positions come from one pair, so x and y always follow fixedX and fixedY; the shift
     * floors, so fx 100 gives x 3 and fx -1 gives x -1.
     */
    public void setPosition(int fx, int fy) {
        this.fixedX = fx;
        this.fixedY = fy;
        this.x = fx >> 5;
        this.y = fy >> 5;
    }

    /** Adds the speeds, with no collision. */
    public void move() {
        setPosition(this.fixedX + this.speedX, this.fixedY + this.speedY);
    }

    /** Shifts by dx, dy in 1/32 px, with no collision. */
    public void sweepX(int dx, int dy) {
        setPosition(this.fixedX + dx, this.fixedY + dy);
    }

    /** Flips facing, and mirrors the shape and the drawn frame about x. */
    public void turn(int orientation) {
        this.facing ^= orientation;
        this.shape.transform(orientation, 0, 0);
        // Mirrors the frame's box about x: offsetX -4 with a 16 px wide frame spans -4..12 and
        // becomes -12..4, using the current frame's width.
        this.offsetX = -this.offsetX - getWidth();
    }

    public int getWidth() {
        // The current animation row holds an index into images, and that image's size is the
        // frame's size.
        return this.images.frameWidth(this.animations[this.animation][this.frame]);
    }

    public int getHeight() {
        return this.images.frameHeight(this.animations[this.animation][this.frame]);
    }

    public void setAnimation(int a, int f) {
        this.animation = a;
        this.frame = f;
    }

    /**
     * Restarts at frame 0 only when the animation changes, so calling it every tick with the same
     * one keeps it playing.
     */
    public void switchAnimation(int a) {
        if (this.animation != a) {
            setAnimation(a, 0);
        }
    }

    /** Steps a looping animation. */
    public void integrate() {
        // Wraps to 0 after the last frame: frame 3 of a 4-frame row goes to 0.
        this.frame = (this.frame + 1) % this.animations[this.animation].length;
    }

    /** Steps the animation; true once it has ended. */
    public boolean advanceFrame() {
        // On the last frame it stays put and returns true on every further call.
        if (this.frame + 1 < this.animations[this.animation].length) {
            this.frame++;
            return false;
        }
        return true;
    }

    /** A deep copy: shape, params, behaviour and vars are copied, the images shared. */
    public Actor copy() {
        Actor a = new Actor();
        // Goes through setPosition, so the copy's x and y are derived from the fine position.
        a.setPosition(this.fixedX, this.fixedY);
        a.speedX = this.speedX;
        a.speedY = this.speedY;
        a.facing = this.facing;
        a.kind = this.kind;
        a.variant = this.variant;
        a.layer = this.layer;
        a.visible = this.visible;
        a.active = this.active;
        a.alive = this.alive;
        a.params = this.params == null ? null : (byte[]) this.params.clone();
        a.behaviour = this.behaviour == null ? null : (short[]) this.behaviour.clone();
        a.vars = this.vars == null ? null : (int[]) this.vars.clone();
        a.shape = this.shape.copy();
        a.offsetX = this.offsetX;
        a.offsetY = this.offsetY;
        // The frame lists are shared, not copied, so changing a row changes it for every copy.
        a.animations = this.animations;
        a.animation = this.animation;
        a.frame = this.frame;
        a.images = this.images;
        return a;
    }
}
