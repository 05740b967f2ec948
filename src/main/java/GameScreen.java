/*
 * Runs one level of a side-scrolling platform game: it reads the level's spawn list, steps the
 * player and the World's actor lists, eases the camera, and draws the world, a score bar and
 * several menus. loadLevel has to run first, because it builds the spawn table, the actor
 * templates, the player and the camera that update and paint rely on. On a playing tick, update
 * spawns the rows the camera is nearing, runs the World lists in a fixed order, moves the player
 * through a bit-flag state machine kept in player.vars, and then lets the camera follow. The field
 * state switches between play, pause, game over and menu screens. energy, score, level and lives
 * are static, so they outlive a single GameScreen. Positions given to setPosition, and all speeds,
 * are fixed-point values with 32 units per pixel.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen implements Screen {
	/**
	 * Screen mode read by update and paint: 0 plays, 2 draws the pause images, 3 draws the
	 * game-over image, and 4 to 11 are menus handled by handleMenuInput and drawn by drawMenu.
	 */
	public byte state = 0;

	/**
	 * Integer division: a frameMillis of 40 gives 25, and 30 gives 33.
	 */
	private static final int TICKS_PER_SECOND = 1000 / Display.frameMillis;

	// values
	private final static int GAME_VIEW = 0;

	/**
	 * Speed the player gets on the first tick of a move; after that, X_SPEED steps add to it up to
	 * 320.
	 */
	private static final int MIN_SPEED = MathUtil.between(1, 0);

	/**
	 * Per-tick change in the player's horizontal speed, used both to accelerate toward the 320 cap
	 * and to slow down while status bit 4 is set.
	 */
	private static final int X_SPEED = MathUtil.between(0, 500);

	private static final int BRAKE_STEP = (GameScreen.X_SPEED * 2);

	// game map
	private World world = new World();

	/**
	 * Taken from world.views[GAME_VIEW] late in loadLevel and null before that, so nothing that
	 * reads it may run earlier in a load.
	 */
	private Camera camera;

	/**
	 * Camera target in world pixels; updateCamera eases these toward the player and passes them to
	 * scrollTo.
	 */
	public int screenX, screenY;

	/**
	 * Pixel position of the last spawn row of type 0 or 15 that spawnActors passed. -1 means none,
	 * and initActors then uses the level's leftmost type 0 row. advanceLevel resets both to -1.
	 */
	public int spawnX = -1, spawnY = -1;

	/**
	 * Selected menu option: 0 or 1 in state 6 and 2 or 3 in state 7. activateMenuItem picks the
	 * reward from it, and drawMenu highlights substate % 2.
	 */
	private int substate;

	/**
	 * Modulus used when cycling substate through a two-option menu.
	 */
	private static int optionCount = 2;

	// menu components
	public TextBox menuTitle;

	/**
	 * Upper option of the two-option menus; drawMenu highlights it when substate is even.
	 */
	public TextBox menuOption1;

	/**
	 * Lower option; drawMenu highlights it when substate is odd.
	 */
	public TextBox menuOption2;

	// messages
	public String[] messages;

	// misc
	private int statusHeight;

	/**
	 * Pixel inset of the menu text boxes on each side, and the title's top offset in states 6 and
	 * 7.
	 */
	private static int menuMargin = 10;

	// message indexes
	private static int titleIcon = 0;

	private static int titleIconSame = 1;

	private static int titleIconBonus = 2;

	private static int titleIconBonusSame = 3;

	private static int unlockMenuTitle = 8;

	private static int unlockMenuOption1 = 9;

	private static int unlockMenuOption2 = 10;

	private static int energyMenuTitle = 11;

	private static int energyMenuOption1 = 12;

	private static int energyMenuOption2 = 13;

	/**
	 * Set as the menu title when the player confirms in states 4 and 5.
	 */
	private static int statusMessage = 14;

	private static int nextLabel = 15;

	private static int leftLabel = 16;

	private static int rightLabel = 17;

	private static int statusBonusMessage = 18;

	private static int statusBonusMessage2 = 19;

	private static int statusBonusMessage3 = 20;

	private static int playLabel = 21;

	private static int invalidPassword = 22;

	private static int passwordRequest = 23;

	private static int retryLabel = 24;

	private static int leaveLabel = 25;

	private static int passwordError = 26;

	private static int passwordErrorMessage2 = 27;

	// images
	private Image menuTitleImage, pauseShadeImage, pauseFrameImage, pauseTextImage, gameOverImage;

	// score and digit image strips
	private ImageStrip scoreStrip, digitStrip;

	// game instance statistics
	public static byte energy = 2, score = 0, lives = 5;

	// player reference
	private Actor player;

	// reference to actors
	private Actor[] actors;

	// level selector
	public static byte level = 0;

	/** number of passed ticks */
	private int ticks = 0;

	// level objects
	private byte[] levelBytes;

	/**
	 * One row per object: type, direction, x and y in pixels, and variant. The rows are sorted by
	 * x so that spawnActors can walk them with a single forward cursor.
	 */
	private short[][] spawnTable;

	/**
	 * Index of the next row spawnActors examines. Rows before it were placed or skipped and are
	 * never revisited.
	 */
	private int spawnIndex;

	/**
	 * Loads the first level at once and leaves Input disabled. update enables it again when mask
	 * 131072 is pressed in play.
	 */
	public GameScreen() {
		// load first level
		loadLevel();

		// disable input
		Input.setEnabled(false);
	}

	/**
	 * loads the level
	 */
	public final void loadLevel() {
		// use the small font
		Display.setFont(8);
		// Captured before initMenus runs, because its text boxes are sized from this height.
		statusHeight = Display.statusHeight;

		// reset camera & player position
		world.reset();
		camera = null;
		// ticks and spawnIndex restart so that spawning begins again at the first row. camera,
		// player and actors are rebuilt further down in this method.
		ticks = 0;
		spawnIndex = 0;
		player = null;
		this.actors = null;
		// default state
		state = 0;

		// clear input
		Input.clear();

		// report progress
		Input.setProgress(5);

		// load the shared images once
		if (menuTitleImage == null) {
			// The images below are loaded by index, between loadPak and releaseResources; the
			// guard makes this happen only on the first load.
			Display.loadPak("/else.pak");

			this.menuTitleImage = Display.loadImage(10);
			this.pauseShadeImage = Display.loadImage(14);
			this.pauseFrameImage = Display.loadImage(16);
			this.pauseTextImage = Display.loadImage(13);
			this.gameOverImage = Display.loadImage(11);
			this.scoreStrip = new ImageStrip();
			// Frame 0 is the score bar background, whose height offsets the camera. Frame 1 is the
			// icon that paint repeats once per life.
			this.scoreStrip.add(Display.loadImage(15));
			this.scoreStrip.add(Display.loadImage(12));

			// Cells are added in digit order, so draw can take a digit value as its index.
			this.digitStrip = new ImageStrip();
			this.digitStrip.add(Display.loadImage(0));
			this.digitStrip.add(Display.loadImage(1));
			this.digitStrip.add(Display.loadImage(2));
			this.digitStrip.add(Display.loadImage(3));
			this.digitStrip.add(Display.loadImage(4));
			this.digitStrip.add(Display.loadImage(5));
			this.digitStrip.add(Display.loadImage(6));
			this.digitStrip.add(Display.loadImage(7));
			this.digitStrip.add(Display.loadImage(8));
			this.digitStrip.add(Display.loadImage(9));

			Display.releaseResources();

			Input.setProgress(20);
		}

		// messages and the menu boxes survive reloads, so initMenus runs only on the first load.
		if (this.messages == null) {
			// read messages
			initMenus();
		}

		// read level data
		this.levelBytes = this.world.loadBytes(GameScreen.level);

		// report progress
		Input.setProgress(70);

		// load level
		this.parseLevel(this.levelBytes);

		// report progress
		Input.setProgress(80);

		// create actor classes
		initActors();

		// report progress
		Input.setProgress(90);

		// build actors and map
		this.world.build();

		// initialize camera
		this.camera = this.world.views[GameScreen.GAME_VIEW];
		// The view is shortened by the score bar's height and its origin is moved down by the same
		// amount, so the bar that paint draws at originY does not cover the world.
		this.camera.setSize(Display.width, Display.height - this.scoreStrip.frameHeight(0));
		this.camera.setOrigin(Display.originX, Display.originY + this.scoreStrip.frameHeight(0));
		// Puts the player 2/5 of the view from its left and top: with a 240-pixel-wide view the
		// player sits 96 pixels from the left edge. initActors must already have positioned the
		// player.
		this.screenX = this.player.x - (this.camera.width * 2 / 5);
		this.screenY = this.player.y - (this.camera.height * 2 / 5);
		// spawnActors, called right after, tests rows against the camera bounds set up here.
		this.world.views[GameScreen.GAME_VIEW].scrollTo(this.screenX, this.screenY);

		// spawn actors
		this.spawnActors();

		// report progress
		Input.setProgress(100);
	}

	/**
	 * Empty: update polls Input instead of receiving keys here.
	 */
	public final void handleKey(final int _key) {
	}

	/**
	 * creates and setups actor from the actors constants
	 */
	private final void initActors() {
		// initialize player
		initPlayer();
		// place this actor
		if (this.spawnX == -1) {
			// With no stored spawn point, the player goes to the first type 0 row. Because the
			// table is sorted, that is the leftmost one. If there is none, the player keeps the
			// position it already had.
			for (int i = 0; i < this.spawnTable.length; i++) {
				if (this.spawnTable[i][0] == 0) {
					// x puts the anchor half a tile into the spawn tile, and y rests the bottom of
					// collision box 0 on the tile's bottom edge. With 16-pixel tiles, a spawn x of
					// 64 gives (64 + 8) << 5 = 2304 fixed units.
					this.player.setPosition((this.spawnTable[i][2] + (this.world.tileWidth >> 1)) << 5,
							(this.spawnTable[i][3] + this.world.tileHeight - this.player.shape.boxY(0) - this.player.shape.boxHeight(0)) << 5);
					break;
				}
			}
		} else {
			this.player.setPosition(((this.spawnX + (this.world.tileWidth >> 1)) << 5), (this.spawnY + this.world.tileHeight
					- this.player.shape.boxY(0) - this.player.shape.boxHeight(0)) << 5);
		}

		// array of actors in the game
		this.actors = new Actor[World.actors.length];

		// initialize actors
		for (int i = 1; i < World.actors.length; i++) {
			// Slot 0 is the player, set up by initPlayer, so the loop starts at 1. Empty template
			// slots stay null in actors.
			if (World.actors[i] != null) {
				this.configureActor(i);
			}
		}
	}

	/**
	 * initialize player's characteristic separately
	 */
	private final void initPlayer() {
		// The player is World.actors[0] itself, not a copy.
		this.player = World.actors[0];

		// initialize player's parameters
		this.player.params = new byte[4];
		// params[0] records the side of the last hit (0 pushes the player left when hurt).
		// params[1] counts the ticks the dead state holds before the launch.
		this.player.params[0] = 0;
		this.player.params[1] = 10;
		this.player.params[2] = 0;
		this.player.params[3] = -10;

		// player characteristic
		this.player.behaviour = new short[3];
		// behaviour[1] counts the hurt state's ticks and is reset to 10 when it runs out.
		// behaviour[2] is the invincibility counter that movePlayer decrements and blinks on.
		this.player.behaviour[0] = 30;
		this.player.behaviour[1] = 10;
		this.player.behaviour[2] = 0;

		// player variables
		this.player.vars = new int[4];
		// vars[0] is the state, vars[1] the mask of allowed actions, vars[2] the status bits, and
		// vars[3] the bottom of collision box 0 taken before each sweep. setPlayerState below
		// rewrites the first two.
		this.player.vars[0] = 1;
		this.player.vars[1] = 149;
		this.player.vars[2] = 0;
		this.player.vars[3] = 0;

		// default state
		this.player.alive = true;
		this.player.active = true;
		this.player.speedX = 0;
		this.player.speedY = 0;
		this.setPlayerState(1);
		// Lives reset on every load, unlike energy, score and level, which carry over.
		GameScreen.lives = 5;

		// turn(2) is the call used throughout to reverse direction, so this makes the player start
		// with facing 0.
		if (this.player.facing == 2) {
			this.player.turn(2);
		}

		// The player goes into World list 3, which none of the update loops here walk. movePlayer
		// moves it directly.
		this.world.place(3, this.player);
	}

	/**
	 * initializes additional actor data such as behaviour and parameter
	 * 
	 * @param i
	 *            the actor index
	 */
	private final void configureActor(final int i) {
		// copy common properties
		this.actors[i] = World.actors[i];
		// kind stores the template index. Spawned copies carry it, and updateEnemies, startAction,
		// runEffect and moveActor switch on it.
		this.actors[i].kind = (byte) i;

		// set additional characteristic
		switch (i) {
		// Kinds 12, 13 and 14 share these values. params[0] 0 sends their copies to World list 0,
		// where updateEnemies carries a touching player along with their speedX. Behaviour code 1
		// in slots 0 to 2 only integrates them.
		case 12:
			this.actors[i].params = new byte[9];
			this.actors[i].params[0] = 0;
			this.actors[i].params[1] = 0;
			this.actors[i].params[2] = 0;
			this.actors[i].params[3] = 0;
			// params[4] 2 makes reactToCollision refuse a stomp from above.
			this.actors[i].params[4] = 2;
			this.actors[i].params[5] = 0;
			this.actors[i].params[6] = 0;
			this.actors[i].params[7] = 0;
			this.actors[i].params[8] = 0;

			// runBehaviour indexes behaviour by vars[0] and switches on the code it finds there.
			// moveActor also reads slot 3 as the wall reaction and slot 4 as the ledge reaction.
			// Slot 6, 100 in every template here, is what a stomped actor runs.
			this.actors[i].behaviour = new short[7];
			this.actors[i].behaviour[0] = 1;
			this.actors[i].behaviour[1] = 1;
			this.actors[i].behaviour[2] = 1;
			this.actors[i].behaviour[3] = 80;
			this.actors[i].behaviour[4] = 90;
			this.actors[i].behaviour[5] = 70;
			this.actors[i].behaviour[6] = 100;

			// vars has 11 slots although only 0 to 9 are set here. updateHazards and updatePickups
			// write slot 10 with the top of the collision box before each behaviour step.
			this.actors[i].vars = new int[11];
			this.actors[i].vars[0] = 0;
			this.actors[i].vars[1] = 0;
			this.actors[i].vars[2] = 0;
			this.actors[i].vars[3] = 0;
			this.actors[i].vars[4] = 0;
			this.actors[i].vars[5] = 0;
			this.actors[i].vars[6] = 0;
			this.actors[i].vars[7] = 0;
			this.actors[i].vars[8] = 0;
			this.actors[i].vars[9] = 0;
			break;
		// Same values as kind 12. updateEnemies advances the level when the player touches a kind
		// 13 actor while status bit 1 is clear.
		case 13:
			this.actors[i].params = new byte[9];
			this.actors[i].params[0] = 0;
			this.actors[i].params[1] = 0;
			this.actors[i].params[2] = 0;
			this.actors[i].params[3] = 0;
			this.actors[i].params[4] = 2;
			this.actors[i].params[5] = 0;
			this.actors[i].params[6] = 0;
			this.actors[i].params[7] = 0;
			this.actors[i].params[8] = 0;

			this.actors[i].behaviour = new short[7];
			this.actors[i].behaviour[0] = 1;
			this.actors[i].behaviour[1] = 1;
			this.actors[i].behaviour[2] = 1;
			this.actors[i].behaviour[3] = 80;
			this.actors[i].behaviour[4] = 90;
			this.actors[i].behaviour[5] = 70;
			this.actors[i].behaviour[6] = 100;

			this.actors[i].vars = new int[11];
			this.actors[i].vars[0] = 0;
			this.actors[i].vars[1] = 0;
			this.actors[i].vars[2] = 0;
			this.actors[i].vars[3] = 0;
			this.actors[i].vars[4] = 0;
			this.actors[i].vars[5] = 0;
			this.actors[i].vars[6] = 0;
			this.actors[i].vars[7] = 0;
			this.actors[i].vars[8] = 0;
			this.actors[i].vars[9] = 0;
			break;
		// Same values again. updateEnemies shows animation 1 while the player's box 3 touches its
		// box 1 with speedY not negative, and animation 0 otherwise.
		case 14:
			this.actors[i].params = new byte[9];
			this.actors[i].params[0] = 0;
			this.actors[i].params[1] = 0;
			this.actors[i].params[2] = 0;
			this.actors[i].params[3] = 0;
			this.actors[i].params[4] = 2;
			this.actors[i].params[5] = 0;
			this.actors[i].params[6] = 0;
			this.actors[i].params[7] = 0;
			this.actors[i].params[8] = 0;

			this.actors[i].behaviour = new short[7];
			this.actors[i].behaviour[0] = 1;
			this.actors[i].behaviour[1] = 1;
			this.actors[i].behaviour[2] = 1;
			this.actors[i].behaviour[3] = 80;
			this.actors[i].behaviour[4] = 90;
			this.actors[i].behaviour[5] = 70;
			this.actors[i].behaviour[6] = 100;

			this.actors[i].vars = new int[11];
			this.actors[i].vars[0] = 0;
			this.actors[i].vars[1] = 0;
			this.actors[i].vars[2] = 0;
			this.actors[i].vars[3] = 0;
			this.actors[i].vars[4] = 0;
			this.actors[i].vars[5] = 0;
			this.actors[i].vars[6] = 0;
			this.actors[i].vars[7] = 0;
			this.actors[i].vars[8] = 0;
			this.actors[i].vars[9] = 0;
			break;
		// Kind 4 is triggered from up to two tiles away horizontally and a screen height
		// vertically (vars[6] to vars[8]). Behaviour code 8 then makes it hop at -vars[3], that is
		// -512, each time the sweep reports landing.
		case 4:
			this.actors[i].params = new byte[9];
			this.actors[i].params[0] = 2;
			this.actors[i].params[1] = 0;
			this.actors[i].params[2] = 0;
			this.actors[i].params[3] = 0;
			this.actors[i].params[4] = 0;
			this.actors[i].params[5] = 1;
			this.actors[i].params[6] = 0;
			this.actors[i].params[7] = 0;
			this.actors[i].params[8] = 0;

			this.actors[i].behaviour = new short[7];
			this.actors[i].behaviour[0] = 1;
			this.actors[i].behaviour[1] = 8;
			this.actors[i].behaviour[2] = 8;
			this.actors[i].behaviour[3] = 80;
			this.actors[i].behaviour[4] = 90;
			this.actors[i].behaviour[5] = 70;
			this.actors[i].behaviour[6] = 100;

			this.actors[i].vars = new int[11];
			this.actors[i].vars[0] = 0;
			this.actors[i].vars[1] = 0;
			this.actors[i].vars[2] = 0;
			this.actors[i].vars[3] = 512;
			this.actors[i].vars[4] = 0;
			this.actors[i].vars[5] = 0;
			this.actors[i].vars[6] = (2 * this.world.tileWidth);
			this.actors[i].vars[7] = Display.height;
			this.actors[i].vars[8] = Display.height;
			this.actors[i].vars[9] = 0;
			break;
		// Kind 8 flies straight: code 5 moves it at vars[2] with speedY held at 0. Besides spawn
		// rows, code 14 creates copies of it in list 5.
		case 8:
			this.actors[i].params = new byte[9];
			this.actors[i].params[0] = 2;
			this.actors[i].params[1] = 0;
			this.actors[i].params[2] = 0;
			this.actors[i].params[3] = 0;
			this.actors[i].params[4] = 1;
			this.actors[i].params[5] = 0;
			this.actors[i].params[6] = 0;
			this.actors[i].params[7] = 0;
			this.actors[i].params[8] = 0;

			this.actors[i].behaviour = new short[7];
			this.actors[i].behaviour[0] = 5;
			this.actors[i].behaviour[1] = 5;
			this.actors[i].behaviour[2] = 5;
			this.actors[i].behaviour[3] = 80;
			this.actors[i].behaviour[4] = 90;
			this.actors[i].behaviour[5] = 70;
			this.actors[i].behaviour[6] = 100;

			this.actors[i].vars = new int[11];
			this.actors[i].vars[0] = 0;
			this.actors[i].vars[1] = 0;
			this.actors[i].vars[2] = 192; // move speed
			this.actors[i].vars[3] = 0;
			this.actors[i].vars[4] = 0;
			this.actors[i].vars[5] = 0;
			this.actors[i].vars[6] = 0;
			this.actors[i].vars[7] = 0;
			this.actors[i].vars[8] = 0;
			this.actors[i].vars[9] = 0;
			break;
		// Kind 5 patrols: code 4 walks vars[2] per tick and turns after vars[4] pixels.
		// spawnActors replaces that bound with the row's variant in tiles. startAction raises the
		// speed to 160 once the player is within three tiles.
		case 5:
			this.actors[i].params = new byte[9];
			this.actors[i].params[0] = 2;
			this.actors[i].params[1] = 3;
			this.actors[i].params[2] = 5;
			this.actors[i].params[3] = -18;
			this.actors[i].params[4] = 0;
			this.actors[i].params[5] = 2;
			this.actors[i].params[6] = 1;
			this.actors[i].params[7] = 0;
			this.actors[i].params[8] = 0;

			this.actors[i].behaviour = new short[7];
			this.actors[i].behaviour[0] = 4;
			this.actors[i].behaviour[1] = 3;
			this.actors[i].behaviour[2] = 3;
			// Wall code 82 hops over walls and turns only when a hop gained nothing; ledge code 92
			// jumps at ledges.
			this.actors[i].behaviour[3] = 82;
			this.actors[i].behaviour[4] = 92;
			this.actors[i].behaviour[5] = 70;
			this.actors[i].behaviour[6] = 100;

			this.actors[i].vars = new int[11];
			this.actors[i].vars[0] = 0;
			this.actors[i].vars[1] = 0;
			this.actors[i].vars[2] = 96; // move speed
			this.actors[i].vars[3] = 512;
			// The bound is in pixels. runBehaviour compares it, shifted left by 5, with the
			// distance walked in fixed units.
			this.actors[i].vars[4] = (5 * this.world.tileWidth); // bound
			this.actors[i].vars[5] = 0;
			this.actors[i].vars[6] = (3 * this.world.tileWidth);
			this.actors[i].vars[7] = 3 * this.world.tileWidth;
			this.actors[i].vars[8] = 3 * this.world.tileWidth;
			this.actors[i].vars[9] = 0;
			break;
		// Like kind 5, except that startAction leaves its speed alone and ledge code 91 turns it
		// at ledges instead of jumping.
		case 3:
			this.actors[i].params = new byte[9];
			this.actors[i].params[0] = 2;
			this.actors[i].params[1] = 3;
			this.actors[i].params[2] = 0;
			this.actors[i].params[3] = -18;
			this.actors[i].params[4] = 0;
			this.actors[i].params[5] = 2;
			this.actors[i].params[6] = 1;
			this.actors[i].params[7] = 0;
			this.actors[i].params[8] = 0;

			this.actors[i].behaviour = new short[7];
			this.actors[i].behaviour[0] = 4;
			this.actors[i].behaviour[1] = 4;
			this.actors[i].behaviour[2] = 4;
			this.actors[i].behaviour[3] = 80;
			this.actors[i].behaviour[4] = 91;
			this.actors[i].behaviour[5] = 70;
			this.actors[i].behaviour[6] = 100;

			this.actors[i].vars = new int[11];
			this.actors[i].vars[0] = 0;
			this.actors[i].vars[1] = 0;
			this.actors[i].vars[2] = 96; // move speed
			this.actors[i].vars[3] = 512;
			this.actors[i].vars[4] = (5 * this.world.tileWidth); // bound
			this.actors[i].vars[5] = 0;
			this.actors[i].vars[6] = (3 * this.world.tileWidth);
			this.actors[i].vars[7] = 3 * this.world.tileWidth;
			this.actors[i].vars[8] = 3 * this.world.tileWidth;
			this.actors[i].vars[9] = 0;
			break;
		// Kind 11 runs code 13, which counts vars[5] up to vars[4], 10 ticks, before it falls
		// under gravity. params[8] 4 places it at the exact spawn x and lets updateHazards return
		// it to its spawn row and restart the count.
		case 11:
			this.actors[i].params = new byte[9];
			this.actors[i].params[0] = 2;
			this.actors[i].params[1] = 0;
			this.actors[i].params[2] = 0;
			this.actors[i].params[3] = 0;
			this.actors[i].params[4] = 2;
			this.actors[i].params[5] = 0;
			this.actors[i].params[6] = 0;
			this.actors[i].params[7] = 0;
			this.actors[i].params[8] = 4;

			this.actors[i].behaviour = new short[7];
			this.actors[i].behaviour[0] = 13;
			this.actors[i].behaviour[1] = 13;
			this.actors[i].behaviour[2] = 13;
			this.actors[i].behaviour[3] = 80;
			this.actors[i].behaviour[4] = 90;
			this.actors[i].behaviour[5] = 70;
			this.actors[i].behaviour[6] = 100;

			this.actors[i].vars = new int[11];
			this.actors[i].vars[0] = 0;
			this.actors[i].vars[1] = 0;
			this.actors[i].vars[2] = 0;
			this.actors[i].vars[3] = 0;
			this.actors[i].vars[4] = 10;
			this.actors[i].vars[5] = 10;
			this.actors[i].vars[6] = 0;
			this.actors[i].vars[7] = 0;
			this.actors[i].vars[8] = 0;
			this.actors[i].vars[9] = 0;
			break;
		// Kind 6 walks with code 3 at vars[2]. Wall code 81 also breaks kickable tiles and blocks
		// in front of it, and ledge code 92 jumps at ledges.
		case 6:
			this.actors[i].params = new byte[9];
			this.actors[i].params[0] = 2;
			this.actors[i].params[1] = 3;
			this.actors[i].params[2] = 18;
			this.actors[i].params[3] = -22;
			this.actors[i].params[4] = 0;
			this.actors[i].params[5] = 2;
			this.actors[i].params[6] = 1;
			this.actors[i].params[7] = 0;
			this.actors[i].params[8] = 0;

			this.actors[i].behaviour = new short[7];
			this.actors[i].behaviour[0] = 3;
			this.actors[i].behaviour[1] = 3;
			this.actors[i].behaviour[2] = 3;
			this.actors[i].behaviour[3] = 81;
			this.actors[i].behaviour[4] = 92;
			this.actors[i].behaviour[5] = 70;
			this.actors[i].behaviour[6] = 100;

			this.actors[i].vars = new int[11];
			this.actors[i].vars[0] = 0;
			this.actors[i].vars[1] = 0;
			this.actors[i].vars[2] = 128; // horizontal speed
			this.actors[i].vars[3] = 512;
			this.actors[i].vars[4] = 0;
			this.actors[i].vars[5] = 0;
			this.actors[i].vars[6] = 0;
			this.actors[i].vars[7] = 0;
			this.actors[i].vars[8] = 0;
			this.actors[i].vars[9] = 0;
			break;
		// Kind 9's code 0 integrates it and keeps it facing the player.
		case 9:
			this.actors[i].params = new byte[9];
			this.actors[i].params[0] = 2;
			this.actors[i].params[1] = 3;
			this.actors[i].params[2] = 12;
			this.actors[i].params[3] = -22;
			this.actors[i].params[4] = 0;
			this.actors[i].params[5] = 2;
			this.actors[i].params[6] = 1;
			this.actors[i].params[7] = 0;
			this.actors[i].params[8] = 0;

			this.actors[i].behaviour = new short[7];
			this.actors[i].behaviour[0] = 0;
			this.actors[i].behaviour[1] = 0;
			this.actors[i].behaviour[2] = 0;
			this.actors[i].behaviour[3] = 80;
			this.actors[i].behaviour[4] = 90;
			this.actors[i].behaviour[5] = 72;
			this.actors[i].behaviour[6] = 100;

			this.actors[i].vars = new int[11];
			this.actors[i].vars[0] = 0;
			this.actors[i].vars[1] = 0;
			this.actors[i].vars[2] = 0;
			this.actors[i].vars[3] = 0;
			this.actors[i].vars[4] = 0;
			this.actors[i].vars[5] = 0;
			this.actors[i].vars[6] = 0;
			this.actors[i].vars[7] = 0;
			this.actors[i].vars[8] = 0;
			this.actors[i].vars[9] = 0;
			break;
		// params[0] 1 sends kind 1 rows to World list 1, which kickBlocks and updateBlocks walk.
		// Kind 1 copies also serve as the flying debris halves.
		case 1:
			this.actors[i].vars = new int[2];
			this.actors[i].vars[0] = 0;
			this.actors[i].vars[1] = 0;

			this.actors[i].params = new byte[2];
			this.actors[i].params[0] = 1;
			this.actors[i].params[1] = 1;
			break;
		// params[0] 0 sends kind 2 rows to list 0. Copies of kind 2 form the rising effect that
		// collectTiles spawns.
		case 2:
			this.actors[i].vars = new int[2];
			this.actors[i].vars[0] = 0;
			this.actors[i].vars[1] = 0;

			this.actors[i].params = new byte[2];
			this.actors[i].params[0] = 0;
			this.actors[i].params[1] = 0;
			break;
		// Kind 7 walks with code 3. Once triggered, code 14 plays its animation, spawns a kind 8
		// copy 25 pixels ahead, and returns it to state 2, which walks again.
		case 7:
			this.actors[i].params = new byte[9];
			this.actors[i].params[0] = 2;
			this.actors[i].params[1] = 3;
			this.actors[i].params[2] = 8;
			this.actors[i].params[3] = -22;
			this.actors[i].params[4] = 0;
			this.actors[i].params[5] = 2;
			this.actors[i].params[6] = 1;
			this.actors[i].params[7] = 0;
			this.actors[i].params[8] = 0;

			this.actors[i].behaviour = new short[7];
			this.actors[i].behaviour[0] = 3;
			this.actors[i].behaviour[1] = 14;
			this.actors[i].behaviour[2] = 3;
			this.actors[i].behaviour[3] = 82;
			this.actors[i].behaviour[4] = 92;
			this.actors[i].behaviour[5] = 70;
			this.actors[i].behaviour[6] = 100;

			this.actors[i].vars = new int[11];
			this.actors[i].vars[0] = 0;
			this.actors[i].vars[1] = 0;
			this.actors[i].vars[2] = 128; // move speed
			this.actors[i].vars[3] = 512;
			this.actors[i].vars[4] = 0;
			this.actors[i].vars[5] = 0;
			this.actors[i].vars[6] = (4 * this.world.tileWidth);
			this.actors[i].vars[7] = (3 * this.world.tileWidth);
			this.actors[i].vars[8] = 3 * this.world.tileWidth;
			this.actors[i].vars[9] = 0;

			break;
		// With params[8] 1, spawnActors parks kind 10 above the top right of the view. Code 6
		// keeps it hidden there for vars[4] ticks and then lowers it at vars[3], 192. When
		// triggered within a screen width, code 7 lowers it until it is wholly in view, and then
		// code 5 sends it sideways at vars[2], 256.
		case 10:
			this.actors[i].params = new byte[9];
			this.actors[i].params[0] = 2;
			this.actors[i].params[1] = 0;
			this.actors[i].params[2] = 0;
			this.actors[i].params[3] = 0;
			this.actors[i].params[4] = 0;
			this.actors[i].params[5] = 1;
			this.actors[i].params[6] = 0;
			this.actors[i].params[7] = 0;
			this.actors[i].params[8] = 1;

			this.actors[i].behaviour = new short[7];
			this.actors[i].behaviour[0] = 6;
			this.actors[i].behaviour[1] = 7;
			this.actors[i].behaviour[2] = 5;
			this.actors[i].behaviour[3] = 80;
			this.actors[i].behaviour[4] = 91;
			this.actors[i].behaviour[5] = 70;
			this.actors[i].behaviour[6] = 100;

			this.actors[i].vars = new int[11];
			this.actors[i].vars[0] = 0;
			this.actors[i].vars[1] = 0;
			this.actors[i].vars[2] = 256;
			this.actors[i].vars[3] = 192;
			this.actors[i].vars[4] = 0;
			this.actors[i].vars[5] = 0;
			this.actors[i].vars[6] = Display.width;
			this.actors[i].vars[7] = Display.height;
			this.actors[i].vars[8] = this.world.tileWidth;
			this.actors[i].vars[9] = 0;
			break;
		}
	}

	/**
	 * reads level description
	 */
	private void parseLevel(final byte[] data) {
		// current reading offset
		int offset = 0;
		// Byte 0 holds the row total, so groups start at offset 1. Each group is a type byte and a
		// count byte, followed by count triples of tile column, tile row and a packed byte.
		offset++;
		// total number of objects
		final int total = data[0] & 255;
		// row < total is checked only between groups, so the counts of all groups must add up to
		// total. A larger sum indexes past the table.
		this.spawnTable = new short[total][];

		int row = 0;

		while (row < total) {
			// read object type
			final int type = data[offset++] & 255;
			// read number of objects of this type
			final int count = data[offset++] & 255;
			for (int n = 0; n < count; n++) {
				// Stored in pixels: tile column times tileWidth, tile row times tileHeight.
				final int x = (data[offset++] & 255) * this.world.tileWidth;
				final int y = (data[offset++] & 255) * this.world.tileHeight;
				// low two bits hold the direction, the rest the variant
				final int packed = data[offset++] & 255;
				// Example: packed 9 (binary 1001) gives direction 1 and variant 2. spawnActors
				// turns actors whose direction is 3.
				final int dir = (packed & 3);

				this.spawnTable[row] = new short[] { (short) type, (short) dir, (short) x, (short) y, (short) (packed >>> 2) };

				row++;
			}
		}

		// Sorting on pixel x (column 2) lets spawnActors and initActors treat the table as running
		// left to right.
		GameScreen.sortSpawns(this.spawnTable, 2, true);
	}

	/**
	 * the game playing update
	 */
	public final void update() {
		// Paused: mask 65536 leaves through Input.changeScreen(2), and mask 131072 returns to
		// state 0 with Input disabled.
		if (this.state == 2) {
			if (Input.pressed(65536)) {
				Input.changeScreen(2);
				return;
			}
			if (Input.pressed(131072)) {
				this.state = 0;
				Input.setEnabled(false);
				return;
			}
		} else if (this.state == 3) {
			// Game over: mask 262176 opens the energy menu as state 5.
			if (Input.pressed(262176)) {
				this.state = 5;
				this.showEnergyMenu();
				return;
			}
		} else {
			// In menu states 4 and up, input goes only through handleMenuInput.
			if (this.state >= 4) {
				Input.setEnabled(false);
				this.handleMenuInput();
				return;
			}
			// While Display.active is true the playing tick does not run, and mask 131072 sets
			// state 0 and disables Input.
			if (Display.active) {
				if (Input.pressed(131072)) {
					this.state = 0;
					Input.setEnabled(false);
					return;
				}
			} else if (this.state == 0) {
				// In play, mask 131072 enables Input and mask 65536 pauses.
				if (Input.pressed(131072)) {
					Input.setEnabled(true);
					return;
				}
				if (Input.pressed(65536)) {
					// pause
					this.state = 2;
					return;
				}
				// The world advances only on ticks where Input.anyPressed() is false. The order
				// matters: rows are spawned before the lists run, list 0 actors carry the player
				// before movePlayer sweeps it, and the camera follows last.
				if (!Input.anyPressed()) {
					this.spawnActors();
					this.updateEnemies();
					this.updateBlocks();
					this.updatePickups();
					this.updateHazards();
					this.updateEffects();
					// player movement
					this.playerMovement();
					this.updateShortEffects();
					this.updateCamera();
					// step time
					this.ticks++;
				}
			}
		}
	}

	private final void handleMenuInput() {
		// The title is cleared on every call, so a transition below that wants a title has to set
		// it afterwards.
		this.menuTitle.clear();
		switch (this.state) {
		// States 4 and 5 are notices. Confirming opens the unlock choices (state 6, substate 0) or
		// the energy choices (state 7, substate 2).
		case 4:
			if (Input.pressed(65536)) {
				this.substate = 0;
				this.state = 6;
				this.menuTitle.setText(this.messages[GameScreen.statusMessage]);
				return;
			}
			return;
		case 5:
			if (Input.pressed(65536)) {
				this.substate = 2;
				this.state = 7;
				this.menuTitle.setText(this.messages[GameScreen.statusMessage]);
				return;
			}
			return;
		case 6:
			if (Input.pressed(65536)) {
				this.activateMenuItem();
				return;
			}
			// Breaking out of the switch reaches the Input.changeScreen(2) call after it; cases
			// that return never do.
			if (Input.pressed(131072)) {
				break;
			}
			// Cycles 0 to 1 and 1 back to 0.
			if (Input.pressed(12548)) {
				this.substate++;
				this.substate = (this.substate % GameScreen.optionCount);
				return;
			}
			return;
		case 7:
			if (Input.pressed(65536)) {
				this.activateMenuItem();
				return;
			}
			if (Input.pressed(131072)) {
				break;
			}
			if (Input.pressed(12548)) {
				this.substate++;
				// Keeps substate within 2 and 3: 2 becomes 3, and 3 becomes (4 % 2) + 2 = 2.
				this.substate = (this.substate % GameScreen.optionCount) + GameScreen.optionCount;
				return;
			}
			return;
		// State 8 confirms into advanceLevel, and state 9 confirms back into state 0.
		case 8:
			if (Input.pressed(65536)) {
				this.advanceLevel();
				return;
			}
			return;
		case 9:
			if (Input.pressed(65536)) {
				this.state = 0;
				return;
			}
			return;
		case 10:
			if (Input.pressed(65536)) {
				this.activateMenuItem();
				return;
			}
			if (Input.pressed(131072)) {
				break;
			}
			return;
		// State 11 always activates with substate 0, the first choice.
		case 11:
			if (Input.pressed(65536)) {
				this.substate = 0;
				this.activateMenuItem();
				return;
			}
			if (Input.pressed(131072)) {
				break;
			}
			return;
		default:
			return;
		}
		Input.changeScreen(2);
	}

	private final void activateMenuItem() {
		// cache character position
		final int l_int = Input.readBits(4);

		// The parity of Input.readBits(4) picks messages 0 to 3 or 4 to 7. On success,
		// Input.setValue(4, l_int + 1) stores a value of the opposite parity.
		final int skip = l_int % 2 == 0 ? 0 : 4;
		// Substate 0 compares titleIcon with titleIconSame; any other substate compares
		// titleIconBonus with titleIconBonusSame. Both pairs are offset by skip.
		final String s = this.substate == 0 ? this.messages[GameScreen.titleIcon + skip] : this.messages[GameScreen.titleIconBonus
				+ skip];
		final String s2 = this.substate == 0 ? this.messages[GameScreen.titleIconSame + skip]
				: this.messages[GameScreen.titleIconBonusSame + skip];

		// Only a compareStrings result of 1 grants the reward; any other result shows
		// invalidPassword and passwordRequest in state 10.
		switch (Display.compareStrings(s, s2)) {
		case 1:
			if (this.substate < 2) {
				this.state = 8;
				// dif starts at 1 for substate 0 or 3 for substate 1. When fewer than three steps
				// remain below 7, dif becomes that remainder, so substate 1 with current 5 gives
				// dif 2 and stores 7.
				final int current = Input.readBits(3);
				int dif = this.substate == 0 ? 1 : 3;
				if (7 - current < 3) {
					dif = 7 - current;
				}
				Input.setValue(3, current + dif);
				this.menuTitle.setText(this.messages[GameScreen.statusBonusMessage] + dif
						+ this.messages[GameScreen.statusBonusMessage2]);
			} else {
				this.state = 9;

				// Substates 2 and 3 add 2 or 5 to stored byte 1 and cap it at 9: stored 6 plus 5
				// gives 11, which is stored as 9. The live energy is set to the reward itself.
				final byte stored = Input.readByte(1);
				final byte speed = (byte) (this.substate == 2 ? 2 : 5);
				// add bonus
				byte st = (byte) (stored + speed);
				GameScreen.energy = speed;

				// cut off at 9
				if (st > 9) {
					st = 9;
				}
				if (GameScreen.energy > 9) {
					GameScreen.energy = 9;
				}
				// store info
				Input.store(1, st);

				this.menuTitle.setText(this.messages[GameScreen.statusBonusMessage] + speed
						+ this.messages[GameScreen.statusBonusMessage3]);
			}

			Input.setValue(4, (l_int + 1));

			// One commit covers every setValue and store made above.
			Input.commit();
			break;
		default:
			this.state = 10;
			this.menuTitle.setText(this.messages[GameScreen.invalidPassword] + "\n" + this.messages[GameScreen.passwordRequest]);
			break;
		}
		// Cleared whatever the outcome; update's play branch only ticks while this is false.
		Display.active = false;
	}

	/**
	 * follows the player with the camera
	 */
	private final void updateCamera() {
		// update Y
		this.screenY += (this.player.y - (this.camera.height * 2 / 5) - this.screenY) >> 2;
		// update X
		this.screenX = Math.max(this.camera.left,
				this.screenX + ((this.player.x - (this.camera.width * 2 / 5) - this.screenX) >> 2));
		// Each axis closes a quarter of the gap to a target 2/5 into the view: screenX 100 with
		// target 200 becomes 125. The shift floors negative gaps, so a gap of -3 still moves by
		// -1. screenX is never set below camera.left.
		this.world.views[GameScreen.GAME_VIEW].scrollTo(this.screenX, this.screenY);
	}

	/**
	 * spawn actors that come near the view
	 */
	private final void spawnActors() {
		// Walks from spawnIndex. Because the table is sorted by x, the first row more than 48
		// pixels past the view's right edge ends the pass and is left for a later tick.
		for (int i = this.spawnIndex; i < this.spawnTable.length; i++) {
			if (this.spawnTable[i][2] > (this.camera.left + this.camera.width) + 48) {
				return;
			}
			// cache offset
			this.spawnIndex = i + 1;
			// outside the view
			if (this.spawnTable[i][2] < (this.camera.left - 48)) {
				// Rows more than 48 pixels left of the view are skipped for good, since spawnIndex
				// has already moved past them.
				continue;
			}
			// Types 0 and 15 spawn nothing. They record the point that initActors uses for the
			// player on the next load.
			if (this.spawnTable[i][0] == 0 || this.spawnTable[i][0] == 15) {
				this.spawnX = this.spawnTable[i][2];
				this.spawnY = this.spawnTable[i][3];
			} else {
				// place this actor
				final Actor actor = this.actors[this.spawnTable[i][0]].copy();
				// The variant is later read as a count of tiles, by the params[8] 1 placement and
				// by the kind 3 and 5 patrol bound.
				actor.variant = (byte) this.spawnTable[i][4];

				int layer;
				// params[0] chooses the list: 2 is run by updateHazards, 0 by updateEnemies, and
				// anything else goes to block list 1. vars[1] keeps the spawn row so that
				// updateHazards can return a params[8] 4 actor to it.
				if (actor.params[0] == 2) {
					actor.vars[1] = i;
					// Direction 3 from the packed byte turns the actor around.
					if (this.spawnTable[i][1] == 3) {
						actor.turn(2);
					}
					switch (actor.params[8]) {
					case 1:
						// Puts the right edge on the view's right edge and the bottom just above
						// the view's top. vars[5] is x plus variant tiles, for example 48 pixels
						// further for variant 3 with 16-pixel tiles. updateHazards compares it
						// before recycling the actor.
						actor.setPosition(((this.camera.width + this.camera.left) - actor.offsetX - actor.getWidth()) << 5,
								((this.camera.top) - actor.offsetY - actor.getHeight()) << 5);
						actor.vars[5] = actor.x + (actor.variant * this.world.tileWidth);
						break;
					case 4:
						// Uses the exact spawn x, without the half-tile offset that the default
						// placement adds.
						actor.setPosition((this.spawnTable[i][2]) << 5, ((this.spawnTable[i][3] + this.world.tileWidth
								- actor.shape.boxY(0)) - actor.shape.boxHeight(0)) << 5);
						break;
					default:
						// Default placement: the anchor half a tile in, with the bottom of
						// collision box 0 on the tile's bottom edge.
						actor.setPosition(((this.spawnTable[i][2] + (this.world.tileWidth >> 1)) << 5),
								((this.spawnTable[i][3] + this.world.tileHeight - actor.shape.boxY(0) - actor.shape.boxHeight(0)) << 5));
						switch (actor.kind) {
						case 12:
							// Kind 12 is bottom-aligned by its drawn height (offsetY and
							// getHeight) rather than by collision box 0.
							actor.setPosition(((this.spawnTable[i][2] + (this.world.tileWidth >> 1)) << 5),
									((this.spawnTable[i][3] + this.world.tileHeight - actor.offsetY - actor.getHeight()) << 5));
							break;
						case 5:
						case 3:
							// The patrol bound becomes variant tiles. Variant 2 with 16-pixel
							// tiles gives 32 pixels; at speed 96, code 4 turns on the 11th tick,
							// when vars[5] reaches 1056, at least 32 << 5 = 1024.
							actor.vars[4] = actor.variant * this.world.tileWidth;
							break;
						}
						break;
					}
					layer = 2;
				} else if (actor.params[0] == 0) {
					if (this.spawnTable[i][1] == 3) {
						actor.turn(2);
					}
					actor.setPosition(((this.spawnTable[i][2] + (this.world.tileWidth >> 1)) << 5),
							((this.spawnTable[i][3] + this.world.tileWidth - actor.shape.boxY(0) - actor.shape.boxHeight(0)) << 5));
					layer = 0;
				} else {
					actor.vars[0] = 3;
					actor.setPosition(((this.spawnTable[i][2] + (this.world.tileWidth >> 1)) << 5),
							((this.spawnTable[i][3] + this.world.tileWidth - actor.shape.boxY(0) - actor.shape.boxHeight(0)) << 5));
					layer = 1;
				}
				// Layer numbers here are World list indexes, matching the lists that the update
				// methods read.
				this.world.place(layer, actor);
			}
		}
	}

	/**
	 * the player game update
	 */
	private final void playerMovement() {
		this.movePlayer();
	}

	/**
	 * moves the player and accept controls
	 */
	private final void movePlayer() {
		// visible
		this.player.visible = true;

		// Counts down the 30 invincibility ticks set when hurt, clamped at 0. While the count is
		// above 0 the player is hidden on odd ticks, which makes it blink.
		this.player.behaviour[2]--;

		// blink while the invincibility counter runs
		if (this.player.behaviour[2] < 0) {
			this.player.behaviour[2] = 0;
		} else if (this.player.behaviour[2] > 0) {
			if (this.ticks % 2 == 1) {
				this.player.visible = false;
			}
		}

		// fell below the floor
		if (!this.hasPlayerFlags(2048)) {
			// Dropping past floorY while alive sets status bit 8, which makes the dead state
			// launch at -768 instead of -384, and then kills the player.
			if (this.fellBelowFloor()) {
				this.addStatusFlag(8);
				this.setPlayerState(2048);
			}
		}
		// gravity
		this.player.speedY += 64;

		// read keys
		this.readPlayerInput();

		// Bottom of box 0 before moving. reactToCollision allows a stomp only if this was at or
		// above the top of the other actor's box.
		this.player.vars[3] = this.player.y + this.player.shape.boxY(0) + this.player.shape.boxHeight(0);

		// keep the player inside the camera range
		this.player.speedX += this.horizontalCorrection(this.player);
		// ySpeed holds the speed the player moved with; the check below uses it rather than speedY
		// as it stands after the sweep.
		int ySpeed = this.player.speedY;
		// move
		final int sweep = this.world.sweep(this.player, 1, false);

		boolean kicked = false;

		// A dead player neither collects tiles nor kicks.
		if (!this.hasPlayerFlags(2048)) {
			// collect tiles and kick blocks
			this.collectTiles();
			kicked = this.kickBlocks();
		}

		// A kick or sweep bit 0x80 turns an upward speed into the same speed downward and any
		// other speed into 0: -300 becomes 300.
		if (kicked || (sweep & 0x80) != 0) {
			this.player.speedY = ySpeed < 0 ? -ySpeed : 0;
		}

		// state machine
		this.applyPlayerState(sweep, kicked);

		// reset state when stopped
		if (this.hasPlayerFlags(12) && this.player.speedX == 0) {
			// hasPlayerFlags(12) matches states 4 and 8; once the player stops in either, it
			// stands.
			this.setPlayerState(1);
		}
	}

	/**
	 * input for player
	 */
	private final void readPlayerInput() {
		// Every block tests vars[1], the allowed mask of the current state, so one key acts
		// differently by state. Mask 262176 jumps where 16 is allowed (states 1, 4 and 8) and
		// otherwise enters state 128 where 4096 is allowed (states 16, 32 and 64).
		if (Input.held(4110) && this.isAllowed(16)) {
			this.setPlayerState(16);
		}
		if (Input.pressed(262176)) {
			if (this.isAllowed(16)) {
				this.setPlayerState(16);
			} else if (this.isAllowed(4096)) {
				this.setPlayerState(128);
			}
		}
		// After the switch to state 2, its mask 1280 contains 1024, so status bit 2 is always
		// swapped for bit 4 here.
		if (Input.pressed(9088)) {
			if (this.isAllowed(128)) {
				this.setPlayerState(2);

				if (this.isAllowed(1024)) {
					this.clearStatusFlag(2);
					this.addStatusFlag(4);
				}
			} else if (this.isAllowed(4096)) {
				this.setPlayerState(128);
			}
		}
		// Releasing leaves state 2, whose mask has 256, for standing or walking depending on
		// speed.
		if (Input.released(9088) && this.isAllowed(256)) {
			this.setPlayerState(this.player.speedX == 0 ? 1 : 4);
		}
		// move left
		if (Input.held(16402)) {
			// Holding toward the facing side accelerates. With 512 allowed (states 4 and 8), speed
			// grows by X_SPEED while its magnitude is below 320; otherwise it jumps straight to
			// MIN_SPEED.
			if (this.player.facing == 2) {
				if (this.isAllowed(4)) {
					this.clearStatusFlag(4);
					this.addStatusFlag(2);
					// increase run speed
					if (this.isAllowed(512)) {
						if (Math.abs(this.player.speedX) < 320) {
							this.player.speedX -= GameScreen.X_SPEED;
						}
					} else {
						this.player.speedX = -MIN_SPEED;
					}

					if (!this.hasPlayerFlags(4)) {
						this.setPlayerState(4);
					}
				}
			} else {
				// Holding against the facing side brakes (state 8) where 2048 is allowed, as in
				// walking, and turns around where 1 is allowed, as in standing.
				if (this.isAllowed(2048)) {
					this.setPlayerState(8);
				}
				// turn 180
				if (this.isAllowed(1)) {
					this.player.turn(2);
				}
			}
			// Mask 32, allowed in states 16, 32 and 64, gives air control: the same acceleration
			// without the facing test.
			if (this.isAllowed(32)) {
				if (this.player.speedX == 0) {
					this.player.speedX = -MIN_SPEED;
				} else if (Math.abs(this.player.speedX) < 320) {
					this.player.speedX -= GameScreen.X_SPEED;
				}
			}
		} else if (Input.held(32840)) {
			// move right
			if (this.player.facing == 0) {
				if (this.isAllowed(4)) {
					this.clearStatusFlag(4);
					this.addStatusFlag(2);

					// increase run speed
					if (this.isAllowed(512)) {
						if (Math.abs(this.player.speedX) < 320) {
							this.player.speedX += GameScreen.X_SPEED;
						}
					} else {
						this.player.speedX = MIN_SPEED;
					}

					if (!this.hasPlayerFlags(4)) {
						this.setPlayerState(4);
					}
				}
			} else {
				if (this.isAllowed(2048)) {
					this.setPlayerState(8);
				}
				// turn 180
				if (this.isAllowed(1)) {
					this.player.turn(2);
				}
			}
			if (this.isAllowed(32)) {
				if (this.player.speedX == 0) {
					this.player.speedX = MIN_SPEED;
				} else if (Math.abs(this.player.speedX) < 320) {
					this.player.speedX += GameScreen.X_SPEED;
				}
			}
		} else if (this.isAllowed(1024)) {
			// With no direction held, states whose mask has 1024 (2 and 4) swap status bit 2 for
			// 4, and applyPlayerState then slows them down.
			this.clearStatusFlag(2);
			this.addStatusFlag(4);
		}
	}

	private final void applyPlayerState(final int sweep, final boolean kicked) {
		// Runs the per-tick rule of the state in vars[0]. Several states hand over to falling (32)
		// as soon as speedY turns positive.
		switch (this.player.vars[0]) {
		// standing
		case 1:
			this.player.speedX = 0;
			this.player.integrate();
			if (this.player.speedY > 0) {
				this.setPlayerState(32);
			}
			break;
		case 2:
			this.player.integrate();
			if (this.hasStatusFlag(4)) {
				// Slows by X_SPEED per tick and snaps to 0 once within one step.
				if (Math.abs(this.player.speedX) <= X_SPEED) {
					this.player.speedX = 0;
					return;
				}
				// decrease speed down to 0
				if (this.player.facing == 2) {
					this.player.speedX += GameScreen.X_SPEED;
				} else {
					this.player.speedX -= GameScreen.X_SPEED;
				}
			}
			if (this.player.speedY > 0) {
				this.setPlayerState(32);
			}
			break;
		// walking
		case 4: {
			// Taken before integrate, so the animation choice below uses this tick's starting
			// speed.
			final int groundSpeed = Math.abs(this.player.speedX);
			this.player.integrate();
			if (this.hasStatusFlag(4)) {
				if (Math.abs(this.player.speedX) <= X_SPEED) {
					// set state to standing
					this.player.speedX = 0;
					this.setPlayerState(1);
					return;
				}
				// decrease speed down to 0
				if (this.player.facing == 2) {
					this.player.speedX += GameScreen.X_SPEED;
				} else {
					this.player.speedX -= GameScreen.X_SPEED;
				}
			}

			// pick the walk animation by speed, keeping the relative frame
			if (groundSpeed != 320) {
				// Picks animation 1 + i for the largest i with groundSpeed above 106 * i: 250
				// gives 3, 150 gives 2 and 50 gives 1, while 0 matches none and keeps the current
				// animation. Exactly 320, the cap, uses animation 4.
				for (int i = 2; i >= 0; i--) {
					if (groundSpeed > 106 * i) {
						if ((1 + i) != this.player.animation) {
							// Keeps relative progress between animations of different length:
							// frame 3 of 8 moved into a 4-frame animation gives (4 * 4) / 8 - 1 =
							// 1. The max keeps frame 0 from mapping to -1.
							final int j = Math.max(0, ((this.player.frame + 1) * this.player.animations[1 + i].length)
									/ this.player.animations[this.player.animation].length - 1);
							this.player.setAnimation(1 + i, j);
						}
						break;
					}
				}
			} else if (4 != this.player.animation) {
				final int j = Math.max(0, ((this.player.frame + 1) * this.player.animations[4].length)
						/ this.player.animations[this.player.animation].length - 1);

				this.player.setAnimation(4, j);
			}

			if (this.player.speedY > 0) {
				this.setPlayerState(32);
			}
			break;
		}
		// braking
		case 8:
			// Braking removes BRAKE_STEP per tick, twice the walking deceleration, and stops once at
			// most one step remains.
			if (Math.abs(this.player.speedX) <= BRAKE_STEP) {
				this.player.speedX = 0;
				// set state to standing
				this.setPlayerState(1);
				return;
			}
			// decrease speed down to 0
			if (this.player.facing == 2) {
				this.player.speedX += GameScreen.BRAKE_STEP;
			} else {
				this.player.speedX -= GameScreen.BRAKE_STEP;
			}
			if (this.player.speedY > 0) {
				this.setPlayerState(32);
			}
			break;
		// jumping
		case 16:
			this.player.advanceFrame();
			if (this.player.speedY >= 0) {
				this.setPlayerState(32);
			}
			break;
		// falling
		case 32:
			this.player.advanceFrame();
			// Sweep bit 2 ends the fall: the player stands if it has no horizontal speed, and
			// otherwise turns to match the speed's sign and walks.
			if ((sweep & 2) != 0) {
				if (this.player.speedX == 0) {
					this.setPlayerState(1);
					return;
				}
				if ((this.player.speedX > 0 && this.player.facing == 2) || (this.player.speedX < 0 && this.player.facing == 0)) {
					this.player.turn(2);
				}
				this.setPlayerState(4);
			}
			break;
		// bouncing off an enemy
		case 64:
			this.player.advanceFrame();
			if (this.player.speedY >= 0) {
				this.setPlayerState(32);
			}
			break;
		case 128:
			// Setting speedY to -64 after the sweep means the next tick's +64 gravity brings it to
			// 0 before the sweep, so the player hangs in place until the animation ends. It then
			// drops in state 256.
			if (this.player.advanceFrame()) {
				this.setPlayerState(256);
				return;
			}
			this.player.speedX = 0;
			this.player.speedY = -64;
			break;
		// dropping down
		case 256:
			// Until the sweep reports bit 2 or a kick lands, the drop gains 192 per tick on top of
			// gravity. Adding stops once speedY reaches the box height in fixed units, 768 for a
			// 24-pixel box.
			if (((sweep & 2) == 0) && !kicked) {
				this.player.speedX = 0;
				if (this.player.speedY < (this.player.shape.boxHeight(0) << 5)) {
					this.player.speedY += 192;
				}
				break;
			}
			// Landing without a kick spawns effect 17 at the feet and starts the landing shake. A
			// kick instead bounces at -384 and stays in this state.
			if (!kicked) {
				// spawn dust
				this.spawnAt(this.player.x + this.player.shape.boxX(0), this.player.y
						+ this.player.shape.boxY(0) + this.player.shape.boxHeight(0), 17);
				this.setPlayerState(512);
				return;
			}
			// bounce up
			this.player.speedY = -384;
			break;
		// landing shake
		case 512: {
			// The shake shrinks over the animation and applies only on even frames: with 4 frames,
			// frame 0 gives 8 pixels, frame 2 gives 4, and odd frames give 0.
			final int shake = (8 * (this.player.animations[this.player.animation].length - this.player.frame))
					/ this.player.animations[this.player.animation].length;
			final int shakeY = (this.player.frame % 2) == 0 ? shake : 0;
			this.camera.setOrigin(Display.originX, Display.originY + this.scoreStrip.frameHeight(0) + shakeY);

			if (this.player.advanceFrame()) {
				this.camera.setOrigin(Display.originX, Display.originY + this.scoreStrip.frameHeight(0));
				this.setPlayerState(1);
			}
			break;
		}
		// hurt
		case 1024:
			// Counts 10 down to -1, 11 ticks, then restores 10 and falls.
			this.player.behaviour[1]--;
			if (this.player.behaviour[1] < 0) {
				this.player.behaviour[1] = 10;
				this.setPlayerState(32);
			}
			break;
		// dead
		case 2048:
			// Holds for 10 ticks using the same -64 trick as state 128, then launches once. Going
			// to -1 stops any further launch.
			if (this.player.params[1] > 0) {
				this.player.params[1]--;
				this.player.speedY = -64;
			} else if (this.player.params[1] == 0) {
				this.player.params[1]--;
				if (this.hasStatusFlag(8)) {
					this.player.speedY = -768;
					this.clearStatusFlag(8);
				} else {
					this.player.speedY = -384;
				}
			}
			// Once the body passes floorY, one energy is spent. Below 0 the game-over screen
			// (state 3) shows; otherwise Input.setLevel(0) is called.
			if (this.fellBelowFloor()) {
				GameScreen.energy--;
				if (GameScreen.energy < 0) {
					this.state = 3;
					return;
				}
				Input.setLevel(0);
			}
			break;
		}
	}

	/**
	 * switches the player state and sets its flags and animation
	 */
	private final void setPlayerState(final int newState) {
		// Each state sets vars[1] to its allowed mask and adjusts status bit 1, which is set in
		// states 16 to 256, 1024 and 2048 and cleared in the others. Most states then restart an
		// animation at frame 0.
		this.player.vars[0] = newState;
		int animation;
		switch (newState) {
		case 1:
			this.clearStatusFlag(71);
			// vars[1] holds the actions allowed in the new state, tested by isAllowed. 149 is
			// 128 | 16 | 4 | 1.
			this.setAllowed(149);
			this.player.speedX = 0;
			animation = 0;
			break;
		case 2:
			this.clearStatusFlag(71);
			this.setAllowed(1280);
			animation = 6;
			break;
		case 4:
			this.clearStatusFlag(1);
			this.setAllowed(3798);
			// Walking returns early through switchAnimation(1) instead of restarting an animation
			// at frame 0.
			this.player.switchAnimation(1);
			return;
		case 8:
			this.clearStatusFlag(1);
			this.setAllowed(726);
			animation = 5;
			break;
		case 16:
			this.addStatusFlag(1);
			this.setAllowed(4200);
			// Jump speed grows with run speed: speed 0 gives -512, 160 gives -544, and the 320 cap
			// gives -(64 + 512) = -576.
			this.player.speedY = -(Math.abs(this.player.speedX) * 64 / 320 + 512);
			animation = 7;
			break;
		case 32:
			this.addStatusFlag(1);
			this.setAllowed(4192);
			animation = 8;
			break;
		case 64:
			this.addStatusFlag(1);
			this.setAllowed(4200);
			this.player.speedY = -384;
			animation = 9;
			break;
		case 128:
			this.addStatusFlag(1);
			this.setAllowed(64);
			this.player.speedX = 0;
			this.player.speedY = 0;
			animation = 10;
			break;
		case 256:
			this.addStatusFlag(1);
			this.setAllowed(72);
			this.player.speedX = 0;
			this.player.speedY = 0;
			animation = 11;
			break;
		case 512:
			this.clearStatusFlag(1);
			this.setAllowed(64);
			this.player.speedX = 0;
			this.player.speedY = 0;
			animation = 12;
			break;
		case 1024:
			// Hurt and dead restore the camera origin, so an interrupted landing shake does not
			// leave the view offset.
			this.camera.setOrigin(Display.originX, Display.originY + this.scoreStrip.frameHeight(0));
			// 30 ticks of invincibility, counted down by movePlayer.
			this.player.behaviour[2] = 30;
			this.addStatusFlag(1);
			this.setAllowed(0);
			// params[0] comes from reactToCollision and pushes the player away from the hit: 0
			// gives -128.
			this.player.speedX = this.player.params[0] == 0 ? -128 : 128;
			this.player.speedY = -384;
			animation = 13;
			break;
		case 2048:
			this.camera.setOrigin(Display.originX, Display.originY + this.scoreStrip.frameHeight(0));
			this.addStatusFlag(1);
			this.setAllowed(0);
			this.player.speedX = 0;
			this.player.speedY = 0;
			// Lives drop to 0 on death whatever was left, so a fall through the floor empties them
			// too.
			GameScreen.lives = 0;
			this.player.alive = false;
			this.player.active = false;
			animation = 14;
			break;
		default:
			return;
		}
		this.player.setAnimation(animation, 0);
	}

	/**
	 * keeps the actor inside the horizontal camera range
	 * 
	 * @param _z
	 *            the actor reference
	 * @return the speed correction
	 */
	private final int horizontalCorrection(final Actor _z) {
		// check if screen is out of bounds
		if ((_z.fixedX + _z.speedX + (_z.shape.boxX(0) << 5)) < (this.camera.left << 5)) {
			// Compares box 0 after this tick's step with the range from camera.left to camera.left
			// + limit, in fixed units, and returns the speed change that puts the edge on the
			// bound. Example: fixedX 3200, speedX -64, boxX 0, camera.left 100: 3136 < 3200, so it
			// returns 64 and speedX becomes 0.
			return (((this.camera.left - _z.shape.boxX(0)) << 5) - (_z.fixedX + _z.speedX));
		} else if ((_z.fixedX + _z.speedX + ((_z.shape.boxX(0) + _z.shape.boxWidth(0)) << 5)) > ((this.camera.left + this.camera.limit) << 5)) {
			return ((((this.camera.left + this.camera.limit) - _z.shape.boxX(0) - _z.shape.boxWidth(0)) << 5) - (_z.fixedX + _z.speedX));
		}
		return 0;
	}

	/**
	 * checks if the player fell below the floor
	 */
	private final boolean fellBelowFloor() {
		// Tests the position one step back, y minus this tick's speedY in pixels, so the player
		// counts as fallen only once even that is past floorY. It then snaps the player to floorY.
		if ((this.player.speedY > 0) && ((this.player.y + this.player.offsetY - (this.player.speedY >> 5)) > this.world.floorY)) {
			this.player.setPosition(this.player.fixedX, (this.world.floorY - this.player.offsetY) << 5);
			// report true
			return true;
		}
		return false;
	}

	/**
	 * breaks kicked actors and kickable tiles into debris
	 * 
	 * @return whether anything was hit
	 */
	private final boolean kickBlocks() {
		// Only states whose mask contains 8 kick: 16 and 64 (mask 4200) and 256 (mask 72).
		if (this.isAllowed(8)) {
			boolean hit = false;
			final Actor[] lArray = this.world.lists[1];
			// Walks from the end, so removing entry i leaves the lower indexes still to be visited
			// in place.
			for (int i = lArray.length - 1; i >= 0; i--) {
				if (World.touches(this.player, 2, lArray[i], 0, true)) {
					// The block becomes one debris half flying right, and a fresh kind 1 copy
					// becomes the other half flying left. Both move to list 4 with vars[0] 4,
					// where updateEffects applies gravity until they leave the screen.
					lArray[i].setAnimation(1, 0);
					lArray[i].speedX = 128;
					lArray[i].speedY = -384;
					lArray[i].layer = 14;
					lArray[i].vars[0] = 4;
					// get actor copy from list
					final Actor n = this.actors[1].copy();
					n.setAnimation(1, 0);
					n.turn(2);
					n.setPosition(lArray[i].fixedX, lArray[i].fixedY);
					n.speedX = -128;
					n.speedY = -384;
					n.layer = 14;
					n.vars[0] = 4;
					this.world.place(4, lArray[i]);
					this.world.place(4, n);
					this.world.removeAt(1, i);
					hit = true;
				}
			}

			// check kick collision
			for (int i = 0; (i - 1) * this.world.tileWidth < this.player.shape.boxWidth(2) - 1; i++) {
				for (int j = 0; j < this.player.shape.boxHeight(2); j++) {
					int aX0 = this.player.x + this.player.shape.boxX(2) + (i * this.world.tileWidth);
					if (i * this.world.tileWidth > (this.player.shape.boxWidth(2) - 1)) {
						aX0 = this.player.x + this.player.shape.boxX(2) + this.player.shape.boxWidth(2) - 1;
					}
					final int aY0 = this.player.y + this.player.shape.boxY(2) + j;
					// A tile id of 3 is cleared and split into two debris halves at that tile.
					switch (this.tileIdAt(aX0, aY0)) {
					case 3: {// kickable
						final int dX = (aX0 / this.world.tileWidth);
						final int dY = (aY0 / this.world.tileHeight);
						this.world.setTile(-1, dX, dY);
						// get actor copy from list
						Actor n = this.actors[1].copy();
						n.setAnimation(1, 0);
						n.setPosition((dX * this.world.tileWidth + (this.world.tileWidth >> 1)) << 5,
								(dY * this.world.tileHeight + this.world.tileHeight - n.shape.boxY(0) - n.shape.boxHeight(0)) << 5);
						n.speedX = 128;
						n.speedY = -384;
						n.layer = 14;
						n.vars[0] = 4;
						this.world.place(4, n);
						n = this.actors[1].copy();
						n.setAnimation(1, 0);
						n.turn(2);
						n.setPosition((dX * this.world.tileWidth + (this.world.tileWidth >> 1)) << 5,
								(dY * this.world.tileHeight + this.world.tileHeight - n.shape.boxY(0) - n.shape.boxHeight(0)) << 5);
						n.speedX = -128;
						n.speedY = -384;
						n.layer = 14;
						n.vars[0] = 4;
						this.world.place(4, n);
						hit = true;
						break;
					}
					}
				}
			}
			return hit;
		}
		return false;
	}

	/**
	 * Uses the same sampling as kickBlocks, but over box 0 and in tile-sized steps on both axes,
	 * clamping the last sample to the box's far edge.
	 */
	private final void collectTiles() {
		// collectible
		for (int i = 0; (i - 1) * this.world.tileWidth < this.player.shape.boxWidth(0) - 1; i++) {
			int aX0 = this.player.x + this.player.shape.boxX(0) + (i * this.world.tileWidth);
			if (i * this.world.tileWidth > (this.player.shape.boxWidth(0) - 1)) {
				aX0 = this.player.x + this.player.shape.boxX(0) + this.player.shape.boxWidth(0) - 1;
			}
			for (int j = 0; (j - 1) * this.world.tileHeight < this.player.shape.boxHeight(0) - 1; j++) {
				int aY0 = this.player.y + this.player.shape.boxY(0) + (j * this.world.tileHeight);
				if (j * this.world.tileHeight > (this.player.shape.boxHeight(0) - 1)) {
					aY0 = this.player.y + this.player.shape.boxY(0) + this.player.shape.boxHeight(0) - 1;
				}
				final int rX = (aX0 / this.world.tileWidth);
				final int rY = (aY0 / this.world.tileHeight);
				switch (this.tileIdAt(aX0, aY0)) {
				case 4: {
					// remove tile
					this.world.setTile(-1, rX, rY);
					// Each tile 4 scores one point. At 50, one energy is gained (capped at 9),
					// effect 18 appears, and the score wraps: 49 plus one becomes 50 and then 0.
					GameScreen.score++;
					if ((GameScreen.score / 50) != 0) {
						// cap energy
						if (GameScreen.energy < 9) {
							GameScreen.energy++;
						}
						this.spawnAt(this.player.x + this.player.shape.boxX(0), this.player.y + this.player.shape.boxY(0), 18);
						GameScreen.score %= 50;
					}

					// get actor copy from list
					final Actor n = this.actors[2].copy();
					// The kind 2 copy rises from the tile at -320 with vars[0] 1, which
					// updateEffects moves without gravity.
					n.setPosition((rX * this.world.tileWidth + (this.world.tileWidth >> 1)) << 5,
							((rY + 1) * this.world.tileHeight - n.offsetY - n.getHeight()) << 5);
					n.vars[0] = 1;
					n.speedX = 0;
					n.speedY = -320;
					this.world.place(4, n);
					break;
				}
				}
			}
		}
	}

	/**
	 * removes blocks that left the screen
	 */
	private final void updateBlocks() {
		// Blocks leave only by scrolling off or by being kicked; the backwards walk keeps removal
		// from skipping entries.
		final Actor[] blocks = this.world.lists[1];
		for (int i = blocks.length - 1; i >= 0; i--) {
			if (this.isOffScreen(blocks[i])) {
				this.world.removeAt(1, i);
			}
		}
	}

	/**
	 * updates all game visual effects
	 */
	private final void updateEffects() {
		final Actor[] lArray = this.world.lists[4];
		for (int i = lArray.length - 1; i >= 0; i--) {
			// vars[0] picks the motion: 1 moves in a straight line and 4 also adds 64 gravity per
			// tick. Other values stay still until the screen leaves them.
			switch (lArray[i].vars[0]) {
			// just move it
			case 1:
				lArray[i].move();
				break;
			// gravity
			case 4:
				lArray[i].integrate();
				lArray[i].speedY += 64;
				lArray[i].move();
				break;
			}
			if (this.isOffScreen(lArray[i])) {
				this.world.removeAt(4, i);
			}
		}
	}

	/** updates enemies */
	private final void updateEnemies() {
		final Actor[] life = this.world.lists[0];
		for (int i = life.length - 1; i >= 0; i--) {
			if (life[i].kind == 14) {
				life[i].setAnimation(this.player.speedY >= 0 && World.touches(this.player, 3, life[i], 1, false) ? 1 : 0, 0);
			}

			if (life[i].kind == 13 && !this.hasStatusFlag(1) && World.touches(this.player, 0, life[i], 0, false)) {
				this.advanceLevel();
			}

			final byte hit = this.runBehaviour(life[i]);
			// check collision
			if (World.touches(this.player, 0, life[i], 0, true)) {
				final int ownSpeedX = this.player.speedX;
				final int ownSpeedY = this.player.speedY;
				if (life[i].speedX != 0)
					this.player.speedX = life[i].speedX;

				this.player.speedY = 0;
				this.world.sweep(this.player, 1, false);
				this.player.speedX = ownSpeedX;
				this.player.speedY = ownSpeedY;
			}
			if (this.isOffScreen(life[i]) || hit == 1) {
				// params[8] 3 actors are wrapped to just outside the opposite side of the view
				// instead of removed.
				if (life[i].params[8] == 3) {
					if (life[i].x > this.camera.left) {
						life[i].setPosition((this.camera.left - life[i].offsetX - life[i].getWidth()) << 5, life[i].fixedY);
					} else {
						life[i].setPosition(((this.camera.left + this.camera.width) - life[i].offsetX) << 5, life[i].fixedY);
					}
				} else {
					this.world.removeAt(0, i);
				}
			}
		}
	}

	/**
	 * updates hazards
	 */
	private final void updateHazards() {
		final Actor[] l2 = this.world.lists[2];
		for (int i = l2.length - 1; i >= 0; i--) {
			// Top of box 0 before the behaviour moves the actor, used by reactToCollision's stomp
			// test.
			l2[i].vars[10] = l2[i].y + l2[i].shape.boxY(0);
			final byte hit = this.runBehaviour(l2[i]);
			// A stomped actor (vars[0] 6) can neither hurt the player nor be stomped again.
			if (l2[i].vars[0] != 6) {
				this.reactToCollision(l2[i], true);
			}
			if (hit == 1 || this.isOffScreen(l2[i])) {
				// A params[8] 1 actor is recycled while its right-edge placement x is at most
				// vars[5]. It goes back above the top right, idle in state 0, and waits vars[4]
				// ticks: 30 if it was stomped, 20 otherwise.
				if (l2[i].params[8] == 1
						&& ((this.camera.left + this.camera.width) - l2[i].offsetX - l2[i].getWidth() <= l2[i].vars[5])) {
					l2[i].vars[4] = 6 == l2[i].vars[0] ? 30 : 20;
					l2[i].vars[0] = 0;
					l2[i].speedX = 0;
					l2[i].speedY = 0;
					l2[i].setAnimation(0, 0);
					l2[i].setPosition(((this.camera.left + this.camera.width) - l2[i].offsetX - l2[i].getWidth()) << 5,
							((this.camera.top) - l2[i].offsetY - l2[i].getHeight()) << 5);
				} else if (l2[i].params[8] == 4
						&& this.spawnTable[l2[i].vars[1]][2] + l2[i].offsetX + l2[i].getWidth() >= this.camera.left) {
					// A params[8] 4 actor whose spawn row is not yet scrolled past returns to it.
					// Kind 11 also restarts its wait and stays hidden until code 13 shows it
					// again.
					l2[i].speedX = 0;
					l2[i].speedY = 0;
					if (l2[i].kind == 11) {
						l2[i].vars[5] = 0;
						l2[i].visible = false;
						l2[i].active = false;
						l2[i].setPosition((this.spawnTable[l2[i].vars[1]][2]) << 5, (this.spawnTable[l2[i].vars[1]][3]
								+ this.world.tileWidth - l2[i].shape.boxY(0) - l2[i].shape.boxHeight(0)) << 5);
					} else {
						l2[i].setPosition((this.spawnTable[l2[i].vars[1]][2]) << 5, (this.spawnTable[l2[i].vars[1]][3]
								+ this.world.tileWidth - l2[i].shape.boxY(0) - l2[i].shape.boxHeight(0)) << 5);
					}
				} else {
					this.world.removeAt(2, i);
				}
			}
		}
	}

	private final void reactToCollision(final Actor _a, final boolean byPosition) {
		// check player collision
		if (World.touches(this.player, 0, _a, 0, false)) {
			// A stomp needs a stompable actor, mask 64 allowed (states 16, 32, 64, 128 and 256),
			// and the player's bottom before moving at or above the actor's top. The player is
			// then set standing on the actor.
			if ((_a.params[4] != 2) && (this.isAllowed(64)) && (this.player.vars[3] <= _a.vars[10])) {
				this.player.setPosition(this.player.fixedX, (_a.y + _a.shape.boxY(0) - this.player.shape.boxY(0)
						- this.player.shape.boxHeight(0)) << 5);
				// Dropping down (state 256) rebounds without leaving its state; any other state
				// bounces in state 64.
				if (this.hasPlayerFlags(256)) {
					this.player.speedY = -384;
				} else {
					this.setPlayerState(64); // bounce off the head
				}
				// deactivate this actor
				_a.vars[0] = 6;
				// Slot 6 of every 7-slot behaviour template holds 100, so the stomped actor drops
				// out under gravity.
				_a.speedY = -(512 >> 1);
				_a.setAnimation(1, 0);

				// Effect 16 appears at the player's feet.
				this.spawnAt(this.player.x + this.player.shape.boxX(0), this.player.y + this.player.shape.boxY(0)
						+ this.player.shape.boxHeight(0), 16);
				// no damage
				return;
			}
			// remember which side the hit came from
			if (byPosition) {
				// 0 when the player is left of the actor, so the hurt state pushes it further
				// left.
				if (this.player.x < _a.x) {
					this.player.params[0] = 0;
				} else {
					this.player.params[0] = 1;
				}
			} else {
				if (this.player.facing == 0) {
					this.player.params[0] = 0;
				} else {
					this.player.params[0] = 1;
				}
			}
			this.loseLife();
		}
	}

	private final void loseLife() {
		// No damage while invincible or already hurt or dead (states 1024 and 2048, mask 3072).
		// One remaining life becomes 0 and kills.
		if ((this.player.behaviour[2] == 0) && !this.hasPlayerFlags(3072)) {
			GameScreen.lives--;
			if (GameScreen.lives > 0) {
				this.setPlayerState(1024);
			} else {
				this.setPlayerState(2048);
			}
		}
	}

	/**
	 * perform enemy intelligence
	 */
	private final byte runBehaviour(final Actor _z) {
		// An idle actor that is at least partly in view is triggered when the horizontal distance
		// is within vars[6] and the vertical one within vars[7] (actor below the player) or
		// vars[8] (actor above).
		if (_z.vars[0] == 0 && !this.isOutsideView(_z)) {
			if (Math.abs(this.player.x - _z.x) <= _z.vars[6]) {
				if (_z.y > this.player.y) {
					if (Math.abs(_z.y - this.player.y) <= _z.vars[7]) {
						this.startAction(_z);
						_z.vars[0] = 1;
					}
				} else {
					if (Math.abs(_z.y - this.player.y) <= _z.vars[8]) {
						this.startAction(_z);
						_z.vars[0] = 1;
					}
				}
			}
		}
		// change the state
		switch (_z.behaviour[_z.vars[0]]) {
		// Codes that break reach the move() after the switch; the others return after doing their
		// own movement.
		case 100:
			// apply gravity and move
			_z.speedX = 0;
			_z.speedY += 64;
			// When it is falling again on frame 0, the actor shows animation 1 from frame 1.
			if (_z.frame == 0 && _z.speedY >= 0) {
				_z.setAnimation(1, 1);
			}
			break;
		// non-repeating animations
		case 71:
		// Play an animation once, then return the actor to state 0.
		case 72:
			if (_z.advanceFrame()) {
				_z.setAnimation(0, 0);
				_z.vars[0] = 0;
			}
			return 0;
		case 0:
			_z.integrate();
			// turn around
			this.turnToPlayer(_z);
			return 0;
		case 1:
			_z.integrate();
			return 0;
		case 7: {
			// Waits vars[4] ticks parked hidden above the top right of the view. It then shows,
			// lowers at vars[3] while not wholly inside the view, and moves to state 2 when its
			// animation ends.
			if (_z.vars[4] > 0) {
				_z.vars[4]--;
				_z.setPosition(((this.camera.left + this.camera.width) - _z.offsetX - _z.getWidth()) << 5, ((this.camera.top)
						- _z.offsetY - _z.getHeight())
						<< 5);
				_z.visible = false;
				_z.active = false;
				return 0;
			}
			_z.visible = true;
			_z.active = true;
			if (!this.isInsideView(_z)) {
				_z.speedX = 0;
				_z.speedY = _z.vars[3];
				_z.move();
			}
			if (_z.advanceFrame()) {
				_z.vars[0] = 2;
				_z.setAnimation(2, 0);
			}
			return 0;
		}
		case 6:
			// Same parking wait as code 7. After it, the actor descends at vars[3] every tick and
			// keeps facing the player.
			if (_z.vars[4] > 0) {
				_z.vars[4]--;
				_z.setPosition(((this.camera.left + this.camera.width) - _z.offsetX - _z.getWidth()) << 5, ((this.camera.top)
						- _z.offsetY - _z.getHeight())
						<< 5);
				_z.visible = false;
				_z.active = false;
			} else {
				_z.visible = true;
				_z.active = true;
				_z.integrate();
				_z.speedX = 0;
				_z.speedY = _z.vars[3];
				_z.move();
			}
			// turn around
			this.turnToPlayer(_z);
			return 0;
		case 13:
			// Counts vars[5] up to vars[4] before showing the actor and adding gravity; kind 11's
			// 10 makes that 10 ticks.
			if (_z.vars[5] < _z.vars[4]) {
				_z.vars[5]++;
				return 0;
			}
			_z.active = true;
			_z.visible = true;
			_z.speedY += 64;
			break;
		case 3:
			_z.integrate();
			// Walks at vars[2] in the facing direction through moveActor, which adds gravity and
			// handles walls and ledges.
			_z.speedX = _z.facing == 0 ? _z.vars[2] : -_z.vars[2];
			this.moveActor(_z);
			return 0;
		case 5:
			_z.integrate();
			_z.speedX = _z.facing == 0 ? _z.vars[2] : -_z.vars[2];
			_z.speedY = 0;
			break;
		case 4:
			_z.integrate();
			_z.speedX = _z.facing == 0 ? _z.vars[2] : -_z.vars[2];

			this.moveActor(_z);

			// turn around after walking the bound
			_z.vars[5] += _z.vars[2];
			// moveActor also zeroes vars[5] on each wall turn, so the patrol distance restarts
			// from any turn.
			if (_z.vars[5] >= (_z.vars[4] << 5)) {
				_z.vars[5] = 0;
				_z.turn(2);
			}
			return 0;
		case 14:
			// When the animation ends, a kind 8 copy is turned to the shooter's facing and the
			// shooter goes to state 2.
			if (_z.advanceFrame()) {
				_z.vars[0] = 2;

				final Actor n = this.actors[8].copy();

				if (n.facing != _z.facing) {
					n.turn(2);
				}
				if (n.facing == 0) {
					// The projectile starts 25 pixels ahead on the facing side at the shooter's
					// height. It goes into list 5, where updatePickups runs it and lets it hurt
					// the player.
					n.setPosition((_z.x + 25) << 5, _z.fixedY);
				} else {
					n.setPosition((_z.x - 25) << 5, _z.fixedY);
				}
				this.world.place(5, n);
				_z.setAnimation(0, 0);
			}
			return 0;
		case 8:
			_z.integrate();
			// check movement of actor
			if ((this.world.sweep(_z, 1, false) & 2) != 0) {
				_z.speedY = -_z.vars[3];
				_z.setAnimation(2, 0);
			}
			_z.speedY += 64;
			return 0;
		default:
			return 0;
		}
		_z.move();
		return 0;
	}

	/**
	 * Purpose : moves and checks the actor
	 * 
	 * @param _z
	 */
	private final int moveActor(final Actor _z) {
		// check for frontal collision
		if (_z.behaviour[3] == 81) {
			// Wall code 81 probes two points, half a tile above and below the anchor, just past
			// the leading box edge plus this tick's step. It breaks a tile 3 found there into two
			// debris halves.
			final int temp[] = new int[] { _z.y + (this.world.tileHeight >> 1), _z.y - (this.world.tileHeight >> 1) };

			final int xSensor = (_z.facing == 0 ? GameScreen.rightEdgeOf(_z) : GameScreen.leftEdgeOf(_z)) + (_z.speedX >> 5);

			for (int i = 0; i < temp.length; i++) {
				final int dX2 = xSensor / this.world.tileWidth;
				final int dY2 = temp[i] / this.world.tileHeight;
				if (this.tileIdAt(xSensor, temp[i]) == 3) {// kickable
					this.world.setTile(-1, dX2, dY2);

					Actor n = this.actors[1].copy();
					n.setAnimation(1, 0);
					n.setPosition((dX2 * this.world.tileWidth + (this.world.tileWidth >> 1)) << 5,
							(dY2 * this.world.tileHeight + this.world.tileHeight - n.shape.boxY(0) - n.shape.boxHeight(0)) << 5);
					n.speedX = 128;
					n.speedY = -384;
					n.layer = 14;
					n.vars[0] = 4;
					this.world.place(4, n);

					n = this.actors[1].copy();
					n.setAnimation(1, 0);
					n.turn(2);
					n.setPosition((dX2 * this.world.tileWidth + (this.world.tileWidth >> 1)) << 5,
							(dY2 * this.world.tileHeight + this.world.tileHeight - n.shape.boxY(0) - n.shape.boxHeight(0)) << 5);
					n.speedX = -128;
					n.speedY = -384;
					n.layer = 14;
					n.vars[0] = 4;
					this.world.place(4, n);
				}
			}

			// probe one step ahead
			_z.sweepX(_z.speedX, 0);

			// The first sweepX stepped the actor ahead; kind 1 blocks it now touches break like
			// kicked blocks, and the second sweepX steps it back before the real move.
			final Actor[] lArray = this.world.lists[1];
			for (int i = lArray.length - 1; i >= 0; i--) {
				if (lArray[i].kind == 1) {
					if (World.touches(_z, 0, lArray[i], 0, false)) {
						lArray[i].setAnimation(1, 0);
						lArray[i].speedX = 128;
						lArray[i].speedY = -384;
						lArray[i].layer = 14;
						lArray[i].vars[0] = 4;
						// get actor copy from list
						final Actor n = this.actors[1].copy();
						n.setAnimation(1, 0);
						n.turn(2);
						n.setPosition(lArray[i].fixedX, lArray[i].fixedY);
						n.speedX = -128;
						n.speedY = -384;
						n.layer = 14;
						n.vars[0] = 4;
						this.world.place(4, lArray[i]);
						this.world.place(4, n);
						this.world.removeAt(1, i);
					}
				}
			}

			_z.sweepX(-_z.speedX, 0);
		}
		// Gravity and then the real sweep. The returned flags drive the reactions below and are
		// passed back to the caller.
		_z.speedY += 64;
		final int flags = this.world.sweep(_z, 1, false);

		// collision
		if ((flags & 0xc) != 0) {
			// Sweep bits 4 or 8: codes 80 and 81 turn and restart the patrol distance. Code 82
			// hops on landing, keeping x in vars[9], and turns only when it is falling at that
			// same x, that is when the hop gained nothing.
			switch (_z.behaviour[3]) {
			// stop and turn around
			case 80:
			case 81:
				_z.vars[5] = 0;
				_z.turn(2);
				break;
			case 82:
				if (_z.speedY > 0 && _z.x == _z.vars[9]) {
					_z.vars[5] = 0;
					_z.turn(2);
				}
				if ((flags & 2) != 0) {
					_z.speedY = -_z.vars[3];
					_z.vars[9] = _z.x;
				}
				break;
			}
		}

		// check front tile collision
		if ((flags & 2) != 0 && _z.behaviour[4] != 90) {
			// Only when grounded: a tile id of 0 or below, or 4, under box 2, with no block or
			// list 0 actor there, counts as a ledge. Code 91 turns there and code 92 jumps at
			// -vars[3].
			int tile;
			if (((tile = this.tileIdAt(_z.x + _z.shape.boxX(2), _z.y + _z.shape.boxY(2))) <= 0 || (tile == 4))
					&& !this.world.collides(_z, 2, this.world.lists[1], 0, false)
					&& !this.world.collides(_z, 2, this.world.lists[0], 0, false)) {
				switch (_z.behaviour[4]) {
				case 91:
					// stop and turn around
					_z.vars[5] = 0;
					_z.turn(2);
					break;
				case 92:
					_z.speedY = -_z.vars[3];
					break;
				}
			}
		}
		return flags;
	}

	/**
	 * Purpose : turns an actor to look at the player
	 * 
	 * @param _z
	 *            actor
	 */
	private final void turnToPlayer(final Actor _z) {
		// Turns only when the player is on the other side; equal x leaves the actor as it is.
		if (_z.x < this.player.x && _z.facing == 2 || _z.x > this.player.x && _z.facing == 0) {
			_z.turn(2);
		}
	}

	private final void startAction(final Actor e) {
		int animation;
		// Called once when runBehaviour triggers an actor, just before vars[0] becomes 1. Kinds 7,
		// 5 and 4 get animation 2, kind 10 gets 3, and other kinds are left unchanged.
		switch (e.kind) {
		case 7:
			e.setAnimation(2, 0);
			e.speedY = 0;
			return;
		case 5:
			// anim state
			e.setAnimation(2, 0);
			// turn to direction
			this.turnToPlayer(e);
			// Kind 5 speeds up from 96 to 160 once triggered.
			e.vars[2] = 160;
			return;
		case 4:
			animation = 2;
			break;
		case 10:
			animation = 3;
			break;
		default:
			return;
		}
		e.setAnimation(animation, 0);
	}

	private final void updatePickups() {
		final Actor[] list = this.world.lists[5];
		for (int i = list.length - 1; i >= 0; i--) {
			// Runs list 5 like the hazards, but reactToCollision is applied even after a stomp.
			list[i].vars[10] = list[i].y + list[i].shape.boxY(0);
			final byte hit = this.runBehaviour(list[i]);
			this.reactToCollision(list[i], true);
			if (hit == 1 || this.isOffScreen(list[i])) {
				this.world.removeAt(5, i);
			}
			// pop up from block
			else if (hit == 2) {
				// keep
				list[i].layer = 4;
				this.world.place(1, list[i]);
				// extract
				this.world.removeAt(5, i);
			}
		}
	}

	private final void spawnAt(final int x, final int y, final int kind) {
		// x and y are pixels. Effects go to list 6, which updateShortEffects runs.
		final Actor effect = this.actors[kind].copy();
		effect.setPosition(x << 5, y << 5);
		this.world.place(6, effect);
	}

	private final void updateShortEffects() {
		final Actor[] effects = this.world.lists[6];
		for (int i = effects.length - 1; i >= 0; i--) {
			final byte hit = GameScreen.runEffect(effects[i]);
			if (this.isOffScreen(effects[i]) || hit == 1) {
				this.world.removeAt(6, i);
			}
		}
	}

	private final static byte runEffect(Actor _a) {
		boolean out = false;
		switch (_a.kind) {
		// Kind 18 rises at -64, 2 pixels per tick, and kinds 16 and 17 stay put; each returns 1
		// when its animation ends so that updateShortEffects removes it. Other kinds end only by
		// leaving the screen.
		case 18: {
			_a.speedY = -64;
			_a.move();
			if (_a.advanceFrame())
				out = true;
			break;
		}
		case 17: // disappears on animation end
		case 16:
			if (_a.advanceFrame())
				out = true;
			break;
		}
		return (byte) (out ? 1 : 0);
	}

	// helpers

	private final boolean isOffScreen(final Actor c) {
		// 48 pixels of slack on each side horizontally. Vertically, only being wholly above y 0 or
		// starting below floorY counts.
		if (c.x + c.offsetX + c.getWidth() < (this.camera.left - 48) || (c.x + c.offsetX) > (this.camera.left + this.camera.width + 48)
				|| (c.y + c.offsetY + c.getHeight()) < 0 || (c.y + c.offsetY) > this.world.floorY) {
			return true;
		}
		return false;
	}

	private final boolean isOutsideView(final Actor _a) {
		// True only when the drawn rectangle lies wholly outside the view, so runBehaviour
		// triggers actors that are at least partly visible.
		if (_a.x + _a.offsetX + _a.getWidth() < this.camera.left || (_a.x + _a.offsetX) > (this.camera.left + this.camera.width)
				|| (_a.y + _a.offsetY + _a.getHeight()) < this.camera.top || (_a.y + _a.offsetY) > (this.camera.top + this.camera.height)) {
			return true;
		}
		return false;
	}

	private final boolean isInsideView(final Actor _a) {
		// Needs the whole rectangle inside the view; code 7 keeps lowering its actor until this
		// holds.
		if ((_a.x + _a.offsetX) >= this.camera.left && (_a.x + _a.offsetX + _a.getWidth()) <= (this.camera.left + this.camera.width)
				&& (_a.y + _a.offsetY) >= this.camera.top
				&& (_a.y + _a.offsetY + _a.getHeight()) <= (this.camera.top + this.camera.height)) {
			return true;
		}
		return false;
	}

	/* player helpers */
	private final boolean hasPlayerFlags(final int flag) {
		// Tests state bits in vars[0]; a mask of several bits matches any of those states.
		if ((this.player.vars[0] & flag) == 0)
			return false;
		return true;
	}

	private final void setAllowed(final int flags) {
		this.player.vars[1] = flags;
	}

	private final boolean isAllowed(final int flags) {
		if ((this.player.vars[1] & flags) == 0)
			return false;
		return true;
	}

	private final void addStatusFlag(final int flag) {
		this.player.vars[2] = this.player.vars[2] | flag;
	}

	private final void clearStatusFlag(final int flag) {
		this.player.vars[2] = this.player.vars[2] & (~flag);
	}

	private final boolean hasStatusFlag(final int flag) {
		if ((this.player.vars[2] & flag) == 0)
			return false;
		return true;
	}

	private final int tileIdAt(final int x, final int y) {
		// Bounds are checked before dividing because integer division truncates toward zero: x of
		// -5 with 16-pixel tiles would otherwise read column 0.
		if (x < 0 || ((x / this.world.tileWidth) >= this.world.columns) || y < 0 || (y / this.world.tileHeight) >= this.world.rows) {
			// out of bounds (special!)
			return -1;
		}
		return this.world.tileAt(x / this.world.tileWidth, y / this.world.tileHeight);
	}

	private final static int leftEdgeOf(final Actor _a) {
		return _a.x + _a.shape.boxX(0);
	}

	private final static int rightEdgeOf(final Actor _a) {
		// Inclusive right edge: boxX 2 and width 10 at x 100 give 111.
		return _a.x + _a.shape.boxX(0) + _a.shape.boxWidth(0) - 1;
	}

	// paint
	public final void paint(final Graphics g) {
		// Menus replace the world entirely, on a cleared background.
		if (this.state >= 4) {
			Input.clearTo(g, 0xff000000);
			this.drawMenu(g);
		} else {
			this.world.drawWorld(g);

			// Centres the score bar; every HUD item is placed relative to its left edge.
			final int ABS_X = (Display.width - this.scoreStrip.frameWidth(0)) >> 1;
			final int text_y = 1;

			this.scoreStrip.drawFrame(g, 0, Display.originX + ABS_X, Display.originY);

			// draw lives
			for (int i = 1; i <= GameScreen.lives; i++) {
				// One icon per life, 14 pixels apart and starting 62 pixels from the bar's left
				// edge; five lives end at 118.
				this.scoreStrip.drawFrame(g, 1, Display.originX + ABS_X + 48 + (14 * i), Display.originY + 9);
			}

			// draw the score as two digits
			this.digitStrip.draw(g, GameScreen.score / 10, Display.originX + ABS_X + 160,
					Display.originY + text_y, 10, this.scoreStrip.frameHeight(0), 0, 3);
			// collectTiles keeps the score below 50, so a tens digit and a ones digit cover it.
			// Energy reaches -1 just before game over, so the energy digit below is clamped to 0.
			this.digitStrip.draw(g, GameScreen.score % 10, Display.originX + ABS_X + 170,
					Display.originY + text_y, 10, this.scoreStrip.frameHeight(0), 0, 3);

			// draw the energy
			this.digitStrip.draw(g, Math.max(GameScreen.energy, 0), Display.originX + ABS_X + 35,
					Display.originY + text_y, 17, this.scoreStrip.frameHeight(0), 0, 3);

			// draw current level
			this.digitStrip.draw(g, GameScreen.level + 1, Display.originX + ABS_X + 192,
					Display.originY + text_y, 14, this.scoreStrip.frameHeight(0), 0, 3);

			// Pause draws three overlays. Otherwise state 3 shows the game-over image, and
			// menuTitleImage shows while Display.active is set.
			if (this.state == 2) {
				Display.drawImage(g, this.pauseShadeImage, Display.originX, Display.originY, Display.width, Display.height,
						0, 3);
				Display.drawImage(g, this.pauseFrameImage, Display.originX, Display.originY, Display.width, Display.height,
						0, 36);
				Display.drawImage(g, this.pauseTextImage, Display.originX, Display.originY, Display.width, Display.height,
						0, 40);
			} else {
				if (this.state == 3) {
					Display.drawImage(g, this.gameOverImage, Display.originX, Display.originY, Display.width, Display.height,
							0, 3);
				} else if (Display.active) {
					Display.drawImage(g, this.menuTitleImage, Display.originX, Display.originY, Display.width, Display.height,
							0, 40);
				}
			}
		}
	}

	/** draws the menu */
	private void drawMenu(final Graphics g) {
		Display.setFont(8);

		// Two nested frames, with the status height left free at the bottom.
		Display.drawBox(g, Display.originX, Display.originY, Display.width, Display.height - this.statusHeight, 3,
				0xff17337b);
		Display.drawBox(g, Display.originX + 1, Display.originY + 1, Display.width - 2,
				Display.height - 2 - this.statusHeight, 1, 0xffb2e2f6);

		switch (this.state) {
		case 6:
		case 7:
			this.menuTitle.draw(g, Display.originX + ((Display.width - this.menuTitle.width) >> 1), Display.originY
					+ GameScreen.menuMargin);
			// substate % 2 picks the highlighted option, so both menus (0 and 1, 2 and 3) share
			// the same colouring.
			this.menuOption1.textColor = this.substate % 2 == 0 ? 0xff00ffff : 0xffaaaaaa;
			// The options sit one third and two thirds down the space left below the margin and
			// title.
			this.menuOption1.draw(g, Display.originX + ((Display.width - this.menuOption1.width) >> 1), Display.originY
					+ GameScreen.menuMargin + ((Display.height - this.statusHeight - GameScreen.menuMargin - this.menuTitle.height) / 3));
			this.menuOption2.textColor = this.substate % 2 == 1 ? 0xff00ffff : 0xffaaaaaa;
			this.menuOption2
					.draw(g, Display.originX + ((Display.width - this.menuOption2.width) >> 1), Display.originY + GameScreen.menuMargin
							+ (((Display.height - this.statusHeight - GameScreen.menuMargin - this.menuTitle.height) / 3) * 2));
			Display.drawText(g, this.messages[GameScreen.leftLabel], -1, 0, Display.originX, Display.originY,
					Display.width, Display.height, 0, 36);
			Display.drawText(g, this.messages[GameScreen.rightLabel], -1, 0, Display.originX,
					Display.originY, Display.width, Display.height, 0, 40);
			break;
		default:
			// Centred on the area above the status height; the key labels follow by state.
			this.menuTitle.draw(g, Display.originX + ((Display.width - this.menuTitle.width) >> 1), Display.originY
					+ ((Display.height - this.statusHeight - this.menuTitle.height) >> 1));
			switch (this.state) {
			case 4:
			case 5:
				Display.drawText(g, this.messages[nextLabel], -1, 0, Display.originX, Display.originY,
						Display.width, Display.height, 0, 36);
				break;
			case 8:
			case 9:
				Display.drawText(g, this.messages[playLabel], -1, 0, Display.originX, Display.originY, Display.width,
						Display.height, 0, 36);
				break;
			case 10:
				Display.drawText(g, this.messages[retryLabel], -1, 0, Display.originX, Display.originY, Display.width,
						Display.height, 0, 36);
				Display.drawText(g, this.messages[leaveLabel], -1, 0, Display.originX, Display.originY, Display.width,
						Display.height, 0, 40);
				break;
			case 11:
				Display.drawText(g, this.messages[leftLabel], -1, 0, Display.originX, Display.originY, Display.width,
						Display.height, 0, 36);
				Display.drawText(g, this.messages[rightLabel], -1, 0, Display.originX, Display.originY, Display.width,
						Display.height, 0, 40);
				break;
			}
			break;
		}
	}

	/**
	 * advances the level
	 */
	private final void advanceLevel() {
		// Before level 7, if level is not below Input.readBits(3), a menu is shown instead of
		// advancing. Levels 5 and 6, where 7 - level is under 3, show passwordError with the
		// remainder in state 11; lower levels show the unlock menu in state 4.
		if (GameScreen.level < 7 && GameScreen.level >= Input.readBits(3)) {
			int remain;
			if ((remain = 7 - GameScreen.level) < 3) {
				this.state = 11;
				this.menuTitle.setText(this.messages[GameScreen.passwordError] + remain
						+ this.messages[GameScreen.passwordErrorMessage2]);
			} else {
				this.state = 4;
				this.showUnlockMenu();
			}
			return;
		}
		// Otherwise the level advances, wrapping 7 to 0, and lives reset to 5. Slot 2 takes the
		// level and slot 1 is raised to it if lower; then lives, energy and score are stored and
		// committed before Input.setLevel(0).
		GameScreen.level++;
		if (GameScreen.level >= 8) {
			GameScreen.level = 0;
		}
		GameScreen.lives = 5;
		Input.setValue(2, GameScreen.level);
		if (GameScreen.level > Input.readBits(1)) {
			Input.setValue(1, GameScreen.level);
		}
		Input.store(0, GameScreen.lives);
		Input.store(1, GameScreen.energy);
		Input.store(2, GameScreen.score);
		Input.commit();
		// Clearing the spawn point makes the next load start at the level's leftmost type 0 row.
		this.spawnX = -1;
		this.spawnY = -1;
		Input.setLevel(0);
	}

	private final void initMenus() {
		if (this.messages == null) {
			// read the menu texts
			try {
				// Decoded as UTF-8 and split on newlines; the message constants above index into
				// the result. An UnsupportedEncodingException leaves messages null.
				this.messages = Display.split(new String(Display.readBytes("/message.pak", 0), "UTF-8"), '\n');
			} catch (final UnsupportedEncodingException e) {
			}
		}
		// Each box is inset by menuMargin on every side: the screen width less 20, and the height
		// above the status area less 20.
		this.menuTitle = new TextBox(0, Display.width - (GameScreen.menuMargin << 1), Display.height - this.statusHeight
				- (GameScreen.menuMargin << 1), -1, 0, 0, 2);
		this.menuTitle.fillColor = 0xff17337b;
		this.menuTitle.borderColor = 0xffb2e2f6;
		this.menuOption1 = new TextBox(0, Display.width - (GameScreen.menuMargin << 1), Display.height - this.statusHeight
				- (GameScreen.menuMargin << 1), 0xff00ffff, 0, 0, 2);
		this.menuOption2 = new TextBox(0, Display.width - (GameScreen.menuMargin << 1), Display.height - this.statusHeight
				- (GameScreen.menuMargin << 1), 0xff00ffff, 0, 0, 2);
	}

	/**
	 * activates the level unlock menu
	 */
	private final void showUnlockMenu() {
		// Fills the unlock menu's texts; advanceLevel sets state 4 alongside it.
		this.menuTitle.setText(this.messages[GameScreen.unlockMenuTitle]);
		this.menuOption1.setText(this.messages[GameScreen.unlockMenuOption1]);
		this.menuOption2.setText(this.messages[GameScreen.unlockMenuOption2]);
	}

	/**
	 * activates the energy menu
	 */
	private final void showEnergyMenu() {
		// Fills the energy menu's texts; update sets state 5 alongside it.
		this.menuTitle.setText(this.messages[GameScreen.energyMenuTitle]);
		this.menuOption1.setText(this.messages[GameScreen.energyMenuOption1]);
		this.menuOption2.setText(this.messages[GameScreen.energyMenuOption2]);
	}

	public final void hideNotify() {
	}

	public final void showNotify() {
	}

	/**
	 * This is a stable bubble sort on the given column, ascending when asked. Entries with equal x
	 * keep their file order.
	 */
	private static short[][] sortSpawns(short[][] table, final int column, final boolean ascending) {
		short[] temp;
		if (ascending) {
			for (int i = 0; i < table.length - 1; i++) {
				for (int m = 0; m < table.length - i - 1; m++) {
					// The strict comparison never swaps equal keys, which is what keeps rows with
					// the same x in file order. The table is sorted in place and the same array is
					// returned.
					if (table[m][column] > table[m + 1][column]) {
						temp = table[m];
						table[m] = table[m + 1];
						table[m + 1] = temp;
					}
				}
			}
		} else {
			for (int i = 0; i < table.length - 1; i++) {
				for (int m = 0; m < table.length - i - 1; m++) {
					if (table[m][column] < table[m + 1][column]) {
						temp = table[m];
						table[m] = table[m + 1];
						table[m + 1] = temp;
					}
				}
			}
		}
		return table;
	}
}
