/*
 * Runs a two-row menu: the top row shows one blinking item at the screen centre, and the second
 * row is a column of item sprites that slides up from below the screen, with two swaying arrows
 * marking the selected item. The constructor loads images and texts from the menu pack, fills the
 * item table, and picks the first mode. update applies a mode queued in nextState at the start of
 * the next tick, calling enterMode to set it up, and then runs that mode. Mode 0 takes input,
 * modes 3 and 4 animate the slide, and modes 1 and 2 show a TextBox page. savedRow and savedCol
 * are static, so the selection carries over to a new instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen implements Screen {
    /**
     * Mode run by update and paint: 0 accepts input, 1 and 2 show the two text pages, 3 slides the
     * open row in and 4 slides it out.
     */
    private byte state = 0;
    /**
     * Requested mode. update copies it into state and calls enterMode only when the two differ, so
     * a change set during one tick takes effect at the start of the next.
     */
    private byte nextState = 0;
    private TextBox textBox = null;
    /**
     * Screen centre in absolute coordinates, shifted by the display origin.
     */
    private static final int centerX = Display.originX + (Display.width >> 1);
    private static final int centerY = Display.originY + (Display.height >> 1);
    private static final int cursorX = Display.originX + (Display.width >> 1);
    /**
     * A point 9 pixels below the bottom of the display area. Items of an open row are stacked
     * upward from here, and the arrows rest here when no row is open.
     */
    private static final int bottomY = Display.originY + Display.height + 9;
    // item id that opens each row; the top row has none
    private byte[] rowOpeners = {-1, 0};
    /**
     * Item ids for each row, indexed like rowOpeners. An id equal to a rowOpeners entry opens that
     * row, and any other id is passed to runAction. Ids double as itemSprites frames.
     */
    private byte[][] itemTable = null;
    /**
     * Image strips built by loadResources; the other fields depend on it having run in the
     * constructor.
     */
    private ImageStrip arrowSprites;
    private ImageStrip itemSprites;
    private ImageStrip cursorSprite;
    private ImageStrip banner;
    private ImageStrip titleSprite;
    private String[] texts;
    /**
     * Offscreen image the size of the display. The fixed artwork is drawn onto it once in
     * loadResources, so paint needs only one drawImage per frame for the backdrop.
     */
    private Image background;
    private Graphics backBuffer;
    /**
     * Selected row and column in itemTable. They are static, so a new MenuScreen resumes at the
     * same cell, and the constructor checks savedRow to choose its first mode.
     */
    private static byte savedRow = 0;
    private static byte savedCol = 0;
    /**
     * Cell chosen in mode 0. It is copied into savedRow and savedCol only when the mode 4
     * slide-out has finished.
     */
    private byte pendingRow;
    private byte pendingCol;
    /**
     * Spacing in pixels between stacked items. It grows from 0 to 34 in mode 3 and shrinks back to
     * 0 in mode 4; paint draws item i at bottomY minus slide times (row length minus i).
     */
    private int slide;
    /**
     * Y of the arrows. approachTarget eases it toward targetY, and both start at bottomY, so
     * nothing moves until a target is set.
     */
    private int currentY = bottomY;
    private int targetY = bottomY;
    private boolean pendingInit;

    /**
     * Row 0 gets one id, 0, which equals rowOpeners[1] and so opens row 1. Row 1 gets five ids. Id
     * 2 is put first only when Input.readBits(1) is positive; runAction uses id 2 to restore
     * level, lives, energy and score from Input.
     */
    private void initItemTable() {
        this.itemTable[0] = new byte[1];
        if (Input.readBits(1) > 0) {
            this.itemTable[1] = new byte[6];
            this.itemTable[1][0] = 2;
            this.itemTable[1][1] = 1;
            this.itemTable[1][2] = 3;
            this.itemTable[1][3] = 4;
            this.itemTable[1][4] = 6;
            this.itemTable[1][5] = 5;
        } else {
            this.itemTable[1] = new byte[5];
            this.itemTable[1][0] = 1;
            this.itemTable[1][1] = 3;
            this.itemTable[1][2] = 4;
            this.itemTable[1][3] = 6;
            this.itemTable[1][4] = 5;
        }
    }

    /**
     * Runs an item that opens no row. Ids 1 and 2 set the GameScreen fields and switch to screen
     * 6: id 1 uses fixed starting values and id 2 reads them from Input. Ids 3 and 4 call
     * Input.showMenu with 1 and 2, id 5 switches to screen 0, and id 6 passes a text decoded from
     * pack entry 17 to platformRequest. Any other id does nothing.
     */
    private static void runAction(int id) {
        switch (id) {
            case 1:
                GameScreen.level = 0;
                GameScreen.lives = 5;
                GameScreen.energy = 2;
                GameScreen.score = 0;
                Input.changeScreen(6);
                return;
            case 2:
                GameScreen.level = (byte) Input.readBits(2);
                GameScreen.lives = Input.readByte(0);
                GameScreen.energy = Input.readByte(1);
                GameScreen.score = Input.readByte(2);
                Input.changeScreen(6);
                return;
            case 3:
                Input.showMenu(1);
                return;
            case 4:
                Input.showMenu(2);
                return;
            case 5:
                Input.changeScreen(0);
                return;
            case 6:
                // Any exception from reading the pack, decoding or the platform request is caught,
                // and the menu stays as it was.
                try {
                    Main.instance.platformRequest(Main.decodeText(Display.readBytes("/menu.pak", 17)));
                    return;
                } catch (Exception e) {
                    return;
                }
            default:
                return;
        }
    }

    private void drawCursor(Graphics graphics, int x, int y) {
        // Visible for 7 of every 10 ticks, so the item blinks. It is drawn 60 pixels below the
        // given point.
        if (Input.getTick() % 10 < 7) {
            this.itemSprites.draw(graphics, 0, x, y + 60, 0, 0, 0, 3);
        }
    }

    private void drawItem(Graphics graphics, int frame, int x, int y) {
        // The cursor frame is drawn first, so the item frame lands on top of it at the same point.
        this.cursorSprite.draw(graphics, 0, x, y, 0, 0, 0, 3);
        this.itemSprites.draw(graphics, frame, x, y, 0, 0, 0, 3);
    }

    private void drawArrows(Graphics graphics, int x, int y) {
        // Offset that swings with the tick. The left arrow adds it and the right arrow subtracts
        // it, so the two arrows move in and out together.
        int sway = (MathUtil.sin(Input.getTick() * 30 << 5) * 3) >> 5;
        // The left arrow sits outside the left edge of the cursor frame: x minus half the cursor
        // width, minus one arrow width.
        this.arrowSprites.draw(graphics, 0, (x - (this.cursorSprite.frameWidth(0) >> 1)) - this.arrowSprites.frameWidth(0) + sway, y, 0, 0, 0, 6);
        this.arrowSprites.draw(graphics, 0, (x + (this.cursorSprite.frameWidth(0) >> 1)) + this.arrowSprites.frameWidth(0) - sway, y, 0, 0, 2, 10);
    }

    /**
     * Every pack read happens before Display.releaseResources at the end, so any new image or text
     * must be loaded above that call.
     */
    private void loadResources() {
        Display.loadPak("/menu.pak");
        this.titleSprite = new ImageStrip();
        this.titleSprite.add(Display.loadImage(4));
        this.titleSprite.add(Display.loadImage(0));
        this.titleSprite.add(Display.loadImage(3));
        this.arrowSprites = new ImageStrip();
        this.arrowSprites.add(Display.loadImage(12));
        this.itemSprites = new ImageStrip();
        for (int i = 0; i < 7; i++) {
            // Frames 0 to 6 come from entries 5 to 11, so an item id in itemTable is also its
            // itemSprites frame index.
            this.itemSprites.add(Display.loadImage(5 + i));
        }
        this.cursorSprite = new ImageStrip();
        this.cursorSprite.add(Display.loadImage(13));
        this.banner = new ImageStrip();
        this.banner.add(Display.loadImage(1));
        this.background = Image.createImage(Display.width, Display.height);
        this.backBuffer = this.background.getGraphics();
        Image overlay = Display.loadImage(2);
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the computed offsets place the image's
        // top-left corner and centre it on the background.
        this.backBuffer.drawImage(overlay, (this.background.getWidth() - overlay.getWidth()) >> 1, (this.background.getHeight() - overlay.getHeight()) >> 1, 20);
        Image menuImage = Display.loadImage(14);
        this.backBuffer.drawImage(menuImage, (this.background.getWidth() - menuImage.getWidth()) >> 1, this.background.getHeight() - menuImage.getHeight(), 20);
        // texts[0] (entry 16) is shown in mode 1 and texts[1] (entry 15) in mode 2.
        this.texts = new String[]{Main.decodeText(Display.readEntry(16)), Main.decodeText(Display.readEntry(15))};
        Display.releaseResources();
    }

    public MenuScreen() {
        loadResources();
        // This is sized from rowOpeners before initItemTable fills it, so the two arrays stay
        // index-aligned.
        this.itemTable = new byte[this.rowOpeners.length][];
        initItemTable();
        // With a row still open from before, the screen starts in mode 3, so that row slides in
        // again. state is set too, so update does not run enterMode a second time after the call
        // below.
        this.nextState = savedRow == 0 ? (byte) 0 : (byte) 3;
        this.state = this.nextState;
        enterMode();
    }

    /**
     * Sets both fields at once, so update sees no change and does not call enterMode. A caller
     * that needs the mode's setup must call enterMode itself.
     */
    public final void setMode(int mode) {
        this.nextState = (byte) mode;
        this.state = this.nextState;
    }

    /**
     * Sets up the current mode. Modes 1 and 2 build a new TextBox with one of the two texts and
     * then reach the colour lines at the end. Modes 3 and 4 only aim the arrows and return before
     * those lines, since textBox is null for them.
     */
    public final void enterMode() {
        this.textBox = null;
        switch (this.state) {
            case 1:
                this.textBox = new TextBox(0, Display.width - 20, Display.height - 50, 0xfffef9bd, 0xff000000, 0xff00bff3, 0);
                this.textBox.spacing = 8;
                this.textBox.setText(this.texts[0]);
                break;
            case 2:
                this.textBox = new TextBox(2, Display.width - 20, Display.height - 50, 0xfffef9bd, 0xff000000, 0xff00bff3, 0);
                this.textBox.spacing = 8;
                this.textBox.setText(this.texts[1]);
                this.textBox.style = 3;
                break;
            case 3:
                // The arrows are aimed at the saved column. Example: a row of 5 with savedCol 2
                // gives bottomY - 3 * 34 = bottomY - 102, which is where paint puts item 2 once
                // slide reaches 34.
                this.targetY = savedRow != 0 ? bottomY - ((this.itemTable[savedRow].length - savedCol) * 34) : bottomY;
                this.currentY = bottomY;
                this.slide = 0;
                return;
            case 4:
                this.targetY = bottomY;
                return;
            default:
                return;
        }
        this.textBox.highlightColor = 0xffff2036;
        this.textBox.textColor = 0xfffef9bd;
    }

    /**
     * Each tick moves by ten times the remaining distance divided by 32, clamped to 6..50 pixels,
     * and snaps onto the target on overshoot. Example: a distance of 100 gives 1000 / 32 = 31
     * pixels. A distance of 10 gives 100, which is raised to 192, so 6 pixels.
     */
    private void approachTarget() {
        if (this.currentY > this.targetY) {
            this.currentY -= Math.min(Math.max((this.currentY - this.targetY) * 10, 192), 1600) / 32;
            if (this.currentY < this.targetY) {
                this.currentY = this.targetY;
                return;
            }
            return;
        }
        if (this.currentY < this.targetY) {
            this.currentY += Math.min(Math.max((this.targetY - this.currentY) * 10, 192), 1600) / 32;
            if (this.currentY > this.targetY) {
                this.currentY = this.targetY;
            }
        }
    }

    @Override
    public final void update() {
        // A mode change requested during the previous tick is set up here, before the mode runs.
        if (this.state != this.nextState) {
            this.state = this.nextState;
            enterMode();
        }
        switch (this.state) {
            case 0:
                // Key mask 131072 with a row open goes back: it finds the cell that holds the
                // current row's opener id and slides out toward it.
                if (savedRow != 0 && Input.pressed(131072)) {
                    if (this.pendingInit) {
                        this.pendingInit = false;
                        Input.clear();
                    }
                    // Example: in row 1 the opener id is 0, which is found at row 0 column 0, so
                    // the slide-out ends on the top row.
                    boolean found = false;
                    for (byte row = 0; row < this.itemTable.length; row++) {
                        if (this.itemTable[row] != null) {
                            for (byte col = 0; col < this.itemTable[row].length; col++) {
                                if (this.itemTable[row][col] == this.rowOpeners[savedRow]) {
                                    this.pendingRow = row;
                                    this.pendingCol = col;
                                    found = true;
                                    break;
                                }
                            }
                            if (found) {
                                break;
                            }
                        }
                    }
                    this.nextState = 4;
                } else if (Input.pressed(327712) || (savedRow == 0 && Input.pressed(-1))) {
                    boolean found = false;
                    for (byte row = 0; row < this.rowOpeners.length; row++) {
                        // Only rows that exist in itemTable count. From row 0, id 0 matches
                        // rowOpeners[1], so pendingRow becomes 1 and pendingCol 0.
                        if (this.itemTable[savedRow][savedCol] == this.rowOpeners[row] && this.itemTable[row] != null) {
                            this.pendingRow = row;
                            this.pendingCol = 0;
                            found = true;
                            break;
                        }
                    }
                    if (found) {
                        // A new row other than 0 goes through mode 4 first, whose commit then
                        // enters mode 3 to slide the new row in. Row 0 is committed at once.
                        if (this.pendingRow != 0) {
                            this.nextState = 4;
                        } else {
                            savedCol = this.pendingCol;
                            savedRow = this.pendingRow;
                            this.nextState = 3;
                        }
                    } else {
                        runAction(this.itemTable[savedRow][savedCol]);
                    }
                } else if (Input.pressed(4100)) {
                    // Mask 4100 steps back, wrapping from the first item to the last, and re-aims
                    // the arrows with the same formula enterMode uses.
                    savedCol--;
                    if (savedCol < 0) {
                        savedCol = (byte) (this.itemTable[savedRow].length - 1);
                    }
                    this.targetY = bottomY - ((this.itemTable[savedRow].length - savedCol) * 34);
                } else if (Input.pressed(8448)) {
                    // Mask 8448 steps forward, wrapping from the last item to the first.
                    savedCol++;
                    if (savedCol >= this.itemTable[savedRow].length) {
                        savedCol = 0;
                    }
                    this.targetY = bottomY - ((this.itemTable[savedRow].length - savedCol) * 34);
                }
                // Runs every tick in mode 0, so the arrows keep easing after a move.
                approachTarget();
                return;
            case 1:
            case 2:
                // While a text page is shown, the TextBox updates each tick, and key mask 131072
                // calls Input.showMenu(3).
                this.textBox.update();
                if (Input.pressed(131072)) {
                    Input.showMenu(3);
                    return;
                }
                return;
            case 3:
                // Slide-in first grows slide to 34 and then lets the arrows finish easing before
                // entering mode 0. Each step is ten times the remaining gap over 32, clamped to
                // 3..20, so slide goes 0, 10, 17, 22, 25, 28, 31, 34.
                if (this.slide == 34) {
                    if (this.currentY != this.targetY) {
                        approachTarget();
                        return;
                    } else {
                        this.nextState = 0;
                        return;
                    }
                }
                this.slide += Math.min(Math.max((34 - this.slide) * 10, 96), 640) / 32;
                if (this.slide > 34) {
                    this.slide = 34;
                    return;
                }
                return;
            case 4:
                // Slide-out shrinks slide by 20 per tick while the arrows ease toward bottomY.
                // When both have settled, the pending cell is committed, and a non-zero row goes
                // on to mode 3.
                if (this.slide == 0 && this.currentY == this.targetY) {
                    savedCol = this.pendingCol;
                    savedRow = this.pendingRow;
                    this.nextState = savedRow != 0 ? (byte) 3 : (byte) 0;
                    return;
                } else {
                    this.slide -= 20;
                    if (this.slide < 0) {
                        this.slide = 0;
                    }
                    approachTarget();
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public final void paint(Graphics graphics) {
        switch (this.state) {
            case 0:
            case 3:
            case 4:
                graphics.drawImage(this.background, Display.originX, Display.originY, 20);
                if (savedRow != 0) {
                    // Items are drawn from the last index down to 0. While slide is small and
                    // items overlap, the higher items are painted over the lower ones.
                    for (int i = this.itemTable[savedRow].length - 1; i >= 0; i--) {
                        drawItem(graphics, this.itemTable[savedRow][i], cursorX, bottomY - (this.slide * (this.itemTable[savedRow].length - i)));
                    }
                    drawArrows(graphics, cursorX, this.currentY);
                    return;
                }
                // The top row shows only its one blinking item.
                drawCursor(graphics, centerX, centerY);
                return;
            case 1:
            case 2:
                drawTextPage(graphics);
                return;
            default:
                return;
        }
    }

    private final void drawTextPage(Graphics graphics) {
        Input.clearTo(graphics, 0xff00bff3);
        Display.setFont(16);
        // The title uses frame 0 on page 1 and frame 1 on page 2, across the top 40 pixels. Frame
        // 2 is then drawn twice over the same band with different flag values.
        this.titleSprite.draw(graphics, this.state != 1 ? 1 : 0, Display.originX, Display.originY, Display.width, 40, 0, 3);
        this.titleSprite.draw(graphics, 2, Display.originX + 10, Display.originY, Display.width - 20, 40, 0, 6);
        this.titleSprite.draw(graphics, 2, Display.originX + 10, Display.originY, Display.width - 20, 40, 0, 10);
        this.textBox.draw(graphics, Display.originX + 10, Display.originY + 40);
        // The banner bobs by the same sine offset the arrows use.
        this.banner.draw(graphics, 0, Display.originX, Display.originY + 5 + ((MathUtil.sin(Input.getTick() * 30 << 5) * 3) >> 5), Display.width, Display.height - 10, 0, 40);
    }

    public final void hideNotify() {
    }

    public final void showNotify() {
    }
}
