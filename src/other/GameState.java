/*
 * Runs the game's single full-screen Canvas. One thread plays a short intro, then loops: it calls
 * updateLogic with the last key code and repaints at a frame time chosen from screenState, while
 * paint draws whatever that same screenState selects. Key and pointer events only record a key
 * code and a bit mask, keyBits, which the loop consumes later. Entering a stage sets state 14, and
 * each loading frame runs one loadStage step before drawing the progress bar. Battles start behind
 * a cell fade that a helper repaint thread keeps drawing while BattleSystem loads, and progress
 * goes to record stores: a two-record slot index plus one store per slot.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The constructor stores itself in instance. Most game state is held in static fields, so the
 * static helpers below work without a reference to the canvas.
 */
public final class GameState extends Canvas implements BoardLayout, ButtonIds, Runnable {
	static GameContext context = new GameContext();
	/**
	 * Holds Task objects. saveGame writes them to record 2 of a slot store, and loadGame clears
	 * the list and rebuilds it from that record in the same order.
	 */
	static Vector pendingTasks = new Vector();
	static Formation saveManager;
	/**
	 * Sprites of the current map. renderScene calls onUpdate on each one every map frame, and each
	 * sprite's layer field decides whether applyMapTriggers, findSkillBar or findActor looks at
	 * it.
	 */
	static Vector sceneSprites = new Vector();
	static boolean soundEnabled = false;
	static Dialog activeDialog;
	static InputState inputState;
	static GameScreen menuScreen;
	/**
	 * sprites is the pool that spawnSprites and findSprite search by kind. spriteList holds only
	 * the entries spawned so far, and releaseSprites and clearSprites free them.
	 */
	static AnimationPlayer[] sprites;
	static Vector spriteList = new Vector();
	static Entries equipData;
	static ItemTable itemData;
	static DataBlock otherData;
	static ItemTable2 skillData;
	static SpriteSheet battleScreen;
	static byte gameFlagA = 0;
	static byte gameFlagB = 0;
	static byte tempFlag;
	static byte lastStage = -1;
	/**
	 * The three bags are created by loadEquipData, loadItemData and loadOtherData with capacities
	 * 98, 21 and 2, so they exist only after the first enterStage call.
	 */
	static Bag equipBag;
	static Bag itemBag;
	static Bag otherBag;
	/**
	 * All three Hero slots exist once initRoles has run. roleCount says how many have joined, yet
	 * saveGame and loadGame always write and read all three.
	 */
	static Hero[] roles = new Hero[3];
	public static final String roleNames[] = {"\u6d2a\u9aa7", "\u97e9\u4e16\u5fe0", "\u6881\u7ea2\u7389"};
	/**
	 * Class id for each role index. It is compared with equipData.flagsB to decide who may use
	 * equipment whose flagsA is 0, and a flagsB of 0 lets every role use it.
	 */
	public static final int roleClassIds[] = {1, 3, 2};
	public static GameWorld gameWorld = new GameWorld();
	public static byte autoFlag = 0;
	public static byte[] shopPotionIds;
	public static byte[] shopWeaponIds;
	public static byte[] shopArmorIds;
	public static UnitRecord[] enemyData;
	/**
	 * Target frame time for the main loop. run sets it again on every iteration from screenState,
	 * so a value written here only lasts one frame.
	 */
	public static int frameDelayMs = 200;
	static AnimationPlayer spriteBuffer[] = new AnimationPlayer[6];
	static byte spriteMode = 0;
	static boolean pickMode;
	public byte advanceFlag;
	public boolean paused = false;
	public boolean canSkip = false;
	public static byte lineCharsMax;
	public static String helpTexts[] = {"",
			"\u65b9\u5411\u952e\u548c2/4/6/8\u952e:\n    \u63a7\u5236\u4e3b\u89d2\u79fb\u52a8\u65b9\u5411\u4ee5\u53ca\u83dc\u5355\u7684\u6eda\u52a8\u3002\n\u5de6\u8f6f\u952e:\n    \u786e\u8ba4\u952e\u3002\u6e38\u620f\u4e2d\u5728\u4e3b\u89d2\u81ea\u7531\u884c\u52a8\u65f6\uff0c\u5f39\u51fa\u6e38\u620f\u7cfb\u7edf\u83dc\u5355\u3002\n\u53f3\u8f6f\u952e:\n    \u8fd4\u56de\u952e\u3002\u6e38\u620f\u91cc\u5728\u4e3b\u89d2\u81ea\u7531\u884c\u52a8\u65f6\uff0c\u5f39\u51fa\u6e38\u620f\u5267\u60c5\u83dc\u5355\u3002\n\u5bfc\u822a\u4e2d\u952e\u548c5\u952e:\n    \u786e\u8ba4\u952e\u3002\u6e38\u620f\u4e2d\u5728\u4e3b\u89d2\u81ea\u7531\u884c\u52a8\u65f6\uff0c\u89e6\u53d1\u5bf9\u8bdd\u5267\u60c5\u3002",
			""};
	public String errorLines[];
	public Image titleImage;
	public Image backgroundImage;
	public boolean showBackground = true;
	public AnimPlayer selectCursor;
	public final byte slideInitial = 125;
	public final byte slideTarget = 105;
	public boolean cursorMoved = false;
	public static boolean slideFirst = true;
	public static byte slideX = 125;
	/**
	 * Per-frame steps for the select-menu slide. They add up to 125, the start value of slideX, so
	 * slideX lands exactly on 0 after ten frames: 125, 116, 106 and so on down to 0.
	 */
	public final byte slideSteps[] = {9, 10, 11, 12, 13, 14, 12, 13, 15, 16};
	public static byte slideIndex;
	public static TileMap tileMaps[];
	/**
	 * Player tile coordinates. A tile is 16 pixels, so these equal TileMap.scrollX and scrollY
	 * shifted right by 4. lastPosX and lastPosY hold the tile last checked by applyMapTriggers,
	 * and setting them to -1 forces the next check.
	 */
	static byte posX = -1;
	static byte posY = -1;
	static byte lastPosX;
	static byte lastPosY;
	static byte playerDir;
	/**
	 * The tile the player acted on, plus an item id, matched by trigger condition kinds 3, 5 and
	 * 6. A value of -1 means none, and every fired trigger resets all three.
	 */
	public static byte hitX;
	public static byte hitY;
	public static byte hitItem;
	public static String stageText;
	public static String stageHint;
	public static String stageNote;
	static byte selA;
	static byte selB;
	static byte selC;
	public static boolean firstRun;
	public static byte subState;
	public static byte roleCount;
	public static byte partySize;
	static byte selD;
	public static short[] shortBuffer = new short[32];
	public static byte resetB;
	public static byte resetC;
	public static byte currentStage;
	public static byte menuSel;
	public static byte lastMenuSel = 0;
	/**
	 * Two hundred bytes saved and loaded with each slot and cleared by startNewGame. Trigger
	 * condition kind 4 indexes this array as (minY << 7) + minX.
	 */
	public static byte[] flags = new byte[200];
	public static byte[] openedBoxes = new byte[32];
	public static byte[] tmpBytesSix = new byte[6];
	static boolean needSetup = true;
	public static int money;
	public static short score;
	public static final short[] fibTable = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584, 4181, 6765, 10946, 17711};
	static int scratchA;
	static int scratchB;
	static boolean forceRedraw = false;
	public byte frameTick;
	public byte progressStep;
	public boolean blinkOn;
	public boolean needRedraw = true;
	public int[] paletteColors = {24490, 34986, 24507, 35003};
	public static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
	public static int fontHeight = smallFont.getHeight();
	public static int layoutWidth = 122;
	public static int layoutHeight = 150;
	public static boolean musicOn;
	public boolean threadStarted;
	public boolean exitRequested;
	public static GameState instance;
	boolean needsInit = true;
	static byte stageIndex;
	boolean newGamePending;
	boolean movePending;
	boolean loadPending;
	byte savedPosX;
	byte savedPosY;
	byte savedDir;
	byte tickBucket = 0;
	static String saveLabel;
	static boolean selectingTarget;
	public static final byte tableA[] = {0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2, 3};
	public static final byte[] tableB = {0, 10, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40, 60, 50, 80, 90, 70, 40, 50, 40, 45, 100};
	public static final byte tableC[] = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	public static final int checkA[] = {19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269, 125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495, 245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996, 127285052, 179587920, 248008851, 264786067, 351782844};
	public static final int checkB[] = {252316175, 336531225, 270082846, 672736035, 840510765, 1008285480, 1360612407, 1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168, 1847814497, 2066576996, -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249, -1517510536, -1432967856, -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};
	public static final short[] valsA = {4, 8, 12, 20, 15, 18, 18, 25, 20, 30, 30, 35, 40, 40, 45, 45, 66, 77, 147, 88, 100, 222, 111, 365, 150, 666, 47, 88, 100, 120, 1000};
	public static final short[] valsB = {620, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800, 4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218, 25606, 32013};
	public static final short[] expTable = {0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429, 3086, 3996, 5303, 7240, 10184, 14745, 21910, 30000};
	public static byte[] triples = {0, 0, 0};
	public static final int[] colorTable = {0xcc0000, 0x00cc00, 0x0000cc};
	private byte[][] transitionGrid;
	private byte cellW = 16;
	private byte cellH = 16;
	private short gridW;
	private short gridH;
	public boolean transitionDone = true;
	private int transitionStep = 0;
	private boolean transitionFlip;
	private boolean transitionReverse;
	public byte transitionEnd = 0;
	public boolean transitionReady;
	static byte sleepCounter = 0;
	public static byte randomHint;
	String loadingTitle;
	String loadingTip;
	public static byte loadingStep;
	static byte auxByteA;
	static byte auxByteB;
	static AnimationPlayer spareAnim;
	public TimeZone timeZone;
	public Calendar calendar;
	public static final String saveStoreNames[] = {"ShengYuRMS1", "ShengYuRMS2"};
	/**
	 * A value of -1 marks an empty slot. Otherwise writeSlot stores roleCount here, and
	 * saveSlotTexts holds that slot's time label.
	 */
	static byte saveSlotFlags[] = new byte[2];
	static String saveSlotTexts[] = new String[2];
	/**
	 * keyPressed stores the raw key code here, and the main loop passes it to updateLogic every
	 * frame. The value -1000 means no key, and updateLogic resets to it after handling unless a
	 * held direction should repeat.
	 */
	public static int lastKeyCode = -1000;
	public static boolean keyCleared;
	public static byte screenState;
	public static byte introCounter;
	public static byte pausedScreen;
	public static Random random = new Random();
	Image endingImage;
	public short endingTicks = 0;
	public static byte choiceIndex;
	public static int lineSpacing = 15;
	public static int lineSpacingAlt = 4;
	boolean inputBlocked = false;
	/**
	 * Index i is bit i of keyBits. initKeyMap fills all twenty entries, and keyPressed and
	 * keyReleased search this table to find the bit for a key code.
	 */
	public static int[] keyCodeMap = new int[20];
	/**
	 * Bit i is set while the key mapped at keyCodeMap[i] is down. Bit 0 is the reverse:
	 * keyReleased sets it and keyPressed clears it.
	 */
	public static int keyBits;
	/**
	 * When false, keyPressed drops key codes by storing -1000. disableInput clears it, and paint
	 * in states 1 and 2 sets it again after three frames.
	 */
	static boolean idleFlag = true;
	/**
	 * Counts keys currently down. When a release brings it to zero or below, it is clamped to 0
	 * and keyCleared is set.
	 */
	static byte keyDepth;
	static byte autoAction = 0;
	static byte eventStep = 0;
	static byte eventPhase = 0;
	static byte eventMode = 0;
	static byte eventTarget = -1;
	static byte eventActor = -1;
	static byte eventIndex = 0;
	static byte eventId = -1;
	static byte eventCounter = 0;
	static byte animFrame;
	static byte menuFrame = 0;
	static short eventTimer;
	static byte eventArgX;
	static byte eventArgY;
	public static final int colorPalette[] = {0x000000, 0xff0000, 0xffffff};
	static Image pictureCache;
	static byte pictureSlot = -1;
	static short slideY;
	static short targetY;
	static short slideOffset;
	static short slideLimit;
	long frameTimeNow;
	long frameDelta;
	long frameTimeLast;
	static TextDialog messageBox = new TextDialog();
	static boolean messageOpen = false;
	int frameCounter = 0;
	int[] pointsFirst = {211, 204, 161, 204, 138, 204, 138, 204, 138, 204, 138, 204, 163, 211, 138, 211, 138, 208, 138,
			204, 222, 210, 222, 213, 222, 215, 222, 216};
	int[] rectsFirst = {2, 1, 72, 45, 73, 0, 82, 46, 155, 0, 98, 46, 257, 0, 102, 46, 149, 49, 104, 45, 259, 49, 91, 45,
			0, 122, 82, 52, 82, 122, 88, 52, 175, 103, 97, 68, 276, 94, 88, 73, 1, 183, 75, 53, 79, 183, 80, 56,
			159, 184, 115, 57, 274, 184, 116, 57};
	int[] pointsSecond = {34, 204, 104, 204, 104, 204, 104, 204, 104, 204};
	int[] rectsSecond = {0, 7, 39, 44, 39, 0, 44, 51, 83, 0, 54, 53, 137, 12, 53, 41, 190, 12, 48, 41};
	int[] pointsThird = {34, 204, 104, 204, 104, 204, 104, 204, 104, 204};
	int[] rectsThird = {0, 2, 34, 44, 34, 0, 35, 46, 69, 1, 44, 45, 113, 7, 44, 39, 157, 7, 38, 39};
	int[] pointsFourth = {34, 204, 94, 204, 94, 204, 94, 204, 94, 204};
	int[] rectsFourth = {0, 17, 34, 49, 34, 10, 47, 56, 81, 0, 62, 66, 143, 22, 61, 44, 204, 22, 56, 44};
	int[] pointsFifth = {24, 204, 64, 204, 64, 204};
	int[] rectsFifth = {0, 3, 44, 34, 44, 1, 59, 32, 104, 1, 66, 31};
	int[] pointsSixth = {10, 204, 80, 204, 80, 204, 80, 204, 80, 204};
	int[] rectsSixth = {0, 22, 43, 50, 43, 1, 45, 67, 88, 11, 62, 61, 150, 24, 61, 48, 211, 29, 58, 43};
	int[] pointsSeventh = {10, 204, 80, 204, 80, 204, 80, 204, 80, 204};
	int[] rectsSeventh = {0, 13, 46, 46, 46, 5, 42, 54, 88, 1, 57, 64, 145, 4, 60, 61, 205, 10, 63, 55};
	Image[] frameImages = new Image[6];
	int frameIndex = 0;
	int[] pointsEighth = {50, 206, 50, 206, 50, 206, 50, 206};
	int[] rectsEighth = {0, 0, 71, 160, 71, 0, 82, 160, 153, 0, 63, 160, 216, 0, 55, 160};
	int frameSet = -1;
	public static boolean paletteSet = true;
	/**
	 * Only indices 0 and 1 are created, by loadMusic. playMusic, playDefaultMusic and stopMusic
	 * index this array with their argument or currentMusic.
	 */
	static Player players[] = new Player[5];
	InputStream musicStream;
	static int currentMusic = 0;
	static byte defaultMusic = 0;
	static byte altMusic = 1;
	static byte musicState = 0;
	static byte musicNext;
	byte menuCursor = 0;
	byte[] menuOrder = {0, 1, 2, 3, 4};
	byte selCount;
	byte[] selIds;
	byte[] selValues;
	static byte digitWidth = 6;
	static byte digitHeight = 7;
	static Image softKeyLeft;
	static Image softKeyRight;
	public static String lastMsg = "";
	public static int scrollY;
	public static int textHeight;
	public static byte scrollTicks;
	public static boolean scrollPaused = false;
	public static int clipX = 0;
	public static int clipY = 0;
	public static int clipW = 240;
	public static int clipH = 320;
	byte roleIndex;
	static boolean errorShown = false;
	static String errorText;
	static byte warningTimer;
	static TextDialog choiceBox = new TextDialog();
	static TextPlayer storyScreen = new TextPlayer();
	static final int levelColors[] = {15010563, 8454144, 43263, 1606845};
	static byte[] smallBuffer = new byte[10];
	static String saveName;
	static byte[] textBuf;
	static byte[] textBufAlt;
	/**
	 * Width of one CJK glyph in the small font plus one pixel. drawMessageBox uses it to size
	 * boxes, and fillValue is derived from it.
	 */
	static byte charHalfWidth = (byte) (smallFont.charWidth('\u4e2d') + 1);
	static byte lineHeight = (byte) (smallFont.getHeight() + 5);
	static int scrollLimit;
	static int scrollPos;
	static byte scrollDir;
	static byte scrollDone;
	static byte scrollPhase;
	static char[] charBuf;
	static int charCount;
	/**
	 * How many glyphs of charHalfWidth fit in 224 pixels: a 12 pixel glyph gives 224 / 13 = 17.
	 * handleKey writes this value into textBuf entries when it reveals text lines.
	 */
	public static final byte fillValue = (byte) (224 / charHalfWidth);

	public GameState() {
		setFullScreenMode(true);
		// The key table must be filled before the first key event reaches keyPressed.
		initKeyMap();
		onInit();
		inputState = new InputState();
		instance = this;
		loadMusic();
		// Line capacity is how many CJK glyphs fit in 210 pixels, so a 12 pixel glyph gives 17. A
		// font reporting zero width would divide by zero, so 12 is used in that case.
		if (smallFont.charWidth('\u4e2d') != 0) {
			lineCharsMax = (byte) (210 / smallFont.charWidth('\u4e2d'));
		} else {
			lineCharsMax = 12;
		}
		// TileMap draws through this shared offscreen image. It is created once here and reused
		// for every stage.
		TileMap.buffer = Image.createImage(TileMap.bufferWidth, TileMap.bufferHeight);
		TileMap.bufferGraphics = TileMap.buffer.getGraphics();
		// State 12 paints the title image, and the first key in that state moves on to the sound
		// prompt (state 20).
		screenState = 12;
		// Wraps the error message at 216 pixels on newline characters for drawError. loadImage
		// returns null when the title image fails to load.
		errorLines = splitText("\u672c\u6e38\u620f\u9700\u8981\u901a\u8fc7GPRS\u7f51\u7edc\u4e0b\u8f7d\u8d44\u6e90\u3002\u5982\u679c\u8d44\u6e90\u4e0b\u8f7d\u5931\u8d25\uff0c\u5219\u53ef\u80fd\u662f\u7531\u4e8e\u60a8\u7684\u7f51\u7edc\u5fd9\u9020\u6210\u7684\u3002\u60a8\u53ef\u4ee5\u91cd\u65b0\u5c1d\u8bd5\u6216\u5728\u7f51\u7edc\u901a\u7545\u65f6\u518d\u8bd5", 216,
				smallFont, '\n');
		titleImage = loadImage("/l0.png");
		// Makes sure the slot index store exists with two empty records before loadSaveFlags or
		// writeSlot read it.
		createSaveStore();
		// threadStarted is still false, so this first thread takes the intro and main-loop branch
		// of run. Later threads on the same instance only repaint.
		new Thread(this).start();
	}

	/**
	 * Called by the constructor before inputState and instance are set. It does nothing here.
	 */
	public void onInit() {
	}

	/**
	 * Switches to the loading screen (state 14) and builds its title and a random tip. The actual
	 * loading then happens frame by frame in drawLoading through loadStage. The first call also
	 * loads every data table, the roles, the formation manager and BattleSystem. needsInit is
	 * cleared even if that block throws, so those loads are not retried.
	 */
	public void enterStage(byte stage) {
		screenState = 14;
		stageIndex = stage;
		// randomBelow is given the number of tip texts, so the result can index messageTexts
		// directly.
		randomHint = BattleSystem.randomBelow((byte) ButtonIds.messageTexts.length);
		loadingTitle = new StringBuffer().append("\u5373\u5c06\u8fdb\u5165\uff1a").append(ButtonIds.stageNames[stageIndex]).toString();
		loadingTip = new StringBuffer().append("\u5c0f\u63d0\u793a\uff1a").append(ButtonIds.messageTexts[randomHint]).toString();
		progressStep = 0;
		frameTick = 0;
		loadingStep = 0;
		if (needsInit) {
			try {
				softKeyLeft = ImageLoader.getImage(166);
				softKeyRight = ImageLoader.getImage(167);
				loadItemData();
				loadOtherData();
				loadEquipData();
				loadSkillData();
				loadEnemyData();
				initRoles();
				saveManager = new Formation();
				BattleSystem.init();
				stageText = "";
			} catch (Exception exception) {
				exception.printStackTrace();
			}
			needsInit = false;
		}
	}

	/**
	 * Runs one loader step. drawLoading calls it with loadingStep 0, 1, 2 and so on, once per
	 * loading frame, and only even codes do work, so the stage is ready after eleven calls. Any
	 * throwable is rethrown unchecked through rethrow. drawLoading catches and prints exceptions,
	 * and errors pass on.
	 */
	public void loadStage(byte command, byte code) {
		try {
			InputStream inputstream = null;
			switch (code) {
			case 0:
				// Step 0 records the stage, resets the script state and blocks input until paint
				// re-enables it three frames later.
				currentStage = command;
				inputState.reset();
				disableInput();
				break;
			case 2: {
				// Step 2 reads a map file named after the stage number, so stage 3 reads "/3.map".
				// It clears the hit markers first so no stale action matches a trigger of the new
				// map.
				InputStream mapStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(command).append(".map").toString());
				hitX = -1;
				hitY = -1;
				hitItem = -1;
				tileMaps = new TileMap[1];
				tileMaps[0] = new TileMap();
				tileMaps[0].load(mapStream, command);
				mapStream.close();
				break;
			}
			case 4:
				// Steps 4 and 6 build one SpriteSheet per name, each from "/name.png". Step 8
				// relies on both arrays being filled.
				TileMap.frontSheets = new SpriteSheet[TileMap.frontNames.length];
				for (byte byte1 = 0; byte1 < TileMap.frontNames.length; byte1++) {
					inputstream = getClass().getResourceAsStream(new StringBuffer().append("/").append(TileMap.frontNames[byte1]).append(".png").toString());
					TileMap.frontSheets[byte1] = new SpriteSheet(0, inputstream, 240, 320);
					inputstream.close();
				}
				break;
			case 6:
				TileMap.backSheets = new SpriteSheet[TileMap.backNames.length];
				for (byte byte2 = 0; byte2 < TileMap.backNames.length; byte2++) {
					inputstream = getClass().getResourceAsStream(new StringBuffer().append("/").append(TileMap.backNames[byte2]).append(".png").toString());
					TileMap.backSheets[byte2] = new SpriteSheet(0, inputstream, 240, 320);
					inputstream.close();
				}
				break;
			case 8:
				// Step 8 reloads every sheet and clears the selection bytes. Setting firstRun
				// makes kind-1 trigger conditions able to fire once on the new map.
				refreshTiles(0);
				resetB = 0;
				resetC = 0;
				subState = 0;
				selD = -1;
				selA = -1;
				selB = -1;
				selC = -1;
				firstRun = true;
				advanceFlag = 1;
				break;
			case 10:
				// Step 10 applies the start position. Only one branch runs, in the order new game,
				// then move, then load, and all three pending flags are cleared afterwards.
				if (newGamePending) {
					startNewSave();
				} else if (movePending) {
					// Setting -1 guarantees that applyMapTriggers checks the new tile even if it
					// matches the old coordinates.
					lastPosX = -1;
					lastPosY = -1;
					posX = savedPosX;
					posY = savedPosY;
					// Scroll is in pixels, so tile 5 gives 80. drawLoading later derives posX and
					// posY back from these values.
					TileMap.scrollX = posX << 4;
					TileMap.scrollY = posY << 4;
					playerDir = savedDir;
				} else if (loadPending) {
					// A loaded game also writes the position into the map's start fields, so the
					// map starts where the save was made.
					byte startX = savedPosX;
					posX = startX;
					lastPosX = startX;
					tileMaps[0].startX = startX;
					byte startY = savedPosY;
					posY = startY;
					lastPosY = startY;
					tileMaps[0].startY = startY;
					TileMap.scrollX = posX << 4;
					TileMap.scrollY = posY << 4;
					playerDir = savedDir;
				}
				newGamePending = false;
				movePending = false;
				loadPending = false;
				break;
			default:
				break;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * Unloads and reloads every front and back sheet. Loader steps 4 and 6 must have filled both
	 * arrays, or the length reads fail.
	 */
	public void refreshTiles(int i) {
		for (byte byte0 = 0; byte0 < TileMap.frontSheets.length; byte0++) {
			TileMap.frontSheets[byte0].unloadAll();
			TileMap.frontSheets[byte0].loadAll();
		}
		for (byte byte0 = 0; byte0 < TileMap.backSheets.length; byte0++) {
			TileMap.backSheets[byte0].unloadAll();
			TileMap.backSheets[byte0].loadAll();
		}
	}

	/**
	 * Advances the hero animation only on every fourth call, so it runs at a quarter of the
	 * caller's rate.
	 */
	void stepWalkAnimation() {
		++tickBucket;
		if (tickBucket == 4) {
			gameWorld.hero.update();
			tickBucket = 0;
		}
	}

	/**
	 * Routes a game-action code by subState. In subState 0 (the map), an open choice box, free
	 * movement or a running script takes the key. Values 1 to 3 forward to menuScreen, and 4
	 * forwards to storyScreen.
	 */
	public void handleKey(int key) {
		switch (subState) {
		case 0: {
			// An open choice box takes every key in map mode, and the early return skips movement
			// and trigger checks.
			if (choiceBox.shown) {
				// A navigation result of 1 means the choice was confirmed. The selection is handed
				// to the script through inputState before it resumes.
				if (selectingTarget) {
					if (choiceBox.handleNavigation(key) == 1) {
						inputState.selected = choiceBox.selected;
						resumeScript(0, true);
						selectingTarget = false;
					}
				} else if (choiceBox.handleKeyEvent(key) == 1) {
					subState = 3;
					choiceIndex = 0;
					if (choiceBox.selected == 0) {
						GameScreen.dialogOpen = true;
					} else {
						GameScreen.popupOpen = true;
					}
					GameScreen.selected = 2;
					openMenuScreen(GameScreen.selected);
				}
				return;
			}
			if (!inputState.active) {
				pickMode = false;
				// Direction checks come first and are chained with else, so while a direction bit
				// is held the action and soft keys are ignored that frame. Each mask covers a
				// digit key and a negative key code: 0x8020 is bits 5 and 15 ('4' and -3), 0x10080
				// bits 7 and 16 ('6' and -4), 0x2008 bits 3 and 13 ('2' and -1), and 0x4200 bits 9
				// and 14 ('8' and -2).
				if (isKeyHeld(0x8020))
					gameWorld.move((byte) 4);
				else if (isKeyHeld(0x10080))
					gameWorld.move((byte) 6);
				else if (isKeyHeld(0x2008))
					gameWorld.move((byte) 0);
				else if (isKeyHeld(0x4200))
					gameWorld.move((byte) 2);
				else if (consumeKey(0x20040)) {
					// Bits 6 and 17 ('5' and -5) were consumed. The player's own tile becomes the
					// hit tile, and pickMode makes applyMapTriggers run even without movement and
					// poke nearby sprites.
					pickMode = true;
					hitX = posX;
					hitY = posY;
				} else if (key == -7) {
					subState = 2;
					GameScreen.selected = 0;
					openMenuScreen(GameScreen.selected);
					GameScreen.bounceOffset = 0;
					GameScreen.bounceStep = 0;
					GameScreen.animatingUp = true;
				} else if (key == -6) {
					subState = 1;
					GameScreen.selected = 103;
					openMenuScreen(GameScreen.selected);
					GameScreen.bounceOffset = 0;
					GameScreen.bounceStep = 0;
					GameScreen.animatingUp = true;
				}
				// Runs after every key handled here, including frames with no key that reach this
				// point, so standing on a tile can still fire conditions that changed.
				applyMapTriggers();
				break;
			}
			// A script is running, and its current state decides which keys advance it.
			switch (inputState.getState()) {
			case 6:
				if (key != 8 && key != -6)
					break;
				// Paging text: with scrollDone set, the confirm key ends the text and resumes the
				// script.
				if (scrollDone == 1) {
					resumeScript(0, true);
					break;
				}
				if (scrollPhase == 0) {
					// reveal the next two lines of text
					scrollPhase = 1;
					scrollDir = 2;
					// The end is clamped to scrollLimit, so with scrollPos 4 and scrollLimit 5
					// only entry 4 is filled.
					int end = Math.min(scrollPos + 2, scrollLimit);
					for (int line = scrollPos; line < end; line++) {
						textBuf[line] = fillValue;
					}
					break;
				}
				// The next confirm after a reveal moves on to the following pair of lines and sets
				// scrollDir to 1.
				if (scrollPhase == 1) {
					scrollPhase = 0;
					scrollPos += 2;
					scrollDir = 1;
				}
				break;

			// These script states wait for FIRE (8) or the -6 soft key and then resume.
			case 7:
			case 43:
			case 44:
			case 53:
			case 82:
			case 83:
			case 208:
				if (key == -6 || key == 8)
					resumeScript(0, true);
				break;

			case 8:
				if (key == -6 || key == 8)
					resumeScript(0, true);
				break;

			// State 97 resumes on any code that reaches this switch.
			case 97:
				resumeScript(0, true);
				break;

			default:
				break;
			}
			break;
		}

		case 1:
		case 2:
		case 3:
			menuScreen.handleKey(key);
			break;

		case 4:
			storyScreen.onKey(key);
			break;

		default:
			break;
		}
	}

	/**
	 * Map mode updates every scene sprite before drawing the map around the player tile and
	 * direction. subState 4 draws the story screen, and every other value draws the current menu.
	 */
	public void renderScene(Graphics g) {
		if (subState == 0) {
			int l = sceneSprites.size();
			for (int i1 = 0; i1 < l; i1++)
				((Sprite) sceneSprites.elementAt(i1)).onUpdate();
			tileMaps[0].draw(g, playerDir, posX, posY);
		} else if (subState == 4) {
			storyScreen.paintContent(g);
		} else {
			menuScreen.paintContent(g);
		}
	}

	/**
	 * Prepares the cell fade used by state 30. i picks the sweep side and whether cells grow or
	 * shrink, and j is the state entered when done. startRandomBattle passes 1 and 2: flip is
	 * false (cells grow from 0), reverse is true (columns sweep from x = 0), and the grid is 240 /
	 * 16 + 2 = 17 columns by 320 / 16 + 1 = 21 rows.
	 */
	public void initGrid(int i, int j) {
		transitionFlip = i % 2 == 0;
		transitionReverse = i < 2;
		transitionEnd = (byte) j;
		transitionDone = false;
		transitionStep = 0;
		gridW = (short) (240 / cellW + 2);
		gridH = (short) (320 / cellH + 1);
		transitionGrid = new byte[gridW][gridH];
		// Shrinking fades start every cell full (cellW), and growing fades start them at 0.
		for (int k = 0; k < transitionGrid.length; k++) {
			for (int l = 0; l < transitionGrid[k].length; l++)
				if (transitionFlip)
					transitionGrid[k][l] = cellW;
				else
					transitionGrid[k][l] = 0;

		}

	}

	/**
	 * Fills a centred shape whose size grows with shape: 1-2 a 2 pixel dot, 3-4 a 4 pixel cross,
	 * up to 11-13 a 13 pixel disc, and anything above 13 a whole 16 pixel square. Values 0 and
	 * below draw nothing. The offset (cellW - size) / 2 centres it, so size 6 starts 5 pixels in.
	 */
	private void drawTile(Graphics g, int baseX, int baseY, int shape) {
		int midX = 0;
		switch (shape) {
		default:
			break;

		case 1:
		case 2:
			midX = 2;
			baseX += (cellW - midX) / 2;
			baseY += (cellH - midX) / 2;
			g.fillRect(baseX, baseY, 2, 2);
			break;

		case 3:
		case 4:
			midX = 4;
			baseX += (cellW - midX) / 2;
			baseY += (cellH - midX) / 2;
			g.fillRect(baseX + 1, baseY, 2, 4);
			g.fillRect(baseX, baseY + 1, 4, 2);
			break;

		case 5:
		case 6:
			midX = 6;
			baseX += (cellW - midX) / 2;
			baseY += (cellH - midX) / 2;
			g.fillRect(baseX + 2, baseY, 2, 6);
			g.fillRect(baseX, baseY + 2, 6, 2);
			g.fillRect(baseX + 1, baseY + 1, 4, 4);
			break;

		case 7:
		case 8:
			midX = 8;
			baseX += (cellW - midX) / 2;
			baseY += (cellH - midX) / 2;
			g.fillRect(baseX + 3, baseY, 2, 8);
			g.fillRect(baseX, baseY + 3, 8, 2);
			g.fillRect(baseX + 1, baseY + 1, 6, 6);
			break;

		case 9:
		case 10:
			midX = 10;
			baseX += (cellW - midX) / 2;
			baseY += (cellH - midX) / 2;
			g.fillRect(baseX + 3, baseY, 3, 9);
			g.fillRect(baseX, baseY + 3, 9, 3);
			g.fillRect(baseX + 1, baseY + 1, 7, 7);
			break;

		case 11:
		case 12:
		case 13:
			midX = 13;
			baseX += (cellW - midX) / 2;
			baseY += (cellH - midX) / 2;
			g.fillArc(baseX, baseY, 13, 13, 0, 360);
			break;
		}
		if (shape > 13)
			g.fillRect(baseX, baseY, 16, 16);
	}

	/**
	 * Draws one fade frame and advances it. Column l changes only once transitionStep exceeds l,
	 * so columns start one frame apart. Each started cell moves by 1 per frame toward 0 or cellW
	 * and is drawn twice, half a cell up and 1.5 cells to the left, which staggers the pattern.
	 */
	public void drawFade(Graphics g) {
		g.setColor(0);
		for (int l = 0; l < transitionGrid.length; l++) {
			for (int i1 = 0; i1 < transitionGrid[l].length; i1++) {
				// The sweep runs left to right from x = 0 when reversed, and otherwise from x =
				// 256 leftward.
				int k = transitionReverse ? cellW * l : (256 - cellW * l);
				int j = cellH * i1;
				if (transitionStep > l) {
					if (transitionFlip) {
						// A shrinking cell that reaches 0 is skipped, and the next frame takes it
						// below 0, where drawTile draws nothing.
						transitionGrid[l][i1]--;
						if (transitionGrid[l][i1] == 0)
							continue;
					} else {
						transitionGrid[l][i1]++;
					}
					drawTile(g, k, j - cellW / 2, transitionGrid[l][i1]);
					drawTile(g, k - (cellW + cellW / 2), j, transitionGrid[l][i1]);
				} else if (transitionFlip) {
					drawTile(g, k, j - cellW / 2, cellW);
					drawTile(g, k - (cellW + cellW / 2), j, cellW);
				}
			}

		}

		// The test looks at row 0 of the last column, the last cell to start. With 17 growing
		// columns, column 16 first grows on the 18th call and reaches 16 on the 33rd, about 2.6 s
		// at the 80 ms that run uses in state 30.
		if (!transitionDone) {
			transitionStep++;
			if (transitionFlip) {
				if (transitionGrid[gridW - 1][0] <= 0)
					transitionDone = true;
			} else {
				if (transitionGrid[gridW - 1][0] >= cellW)
					transitionDone = true;
			}
		}
		// transitionReady is set by the starter once the battle data is loaded. Only then does the
		// state switch, the grid get dropped and any open dialog close. Until then, cells past 13
		// keep drawing as full squares.
		if (transitionDone && transitionReady) {
			screenState = transitionEnd;
			transitionGrid = null;
			if (activeDialog != null) {
				activeDialog.shown = false;
				activeDialog = null;
			}
		}
	}

	/**
	 * Runs on the caller's thread. It blocks input, enters state 30 with a growing fade, and
	 * starts a helper run thread that, because threadStarted is already true, only repaints every
	 * 100 ms. repaint and serviceRepaints show the first fade frame before BattleSystem.start does
	 * its work, and transitionReady then lets drawFade switch to state 2.
	 */
	public void startRandomBattle() {
		disableInput();
		transitionReady = false;
		screenState = 30;
		initGrid(1, 2);
		new Thread(this).start();
		repaint();
		serviceRepaints();
		BattleSystem.start(pickEnemies(), (byte) 0, (byte) 0);
		// Written again after BattleSystem.start returns, so the fade state holds whatever that
		// call set.
		screenState = 30;
		transitionReady = true;
	}

	/**
	 * Same sequence as startRandomBattle, but with a caller-given enemy list, map id and
	 * parameter.
	 */
	void startBattleWith(byte[] enemyIds, byte mapId, byte param) {
		disableInput();
		transitionReady = false;
		screenState = 30;
		initGrid(1, 2);
		new Thread(this).start();
		repaint();
		serviceRepaints();
		BattleSystem.start(enemyIds, mapId, param);
		screenState = 30;
		transitionReady = true;
	}

	/**
	 * Fills three slots, and -1 marks an empty one. While the lead role is at level 5 or below
	 * only one enemy appears. Otherwise randomBelow(3) picks one to three. Ids come from the
	 * currentStage row of ButtonIds.roleSkills, and repeats are possible.
	 */
	byte[] pickEnemies() {
		byte result[] = new byte[3];
		if (roles[0].level <= 5) {
			result[0] = ButtonIds.roleSkills[currentStage][randomIndex()];
			result[1] = -1;
			result[2] = -1;
		} else {
			switch (BattleSystem.randomBelow((byte) 3)) {
			case 0:
				result[0] = ButtonIds.roleSkills[currentStage][randomIndex()];
				result[1] = -1;
				result[2] = -1;
				break;

			case 1:
				result[0] = ButtonIds.roleSkills[currentStage][randomIndex()];
				result[1] = ButtonIds.roleSkills[currentStage][randomIndex()];
				result[2] = -1;
				break;

			case 2:
				result[0] = ButtonIds.roleSkills[currentStage][randomIndex()];
				result[1] = ButtonIds.roleSkills[currentStage][randomIndex()];
				result[2] = ButtonIds.roleSkills[currentStage][randomIndex()];
				break;

			default:
				break;
			}
		}
		return result;
	}

	/**
	 * A random index into the currentStage row of ButtonIds.roleSkills.
	 */
	byte randomIndex() {
		return BattleSystem.randomBelow((byte) ButtonIds.roleSkills[currentStage].length);
	}

	/**
	 * Draws a white box 2 pixels larger than the given corners on every side. Arguments are
	 * evaluated left to right, so x1 and y1 are already reduced when the width and height are
	 * taken: corners (10, 20) to (50, 40) give a box at (8, 18) sized 44 by 24.
	 */
	static void drawPanel(Graphics g, int x1, int y1, int x2, int y2, boolean flag) {
		x2 += 2;
		y2 += 2;
		GameScreen.drawWhiteBox(g, x1 -= 2, y1 -= 2, x2 - x1, y2 - y1);
	}

	public void drawError(Graphics g) {
		drawPanel(g, 0, 0, 238, 318, true);
		g.setColor(7945493);
		g.drawString("\u51fa\u9519\u4e86", 240 >> 1, 9, 17);
		// Lines start 26 pixels down and are spaced one small-font height apart.
		for (int i = 0; i < errorLines.length; i++) {
			g.drawString(errorLines[i], 9, 26 + (i * fontHeight), 20);
		}
		g.setColor(14833453);
		g.drawString("\u8fd4\u56de", 237, 317, 40);
	}

	/**
	 * Runs one loader step, then draws the loading screen. progressStep rises on the 3rd call and
	 * then on every 2nd, so it reaches 12 on call 25 and the switch to the map happens on call 26.
	 * Loader step 10 already ran on call 11.
	 */
	public void drawLoading(Graphics g) {
		try {
			// The loader runs before drawing, so a step's work is finished by the time its frame
			// appears. loadingStep keeps counting past 10, and loadStage ignores the extra codes.
			loadStage(stageIndex, loadingStep);
			++loadingStep;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		g.setColor(0x0);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.drawString(loadingTitle, 120, 40, 17);
		drawTextShadow(g, loadingTip, 20, 100, 0, 0, 0xffffff, 200);

		g.setColor(0xffffff);
		g.drawString("\u52a0\u8f7d\u4e2d", 120, 285, 33);
		g.setColor(8224125);
		g.fillRoundRect(60, 290, 120, 5, 6, 4);
		g.setColor(11908533);
		g.fillRoundRect(61, 291, 118, 3, 6, 4);
		g.setColor(15921906);
		g.fillRect(62, 292, 116, 1);

		g.setColor(3735431);
		// The fill is progressStep * 10 wide against a 120 pixel track, so 12 steps fill it. At
		// step 0 the widths are zero or negative, so nothing is drawn.
		g.fillRoundRect(60, 290, progressStep * 10, 5, 6, 4);
		g.setColor(9633725);
		g.fillRoundRect(61, 291, progressStep * 10 - 2, 3, 6, 4);
		g.setColor(16449531);
		g.fillRect(62, 292, progressStep * 10 - 4, 1);

		// Map position comes from scroll >> 4, so a scroll of 192 gives tile 12. The -1 values
		// make the trigger check run on the first map frame.
		if (progressStep == 12) {
			screenState = 1;
			lastPosY = -1;
			lastPosX = -1;
			posY = (byte) (TileMap.scrollY >> 4);
			posX = (byte) (TileMap.scrollX >> 4);
			applyMapTriggers();
		}
		if (frameTick == 2) {
			progressStep++;
			frameTick = 0;
			if (progressStep > 12) {
				progressStep = 12;
			}
		}
		++frameTick;
	}

	/**
	 * Sizes the box from the character count: width is length * charHalfWidth + 24. Up to 180
	 * pixels, one centred line is drawn. Beyond that the box is fixed at x = 30 and 180 wide, and
	 * the rows are the width divided by 180, rounded up. With 13 pixel glyphs, 20 characters give
	 * 284, so there are 2 rows of fontHeight + 6. The box sits 40 pixels above the vertical
	 * centre.
	 */
	static void drawMessageBox(Graphics g, String s) {
		int x;
		int y1;
		int j1;
		int k1 = 24;
		if (s.toString().length() * charHalfWidth + k1 <= 180) {
			x = (240 - (s.toString().length() * charHalfWidth + k1)) >> 1;
			j1 = x + s.toString().length() * charHalfWidth + k1;
			y1 = fontHeight + 8;
		} else {
			x = 30;
			j1 = x + 180;
			y1 = (s.toString().length() * charHalfWidth + k1) / 180;
			if ((s.toString().length() * charHalfWidth + k1) % 180 > 0) {
				y1 += 1;
			}
			y1 = y1 * (fontHeight + 6);
		}
		drawPanel(g, x + 2, ((320 - y1) >> 1) - 40 - 2, j1, ((320 - y1) >> 1) - 40 - 2 + y1, false);
		g.setColor(7945493);
		drawTextShadow(g, s, x + 14, ((320 - y1) >> 1) - 40 - 2 + 6, 0, 0xffffff, 0, 156);
	}

	/**
	 * Finds the first map trigger whose conditions all hold and hands its id to inputState. It
	 * does nothing while a script runs, or when the tile has not changed and no action key was
	 * pressed, so standing still does not refire a trigger.
	 */
	public void applyMapTriggers() {
		if (inputState.active)
			return;
		int j = 0;
		byte byte0 = tileMaps[j].triggerCount;
		if (lastPosX == posX && lastPosY == posY && !pickMode)
			return;
		lastPosX = posX;
		lastPosY = posY;
		// The first satisfied trigger wins. The hit values are cleared so the same action cannot
		// match another trigger later.
		for (byte byte1 = 0; byte1 < byte0; byte1++)
			if (checkTriggers(j, byte1)) {
				hitX = -1;
				hitY = -1;
				hitItem = -1;
				inputState.setTarget(tileMaps[j].triggerIds[byte1]);
				return;
			}

		// When no trigger fired, the action key lets sprites on layers 3 and 5 react.
		if (pickMode) {
			for (int k = 0; k < sceneSprites.size(); k++) {
				Sprite sprite = ((Sprite) sceneSprites.elementAt(k));
				if (sprite.layer == 3 || sprite.layer == 5)
					sprite.interact();
			}

		}
	}

	/**
	 * Every condition listed for the trigger must hold. Each condition index selects a kind and
	 * its bound arrays, and unknown kinds pass. A kind 1 condition clears firstRun as soon as it
	 * is reached, even if a later condition of the same trigger then fails.
	 */
	public boolean checkTriggers(int i, byte byte0) {
		for (byte byte1 = 0; byte1 < tileMaps[i].triggerConds[byte0].length; byte1++) {
			byte byte2 = tileMaps[i].triggerConds[byte0][byte1];
			switch (tileMaps[i].condKinds[byte2]) {
			case 1:
				if (!firstRun) {
					return false;
				}
				firstRun = false;
				break;

			case 2:
				// Kind 2 is an inclusive tile rectangle: minX to maxX and minY to maxY.
				if (posX <= tileMaps[i].maxX[byte2] && posX >= tileMaps[i].minX[byte2]
						&& posY <= tileMaps[i].maxY[byte2] && posY >= tileMaps[i].minY[byte2])
					break;
				return false;

			case 3:
				if (hitX != tileMaps[i].minX[byte2])
					return false;
				if (hitY != tileMaps[i].minY[byte2])
					return false;
				break;

			case 4:
				// Kind 4 blocks the trigger while a flag equals maxX. With minY 1 and minX 5, the
				// flag is flags[128 + 5] = flags[133].
				if (flags[(tileMaps[i].minY[byte2] << 7) + tileMaps[i].minX[byte2]] == tileMaps[i].maxX[byte2]) {
					return false;
				}
				break;

			case 5:
				if (hitItem != tileMaps[i].minX[byte2]) {
					return false;
				}
				break;

			case 6:
				// Kind 6 needs a hit tile next to (minX, minY) with a matching direction: above
				// with 2, below with 0, left with 6, right with 4, or below-left with 0.
				if (!(isAtPos(tileMaps[i].minX[byte2], (byte) (tileMaps[i].minY[byte2] - 1), (byte) 2)
						|| isAtPos(tileMaps[i].minX[byte2], (byte) (tileMaps[i].minY[byte2] + 1), (byte) 0)
						|| isAtPos((byte) (tileMaps[i].minX[byte2] - 1), tileMaps[i].minY[byte2], (byte) 6)
						|| isAtPos((byte) (tileMaps[i].minX[byte2] + 1), tileMaps[i].minY[byte2], (byte) 4)
						|| isAtPos((byte) (tileMaps[i].minX[byte2] - 1), (byte) (tileMaps[i].minY[byte2] + 1),
								(byte) 0))) {
					return false;
				}
				break;

			default:
				break;
			}
		}

		return true;
	}

	static boolean isAtPos(byte i1, byte j1, byte k1) {
		// Compares the hit tile and the facing direction, not the player's own tile, which
		// isAtTile checks.
		return hitX == i1 && hitY == j1 && playerDir == k1;
	}

	static boolean isAtPosXY(byte i1, byte j1) {
		return hitX == i1 && hitY == j1;
	}

	static boolean isAtTile(byte i1, byte j1, byte k1) {
		return posX == i1 && posY == j1 && playerDir == k1;
	}

	/**
	 * Only clears the script state in inputState. Both arguments are ignored, and the result is
	 * always false.
	 */
	public static boolean resumeScript(int code, boolean flag) {
		inputState.clear();
		return false;
	}

	/**
	 * Adds a party member with fixed gear and sets roleCount so the member counts as joined. Id 1
	 * starts at level 1 and id 2 at level 15. Other ids change nothing.
	 */
	void joinHero(byte i) {
		if (i == 1) {
			roles[1].reset();
			roles[1].init();
			roles[1].gold = 0;
			roles[1].setLevel((byte) 1);
			roleCount = 2;
			roles[1].equip((byte) 20);
			roles[1].equip((byte) 30);
			roles[1].equip((byte) 40);
			roles[1].equip((byte) 50);
		} else if (i == 2) {
			roles[2].reset();
			roles[2].init();
			roles[2].setLevel((byte) 15);
			roles[2].gold = 0;
			roleCount = 3;
			roles[2].equip((byte) 0);
			roles[2].equip((byte) 30);
			roles[2].equip((byte) 40);
			roles[2].equip((byte) 50);
		}
	}

	/**
	 * Only code 0 does anything: it empties all bags and rebuilds the lead role at level 1 with
	 * equipment 15 and 33, both added to the bag and equipped. equipBag must already exist, so
	 * loadEquipData has to have run.
	 */
	static void resetParty(byte i) {
		if (i == 0) {
			if (equipBag != null)
				equipBag.clear();
			if (itemBag != null)
				itemBag.clear();
			if (otherBag != null)
				otherBag.clear();
			roleCount = 1;
			partySize = roleCount;
			roles[0].reset();
			roles[0].init();
			roles[0].gold = 0;
			roles[0].setLevel((byte) 1);
			equipBag.add((byte) 15);
			equipBag.add((byte) 33);
			roles[0].equip((byte) 15);
			roles[0].equip((byte) 33);
			roles[0].insertSorted((byte) 0);
		}
	}

	/**
	 * Reads the slot index store. Record i describes slot i - 1, and its first byte is the slot
	 * flag. For a used slot, the bytes are shifted left by one so the rest can be read as a UTF
	 * string.
	 */
	static void loadSaveFlags() {
		if (recordStoreExists("ShengYuRMS")) {
			try {
				RecordStore recordstore = RecordStore.openRecordStore("ShengYuRMS", false);
				for (int i = 1; i <= recordstore.getNumRecords(); i++) {
					byte abyte0[] = recordstore.getRecord(i);
					saveSlotFlags[i - 1] = abyte0[0];
					if (saveSlotFlags[i - 1] != -1) {
						System.arraycopy(abyte0, 1, abyte0, 0, abyte0.length - 1);
						DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0));
						saveSlotTexts[i - 1] = datainputstream.readUTF();
					}
				}

				recordstore.closeRecordStore();
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	/**
	 * Creates the index store once, with two one-byte records holding -1, so both slots start
	 * empty.
	 */
	void createSaveStore() {
		if (recordStoreExists("ShengYuRMS"))
			return;
		try {
			RecordStore recordstore = RecordStore.openRecordStore("ShengYuRMS", true);
			byte abyte0[] = new byte[1];
			abyte0[0] = -1;
			recordstore.addRecord(abyte0, 0, abyte0.length);
			recordstore.addRecord(abyte0, 0, abyte0.length);
			for (int i = 0; i < 2; i++) {
				saveSlotFlags[i] = -1;
				saveSlotTexts[i] = "";
			}

			recordstore.closeRecordStore();
		} catch (Exception recordstoreexception) {
			recordstoreexception.printStackTrace();
		}
	}

	/**
	 * Marks slot i as used with roleCount and labels it with the current month, day, hour and
	 * minute. Each part is zero-padded to two digits, so 7 becomes 07, and followed by a fixed
	 * suffix. It then rewrites the whole index store.
	 */
	void writeSlot(byte i) {
		saveSlotFlags[i] = roleCount;
		timeZone = TimeZone.getDefault();
		calendar = Calendar.getInstance(timeZone);
		StringBuffer stringBuffer;
		if (calendar.get(Calendar.MONTH) + 1 > 9) {
			stringBuffer = new StringBuffer(new StringBuffer().append(calendar.get(Calendar.MONTH) + 1).append("\u6708").toString());
		} else {
			stringBuffer = new StringBuffer(new StringBuffer().append("0").append(calendar.get(Calendar.MONTH) + 1).append("\u6708").toString());
		}
		if (calendar.get(Calendar.DATE) > 9) {
			stringBuffer.append(new StringBuffer().append(calendar.get(Calendar.DATE)).append("\u65e5   ").toString());
		} else {
			stringBuffer.append(new StringBuffer().append("0").append(calendar.get(Calendar.DATE)).append("\u65e5   ").toString());
		}
		if (calendar.get(Calendar.HOUR_OF_DAY) > 9) {
			stringBuffer.append(new StringBuffer().append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").toString());
		} else {
			stringBuffer.append(new StringBuffer().append("0").append(calendar.get(Calendar.HOUR_OF_DAY)).append(":").toString());
		}
		if (calendar.get(Calendar.MINUTE) > 9) {
			stringBuffer.append(calendar.get(Calendar.MINUTE));
		} else {
			stringBuffer.append(new StringBuffer().append("0").append(calendar.get(Calendar.MINUTE)).toString());
		}
		saveSlotTexts[i] = stringBuffer.toString();
		System.out.println(saveSlotTexts[i]);
		try {
			// The store is deleted and rebuilt, so the two records are added again in slot order
			// and keep ids 1 and 2.
			RecordStore.deleteRecordStore("ShengYuRMS");
		} catch (Exception recordstoreexception1) {
			recordstoreexception1.printStackTrace();
		}
		try {
			RecordStore recordstore = RecordStore.openRecordStore("ShengYuRMS", true);
			// writeUTF needs a string, so a slot with no label is written as an empty one.
			for (int j = 0; j < 2; j++)
				if (saveSlotTexts[j] == null) {
					saveSlotTexts[j] = "";
				}
			for (int j = 0; j < 2; j++) {
				byte abyte0[];
				// A used slot is stored as its flag byte followed by the writeUTF bytes of its
				// label. An empty slot is the single byte -1.
				if (saveSlotFlags[j] != -1) {
					ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
					(new DataOutputStream(bytearrayoutputstream)).writeUTF(saveSlotTexts[j]);
					byte abyte1[] = bytearrayoutputstream.toByteArray();
					abyte0 = new byte[abyte1.length + 1];
					abyte0[0] = saveSlotFlags[j];
					System.arraycopy(abyte1, 0, abyte0, 1, abyte1.length);
				} else {
					abyte0 = new byte[1];
					abyte0[0] = saveSlotFlags[j];
				}
				recordstore.addRecord(abyte0, 0, abyte0.length);
			}

			recordstore.closeRecordStore();
		} catch (Exception recordstoreexception) {
			recordstoreexception.printStackTrace();
		}
	}

	/**
	 * Replaces the slot's store with two records: record 1 holds the state blob, and record 2
	 * holds the pending tasks. Errors are printed, and the store is closed in every case.
	 */
	public void saveGame(byte slot) {
		try {
			if (recordStoreExists(saveStoreNames[slot])) {
				RecordStore.deleteRecordStore(saveStoreNames[slot]);
			}
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(saveStoreNames[slot], true);
			// Record 1 layout: stage, x, y, direction, packed role and party counts, and money as
			// four base-100 digits. Then the item, equip and other bags, each a count byte followed
			// by id/count pairs. Then three 22-byte role blocks, two game flags, 200 flag bytes,
			// score as two base-100 digits, four formation level/learned pairs and the selected
			// formation. loadGame reads the fields back in this exact order.
			byte[] blob = new byte[((9 + itemBag.count * 2) + 1 + equipBag.count * 2) + 20 + 3 * 20 + 2 + 9 + 200 + 1];
			blob[0] = currentStage;
			blob[1] = posX;
			blob[2] = posY;
			blob[3] = playerDir;
			// Both counts share one byte. A roleCount of 3 with a partySize of 2 is stored as 32,
			// and loadGame splits it with / 10 and % 10, so both must stay below 10.
			blob[4] = (byte) (roleCount * 10 + partySize);
			// Money is kept as four base-100 digits, highest first, so 123456 is stored as 0, 12,
			// 34 and 56.
			blob[5] = (byte) (money / 1000000);
			blob[6] = (byte) (money / 10000 % 100);
			blob[7] = (byte) (money / 100 % 100);
			blob[8] = (byte) (money % 100);
			// Each bag is a count byte followed by id and count pairs, and the next bag starts
			// right after the last pair.
			blob[9] = itemBag.count;
			int i;
			for (i = 0; i < itemBag.count; i++) {
				blob[10 + i * 2] = itemBag.ids[i];
				blob[10 + i * 2 + 1] = itemBag.counts[i];
			}

			// The first item pair starts at offset 10, so the equip count byte sits right after
			// the last item pair. For 3 items that is offset 16.
			int pos = 10 + blob[9] * 2;
			blob[pos] = equipBag.count;
			for (i = 0; i < equipBag.count; i++) {
				blob[pos + 1 + i * 2] = equipBag.ids[i];
				blob[pos + 1 + i * 2 + 1] = equipBag.counts[i];
			}

			pos = pos + 1 + equipBag.count * 2;
			blob[pos] = otherBag.count;
			for (i = 0; i < otherBag.count; i++) {
				blob[pos + 1 + i * 2] = otherBag.ids[i];
				blob[pos + 1 + i * 2 + 1] = otherBag.counts[i];
			}

			pos = pos + 1 + otherBag.count * 2;
			// Role gold is four base-100 digits, so 12345 is stored as 45, 23, 1 and 0.
			for (i = 0; i < 3; i++) {
				blob[pos++] = roles[i].level;
				// stored as base-100 digits, lowest first
				blob[pos++] = (byte) (roles[i].gold % 100);
				blob[pos++] = (byte) (roles[i].gold / 100 % 100);
				blob[pos++] = (byte) (roles[i].gold / 10000 % 100);
				blob[pos++] = (byte) (roles[i].gold / 1000000);
				for (int j = 0; j < 12; j++) {
					blob[pos++] = roles[i].sortedValues[j];
				}
				for (int j = 0; j < 5; j++) {
					blob[pos++] = roles[i].slots[j];
				}
			}
			blob[pos++] = gameFlagA;
			blob[pos++] = gameFlagB;
			for (i = 0; i < 200; i++) {
				blob[pos++] = flags[i];
			}
			// Score is kept as two base-100 digits. For example, 4321 is stored as 43 and 21.
			blob[pos++] = (byte) (score / 100);
			blob[pos++] = (byte) (score % 100);
			i = 0;
			while (i < 4) {
				blob[pos++] = Formation.levels[i];
				blob[pos++] = (byte) (saveManager.learned[i] ? 1 : 0);
				i++;
			}

			blob[pos++] = saveManager.selected;
			rs.addRecord(blob, 0, blob.length);

			// 写入任务数据
			ByteStream.allocate();
			// The task count is written as one byte, and loadGame reads it back unsigned. Each
			// task is id, kind, title and description in that order.
			ByteStream.writeByteValue(pendingTasks.size());
			for (i = 0; i < pendingTasks.size(); i++) {
				Task task = (Task) pendingTasks.elementAt(i);
				ByteStream.writeByteValue(task.id);
				ByteStream.writeByteValue(task.kind);
				ByteStream.writeUTF(task.title);
				ByteStream.writeUTF(task.description);
			}
			byte[] taskData = ByteStream.toByteArray();
			rs.addRecord(taskData, 0, taskData.length);
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.closeRecordStore();
				}
			} catch (RecordStoreException ex) {
			}
		}
	}

	/**
	 * Restores a slot written by saveGame, reading fields in the same order. A missing store
	 * changes nothing. enterStage runs first, so on a first load the tables and bags it creates
	 * exist before they are filled. The position waits for loader step 10. An error is printed and
	 * leaves whatever was already loaded.
	 */
	public void loadGame(byte idx) {
		if (recordStoreExists(saveStoreNames[idx])) {
			RecordStore rs = null;
			pendingTasks.removeAllElements();
			try {
				rs = RecordStore.openRecordStore(saveStoreNames[idx], false);

				byte data[] = rs.getRecord(1);

				// Only the low two decimal digits of the first byte are used as the stage.
				enterStage((byte) (data[0] % 100));
				savedPosX = data[1];
				savedPosY = data[2];
				savedDir = data[3];
				// The position is applied later, when the loader reaches step 10 in loadStage.
				loadPending = true;
				roleCount = (byte) (data[4] / 10);
				partySize = (byte) (data[4] % 10);
				// Rebuilds money from the four base-100 digits, highest first, so 0, 12, 34 and 56
				// give 123456.
				money = data[5] * 1000000 + data[6] * 10000 + data[7] * 100 + data[8];

				if (itemBag != null) {
					itemBag.clear();
				}
				itemBag.count = data[9];

				// Offset 9 holds the item count, and the pairs start at offset 10.
				int pos = 9;

				for (int i = 0; i < itemBag.count; i++) {
					itemBag.ids[i] = data[pos + 1 + i * 2];
					itemBag.counts[i] = data[pos + 1 + i * 2 + 1];
				}

				if (equipBag != null) {
					equipBag.clear();
				}
				// This gives 10 + count * 2, the same offset saveGame used for the equip count.
				pos = pos + 1 + data[9] * 2;
				equipBag.count = data[pos];
				for (int i = 0; i < equipBag.count; i++) {
					equipBag.ids[i] = data[pos + 1 + i * 2];
					equipBag.counts[i] = data[pos + 1 + i * 2 + 1];
				}

				if (otherBag != null) {
					otherBag.clear();
				}
				pos = pos + 1 + equipBag.count * 2;
				otherBag.count = data[pos];
				for (int i = 0; i < otherBag.count; i++) {
					otherBag.ids[i] = data[pos + 1 + i * 2];
					otherBag.counts[i] = data[pos + 1 + i * 2 + 1];
				}

				pos = pos + 1 + otherBag.count * 2;
				for (int i = 0; i < 3; i++) {
					roles[i].reset();
					roles[i].init();
					roles[i].level = data[pos++];
					// The gold digits are read lowest first: data[pos] is the units pair and
					// data[pos + 3] the highest.
					roles[i].gold = data[pos + 3] * 1000000 + data[pos + 2] * 10000 + data[pos + 1] * 100 + data[pos];
					pos = pos + 4;
					for (int j = 0; j < 12; j++) {
						roles[i].sortedValues[j] = data[pos++];
					}
					for (int j = 0; j < 5; j++) {
						roles[i].slots[j] = data[pos++];
					}
				}

				gameFlagA = data[pos++];
				gameFlagB = data[pos++];
				for (int i = 0; i < 200; i++) {
					flags[i] = data[pos++];
				}
				// Java evaluates the two pos++ operands left to right, so the high digit comes
				// first: 43 and 21 give 4321.
				score = (short) (data[pos++] * 100 + data[pos++]);
				saveManager = new Formation();
				for (int i = 0; i < 4; i++) {
					Formation.levels[i] = data[pos++];
					saveManager.learned[i] = data[pos++] == 1;
				}

				saveManager.selected = data[pos++];
				// Record 2 holds the task list, and the count is read unsigned.
				ByteStream.wrap(rs.getRecord(2));
				int taskCount = ByteStream.readUnsignedByte();
				for (int i = 0; i < taskCount; i++) {
					Task task = new Task(ByteStream.readByte(), ByteStream.readByte(), ByteStream.readUTF(), ByteStream.readUTF());
					pendingTasks.addElement(task);
				}
				// Drops the menu images, since the game then continues on the loading screen.
				releaseImages();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					if (rs != null) {
						rs.closeRecordStore();
					}
				} catch (RecordStoreException ex) {
				}
			}
		}
	}

	public void loadHeroImage() {
		try {
			endingTicks = 0;
			// Loads the picture drawn in state 34 and restarts its tick count.
			endingImage = Image.createImage("/x0.png");
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public void unloadHeroImage() {
		endingImage = null;
	}

	public void drawEnding(Graphics graphics) {
		// The tick count stops at 9999 so the short cannot overflow. updateLogic accepts keys only
		// after 30 ticks.
		endingTicks++;
		if (endingTicks > 9999) {
			endingTicks = 9999;
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(endingImage, (0 + 240) >> 1, 0, Graphics.TOP | Graphics.HCENTER);
	}

	public void startIntro() {
		// A stored value of 1 or more in the "xun" store skips this screen and goes straight to
		// the select menu.
		if (readFlagRecord("xun") >= 1) {
			openSelectMenu();
		} else {
			loadHeroImage();
			playMusic(0);
			screenState = 34;
		}
	}

	/**
	 * Draws the screen chosen by screenState. States not listed draw nothing.
	 */
	protected void paint(Graphics graphics) {
		graphics.setFont(smallFont);
		switch (screenState) {
		case 1:
			// Input blocked by disableInput comes back on the third frame painted in this state.
			if (!idleFlag) {
				sleepCounter++;
				if (sleepCounter > 2) {
					enableInput();
				}
			}
			renderScene(graphics);
			inputState.update();
			break;
		case 2:
			if (!idleFlag) {
				sleepCounter++;
				if (sleepCounter > 2) {
					enableInput();
				}
			}
			BattleSystem.paint(graphics);
			break;
		case 11:
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 240, 320);

			if (showBackground) {
				// Since - binds before >>, this is (320 - height) >> 1, so a 200 pixel image is
				// drawn at y = 60.
				graphics.drawImage(backgroundImage, 0, 320 - backgroundImage.getHeight() >> 1, 0);
			}
			// Slides the menu in by the next step until slideX reaches 0. The first time it lands,
			// the cursor is placed on entry 0.
			if (slideX > 0) {
				slideX -= slideSteps[slideIndex];
				slideIndex++;
				if (slideX <= 0 && slideFirst) {
					slideFirst = false;
					menuSel = 0;
					selectCursor.setFrame(menuSel * 2);
					cursorMoved = true;
				}
			}
			// The clip widens as slideX falls, from x = 136 and width 0 to x = 11 and width 125,
			// revealing the menu from the left.
			graphics.setClip(11 + slideX, 115, 125 - slideX, 105);
			selectCursor.draw(graphics, 72, 219, false, false);
			selectCursor.update();
			// Each entry has an even frame that plays once and an odd frame shown after it
			// finishes.
			if (cursorMoved && selectCursor.isFinished()) {
				selectCursor.setFrame(menuSel * 2 + 1);
				cursorMoved = false;
			}
			break;
		case 12:
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0xffffff);
			graphics.fillRect(0, 0, 240, 320);
			graphics.drawImage(titleImage, (0 + 240) >> 1, (0 + 320) >> 1, Graphics.VCENTER | Graphics.HCENTER);
			break;
		case 13:
		case 17:
			menuScreen.paintContent(graphics);
			break;
		case 14:
			drawLoading(graphics);
			break;
		case 15:
			drawError(graphics);
			break;
		case 16:
			GameScreen.drawSwitch(graphics);
			break;
		case 19:
			drawGameOver(graphics);
			break;
		case 20:
			drawSoundPrompt(graphics);
			break;
		case 22:
			// Painting state 22 starts the new game, which switches to state 14 at once, so this
			// runs a single time.
			startNewGame();
			break;
		case 30:
			drawFade(graphics);
			break;
		case 33:
			CutScene.paint(graphics);
			break;
		case 34:
			drawEnding(graphics);
			break;
		case 35:
			graphics.setColor(0);
			graphics.setClip(0, 0, 240, 320);
			graphics.fillRect(0, 0, 240, 320);
			messageBox.paint(graphics);
			break;
		default:
			break;
		}
	}

	void drawSoundPrompt(Graphics g) {
		// The title image is no longer needed once the sound prompt shows, so it is released here.
		titleImage = null;
		g.setClip(0, 0, 240, 320);
		g.setColor(0x000000);
		g.fillRect(0, 0, 240, 320);
		g.setColor(0xffffff);
		g.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3", 120, 140, Graphics.TOP | Graphics.HCENTER);
		g.drawString("\u662f", 0, 320, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("\u5426", 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
	}

	public void drawGameOver(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0xff0000);
		graphics.drawString("\u6e38\u620f\u5931\u8d25!", (0 + 240) >> 1, (0 + 320) >> 1, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * Maps stat 0 to 4 onto equipData columns. Any other stat gives 0.
	 */
	static short getEquipStat(byte id, byte stat) {
		switch (stat) {
		case 0:
			return equipData.shortsA[id];
		case 1:
			return equipData.shortsB[id];
		case 2:
			return equipData.shortsE[id];
		case 3:
			return equipData.shortsF[id];
		case 4:
			return (short) equipData.flagsD[id];
		default:
			return 0;
		}
	}

	/**
	 * Each index is one bit of keyBits. Entries 1 to 12 are character codes of the keypad keys,
	 * entries 13 to 19 are key codes -1 to -7, and entry 0 (code 0) is never matched because the
	 * searches stop above index 0.
	 */
	public void initKeyMap() {
		keyCodeMap[0x0] = '\0';
		keyCodeMap[0x1] = '0';
		keyCodeMap[0x2] = '1';
		keyCodeMap[0x3] = '2';
		keyCodeMap[0x4] = '3';
		keyCodeMap[0x5] = '4';
		keyCodeMap[0x6] = '5';
		keyCodeMap[0x7] = '6';
		keyCodeMap[0x8] = '7';
		keyCodeMap[0x9] = '8';
		keyCodeMap[0xa] = '9';
		keyCodeMap[0xb] = '*';
		keyCodeMap[0xc] = '#';
		keyCodeMap[0xd] = -1;
		keyCodeMap[0xe] = -2;
		keyCodeMap[0xf] = -3;
		keyCodeMap[0x10] = -4;
		keyCodeMap[0x11] = -5;
		keyCodeMap[0x12] = -6;
		keyCodeMap[0x13] = -7;
	}

	/**
	 * Reads without consuming, so held movement stays visible every frame.
	 */
	public static boolean isKeyHeld(int i) {
		return (keyBits & i) != 0;
	}

	/**
	 * Clears the bits it tests, so only the first caller after a press sees the key.
	 */
	public static boolean consumeKey(int i) {
		boolean flag = (keyBits & i) != 0;
		keyBits &= ~i;
		return flag;
	}

	/**
	 * Blocks key codes until paint in states 1 or 2 calls enableInput three frames later.
	 */
	static void disableInput() {
		idleFlag = false;
		sleepCounter = 0;
	}

	static void enableInput() {
		idleFlag = true;
	}

	/**
	 * The search runs from index 19 down and takes the first match. The key bit is set even while
	 * input is blocked, but lastKeyCode is then set to -1000 so updateLogic ignores the code.
	 */
	protected void keyPressed(int l) {
		keyBits &= ~0x1;
		for (int i1 = keyCodeMap.length - 1; i1 > 0; i1--) {
			if (keyCodeMap[i1] == l) {
				keyBits |= 1 << i1 % 20;
				break;
			}
		}
		++keyDepth;
		if (!idleFlag) {
			lastKeyCode = -1000;
			return;
		} else {
			lastKeyCode = l;
			keyCleared = false;
			return;
		}
	}

	/**
	 * Clears the key's bit and sets bit 0. Once no key remains down, keyCleared lets updateLogic
	 * drop lastKeyCode.
	 */
	protected void keyReleased(int keycode) {
		keyBits |= 1;
		for (int l = keyCodeMap.length - 1; l > 0; l--) {
			if (keyCodeMap[l] == keycode) {
				keyBits &= ~(1 << (l % 20));
				break;
			}
		}

		--keyDepth;
		if (keyDepth <= 0) {
			keyCleared = true;
			keyDepth = 0;
		}
	}

	/**
	 * A touch in the lower part of the screen (y above 170) acts as a soft key: the right half
	 * gives -7 and the left half gives -6.
	 */
	public void pointerPressed(int x, int y) {
		if (y > 170) {
			if (x > 120) {
				keyPressed(-7);
			} else {
				keyPressed(-6);
			}
		}
	}

	/**
	 * Only balances keyDepth the way keyReleased does.
	 */
	public void pointerReleased(int x, int y) {
		--keyDepth;
		if (keyDepth <= 0) {
			keyCleared = true;
			keyDepth = 0;
		}
	}

	void disposeBattle() {
		// battleScreen must be set. openSelectMenu checks it for null before calling.
		battleScreen.unloadAll();
		battleScreen = null;
	}

	/**
	 * Handles one key code for the current screen. The result is false when nothing ran: during
	 * loading, or with no key after firstRun has been cleared.
	 */
	public boolean updateLogic(int l) {
		if (screenState == 14)
			return false;
		// On a frame with no key while walking, the hero gets one pose for its direction: 0 gives
		// 6, 2 gives 4, 4 gives 5 and 6 gives 7. While autoFlag stays 1 this does not run again.
		if (l == -1000 && screenState == 1 && autoAction != 1 && autoFlag != 1) {
			switch (playerDir) {
			case 0:
				gameWorld.hero.pulseFull(6, true, true);
				break;
			case 2:
				gameWorld.hero.pulseFull(4, true, true);
				break;
			case 4:
				gameWorld.hero.pulseFull(5, true, true);
				break;
			case 6:
				gameWorld.hero.pulseFull(7, true, true);
				break;
			default:
				break;
			}
			autoFlag = 1;
		}
		// With no key, the rest runs only while firstRun is set, so handleKey and through it
		// applyMapTriggers get a pass on a fresh map.
		if (l == -1000 && !firstRun)
			return false;
		needRedraw = true;
		int k = 0;
		// Soft keys and -1000 pass through unchanged. Other codes go through getGameAction, which
		// gives Canvas values such as UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8.
		if (l != -1000 && l != -6 && l != -7) {
			try {
				k = getGameAction(l);
			} catch (Exception exception) {
				exception.printStackTrace();
			}
		} else {
			k = l;
		}
		// held direction keys keep repeating while walking or in a cut scene
		if ((screenState != 1 || subState != 0 || k != 2 && k != 5 && k != 1 && k != 6)
				&& (screenState != 33 || k != 2 && k != 5 && k != 1 && k != 6)) {
			// A cleared key is handled once. Only direction actions while walking on the map, or
			// in a cut scene, keep lastKeyCode so they repeat every frame.
			keyCleared = true;
		}
		switch (screenState) {
		default:
			break;

		case 1:
			// The first walking frame drops the title image and the loading counters.
			titleImage = null;
			progressStep = 0;
			frameTick = 0;
			advanceFlag = 0;
			handleKey(k);
			break;

		case 2:
			BattleSystem.onKey(k);
			break;

		case 11:
			// A key pressed during the slide skips straight to its end.
			if (slideFirst) {
				slideFirst = false;
				slideX = 0;
				menuSel = 0;
				selectCursor.setFrame(menuSel * 2);
				cursorMoved = true;
			} else {
				switch (k) {
				default:
					break;

				// LEFT (2) moves to the next entry and RIGHT (5) to the previous one, wrapping
				// across five entries: 4 goes to 0 and 0 goes to 4.
				case 2:
					menuSel++;
					if (menuSel == 5)
						menuSel = 0;
					selectCursor.setFrame(menuSel * 2);
					cursorMoved = true;
					break;

				case 5:
					menuSel--;
					if (menuSel == -1)
						menuSel = 4;
					selectCursor.setFrame(menuSel * 2);
					cursorMoved = true;
					break;

				// FIRE or the -6 soft key picks the entry. Entry 0 opens menu 101 in state 17, 1
				// opens the sound toggle (state 16), 2 and 3 open menus 121 and 123 in state 13,
				// and 4 ends the main loop.
				case 8:
				case -6:
					switch (menuSel) {
					case 0:
						lastMenuSel = menuSel;
						screenState = 17;
						GameScreen.tickRate = 120;
						GameScreen.defaultValue = menuSel;
						GameScreen.selected = 101;
						openMenuScreen(GameScreen.selected);
						break;

					case 1:
						lastMenuSel = menuSel;
						screenState = 16;
						break;

					case 2:
						lastMenuSel = menuSel;
						screenState = 13;
						GameScreen.tickRate = 120;
						GameScreen.selected = 121;
						openMenuScreen(GameScreen.selected);
						break;

					case 3:
						lastMenuSel = menuSel;
						screenState = 13;
						GameScreen.tickRate = 120;
						GameScreen.selected = 123;
						openMenuScreen(GameScreen.selected);
						break;

					case 4:
						lastMenuSel = menuSel;
						exitRequested = true;
						break;

					default:
						break;
					}
					break;
				}
			}
			break;

		// Any key on the title screen moves to the sound prompt.
		case 12:
			screenState = 20;
			break;

		case 13:
		case 17:
			menuScreen.handleKey(k);
			break;

		case 15:
			// The -7 soft key returns to the select menu with its slide restarted.
			if (k == -7) {
				menuSel = 0;
				slideFirst = true;
				slideX = 125;
				slideIndex = 0;
				openSelectMenu();
			}
			break;

		case 16:
			switch (k) {
			default:
				break;

			case 8:
			case -6:
				// Toggles music. playMusic does nothing while musicOn is false, so turning music
				// off only stops the current track.
				musicOn = !musicOn;
				playMusic(0);
				if (!musicOn) {
					stopMusic();
				}
				break;

			case -7:
				screenState = 11;
				break;
			}
			break;

		case 19:
			switch (k) {
			default:
				break;

			// Both soft keys and FIRE leave the game-over screen the same way: back to the select
			// menu with the battle reset and all sprites freed.
			case 8:
			case -6:
				menuSel = 0;
				slideFirst = true;
				slideX = 125;
				slideIndex = 0;
				openSelectMenu();
				BattleSystem.reset();
				clearSprites();
				break;

			case -7:
				menuSel = 0;
				slideFirst = true;
				slideX = 125;
				slideIndex = 0;
				openSelectMenu();
				BattleSystem.reset();
				clearSprites();
				break;
			}
			break;

		case 20:
			// The mask 0x60040 covers '5', -5 and -6 and turns music on. 0x80000 is -7 and turns
			// it off. Either way the intro then starts.
			if (consumeKey(0x60040)) {
				musicOn = true;
				startIntro();
			} else if (consumeKey(0x80000)) {
				musicOn = false;
				startIntro();
			}
			break;

		case 33:
			CutScene.onKey(k);
			break;

		case 34:
			// Keys count only after 30 ticks: -6 (bit 18) starts ActivateThread and -7 (bit 19)
			// ends the main loop.
			if (endingTicks > 30) {
				if (consumeKey(0x40000)) {
					new ActivateThread(this).start();
				} else if (consumeKey(0x80000)) {
					exitRequested = true;
				}
			}
			break;

		case 35:
			// Entry 0 returns to the paused screen and restarts its music. The key is cleared so
			// it is not handled again.
			if (messageBox.handleKeyEvent(k) == 1) {
				if (messageBox.selected == 0) {
					screenState = pausedScreen;
					playMusic(currentMusic);
				}
				messageOpen = false;
			}
			lastKeyCode = -1000;
			break;
		}
		// Resets one-shot keys after handling so the next frame sees no key.
		if (keyCleared)
			lastKeyCode = -1000;
		return true;
	}

	/**
	 * Drops the title, menu and help images and asks ImageLoader to free their cached copies,
	 * including the digit strip that drawDigit reloads on demand.
	 */
	public void releaseImages() {
		backgroundImage = null;
		ImageLoader.removeImage(37);
		selectCursor = null;
		ImageLoader.releaseAnim("select");
		LoadScreen.instance = null;
		ImageLoader.removeImage(ImageLoader.byteIds1[0]);
		ImageLoader.removeImage(ImageLoader.byteIds1[1]);
		ImageLoader.removeImage(ImageLoader.byteIds1[2]);
		MainMenu.backImage2 = null;
		MainMenu.frontImage = null;
		HelpScene.banner = null;
		ImageLoader.removeImage(171);
		ImageLoader.removeImage(169);
		ImageLoader.removeImage(170);
		GameScreen.spriteSheet = null;
		ImageLoader.removeImage(11);
		menuScreen.releaseImages();
	}

	/**
	 * Shows the select menu and resets the session: the bags are emptied, sprites and battle data
	 * freed, and every joined role's gold zeroed. The cursor returns to the last chosen entry.
	 */
	public void openSelectMenu() {
		menuFrame = 0;
		backgroundImage = ImageLoader.getImage(37);
		selectCursor = ImageLoader.getAnim("select", "/select.png");
		selectCursor.setFrame(10);
		screenState = 11;
		playMusic(0);
		menuSel = lastMenuSel;
		if (menuSel > 0) {
			selectCursor.setFrame(menuSel * 2);
			cursorMoved = true;
		}
		if (equipBag != null) {
			equipBag.clear();
		}
		if (itemBag != null) {
			itemBag.clear();
		}
		clearSprites();
		if (battleScreen != null) {
			disposeBattle();
		}
		for (int i = 0; i < roleCount; i++) {
			roles[i].gold = 0;
		}
	}

	/**
	 * Clears every flag and loads stage 1. newGamePending makes loader step 10 call startNewSave.
	 * The catch path shows the error screen (state 15).
	 */
	public void startNewGame() {
		try {
			if (false) {
				throw (IOException) null;
			}
			for (int i = 0; i < 200; i++) {
				flags[i] = 0;
			}
			enterStage((byte) 1);
			newGamePending = true;
			releaseImages();
		} catch (IOException ex) {
			ex.printStackTrace();
			screenState = 15;
			repaint();
		}
	}

	public void run() {
		try {
			// Later threads started on this instance only repaint, 100 ms apart, while state 14
			// lasts, or state 30 until the battle data is loaded.
			if (threadStarted) {
				while (screenState == 14 || screenState == 30 && !transitionReady) {
					repaint();
					blinkOn = !blinkOn;
					Thread.sleep(100L);
				}
			} else {
				threadStarted = true;
				// The intro lasts 17 ticks of 100 ms, then the sound prompt (state 20) appears.
				// Keys pressed meanwhile are dropped.
				while (introCounter < 17) {
					introCounter++;
					repaint();
					Thread.sleep(100L);
					if (introCounter == 17) {
						screenState = 20;
					}
					lastKeyCode = -1000;
				}
				frameTimeLast = System.currentTimeMillis();
				// Each iteration handles the last key, then frameDelay repaints and sleeps out the
				// rest of the frame time chosen for the current state.
				while (!exitRequested) {
					frameTimeNow = System.currentTimeMillis();
					frameDelta = frameTimeNow - frameTimeLast;
					frameTimeLast = frameTimeNow;
					++animFrame;
					animFrame %= 100;
					updateLogic(lastKeyCode);
					if (screenState == 1 && subState == 0) {
						frameDelayMs = 30;
					} else if (screenState == 30) {
						frameDelayMs = 80;
					} else if (screenState == 22) {
						frameDelayMs = 70;
					} else if (screenState == 2) {
						frameDelayMs = 110;
					} else if (screenState == 34) {
						frameDelayMs = 80;
					} else {
						frameDelayMs = 150;
					}
					frameDelay(frameDelayMs);
					// A gap of more than two seconds between iterations opens the pause box.
					if (frameDelta > 2000L) {
						pauseGame();
					}
				}
				// Leaving the loop, which happens when exitRequested is set, destroys the MIDlet.
				RPGMIDlet.instance.destroyApp(true);
			}
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Paints synchronously and sleeps only for the remaining time: a 30 ms target with a 12 ms
	 * paint sleeps 18 ms, and a paint longer than the target does not sleep.
	 */
	public void frameDelay(int delayTime) {
		try {
			long startTime = System.currentTimeMillis();
			repaint();
			serviceRepaints();
			long costedTime = System.currentTimeMillis() - startTime;
			if (costedTime < delayTime) {
				Thread.sleep(delayTime - costedTime);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * listRecordStores returns null when the MIDlet has no stores, so that case gives false.
	 */
	public static boolean recordStoreExists(String name) {
		String[] names = RecordStore.listRecordStores();
		if (names != null) {
			for (byte i = 0; i < names.length; i++) {
				if (names[i].equals(name)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null when the image cannot be read.
	 */
	public Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Splits text into lines at the delimiter or before the first character that would exceed
	 * maxWidth. Each delimiter ends a line and is dropped, and a leading delimiter gives an empty
	 * line. "ab\ncd" gives "ab" and "cd", and "ab\n" gives only "ab". A line always takes at least
	 * one character, even one wider than maxWidth.
	 */
	public static String[] splitText(String text, int maxWidth, Font font, char delimeter) {
		Vector vector = new Vector();
		int curPos = 0;
		int textLen = text.length();
		while (curPos < textLen) {
			if (text.charAt(curPos) == delimeter) {
				vector.addElement("");
				++curPos;
				continue;
			}
			boolean found = false;
			for (int i = 1; curPos + i < textLen; ++i) {
				if (text.charAt(curPos + i) == delimeter) {
					vector.addElement(text.substring(curPos, curPos + i));
					curPos += i + 1;
					found = true;
					break;
				}
				if (font.charsWidth(text.toCharArray(), curPos, i + 1) > maxWidth) {
					vector.addElement(text.substring(curPos, curPos + i));
					curPos += i;
					found = true;
					break;
				}
			}
			if (!found) {
				vector.addElement(text.substring(curPos));
				break;
			}
		}
		int size = vector.size();
		String result[] = new String[size];
		for (int i = 0; i < size; i++) {
			result[i] = (String) vector.elementAt(i);
		}

		return result;
	}

	protected void hideNotify() {
		// Losing the display opens the pause box, like a long frame gap does.
		pauseGame();
	}

	/**
	 * Stops the music and shows the pause box in state 35, remembering the screen to return to.
	 * The ending (state 34) is never paused, and the title, loading and pause states are left
	 * alone. The map and battle states get a different entry text.
	 */
	public static void pauseGame() {
		if (screenState == 34) {
			return;
		}
		if (screenState != 12 && screenState != 35 && screenState != 14) {
			messageOpen = true;
			lastKeyCode = -1000;
			stopMusic();
			if (screenState != 1 && screenState != 2) {
				messageBox.setup(null, new String[]{"\u6682\u505c"});
				pausedScreen = screenState;
				screenState = 35;
			} else {
				messageBox.setup(null, new String[]{"\u7ee7\u7eed\u6e38\u620f"});
				pausedScreen = screenState;
				screenState = 35;
			}
			enableInput();
		}
	}

	protected void showNotify() {
		needRedraw = true;
		repaint();
	}

	/**
	 * Prepares two looping MIDI players from "/0.mid" and "/2.mid". A failure is printed and
	 * leaves the remaining players unset.
	 */
	public void loadMusic() {
		try {
			musicStream = "yu".getClass().getResourceAsStream("/0.mid");
			players[0] = Manager.createPlayer(musicStream, "audio/midi");
			players[0].realize();
			players[0].setLoopCount(-1);
			((VolumeControl) players[0].getControl("VolumeControl")).setLevel(100);
			musicStream = "yu".getClass().getResourceAsStream("/2.mid");
			players[1] = Manager.createPlayer(musicStream, "audio/midi");
			players[1].realize();
			players[1].setLoopCount(-1);
			((VolumeControl) players[1].getControl("VolumeControl")).setLevel(100);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing while music is off. Otherwise it stops the current track, records the new index
	 * so stopMusic and the pause box can find it, and starts the player at volume 40.
	 */
	public static void playMusic(int idx) {
		if (!musicOn) {
			return;
		}
		try {
			stopMusic();
			currentMusic = idx;
			VolumeControl midiVolume = (VolumeControl) players[idx].getControl("VolumeControl");
			if (midiVolume != null) {
				midiVolume.setLevel(40);
			}
			players[idx].start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * The same as playMusic, using the player at defaultMusic.
	 */
	public static void playDefaultMusic() {
		if (!musicOn) {
			return;
		}
		try {
			stopMusic();
			currentMusic = defaultMusic;
			VolumeControl midiVolume = (VolumeControl) players[defaultMusic].getControl("VolumeControl");
			if (midiVolume != null) {
				midiVolume.setLevel(40);
			}
			players[defaultMusic].start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Stops the player at currentMusic only if it is running. Failures are printed.
	 */
	public static void stopMusic() {
		try {
			if (players[currentMusic].getState() == 400) { // STARTED
				players[currentMusic].stop();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void addSprite(AnimationPlayer sprite) {
		spriteList.addElement(sprite);
	}

	/**
	 * Loads every pool entry of the given kind and appends it to spriteList. A negative frame is
	 * written to the sprite before it loads, and other values leave its frame as is.
	 */
	static void spawnSprites(byte type, byte frame) {
		for (byte i = 0; i < sprites.length; i++) {
			if (sprites[i].kind == type) {
				if (frame < 0) {
					sprites[i].frame = frame;
				}
				sprites[i].load();
				addSprite(sprites[i]);
			}
		}
	}

	/**
	 * Returns the first pool entry of that kind, or null.
	 */
	static AnimationPlayer findSprite(byte type) {
		for (byte i = 0; i < sprites.length; i++) {
			if (sprites[i].kind == type) {
				return sprites[i];
			}
		}
		return null;
	}

	static void removeSprites(byte type) {
		if (spriteList.size() > 0) {
			// Walks backwards so removing an element does not shift the ones still to be visited.
			for (int i = spriteList.size() - 1; i >= 0; i--) {
				AnimationPlayer sprite = (AnimationPlayer) spriteList.elementAt(i);
				if (sprite.kind == type) {
					spriteList.removeElementAt(i);
				}
			}
		}
	}

	/**
	 * Sprites are released before their list is emptied, and the caches and scene list go with
	 * them.
	 */
	static void clearSprites() {
		releaseSprites();
		spriteList.removeAllElements();
		AnimationPlayer.clearCache();
		ImageLoader.clearCache();
		sceneSprites.removeAllElements();
		System.gc();
	}

	static void releaseSprites() {
		if (spriteList.size() > 0) {
			for (Enumeration it = spriteList.elements(); it.hasMoreElements();) {
				((AnimationPlayer) it.nextElement()).release();
			}
		}
	}

	/**
	 * Gathers the bag entries whose slot type is i into selIds and selValues. Type 0 entries also
	 * need a flagsB of 0 or the class of roleIndex, so roleIndex 1 accepts flagsB 0 or 3. The
	 * arrays grow by one element per match, and an unready bag leaves the previous selection.
	 */
	public void collectEquips(int i) {
		if (!equipBag.ready) {
			return;
		}
		selCount = 0;
		selIds = new byte[0];
		selValues = new byte[0];
		if (equipBag.ids != null) {
			for (int i1 = 0; i1 < equipBag.count; i1++) {
				byte id = equipBag.ids[i1];
				if (id >= 0 && equipData.flagsA[id] == i
						&& (i != 0 || equipData.flagsB[id] == 0 || equipData.flagsB[id] == roleClassIds[roleIndex])) {
					byte ids[] = new byte[selIds.length + 1];
					System.arraycopy(selIds, 0, ids, 0, selIds.length);
					ids[ids.length - 1] = equipBag.ids[i1];
					selIds = ids;
					byte values[] = new byte[selValues.length + 1];
					System.arraycopy(selValues, 0, values, 0, selValues.length);
					values[values.length - 1] = equipBag.counts[i1];
					selValues = values;
					selCount++;
				}
			}
		}
	}

	/**
	 * The file starts with a count byte, and the table reads the rest. The bag is created only
	 * after a successful read.
	 */
	void loadItemData() {
		try {
			InputStream inputstream = getClass().getResourceAsStream("/item.bin");
			DataInputStream datainputstream = new DataInputStream(inputstream);
			byte count = datainputstream.readByte();
			itemData = new ItemTable(count);
			itemData.readFrom(datainputstream);
			inputstream.close();
			itemBag = new Bag(21);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Same layout as the item file: a count byte, then entries. The bag holds 2 entries.
	 */
	void loadOtherData() {
		try {
			InputStream inputstream = getClass().getResourceAsStream("/other.bin");
			DataInputStream datainputstream = new DataInputStream(inputstream);
			byte count = datainputstream.readByte();
			otherData = new DataBlock(count);
			otherData.readEntries(datainputstream);
			inputstream.close();
			otherBag = new Bag(2);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Same layout: a count byte, then entries. The bag holds 98 entries.
	 */
	void loadEquipData() {
		try {
			InputStream inputstream = getClass().getResourceAsStream("/equip.bin");
			DataInputStream datainputstream = new DataInputStream(inputstream);
			byte count = datainputstream.readByte();
			equipData = new Entries(count);
			equipData.readEntries(datainputstream);
			inputstream.close();
			equipBag = new Bag(98);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	void loadSkillData() {
		try {
			InputStream inputstream = getClass().getResourceAsStream("/skill.bin");
			DataInputStream datainputstream = new DataInputStream(inputstream);
			byte count = datainputstream.readByte();
			skillData = new ItemTable2(count);
			skillData.readFrom(datainputstream);
			inputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * A count byte is followed by one UnitRecord per enemy, read in order.
	 */
	void loadEnemyData() {
		try {
			InputStream inputstream = getClass().getResourceAsStream("/enemy.bin");
			DataInputStream datainputstream = new DataInputStream(inputstream);
			byte count = datainputstream.readByte();
			enemyData = new UnitRecord[count];
			for (int i1 = 0; i1 < count; i1++) {
				enemyData[i1] = new UnitRecord();
				enemyData[i1].readFrom(datainputstream);
			}

			inputstream.close();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Creates all three role objects and loads the hero's walking animation.
	 */
	void initRoles() {
		for (int i1 = 0; i1 < 3; i1++) {
			roles[i1] = new Hero((byte) i1);
		}

		gameWorld.hero = ImageLoader.getAnim("mainRole", "/mainRole.png");
	}

	/**
	 * Draws text with a one-pixel outline: four copies in the shadow colour offset left, right, up
	 * and down, then the text on top. The current clip rectangle is applied first.
	 */
	public static void drawBubbleTop(Graphics g, String msg, int x, int y, int align, int shadowColor, int textColor) {
		g.setClip(clipX, clipY, clipW, clipH);
		g.setColor(shadowColor);
		g.drawString(msg, x - 1, y, align);
		g.drawString(msg, x + 1, y, align);
		g.drawString(msg, x, y - 1, align);
		g.drawString(msg, x, y + 1, align);
		g.setColor(textColor);
		g.drawString(msg, x, y, align);
	}

	public static void setClipRect(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
	}

	/**
	 * Draws text that scrolls upward inside a box. A new message restarts at y and waits 10 calls.
	 * If the text is taller than maxH, it then moves up 2 pixels per call and wraps to just below
	 * the box once fully scrolled out. textHeight is set by the draw just made.
	 */
	public static void drawBubble(Graphics g, String msg, int x, int y, int align, int shadowColor, int textColor, int boxWidth, int maxH) {
		if (!lastMsg.equals(msg)) {
			lastMsg = msg;
			scrollY = y;
			scrollTicks = 0;
		}
		setClipRect(x, y, boxWidth, maxH);
		drawTextShadow(g, msg, x + 2, scrollY, align, shadowColor, textColor, boxWidth);
		setClipRect(0, 0, 240, 320);
		if (scrollTicks < 10) {
			++scrollTicks;
		} else if (textHeight > maxH) {
			scrollY -= 2;
			if (scrollY < y - textHeight) {
				scrollY = y + maxH + 4;
			}
		}
	}

	/**
	 * Shows the text shifted up by lineCount lines of 20 pixels. When lineCount is above 0, an up
	 * arrow is drawn and the window moves down 10 pixels, so lineCount 2 draws from y - 30. A down
	 * arrow and a true result mean more text lies below. textHeight here still holds the height
	 * from the last drawTextShadow call.
	 */
	public static boolean drawBubbleDown(Graphics g, String msg, int x, int y, int align, int shadowColor, int textColor, int boxWidth, int maxH, byte lineCount) {
		boolean result = false;
		int textY = y;
		int lineH = 20;

		if (!lastMsg.equals(msg)) {
			lastMsg = msg;
			scrollY = y;
			scrollTicks = 0;
		}

		scrollY = y - lineCount * 20;

		if (scrollY < y) {
			textY = y + lineH / 2;
			scrollY += lineH / 2;
			maxH -= lineH / 2;
			g.setColor(0);
			g.fillTriangle(240 >> 1, y + 2 - (animFrame % 2 == 0 ? 0 : 3), (240 >> 1) - 7, y + 9 - (animFrame % 2 == 0 ? 0 : 3), (240 >> 1) + 6, y + 9 - (animFrame % 2 == 0 ? 0 : 3));
		}

		if (textHeight - lineCount * 20 + lineH > maxH) {
			result = true;
		}
		if (result) {
			maxH -= lineH / 2;
			g.setColor(0);
			g.fillTriangle(240 >> 1, textY + maxH + 8 + (animFrame % 2 == 0 ? 0 : 3), (240 >> 1) - 6, textY + maxH + 1 + (animFrame % 2 == 0 ? 0 : 3), (240 >> 1) + 7, textY + maxH + 1 + (animFrame % 2 == 0 ? 0 : 3));
		}

		setClipRect(x, textY, boxWidth, maxH);
		drawTextShadow(g, msg, x + 2, scrollY, align, shadowColor, textColor, boxWidth);
		setClipRect(0, 0, 240, 320);
		return result;
	}

	/**
	 * Draws text line by line, 20 pixels apart, breaking at '^' or when a line would exceed
	 * maxWidth, and sums the line heights into textHeight. A '^' is appended to the message so the
	 * last line is always flushed.
	 */
	public static void drawTextShadow(Graphics graphics, String message, int x, int y, int alignment, int shadowColor, int textColor, int maxWidth) {
		graphics.setClip(clipX, clipY, clipW, clipH);
		int maxCharLen = 0;
		int textStart = 0;
		textHeight = 0;
		String linePrefix = new StringBuffer().append(message).append("^").toString();

		for (int i = 0; i < linePrefix.length(); ++i) {
			boolean isNewline = linePrefix.charAt(i) == '^';
			if (isNewline) {
				maxCharLen = i;
			}

			// The width test includes character i, so an overflowing line ends just before it.
			boolean isOverflow = smallFont.stringWidth(linePrefix.substring(textStart, i + 1)) > maxWidth;
			if (isOverflow || isNewline) {
				if (isOverflow) {
					maxCharLen = i;
				}

				drawBubbleTop(graphics, linePrefix.substring(textStart, maxCharLen), x, y, alignment, shadowColor, textColor);
				y += 20;
				textHeight += 20;
				// A break at '^' skips that character. A break for width starts the next line with
				// the character that did not fit.
				textStart = isNewline ? maxCharLen + 1 : maxCharLen;
			}
		}
	}

	/**
	 * Resets the formation, party, money, score and tasks for a new game. The player faces
	 * direction 2 and starts at scroll 192, which is tile 12 on both axes.
	 */
	void startNewSave() {
		saveManager.reset();
		resetParty((byte) 0);
		money = 0;
		score = 0;
		playerDir = 2;
		TileMap.scrollX = 192;
		TileMap.scrollY = 192;
		pendingTasks.removeAllElements();
	}

	/**
	 * Draws "a/b" right-aligned at x using the digit strip. The digits of b run leftward from x,
	 * then an outlined slash, then a. For 35 and 120, the 0, 2 and 1 land at x, x - 6 and x - 12,
	 * the slash at x - 18, and the 5 and 3 at x - 24 and x - 30. A negative value draws no digits.
	 */
	static void drawNumberPair(Graphics g, int a, int b, int x, int y) {
		byte count = 0;
		if (b == 0) {
			drawDigit(g, (byte) b, x - count * digitWidth, y);
			count = (byte) (count + 1);
		} else {
			while (b > 0) {
				drawDigit(g, (byte) (b % 10), x - count * digitWidth, y);
				b /= 10;
				count = (byte) (count + 1);
			}
		}

		g.setClip(0, 0, 240, 320);
		g.setColor(0);
		g.drawString("/", x - count * digitWidth, y + 5, Graphics.BOTTOM | Graphics.RIGHT);
		g.drawString("/", (x - count * digitWidth) - 2, y + 5, Graphics.BOTTOM | Graphics.RIGHT);
		g.drawString("/", (x - count * digitWidth) - 1, y + 6, Graphics.BOTTOM | Graphics.RIGHT);
		g.drawString("/", (x - count * digitWidth) - 1, y + 4, Graphics.BOTTOM | Graphics.RIGHT);

		g.setColor(16776918);
		g.drawString("/", (x - count * digitWidth) - 1, y + 5, Graphics.BOTTOM | Graphics.RIGHT);

		byte temp = (byte) (count + 1);
		if (a == 0) {
			drawDigit(g, (byte) a, x - temp * digitWidth, y);
		} else {
			while (a > 0) {
				drawDigit(g, (byte) (a % 10), x - temp * digitWidth, y);
				a /= 10;
				temp = (byte) (temp + 1);
			}
		}

		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws the digits right to left, ending at x. Zero draws one "0", and a negative value draws
	 * nothing. The clip is reset afterwards because drawDigit narrows it.
	 */
	static void drawNumber(Graphics g, int value, int x, int y) {
		if (value == 0) {
			System.out.println("i == 0");
			drawDigit(g, (byte) 0, x, y);
			g.setClip(0, 0, 240, 320);
			return;
		}
		byte digits = 0;
		while (value > 0) {
			drawDigit(g, (byte) (value % 10), x - digits * digitWidth, y);
			value /= 10;
			digits = (byte) (digits + 1);
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Identical to drawNumber, without the console line for zero.
	 */
	static void drawNumberRight(Graphics g, int value, int x, int y) {
		if (value == 0) {
			drawDigit(g, (byte) 0, x, y);
			g.setClip(0, 0, 240, 320);
			return;
		}
		byte digits = 0;
		while (value > 0) {
			drawDigit(g, (byte) (value % 10), x - digits * digitWidth, y);
			value /= 10;
			digits = (byte) (digits + 1);
		}
		g.setClip(0, 0, 240, 320);
	}

	/**
	 * Clips to one digitWidth by digitHeight cell ending at (x, y) and shifts the strip right by 9
	 * - digit cells, so only that digit's cell shows. The strip image is reloaded here after
	 * releaseImages drops it.
	 */
	static void drawDigit(Graphics g, byte digit, int x, int y) {
		if (GameScreen.spriteSheet == null) {
			GameScreen.spriteSheet = ImageLoader.getImage(11);
		}
		// the strip holds the digits from 9 down to 0
		byte offset = (byte) (9 - digit);
		g.setClip(x - digitWidth, y - digitHeight, digitWidth, digitHeight);
		g.drawImage(GameScreen.spriteSheet, x + offset * digitWidth, y, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Equips only if the role's level reaches the item's level and, for slot type 0, the item's
	 * class is 0 or the role's own. Otherwise a warning is shown and nothing changes.
	 */
	static void equipItem(byte roleIdx, byte itemId) {
		if (itemId < 0) {
			return;
		}
		boolean valid = true;
		if (equipData.levels[itemId] > roles[roleIdx].level) {
			showWarning("\u7b49\u7ea7\u4e0d\u591f");
			valid = false;
		} else if (equipData.flagsA[itemId] == 0 && equipData.flagsB[itemId] != 0
				&& equipData.flagsB[itemId] != roleClassIds[roleIdx]) {
			showWarning("\u8be5\u88c5\u5907\u6b64\u4eba\u7269\u4e0d\u80fd\u4f7f\u7528");
			valid = false;
		}
		if (valid) {
			roles[roleIdx].equip(itemId);
		}
	}

	/**
	 * Uses a skill from roleIdx. Cost 2 affects targetIdx, and cost 3 affects every joined role.
	 * Rate 1 heals durations[skillId] scaled by (10 + level) / 10, and rate 2 restores that much
	 * MP. unequip is always called with the skill's extras entry.
	 */
	void applySkill(byte roleIdx, byte targetIdx, byte skillId) {
		switch (skillData.costs[skillId]) {
		case 2:
			switch (skillData.rates[skillId]) {
			case 1:
				// Healing scales with the user's level: a value of 50 at level 5 heals 50 * 15 /
				// 10 = 75.
				roles[targetIdx].heal(skillData.durations[skillId] * (10 + roles[roleIdx].level) / 10);
				roles[roleIdx].unequip(skillData.extras[skillId]);
				return;
			case 2:
				roles[targetIdx].restoreMp(skillData.durations[skillId]);
				roles[roleIdx].unequip(skillData.extras[skillId]);
				return;
			default:
				roles[roleIdx].unequip(skillData.extras[skillId]);
				return;
			}
		case 3:
			for (int i = 0; i < roleCount; i++) {
				switch (skillData.rates[skillId]) {
				case 1:
					roles[i].heal(skillData.durations[skillId] * (10 + roles[roleIdx].level) / 10);
					break;
				case 2:
					roles[i].restoreMp(skillData.durations[skillId]);
					break;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}
		roles[roleIdx].unequip(skillData.extras[skillId]);
	}

	/**
	 * Stores the text and sets errorShown. Drawing happens in drawWarning.
	 */
	static void showWarning(String message) {
		errorText = message;
		errorShown = true;
	}

	/**
	 * Centres a panel 12 pixels wider than the text and 10 pixels taller than a line.
	 */
	static void drawWarning(Graphics g) {
		drawPanel(g, (240 - smallFont.stringWidth(errorText) - 12) >> 1, (320 - fontHeight - 10) >> 1,
				(240 + smallFont.stringWidth(errorText) + 12) >> 1, (320 + fontHeight + 10) >> 1, false);
		g.setColor(7945493);
		g.drawString(errorText, (0 + 240) >> 1, (320 - fontHeight) >> 1, Graphics.TOP | Graphics.HCENTER);
	}

	static void drawCenterText(Graphics g, String message) {
		// Centres the text within 155 pixels rather than the full 240 pixel width.
		drawBubbleTop(g, message, (155 - smallFont.stringWidth(message)) >> 1, 300, 0, 0x0, 0xffffff);
	}

	/**
	 * Three nested rounded rectangles, each inset by one pixel, form a bevelled frame.
	 */
	static void drawFrame(Graphics g, int x1, int y1, int x2, int y2) {
		g.setColor(16759624);
		g.fillRoundRect(x1, y1, x2 - x1, y2 - y1, 3, 3);
		g.setColor(14859896);
		g.fillRoundRect(x1 + 1, y1 + 1, (x2 - x1) - 2, (y2 - y1) - 2, 3, 3);
		g.setColor(16246985);
		g.fillRoundRect(x1 + 2, y1 + 2, (x2 - x1) - 4, (y2 - y1) - 4, 3, 3);
	}

	/**
	 * Uses an item on roleIdx, or on every joined role for class 3. Two effect pairs are applied:
	 * (useLevels, healthBonus) and (agilityBonus, energyBonus). Code 1 heals, 2 restores MP, and
	 * 10 raises HP to at least the value. One unit is removed from the bag.
	 */
	void useItem(byte roleIdx, byte itemId) {
		switch (itemData.classes[itemId]) {
		case 2:
			switch (itemData.useLevels[itemId]) {
			case 1:
				roles[roleIdx].heal(itemData.healthBonus[itemId]);
				break;
			case 2:
				roles[roleIdx].restoreMp(itemData.healthBonus[itemId]);
				break;
			case 10:
				// Code 10 only raises HP: 80 lifts an HP of 30 to 80 and leaves an HP of 120
				// alone.
				if (roles[roleIdx].getHp() < itemData.healthBonus[itemId]) {
					roles[roleIdx].stats[0] = itemData.healthBonus[itemId];
				}
				break;
			default:
				break;
			}
			// Each branch of this second switch removes the item and returns, so class 2 items are
			// removed exactly once.
			switch (itemData.agilityBonus[itemId]) {
			case 1:
				roles[roleIdx].heal(itemData.energyBonus[itemId]);
				itemBag.remove(itemId);
				return;
			case 2:
				roles[roleIdx].restoreMp(itemData.energyBonus[itemId]);
				itemBag.remove(itemId);
				return;
			case 10:
				if (roles[roleIdx].getHp() < itemData.energyBonus[itemId]) {
					roles[roleIdx].stats[0] = itemData.energyBonus[itemId];
				}
				itemBag.remove(itemId);
				return;
			default:
				itemBag.remove(itemId);
				return;
			}

		case 3:
			for (int i = 0; i < roleCount; i++) {
				switch (itemData.useLevels[itemId]) {
				case 1:
					roles[i].heal(itemData.healthBonus[itemId]);
					break;
				case 2:
					roles[i].restoreMp(itemData.healthBonus[itemId]);
					break;
				default:
					break;
				}
				switch (itemData.agilityBonus[itemId]) {
				case 1:
					roles[i].heal(itemData.energyBonus[itemId]);
					break;
				case 2:
					roles[i].restoreMp(itemData.energyBonus[itemId]);
					break;
				default:
					break;
				}
			}
			break;
		default:
			break;
		}
		itemBag.remove(itemId);
	}

	/**
	 * Money has no bounds here, so callers check hasMoney before spending.
	 */
	static void addMoney(int amount) {
		money += amount;
	}

	static void spendMoney(int amount) {
		money -= amount;
	}

	static boolean hasMoney(int amount) {
		// Zero money covers a zero cost, as the comparison below also does.
		if (money == 0 && amount == 0) {
			return true;
		}
		return money >= amount;
	}

	/**
	 * Sets every joined role's HP to its maximum and returns to walking on the map.
	 */
	static void healParty() {
		for (int i = 0; i < roleCount; i++) {
			roles[i].stats[0] = roles[i].maxHp;
		}
		screenState = 1;
		subState = 0;
	}

	/**
	 * Keeps one byte as record 1 of the named store, creating the store or the record on first
	 * use.
	 */
	public static void writeFlagRecord(byte value, String name) {
		try {
			byte data[] = new byte[1];
			data[0] = value;
			RecordStore rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns record 1's first byte, or 0 when the store is new or empty. Opening with true
	 * creates a missing store.
	 */
	public static byte readFlagRecord(String name) {
		byte value = 0;
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			if (rs.getNumRecords() > 0) {
				value = rs.getRecord(1)[0];
			}
			if (rs != null) {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return value;
	}

	/**
	 * Draws the stage name in the top right corner with a one-pixel black outline, and both soft
	 * key images in the bottom corners.
	 */
	static void drawStageLabel(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.drawString(ButtonIds.stageNames[stageIndex], 236, 10, Graphics.TOP | Graphics.RIGHT);
		graphics.drawString(ButtonIds.stageNames[stageIndex], 234, 10, Graphics.TOP | Graphics.RIGHT);
		graphics.drawString(ButtonIds.stageNames[stageIndex], 235, 11, Graphics.TOP | Graphics.RIGHT);
		graphics.drawString(ButtonIds.stageNames[stageIndex], 235, 9, Graphics.TOP | Graphics.RIGHT);
		graphics.setColor(0xffffff);
		graphics.drawString(ButtonIds.stageNames[stageIndex], 235, 10, Graphics.TOP | Graphics.RIGHT);
		graphics.drawImage(softKeyLeft, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
		graphics.drawImage(softKeyRight, 240, 320, Graphics.BOTTOM | Graphics.RIGHT);
	}

	/**
	 * Picks the singleton screen for a menu id and initialises it, then restarts the bounce
	 * animation. An unlisted id keeps the current menuScreen and initialises it again.
	 */
	static void openMenuScreen(byte byte0) {
		switch (byte0) {
		default:
			break;

		case 0:
			System.out.println("\u89d2\u8272\u7c7b");
			menuScreen = InputHandler.getInstance();
			break;

		case 1:
			System.out.println("\u9635\u6cd5\u7c7b");
			menuScreen = SkillSelectScreen.getInstance();
			break;

		case 2:
			System.out.println("\u7269\u54c1\u7c7b");
			menuScreen = ItemMenu.getInstance();
			break;

		case 3:
			System.out.println("\u4efb\u52a1\u7c7b");
			menuScreen = StageSelectScreen.getInstance();
			break;

		case 40:
			System.out.println("\u89d2\u8272-\u88c5\u5907\u7c7b");
			menuScreen = BattleScene.getInstance();
			break;

		case 41:
			System.out.println("\u89d2\u8272-\u6280\u80fd\u7c7b");
			menuScreen = SkillPanel.getInstance();
			break;

		case 101:
			System.out.println("\u8bfb\u53d6\u8fdb\u5ea6\u7c7b");
			menuScreen = LoadScreen.getInstance();
			break;

		case 102:
			System.out.println("\u4fdd\u5b58\u8fdb\u5ea6\u7c7b");
			menuScreen = SavePanel.getInstance();
			break;

		case 103:
			System.out.println("\u5de6\u952e\u7c7b");
			menuScreen = Labels.getInstance();
			break;

		case 121:
			System.out.println("\u5e2e\u52a9\u7b80\u4ecb\u7c7b");
			menuScreen = MainMenu.getInstance();
			break;

		case 122:
			System.out.println("\u5e2e\u52a9\u64cd\u4f5c\u7c7b");
			menuScreen = HomeScreen.getInstance();
			break;

		case 123:
			System.out.println("\u6e38\u620f\u5173\u4e8e\u7c7b");
			menuScreen = HelpScene.getInstance();
			break;
		}
		menuScreen.init();
		GameScreen.bounceOffset = 0;
		GameScreen.bounceStep = 0;
		GameScreen.animatingUp = true;
	}

	/**
	 * Every layer 3 sprite is cast to SkillBar, so only SkillBar objects may use that layer. The
	 * result is the first bar with a matching id, or null.
	 */
	static SkillBar findSkillBar(byte byte0) {
		for (int i = 0; i < sceneSprites.size(); i++) {
			if (((Sprite) sceneSprites.elementAt(i)).layer == 3) {
				SkillBar skillbar = (SkillBar) sceneSprites.elementAt(i);
				if (skillbar.id == byte0) {
					return skillbar;
				}
			}
		}

		return null;
	}

	/**
	 * Every layer 6 sprite is cast to Actor. The result is the first one of the given kind, or
	 * null.
	 */
	static Actor findActor(byte byte0) {
		for (int i = 0; i < sceneSprites.size(); i++) {
			if (((Sprite) sceneSprites.elementAt(i)).layer == 6) {
				Actor bar = (Actor) sceneSprites.elementAt(i);
				if (bar.kind == byte0) {
					return bar;
				}
			}
		}
		return null;
	}

	static void requestNewGame() {
		// State 22 makes the next paint call startNewGame.
		screenState = 22;
	}

	public static void drawCircle(Graphics g, int x, int y, int r) {
		// Fills a full circle of radius r centred on (x, y).
		g.fillArc(x - r, y - r, r * 2, r * 2, 0, 360);
	}

	// lets checked exceptions pass through methods that do not declare them
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the original throwable is thrown unchanged. The
		// declared return type only lets callers write throw rethrow(...).
		throw (T) thrown;
	}
}
