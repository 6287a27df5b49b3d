/*
 * Runs the whole game on one full-screen canvas. A thread started in the constructor shows a
 * splash, then loops until exitRequested: it passes the last key to handleInput, picks a frame
 * delay for the current gameState and repaints, while paint draws whichever state is active.
 * gameState chooses between the map, battle, menus, loading, transitions and the pause popup, and
 * subState splits the map state into free movement, open screens and a message page. Scene changes
 * go through prepareScene, which enters the loading state, after which drawLoading runs one
 * loadStage step per painted frame until its bar fills. Keys are tracked twice: held keys as bits
 * in keyState, and the key to act on as lastKey. Saves use one record store per slot plus a shared
 * index store of slot labels.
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
 * Shared game state lives in static fields, so screens, scripts and battle code read and write it
 * directly; the constructor sets instance for static code that needs the canvas. mapNames,
 * tipTexts and nodeAdjacency are not declared in this class and come from the implemented
 * interfaces.
 */
public final class GameCore extends Canvas implements UiConstants, GameStrings, Runnable {

    /**
     * Values of gameState. paint and handleInput also switch on bare numbers: 2 for battle, 17 for
     * a screen opened from the main menu, and 30 for the grid transition that the two battle
     * starters show.
     */
    public static final int STATE_GAME = 1;
    public static final int STATE_MENU = 11;
    static final int STATE_COMIC = 12;
    public static final int STATE_SCREEN = 13;
    public static final int STATE_LOADING = 14;
    static final int STATE_ERROR = 15;
    public static final int STATE_MUSIC = 16;
    public static final int STATE_GAME_OVER = 19;
    static final int STATE_SOUND_CONFIRM = 20;
    public static final int STATE_NEW_GAME_PROMPT = 22;
    public static final int STATE_TELEPORT = 33;
    public static final int STATE_DIALOG_FADE = 34;
    public static final int STATE_MENU_FADE = 35;

    static SceneHolder sceneHolder = new SceneHolder();
    /**
     * Task entries. saveGame writes them as the slot's second record, and loadGame rebuilds them
     * in the same order.
     */
    static Vector dialogues = new Vector();
    static Formation formation;
    /**
     * Actors on the current map. drawScene ticks each one per frame, checkTriggers lets kinds 3
     * and 5 react to the action key, and findNpc and findObject search the list by kind.
     */
    static Vector actors = new Vector();
    static boolean changingMap = false;
    /**
     * Deactivated and set to null when a transition finishes with loading complete.
     */
    static Monster activeMonster;
    static ScriptRunner scriptRunner;
    /**
     * Screen that takes keys and paints while subState is 1 to 3 or gameState is 13 or 17. Only
     * openScreen sets it.
     */
    static Screen currentScreen;
    /**
     * Effects available on this scene, searched by kind. activeEffects holds the ones started
     * through startEffect or addEffect.
     */
    static AnimationPlayer[] sceneEffects;
    static Vector activeEffects = new Vector();
    static EquipTable equipData;
    static ItemTable itemData;
    static OtherTable otherData;
    static SkillTable skillData;
    static SpriteSheet animation;
    /**
     * Carried through saves unchanged: saveGame writes both bytes and loadGame restores them.
     */
    static byte reserved1 = 0;
    static byte reserved2 = 0;
    static byte scriptWait;
    static byte lastLevelId = -1;
    static Inventory equipInv;
    static Inventory itemInv;
    static Inventory otherInv;
    /**
     * Three party members made by createHeroes. Slot 0 starts the game and joinHero prepares slots
     * 1 and 2; loops over the party use partySize, not the array length.
     */
    static Hero[] heroes = new Hero[3];
    public static final String[] heroNames = {"洪骧", "韩世忠", "梁红玉"};
    /**
     * Role code per party slot, compared with equipData.roleCode to decide who may wear role-bound
     * equipment.
     */
    public static final int[] roleIndex = {1, 3, 2};
    /**
     * The party's walking figure on the map; createHeroes loads its sprite.
     */
    public static MoveController hero = new MoveController();
    /**
     * handleInput sets it to 1 after switching the hero to a standing pose, and the pose is not
     * set again while it stays 1.
     */
    public static byte menuState = 0;
    public static byte[] shopEquipIds;
    public static byte[] shopItemIds;
    public static byte[] shopOtherIds;
    /**
     * One record per enemy, read from enemy.bin by loadEnemies.
     */
    public static UnitRecord[] enemyStats;
    /**
     * Milliseconds per frame. run sets it for the current state before each call to waitFrame.
     */
    public static int frameDelay = 200;
    static AnimationPlayer[] effectSlots = new AnimationPlayer[6];
    static byte autoMove = 0;
    /**
     * True when the action key was consumed on the free map. checkTriggers then evaluates the
     * entries even if the player has not changed tile.
     */
    static boolean actionPressed;
    public byte menuDirection;
    public boolean pausedFlag = false;
    public boolean secondFlag = false;
    /**
     * Set in the constructor to 290 pixels divided by the width of one wide character, or to 12
     * when the font reports a width of 0.
     */
    public static byte charsPerLine;
    public static String[] helpText = {
            "",
            "方向键和2/4/6/8键:\n    控制主角移动方向以及菜单的滚动。\n左软键:\n    确认键。游戏中在主角自由行动时，弹出游戏系统菜单。\n右软键:\n    返回键。游戏里在主角自由行动时，弹出游戏剧情菜单。\n导航中键和5键:\n    确认键。游戏中在主角自由行动时，触发对话剧情。",
            ""};
    /**
     * Lines of the network error message, wrapped to 296 pixels in the constructor and drawn by
     * drawErrorScreen.
     */
    public String[] errorLines;
    public Image loadingImage;
    public Image menuImage;
    /**
     * Main menu entries. handleInput maps menuIndex 0 to 4 onto these in order, and its
     * wrap-around assumes five of them.
     */
    public final String[] menuItems = {"开始游戏", "游戏设置", "游戏帮助", "游戏关于", "退出游戏"};
    /**
     * Holds one map; every access in this class uses index 0.
     */
    public static TileMap[] maps;
    /**
     * Player tile coordinates, -1 before the first placement. lastPlayerX and lastPlayerY keep the
     * tile that checkTriggers last evaluated, so setting them to -1 forces a fresh check.
     */
    static byte playerX = -1;
    static byte playerY = -1;
    static byte lastPlayerX;
    static byte lastPlayerY;
    /**
     * Facing, used by the standing pose and by condition type 6. In those checks each cell and
     * facing pair points at the target, so 2 faces increasing y, 0 decreasing y, 6 increasing x
     * and 4 decreasing x.
     */
    static byte playerDir;
    /**
     * Cell where the action key was last pressed, or -1 after a trigger fires or a map loads.
     * triggerId is matched by condition type 5.
     */
    public static byte triggerX;
    public static byte triggerY;
    public static byte triggerId;
    public static String currentText;
    public static String bottomText;
    public static String topText;
    static byte selectX;
    static byte selectY;
    static byte selectZ;
    /**
     * One-shot permit for condition type 1. loadStage step 8 sets it, and the first entry that
     * reaches the test clears it. handleInput also skips no-key frames while it is false.
     */
    public static boolean triggerReady;
    /**
     * Sub-mode of the map state. 0 is free movement; 1, 2 and 3 are a Screen opened by key -6, by
     * key -7 or by the confirm popup; 4 is smsPage.
     */
    public static byte subState;
    /**
     * Heroes in the party, 1 to 3. It is saved together with memberCount in one byte, as tens and
     * units.
     */
    public static byte partySize;
    public static byte memberCount;
    static byte prevTrigger;
    public static short[] unusedShorts = new short[32];
    public static byte lastFocusX;
    public static byte lastFocusY;
    /**
     * Map being loaded or shown. Set in loadStage step 0 and used to pick random enemies.
     */
    public static byte mapId;
    public static byte menuIndex;
    /**
     * Main menu cursor that showMainMenu restores.
     */
    public static byte savedMenuIndex = 0;
    /**
     * 200 story flags. Type 4 trigger conditions read them at conditionArg2 * 128 + conditionArg1,
     * and saves store all of them.
     */
    public static byte[] flagTable = new byte[200];
    public static byte[] crateState = new byte[32];
    public static byte[] unusedSlots = new byte[6];
    static boolean firstRun = true;
    public static int money;
    /**
     * 0 keeps heroes at level 45 (Hero.tryUpgrade); lifting the cap is a purchase. 1 also doubles
     * battle experience (BattleManager.startBattle).
     */
    static byte difficulty = 0;
    /** The type of the running battle, as BattleManager.startBattle received it. */
    static byte battleType;
    /**
     * Saved as two base-100 bytes; resetGame sets it to 0.
     */
    public static short battleScore;
    public static final short[] fibTable = {1, 1, 2, 3, 5, 8, 13, 21, 34, 55, 89, 144, 233, 377, 610, 987, 1597, 2584,
            4181, 6765, 10946, 17711};
    static int walkTargetX;
    static int walkTargetY;
    static boolean walking = false;
    public byte loadTick;
    public byte loadProgress;
    public boolean blinkOn;
    public boolean repaintNeeded = true;
    public int[] keyCodes = {24490, 34986, 24507, 35003};
    public static final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    /**
     * Height of the small font, used for the rows of the error screen and for message boxes.
     */
    public static int lineHeight = font.getHeight();
    public static int unusedWidth = 122;
    public static int unusedHeight = 150;
    /**
     * Tells the first thread, which runs the game loop, apart from later threads, which only
     * repaint while loading.
     */
    public boolean threadStarted;
    /**
     * Ends the game loop in run, which then destroys the MIDlet.
     */
    public boolean exitRequested;
    /**
     * Set by the constructor; static code reaches the canvas through it.
     */
    public static GameCore instance;
    /**
     * prepareScene loads the data tables only while this is true, then clears it.
     */
    boolean firstLoad = true;
    /**
     * Scene id for loadStage and for the loading title, set by prepareScene.
     */
    static byte pendingLoadId;
    /**
     * These three flags tell loadStage step 10 how to place the player. newGame sets newGameFlag
     * and loadGame sets continueFlag; step 10 tests them in order and clears all three.
     */
    boolean newGameFlag;
    boolean loadGameFlag;
    boolean continueFlag;
    /**
     * Position and facing read from a save, applied in loadStage step 10.
     */
    byte savedX;
    byte savedY;
    byte savedDir;
    /**
     * Counts calls to stepWalkAnimation, so the sprite advances on every fourth call.
     */
    byte walkTick = 0;
    static String unusedText;
    /**
     * True while a script waits for the confirm popup's answer. handleSceneKey then sends keys to
     * handleSecondaryKey.
     */
    static boolean waitingSelection;
    public static final byte[] damageType = {0, 0, 0, 0, 1, 2, 3, 1, 2, 3, 0, 0, 0, 0, 1, 2, 2, 2, 3, 3, 3, 3, 3, 3,
            2, 2, 2, 2, 3};
    public static final byte[] attackPower = {0, 10, 25, 45, 5, 20, 40, 10, 30, 50, 5, 25, 30, 50, 20, 25, 25, 30, 40,
            60, 50, 80, 90, 70, 40, 50, 40, 45, 100};
    public static final byte[] statusEffect = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 16, 27, 0, 0, 26, 28, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};
    public static final int[] keyHashA = {19401231, 36179737, 53945135, 72360754, 89795895, 107886406, 107944269,
            125318992, 143863128, 159330902, 175975779, 194392676, 225323119, 244724347, 246037621, 245775495,
            245064312, 264001683, 262822540, 264335234, 281573536, 280776881, 299003557, 299799466, 317367996,
            127285052, 179587920, 248008851, 264786067, 351782844};
    public static final int[] keyHashB = {252316175, 336531225, 270082846, 672736035, 840510765, 1008285480,
            1360612407, 1479365421, 1478710086, 1512265026, 1478710101, 1510954325, 1847814495, 2001433168,
            1847814497, 2066576996, -2107671212, -2022931878, -1939568796, -1770614417, -1820357021, -2022735249,
            -1517510536, -1432967856, -1501060741, 1294813229, 1682005820, -1941862581, -79612085, -37160760};
    public static final short[] skillCosts = {4, 8, 12, 20, 15, 18, 18, 25, 20, 30, 30, 35, 40, 40, 45, 45, 66, 77,
            147, 88, 100, 222, 111, 365, 150, 666, 47, 88, 100, 120, 1000};
    public static final short[] hpTable = {620, 660, 984, 1621, 1621, 1945, 3200, 2582, 3226, 3228, 3862, 3200, 4800,
            4800, 5760, 6400, 8000, 9600, 10679, 12800, 14400, 16027, 17760, 19229, 21312, 32029, 6403, 12811, 19218,
            25606, 32013};
    public static final short[] expNeeded = {0, 0, 21, 62, 124, 207, 312, 440, 593, 774, 988, 1243, 1552, 1936, 2429,
            3086, 3996, 5303, 7240, 10184, 14745, 21910, 30000};
    public static byte[] unusedTriple = {0, 0, 0};
    public static final int[] colorTable = {13369344, 52224, 204};
    /**
     * Current size of each transition cell, indexed [column][row]. drawFade changes it by one per
     * frame once the sweep reaches its column.
     */
    private byte[][] fadeGrid;
    /**
     * Cell size in pixels; cellW is also the full size that a cell counts up to.
     */
    private byte cellW = 16;
    private byte cellH = 16;
    private short gridCols;
    private short gridRows;
    /**
     * Starts true, so no transition is under way until initFade.
     */
    public boolean fadeFinished = true;
    /**
     * Frames since initFade. Columns below this value are already changing, which moves the sweep
     * one column per frame.
     */
    private int fadeStep = 0;
    private boolean fadeIn;
    private boolean fadeFromLeft;
    /**
     * gameState entered once the transition has ended and loadComplete is true.
     */
    public byte fadeEndState = 0;
    /**
     * The battle starters set it after BattleManager.startBattle returns; drawFade does not leave
     * the transition before that.
     */
    public boolean loadComplete;
    /**
     * Frames painted since beginSceneLoad. After three, endSceneLoad lets keys through again.
     */
    static byte pauseCounter = 0;
    /**
     * Tip shown on the loading screen, picked at random by prepareScene.
     */
    public static byte hintIndex;
    String loadingTitle;
    String loadingHint;
    /**
     * Step passed to loadStage, advanced once per loading frame. Only the even steps up to 10 do
     * any work.
     */
    public static byte loadStep;
    static byte actorHp;
    static byte actorMaxHp;
    static AnimationPlayer currentActor;
    public TimeZone timeZone;
    public Calendar calendar;
    /**
     * One record store per save slot. The shared store ShengYuRMS holds each slot's label.
     */
    public static final String[] recordNames = {"ShengYuRMS1", "ShengYuRMS2"};
    /**
     * -1 for an empty save slot, otherwise the party size when the slot was saved.
     */
    static byte[] slotPartySizes = new byte[2];
    static String[] slotLabels = new String[2];
    /**
     * Key code that run passes to handleInput each frame; -1000 means none. handleInput resets it
     * to -1000 after a one-shot key.
     */
    public static int lastKey = -1000;
    /**
     * Set when no key is held or the last key was a one-shot key; handleInput then clears lastKey.
     */
    public static boolean keyIdle;
    public static byte gameState;
    public static byte splashTick;
    /**
     * State restored when the pause popup's first entry is chosen.
     */
    public static byte returnState;
    public static Random random = new Random();
    Image dialogImage;
    /**
     * Frames since loadDialogImage. Keys are ignored in that state until it passes 30.
     */
    public short dialogTimer = 0;
    public static byte menuPhase;
    public static int unusedLimitA = 15;
    public static int unusedLimitB = 4;
    boolean waitingKey = false;
    /**
     * Key codes indexed by bit position in keyState, filled by initKeyMap.
     */
    public static int[] keyMap = new int[20];
    /**
     * Bit i is set while keyMap[i] is held. Bit 0 is set on any release and cleared on any press.
     */
    public static int keyState;
    /**
     * False while a scene or battle loads. keyPressed then drops keys, and paint restores it after
     * three frames.
     */
    static boolean sceneReady = true;
    /**
     * Keys or taps currently down. When it reaches 0, keyIdle becomes true.
     */
    static byte keyDepth;
    /**
     * While it is 1, handleInput does not switch the hero to a standing pose.
     */
    static byte combatLock = 0;
    static byte cameraLocked = 0;
    static byte weatherMode = 0;
    static byte playerHidden = 0;
    static byte shakeTimer = -1;
    static byte flashTimer = -1;
    static byte darkness = 0;
    static byte pendingChoice = -1;
    static byte shakeAxis = 0;
    /**
     * run counts it modulo 100; its parity makes the page arrows bob.
     */
    static byte frameCounter;
    static byte menuSubIndex = 0;
    static short flashFrames;
    static byte flashColorA;
    static byte flashColorB;
    public static final int[] flashColors = {0, 16711680, 16777215};
    static Image weatherImage;
    static byte highlight = -1;
    static short highlightX;
    static short highlightY;
    static short highlightWidth;
    static short highlightHeight;
    long frameStart;
    long frameDelta;
    long lastFrameTime;
    /**
     * Pause popup shown in the menu-fade state.
     */
    static PopupMenu popup = new PopupMenu();
    /**
     * Set when the game pauses on hide or after a long frame gap, and cleared once the popup is
     * answered.
     */
    static boolean pausedByHide = false;
    int unusedCounterA = 0;
    int[] shapeA = {211, 204, 161, 204, 138, 204, 138, 204, 138, 204, 138, 204, 163, 211, 138, 211, 138, 208, 138, 204,
            222, 210, 222, 213, 222, 215, 222, 216};
    int[] shapeB = {2, 1, 72, 45, 73, 0, 82, 46, 155, 0, 98, 46, 257, 0, 102, 46, 149, 49, 104, 45, 259, 49, 91, 45, 0,
            122, 82, 52, 82, 122, 88, 52, 175, 103, 97, 68, 276, 94, 88, 73, 1, 183, 75, 53, 79, 183, 80, 56, 159, 184,
            115, 57, 274, 184, 116, 57};
    int[] shapeC = {34, 204, 104, 204, 104, 204, 104, 204, 104, 204};
    int[] shapeD = {0, 7, 39, 44, 39, 0, 44, 51, 83, 0, 54, 53, 137, 12, 53, 41, 190, 12, 48, 41};
    int[] shapeE = {34, 204, 104, 204, 104, 204, 104, 204, 104, 204};
    int[] shapeF = {0, 2, 34, 44, 34, 0, 35, 46, 69, 1, 44, 45, 113, 7, 44, 39, 157, 7, 38, 39};
    int[] shapeG = {34, 204, 94, 204, 94, 204, 94, 204, 94, 204};
    int[] shapeH = {0, 17, 34, 49, 34, 10, 47, 56, 81, 0, 62, 66, 143, 22, 61, 44, 204, 22, 56, 44};
    int[] shapeI = {24, 204, 64, 204, 64, 204};
    int[] shapeJ = {0, 3, 44, 34, 44, 1, 59, 32, 104, 1, 66, 31};
    int[] shapeK = {10, 204, 80, 204, 80, 204, 80, 204, 80, 204};
    int[] shapeL = {0, 22, 43, 50, 43, 1, 45, 67, 88, 11, 62, 61, 150, 24, 61, 48, 211, 29, 58, 43};
    int[] shapeM = {10, 204, 80, 204, 80, 204, 80, 204, 80, 204};
    int[] shapeN = {0, 13, 46, 46, 46, 5, 42, 54, 88, 1, 57, 64, 145, 4, 60, 61, 205, 10, 63, 55};
    Image[] sceneImages = new Image[6];
    int unusedCounterB = 0;
    int[] shapeO = {50, 206, 50, 206, 50, 206, 50, 206};
    int[] shapeP = {0, 0, 71, 160, 71, 0, 82, 160, 153, 0, 63, 160, 216, 0, 55, 160};
    int lastSceneId = -1;
    /**
     * When false, playMusic and playDefaultMusic return without touching the players.
     */
    public static boolean soundOn = true;
    /**
     * MIDI players by song index; loadMusic fills slots 0 and 1.
     */
    static Player[] players = new Player[5];
    InputStream musicStream;
    /**
     * Index of the player that stopMusic stops and playMusic compares against.
     */
    static int currentSong = 0;
    /**
     * Song that playDefaultMusic plays on return from battle.
     */
    static byte defaultSong = 0;
    static byte unusedSongA = 1;
    static byte unusedSongB = 0;
    static byte musicId;
    byte unusedMenuByte = 0;
    byte[] menuOrder = {0, 1, 2, 3, 4};
    byte nearbyCount;
    /**
     * Parallel lists built by collectNearby: equipment ids and their counts, nearbyCount entries
     * long.
     */
    byte[] nearbyIds;
    byte[] nearbyLabels;
    /**
     * Size of one glyph in the digit strip used by drawDigit.
     */
    static byte digitWidth = 6;
    static byte digitHeight = 7;
    static Image leftButton;
    static Image rightButton;
    /**
     * Text last given to the scroll or page helpers. A different text restarts them from the top.
     */
    public static String lastClipText = "";
    /**
     * textY is the current top of the scrolled text; textHeight is the height in pixels of the
     * last block drawn by drawTextBlock.
     */
    public static int textY;
    public static int textHeight;
    /**
     * Frames waited before scrolling starts.
     */
    public static byte clipTicks;
    public static boolean unusedScrollFlag = false;
    /**
     * Clip that drawOutlinedText and drawTextBlock apply before they draw; setClip changes it.
     */
    public static int clipLeft = 0;
    public static int clipTop = 0;
    public static int clipWidth = 320;
    public static int clipHeight = 240;
    byte heroIndex;
    /**
     * showMessage sets these; drawMessage draws errorMessage in a centred box.
     */
    static boolean errorShown = false;
    static String errorMessage;
    static byte panelSide;
    /**
     * Yes/no popup on the map. While visible it takes every key in handleSceneKey.
     */
    static PopupMenu confirmPopup = new PopupMenu();
    static SmsPage smsPage = new SmsPage();
    static final int[] highlightColors = {15010563, 8454144, 43263, 1606845};
    static byte[] scratch10 = new byte[10];
    static String speakerName;
    /**
     * Characters shown so far on each text line. A key press completes a page by setting entries
     * to maxLineChars.
     */
    static byte[] lineProgress;
    static byte[] charColors;
    /**
     * Fixed advance of one character: the width of a wide character plus one pixel.
     */
    static byte charWidth = (byte) (font.charWidth('中') + 1);
    /**
     * Line pitch: font height plus 5.
     */
    static byte lineSpacing = (byte) (font.getHeight() + 5);
    static int lineCount;
    /**
     * First line of the current two-line page; handleSceneKey moves it on by two.
     */
    static int firstLine;
    static byte extraLines;
    /**
     * 1 once the whole text has been shown, so the next key resumes the script.
     */
    static byte textFinished;
    /**
     * 1 once both lines of the page are fully shown, so the next key turns the page instead.
     */
    static byte pageFull;
    static char[] captionChars;
    static int charCount;
    /**
     * Characters that fit on a 304-pixel line; with charWidth 13 this is 23.
     */
    public static final byte maxLineChars = (byte) (304 / charWidth);

    /**
     * Builds the canvas in a fixed order. The key map and script runner exist before anything can
     * use them, instance is set before music and records are set up, and the game thread starts
     * last, so it finds the splash state and image already in place.
     */
    public GameCore() {
        setFullScreenMode(true);
        initKeyMap();
        init();
        scriptRunner = new ScriptRunner();
        instance = this;
        loadMusic();
        // The width of a wide character sets characters per line; a font reporting 0 would divide
        // by zero, hence the fallback of 12.
        if (font.charWidth('中') != 0) {
            charsPerLine = (byte) (290 / font.charWidth('中'));
        } else {
            charsPerLine = 12;
        }
        // One offscreen image, the size of a map chunk, that the map code draws into.
        TileMap.tileImage = Image.createImage(TileMap.chunkPixelWidth, TileMap.chunkPixelHeight);
        TileMap.screenGraphics = TileMap.tileImage.getGraphics();
        // The splash state, which run keeps for 17 ticks of 100 ms before asking about sound.
        gameState = STATE_COMIC;
        errorLines = wrapText("本游戏需要通过GPRS网络下载资源。如果资源下载失败，则可能是由于您的网络忙造成的。您可以重新尝试或在网络通畅时再试", 296,
                font, '\n');
        loadingImage = loadImage("/l0.png");
        // On the first run, creates the slot index store with two empty slots.
        initRecords();
        new Thread(this).start();
    }

    public void init() {
    }

    /**
     * Enters the loading state for sceneId; later frames call loadStage through drawLoading. On
     * the first call only, it also loads images, every data table, the heroes, the formation and
     * the battle scripts. An error there is printed and firstLoad is still cleared, so that load
     * is not attempted again.
     */
    public void prepareScene(byte sceneId) {
        gameState = STATE_LOADING;
        pendingLoadId = sceneId;
        // Random tip index below the number of tips.
        hintIndex = BattleManager.randomBelow((byte) tipTexts.length);
        loadingTitle = new StringBuffer().append("即将进入：").append(mapNames[pendingLoadId]).toString();
        loadingHint = new StringBuffer().append("小提示：").append(tipTexts[hintIndex]).toString();
        loadProgress = 0;
        loadTick = 0;
        loadStep = 0;
        if (firstLoad) {
            try {
                leftButton = ImageLoader.getImage(166);
                rightButton = ImageLoader.getImage(167);
                loadItems();
                loadOthers();
                loadEquips();
                loadSkills();
                loadEnemies();
                createHeroes();
                formation = new Formation();
                BattleManager.loadScripts();
                currentText = "";
            } catch (Exception e) {
                e.printStackTrace();
            }
            firstLoad = false;
        }
    }

    // Loads one step of a stage; called once per frame from the loading screen.
    public void loadStage(byte id, byte step) {
        // Only steps 0, 2, 4, 6, 8 and 10 do work. Odd and later steps fall through to default, so
        // each piece of work gets a frame of its own.
        try {
            InputStream inputStream = null;
            switch (step) {
                case 0:
                    mapId = id;
                    // Stops the running script before the old map is replaced; beginSceneLoad
                    // holds keys off during the load.
                    scriptRunner.halt();
                    beginSceneLoad();
                    break;
                case 2:
                    // Map data comes from the resource named after the id, such as /5.map for id
                    // 5.
                    inputStream = getClass().getResourceAsStream(
                            new StringBuffer().append("/").append(id).append(".map").toString());
                    // Any pending action cell or trigger id from the old map is dropped.
                    triggerX = -1;
                    triggerY = -1;
                    triggerId = -1;
                    maps = new TileMap[1];
                    maps[0] = new TileMap();
                    maps[0].load(inputStream, id);
                    inputStream.close();
                    break;
                case 4:
                    // One tile sheet per id listed by the map, from /<id>.png. This step needs
                    // step 2 to have filled tileSheetIds.
                    TileMap.sprites = new SpriteSheet[TileMap.tileSheetIds.length];
                    for (byte i = 0; i < TileMap.tileSheetIds.length; i++) {
                        inputStream = getClass()
                                .getResourceAsStream(new StringBuffer().append("/").append(TileMap.tileSheetIds[i])
                                        .append(".png").toString());
                        TileMap.sprites[i] = new SpriteSheet(0, inputStream, 320, 240);
                    }
                    inputStream.close();
                    break;
                case 6:
                    // Object sheets follow the same pattern. The close is guarded because the list
                    // may be empty, in which case no stream was opened.
                    TileMap.animations = new SpriteSheet[TileMap.objectSheetIds.length];
                    for (byte i = 0; i < TileMap.objectSheetIds.length; i++) {
                        inputStream = getClass()
                                .getResourceAsStream(new StringBuffer().append("/").append(TileMap.objectSheetIds[i])
                                        .append(".png").toString());
                        TileMap.animations[i] = new SpriteSheet(0, inputStream, 320, 240);
                    }
                    if (TileMap.objectSheetIds.length > 0) {
                        inputStream.close();
                    }
                    break;
                case 8:
                    releaseSprites(0);
                    // Resets per-map state: focus, subState 0 for free movement, no previous
                    // trigger, no selection, and a fresh permit for condition type 1.
                    lastFocusX = 0;
                    lastFocusY = 0;
                    subState = 0;
                    prevTrigger = -1;
                    selectX = -1;
                    selectY = -1;
                    selectZ = -1;
                    triggerReady = true;
                    menuDirection = 1;
                    break;
                case 10:
                    // A new game puts the party at the start through resetGame. Otherwise the
                    // saved tile and facing are applied, and TileMap.targetX and targetY become
                    // the tile times 16.
                    if (newGameFlag) {
                        resetGame();
                    } else if (loadGameFlag) {
                        lastPlayerX = -1;
                        lastPlayerY = -1;
                        playerX = savedX;
                        playerY = savedY;
                        TileMap.targetX = playerX << 4;
                        TileMap.targetY = playerY << 4;
                        playerDir = savedDir;
                    } else if (continueFlag) {
                        // Continuing also moves the map focus to the saved tile.
                        byte xValue = savedX;
                        playerX = xValue;
                        lastPlayerX = xValue;
                        maps[0].focusX = xValue;
                        byte yValue = savedY;
                        playerY = yValue;
                        lastPlayerY = yValue;
                        maps[0].focusY = yValue;
                        TileMap.targetX = playerX << 4;
                        TileMap.targetY = playerY << 4;
                        playerDir = savedDir;
                    }
                    // Cleared so that a later load of another scene does not repeat this
                    // placement.
                    newGameFlag = false;
                    loadGameFlag = false;
                    continueFlag = false;
                    break;
                default:
                    break;
            }
        } catch (Throwable thrown) {
            // Rethrows without wrapping, so checked exceptions from the streams leave this method
            // as they are; drawLoading catches Exception.
            throw rethrow(thrown);
        }
    }

    /**
     * Releases and clears every tile and object sheet of the current map.
     */
    public void releaseSprites(int i) {
        for (byte j = 0; j < TileMap.sprites.length; j++) {
            TileMap.sprites[j].release();
            TileMap.sprites[j].clear();
        }
        for (byte j = 0; j < TileMap.animations.length; j++) {
            TileMap.animations[j].release();
            TileMap.animations[j].clear();
        }
    }

    /**
     * Called once per movement frame; the sprite advances one frame every fourth call, for example
     * on calls 4 and 8.
     */
    void stepWalkAnimation() {
        walkTick++;
        if (walkTick == 4) {
            hero.sprite.nextFrame();
            walkTick = 0;
        }
    }

    /**
     * Handles one key on the map. In subState 0 it serves, in this order, the confirm popup, free
     * movement while no script runs, and otherwise the opcode the running script waits on.
     * subStates 1 to 3 go to currentScreen, and 4 to smsPage.
     */
    public void handleSceneKey(int inputKey) {
        switch (subState) {
            case 0:
                if (confirmPopup.visible) {
                    if (waitingSelection) {
                        // A result of 1 means a choice was made; its index becomes the script's
                        // flag before the script resumes.
                        if (confirmPopup.handleSecondaryKey(inputKey) == 1) {
                            scriptRunner.flag = confirmPopup.selectedIndex;
                            resumeScript(0, true);
                            waitingSelection = false;
                        }
                    } else if (confirmPopup.handleKey(inputKey) == 1) {
                        // Confirming opens screen 2 in subState 3. The choice decides whether
                        // Screen.busy or Screen.suspended is raised.
                        subState = 3;
                        menuPhase = 0;
                        if (confirmPopup.selectedIndex == 0) {
                            Screen.busy = true;
                        } else {
                            Screen.suspended = true;
                        }
                        Screen.screenId = 2;
                        openScreen(Screen.screenId);
                    }
                    return;
                }
                // Movement reads held bits from keyState, so it repeats every frame while a
                // direction is down. Each mask covers one direction key and one digit: 32800 is
                // bits 15 and 5, keyMap codes -3 and 52 ('4').
                if (!scriptRunner.running) {
                    actionPressed = false;
                    if (isKeyDown(32800)) {
                        hero.move((byte) 4);
                    } else if (isKeyDown(65664)) {
                        hero.move((byte) 6);
                    } else if (isKeyDown(8200)) {
                        hero.move((byte) 0);
                    } else if (isKeyDown(16896)) {
                        hero.move((byte) 2);
                    } else if (consumeKey(131136)) {
                        actionPressed = true;
                        triggerX = playerX;
                        triggerY = playerY;
                    } else if (inputKey == -7) {
                        subState = 2;
                        Screen.screenId = 0;
                        openScreen(Screen.screenId);
                        Screen.bounceX = 0;
                        Screen.bounceY = 0;
                        Screen.bounceUp = true;
                    } else if (inputKey == -6) {
                        subState = 1;
                        Screen.screenId = 103;
                        openScreen(Screen.screenId);
                        Screen.bounceX = 0;
                        Screen.bounceY = 0;
                        Screen.bounceUp = true;
                    }
                    // Runs for every call in free movement, so tile changes and action presses are
                    // checked each frame.
                    checkTriggers();
                    break;
                }
                // While a script runs, keys only advance what it waits on. 8 is the fire action
                // and -6 a soft key.
                switch (scriptRunner.currentOpcode()) {
                    case 6:
                        if (inputKey != 8 && inputKey != -6) {
                            break;
                        }
                        if (textFinished == 1) {
                            resumeScript(0, true);
                            break;
                        }
                        if (pageFull == 0) {
                            pageFull = 1;
                            extraLines = 2;
                            int limit = Math.min(firstLine + 2, lineCount);
                            for (int k = firstLine; k < limit; k++) {
                                lineProgress[k] = maxLineChars;
                            }
                            break;
                        }
                        if (pageFull == 1) {
                            pageFull = 0;
                            firstLine += 2;
                            extraLines = 1;
                        }
                        break;
                    case 7:
                    case 43:
                    case 44:
                    case 53:
                    case 82:
                    case 83:
                    case 208:
                        if (inputKey == 8 || inputKey == -6) {
                            resumeScript(0, true);
                        }
                        break;
                    case 8:
                        if (inputKey == 8 || inputKey == -6) {
                            resumeScript(0, true);
                        }
                        break;
                    // Opcode 97 resumes on any call that gets this far, even with no key pressed.
                    case 97:
                        resumeScript(0, true);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
            case 2:
            case 3:
                currentScreen.handleKey(inputKey);
                break;
            case 4:
                smsPage.handleKey(inputKey);
                break;
            default:
                break;
        }
    }

    /**
     * In subState 0 every actor is ticked before the map is drawn around the player's tile and
     * facing, so the map shows each actor after its update.
     */
    public void drawScene(Graphics g) {
        if (subState == 0) {
            int count = actors.size();
            for (int i = 0; i < count; i++) {
                ((Actor) actors.elementAt(i)).tick();
            }
            maps[0].render(g, playerDir, playerX, playerY);
        } else if (subState == 4) {
            smsPage.draw(g);
        } else {
            currentScreen.render(g);
        }
    }

    /**
     * An even mode fades in (cells start full and shrink); an odd mode fades out (cells start empty
     * and grow). A mode below 2 sweeps from the left. endState is entered once the fade ends and
     * loadComplete is set. With 16-pixel cells the grid is 22 columns by 16 rows.
     */
    public void initFade(int mode, int endState) {
        // Example: mode 1 is odd and below 2, so it grows cells from empty, sweeping from the
        // left. Both battle starters use that mode.
        fadeIn = mode % 2 == 0;
        fadeFromLeft = mode < 2;
        fadeEndState = (byte) endState;
        fadeFinished = false;
        fadeStep = 0;
        gridCols = (short) (320 / cellW + 2);
        gridRows = (short) (240 / cellH + 1);
        // Fade-in cells start at cellW, the largest size; fade-out cells start at 0.
        fadeGrid = new byte[gridCols][gridRows];
        for (int col = 0; col < fadeGrid.length; col++) {
            for (int row = 0; row < fadeGrid[col].length; row++) {
                if (fadeIn) {
                    fadeGrid[col][row] = cellW;
                } else {
                    fadeGrid[col][row] = 0;
                }
            }
        }
    }

    /**
     * Draws one cell of size i7 centred in a 16-pixel cell at (i3, i4). Sizes 1-2 give a 2x2 dot,
     * 3-10 a rounded cross of about 4, 6, 8 or 10 pixels, 11-13 a 13-pixel disc, and anything
     * above 13 the full 16x16 square; 0 and below draw nothing.
     */
    private void drawFadeCell(Graphics g, int i3, int i4, int i7) {
        int i5 = 0;
        switch (i7) {
            case 1:
            case 2:
                i5 = 2;
                // Offsets centre the shape: a size-4 shape in a 16-pixel cell starts 6 pixels in.
                i3 += (cellW - i5) / 2;
                i4 += (cellH - i5) / 2;
                g.fillRect(i3, i4, 2, 2);
                break;
            case 3:
            case 4:
                i5 = 4;
                i3 += (cellW - i5) / 2;
                i4 += (cellH - i5) / 2;
                g.fillRect(i3 + 1, i4, 2, 4);
                g.fillRect(i3, i4 + 1, 4, 2);
                break;
            case 5:
            case 6:
                i5 = 6;
                i3 += (cellW - i5) / 2;
                i4 += (cellH - i5) / 2;
                g.fillRect(i3 + 2, i4, 2, 6);
                g.fillRect(i3, i4 + 2, 6, 2);
                g.fillRect(i3 + 1, i4 + 1, 4, 4);
                break;
            case 7:
            case 8:
                i5 = 8;
                i3 += (cellW - i5) / 2;
                i4 += (cellH - i5) / 2;
                g.fillRect(i3 + 3, i4, 2, 8);
                g.fillRect(i3, i4 + 3, 8, 2);
                g.fillRect(i3 + 1, i4 + 1, 6, 6);
                break;
            case 9:
            case 10:
                i5 = 10;
                i3 += (cellW - i5) / 2;
                i4 += (cellH - i5) / 2;
                g.fillRect(i3 + 3, i4, 3, 9);
                g.fillRect(i3, i4 + 3, 9, 3);
                g.fillRect(i3 + 1, i4 + 1, 7, 7);
                break;
            case 11:
            case 12:
            case 13:
                i5 = 13;
                i3 += (cellW - i5) / 2;
                i4 += (cellH - i5) / 2;
                g.fillArc(i3, i4, 13, 13, 0, 360);
                break;
            default:
                break;
        }
        if (i7 > 13) {
            g.fillRect(i3, i4, 16, 16);
        }
    }

    /**
     * Draws one frame of the transition and advances it. Column col starts changing once fadeStep
     * exceeds col, so the sweep moves one column per frame. Each cell is stamped twice, half a
     * cell up and one and a half cells left, which gives a staggered pattern. On a fade-out the
     * last column, 21, starts changing on frame 22 and is full after 16 more, so the animation
     * ends about 38 frames after initFade.
     */
    public void drawFade(Graphics g) {
        g.setColor(0);
        for (int col = 0; col < fadeGrid.length; col++) {
            for (int row = 0; row < fadeGrid[col].length; row++) {
                // Right-to-left sweeps mirror the column position from 336.
                int x = fadeFromLeft ? cellW * col : 336 - cellW * col;
                int y = cellH * row;
                if (fadeStep > col) {
                    if (fadeIn) {
                        fadeGrid[col][row]--;
                        // A fade-in cell that reaches 0 has vanished and is skipped.
                        if (fadeGrid[col][row] == 0) {
                            continue;
                        }
                    } else {
                        fadeGrid[col][row]++;
                    }
                    drawFadeCell(g, x, y - cellW / 2, fadeGrid[col][row]);
                    drawFadeCell(g, x - (cellW + cellW / 2), y, fadeGrid[col][row]);
                } else if (fadeIn) {
                    drawFadeCell(g, x, y - cellW / 2, cellW);
                    drawFadeCell(g, x - (cellW + cellW / 2), y, cellW);
                }
            }
        }
        // Completion is judged on the first cell of the last column, which is the last to change.
        if (!fadeFinished) {
            fadeStep++;
            if (fadeIn) {
                if (fadeGrid[gridCols - 1][0] <= 0) {
                    fadeFinished = true;
                }
            } else if (fadeGrid[gridCols - 1][0] >= cellW) {
                fadeFinished = true;
            }
        }
        // The state changes only when the animation has ended and loading is done; until then the
        // last picture keeps being drawn.
        if (fadeFinished && loadComplete) {
            gameState = fadeEndState;
            fadeGrid = null;
            // Any active monster is deactivated and dropped when the transition hands over.
            if (activeMonster != null) {
                activeMonster.active = false;
                activeMonster = null;
            }
        }
    }

    /**
     * Starts a random battle on the current map. Transition state 30, mode 1, is painted once
     * before the blocking BattleManager.startBattle call. Afterwards gameState is set to 30 again
     * and loadComplete is set, so drawFade hands over to state 2 when its animation ends.
     */
    public void startRandomBattle() {
        beginSceneLoad();
        loadComplete = false;
        gameState = 30;
        initFade(1, 2);
        new Thread(this).start();
        repaint();
        serviceRepaints();
        // Random battles pass 0 for both the background mode and the bag.
        BattleManager.startBattle(pickEnemies(), (byte) 0, (byte) 0);
        gameState = 30;
        loadComplete = true;
    }

    /**
     * Same sequence as startRandomBattle, with the given enemy list and the two battle arguments
     * passed through.
     */
    void startBattleWith(byte[] enemyIds, byte bgMode, byte bag) {
        beginSceneLoad();
        loadComplete = false;
        gameState = 30;
        initFade(1, 2);
        new Thread(this).start();
        repaint();
        serviceRepaints();
        BattleManager.startBattle(enemyIds, bgMode, bag);
        gameState = 30;
        loadComplete = true;
    }

    /**
     * Picks up to three enemy ids from the current map's list, with -1 marking an empty slot.
     * While hero 0 is level 5 or below there is always exactly one enemy; above that,
     * BattleManager.randomBelow(3) chooses one, two or three. Picks are independent, so the same
     * id can appear more than once.
     */
    byte[] pickEnemies() {
        byte[] enemies = new byte[3];
        if (heroes[0].level <= 5) {
            enemies[0] = nodeAdjacency[mapId][pickEnemyIndex()];
            enemies[1] = -1;
            enemies[2] = -1;
        } else {
            switch (BattleManager.randomBelow((byte) 3)) {
                case 0:
                    enemies[0] = nodeAdjacency[mapId][pickEnemyIndex()];
                    enemies[1] = -1;
                    enemies[2] = -1;
                    break;
                case 1:
                    enemies[0] = nodeAdjacency[mapId][pickEnemyIndex()];
                    enemies[1] = nodeAdjacency[mapId][pickEnemyIndex()];
                    enemies[2] = -1;
                    break;
                case 2:
                    enemies[0] = nodeAdjacency[mapId][pickEnemyIndex()];
                    enemies[1] = nodeAdjacency[mapId][pickEnemyIndex()];
                    enemies[2] = nodeAdjacency[mapId][pickEnemyIndex()];
                    break;
                default:
                    break;
            }
        }
        return enemies;
    }

    /**
     * Random index into the current map's enemy list, below its length.
     */
    byte pickEnemyIndex() {
        return BattleManager.randomBelow((byte) nodeAdjacency[mapId].length);
    }

    /**
     * Fills a box with Screen.fillBox, grown by 2 pixels on every side. It takes corner
     * coordinates, not a size: (0, 0, 318, 238) fills from (-2, -2) with a size of 322 by 242.
     */
    static void drawPanel(Graphics graphics, int x, int y, int maxX, int maxY, boolean isPanel) {
        x -= 2;
        y -= 2;
        maxX += 2;
        maxY += 2;
        Screen.fillBox(graphics, x, y, maxX - x, maxY - y);
    }

    /**
     * Full-screen error panel: a centred title, errorLines below it one line height apart, and a
     * return label in the bottom-right corner, which handleInput answers on key -7.
     */
    public void drawErrorScreen(Graphics graphics) {
        drawPanel(graphics, 0, 0, 318, 238, true);
        graphics.setColor(7945493);
        graphics.drawString("出错了", 160, 9, 17);
        for (int i = 0; i < errorLines.length; i++) {
            graphics.drawString(errorLines[i], 9, 26 + i * lineHeight, 20);
        }
        graphics.setColor(14833453);
        graphics.drawString("返回", 317, 237, 40);
    }

    /**
     * Each frame runs one loadStage step, then draws the title, the tip and a 120-pixel bar filled
     * 10 pixels per progress point. Progress rises every second frame, so it reaches 12 about 25
     * frames in. On the next frame the map state begins, with the player placed from
     * TileMap.targetX and targetY rounded to a tile: 192 or 200 give 12, and 201 gives 13.
     */
    public void drawLoading(Graphics g) {
        try {
            // An error from a step is printed, and the bar goes on with the next step.
            loadStage(pendingLoadId, loadStep);
            loadStep++;
        } catch (Exception e) {
            e.printStackTrace();
        }
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(0xFFFFFF);
        g.drawString(loadingTitle, 160, 25, 17);
        drawTextBlock(g, loadingHint, 15, 60, 0, 0, 16777215, 290);
        g.setColor(0xFFFFFF);
        g.drawString("加载中", 160, 205, 33);
        g.setColor(8224125);
        g.fillRoundRect(100, 210, 120, 5, 6, 4);
        g.setColor(11908533);
        g.fillRoundRect(101, 211, 118, 3, 6, 4);
        g.setColor(15921906);
        g.fillRect(102, 212, 116, 1);
        g.setColor(3735431);
        g.fillRoundRect(100, 210, loadProgress * 10, 5, 6, 4);
        g.setColor(9633725);
        g.fillRoundRect(101, 211, loadProgress * 10 - 2, 3, 6, 4);
        g.setColor(16449531);
        g.fillRect(102, 212, loadProgress * 10 - 4, 1);
        // Entering the map sets lastPlayerX and lastPlayerY to -1, so checkTriggers evaluates the
        // arrival tile.
        if (loadProgress == 12) {
            gameState = STATE_GAME;
            lastPlayerY = -1;
            lastPlayerX = -1;
            playerY = (byte) (TileMap.targetY + 7 >> 4);
            playerX = (byte) (TileMap.targetX + 7 >> 4);
            checkTriggers();
        }
        // loadTick counts to 2 and starts again at 1 after each increase, so after the first point
        // the bar grows every other frame; it is capped at 12.
        if (loadTick == 2) {
            loadProgress++;
            loadTick = 0;
            if (loadProgress > 12) {
                loadProgress = 12;
            }
        }
        loadTick++;
    }

    /**
     * Centres a one-line banner when its estimated width, characters times charWidth plus 24 of
     * padding, fits in 260 pixels; otherwise it uses a 260-wide box at x 30 with enough rows.
     * Example: 10 characters at charWidth 13 give 154, so left is (320 - 154) / 2 = 83. The box is
     * centred vertically and then raised 40 pixels.
     */
    static void drawBanner(Graphics g, String message) {
        int padding = 24;
        int maxWidth = 260;
        int left;
        int right;
        int height;
        if (message.toString().length() * charWidth + padding <= maxWidth) {
            left = 320 - (message.toString().length() * charWidth + padding) >> 1;
            right = left + message.toString().length() * charWidth + padding;
            height = lineHeight + 8;
        } else {
            left = 30;
            right = left + maxWidth;
            // Rows round up: a width of 300 needs 2 rows of lineHeight + 6.
            int rows = (message.toString().length() * charWidth + padding) / maxWidth;
            if ((message.toString().length() * charWidth + padding) % maxWidth > 0) {
                rows++;
            }
            height = rows * (lineHeight + 6);
        }
        drawPanel(g, left + 2, (240 - height >> 1) - 40 - 2, right, (240 - height >> 1) - 40 - 2 + height, false);
        g.setColor(7945493);
        drawTextBlock(g, message, left + 14, (240 - height >> 1) - 40 - 2 + 6, 0, 16777215, 0, 236);
    }

    /**
     * Evaluates the map's entries only when no script runs and the player changed tile or pressed
     * action. The first entry whose conditions all hold starts its named script and clears the
     * action cell and trigger id. If no entry matched an action press, actors of kind 3 or 5 get
     * interact().
     */
    public void checkTriggers() {
        if (scriptRunner.running) {
            return;
        }
        int mapIndex = 0;
        byte entryCount = maps[mapIndex].nameCount;
        if (lastPlayerX != playerX || lastPlayerY != playerY || actionPressed) {
            lastPlayerX = playerX;
            lastPlayerY = playerY;
            byte b1 = 0;
            for (; b1 < entryCount; b1++) {
                if (checkTrigger(mapIndex, b1)) {
                    triggerX = -1;
                    triggerY = -1;
                    triggerId = -1;
                    scriptRunner.start(maps[mapIndex].entryNames[b1]);
                    return;
                }
            }
            if (actionPressed) {
                for (int i = 0; i < actors.size(); i++) {
                    Actor actor = (Actor) actors.elementAt(i);
                    if (actor.kind == 3 || actor.kind == 5) {
                        actor.interact();
                    }
                }
            }
        }
    }

    /**
     * True only when every condition listed for the entry holds; an entry with no conditions
     * passes. Type 1 uses up triggerReady as soon as it is reached, before any later condition of
     * the same entry is tested, so its place in the list matters.
     */
    public boolean checkTrigger(int mapIndex, byte entry) {
        for (byte k = 0; k < maps[mapIndex].entryData[entry].length; k++) {
            byte condition = maps[mapIndex].entryData[entry][k];
            switch (maps[mapIndex].conditionTypes[condition]) {
                case 1:
                    if (!triggerReady) {
                        return false;
                    }
                    triggerReady = false;
                    break;
                case 2:
                    // X must lie in conditionArg1..conditionArg3 and Y in
                    // conditionArg2..conditionArg4, with both ends inclusive.
                    if (playerX > maps[mapIndex].conditionArg3[condition]
                            || playerX < maps[mapIndex].conditionArg1[condition]
                            || playerY > maps[mapIndex].conditionArg4[condition]
                            || playerY < maps[mapIndex].conditionArg2[condition]) {
                        return false;
                    }
                    break;
                // Type 3: the action cell equals (argument 1, argument 2).
                case 3:
                    if (triggerX != maps[mapIndex].conditionArg1[condition]) {
                        return false;
                    }
                    if (triggerY != maps[mapIndex].conditionArg2[condition]) {
                        return false;
                    }
                    break;
                case 4:
                    // The flag index is conditionArg2 * 128 + conditionArg1, so argument 1 at 5
                    // with argument 2 at 1 reads flag 133. The index must stay below 200. The
                    // condition passes when the flag differs from conditionArg3.
                    if (flagTable[(maps[mapIndex].conditionArg2[condition] << 7)
                            + maps[mapIndex].conditionArg1[condition]] == maps[mapIndex].conditionArg3[condition]) {
                        return false;
                    }
                    break;
                // Type 5: triggerId equals argument 1.
                case 5:
                    if (triggerId != maps[mapIndex].conditionArg1[condition]) {
                        return false;
                    }
                    break;
                // Type 6: action was pressed next to (x, y), meaning argument 1 and argument 2,
                // while facing it: from (x, y - 1) facing 2, (x, y + 1) facing 0, (x - 1, y)
                // facing 6, (x + 1, y) facing 4, or (x - 1, y + 1) facing 0.
                case 6:
                    if (!isAt(maps[mapIndex].conditionArg1[condition], (byte) (maps[mapIndex].conditionArg2[condition] - 1), (byte) 2)
                            && !isAt(maps[mapIndex].conditionArg1[condition], (byte) (maps[mapIndex].conditionArg2[condition] + 1), (byte) 0)
                            && !isAt((byte) (maps[mapIndex].conditionArg1[condition] - 1), maps[mapIndex].conditionArg2[condition], (byte) 6)
                            && !isAt((byte) (maps[mapIndex].conditionArg1[condition] + 1), maps[mapIndex].conditionArg2[condition], (byte) 4)
                            && !isAt((byte) (maps[mapIndex].conditionArg1[condition] - 1), (byte) (maps[mapIndex].conditionArg2[condition] + 1), (byte) 0)) {
                        return false;
                    }
                    break;
                // Unknown condition types impose nothing.
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Matches the action cell and the facing. isAtCell ignores the facing, and isPlayerAt tests
     * the player's own tile instead of the action cell.
     */
    static boolean isAt(byte x, byte y, byte dir) {
        if (triggerX != x || triggerY != y || playerDir != dir) {
            return false;
        }
        return true;
    }

    static boolean isAtCell(byte x, byte y) {
        if (triggerX != x || triggerY != y) {
            return false;
        }
        return true;
    }

    static boolean isPlayerAt(byte x, byte y, byte dir) {
        if (playerX != x || playerY != y || playerDir != dir) {
            return false;
        }
        return true;
    }

    /**
     * Resumes the script runner and returns false.
     */
    public static boolean resumeScript(int i, boolean b) {
        scriptRunner.resume();
        return false;
    }

    /**
     * Back from a battle, once BattleManager.leaveBattle has set gameState 1: the map's own song
     * plays again and a script waiting on the battle goes on.
     */
    static void returnToMap() {
        playDefaultMusic();
        resumeScript(0, true);
    }

    /**
     * Prepares hero 1 or 2 to join: skills and slots cleared, experience 0, level 1 for hero 1 and
     * 15 for hero 2, and four starting items equipped. partySize becomes 2 or 3. Any other slot
     * value changes nothing, and memberCount is left as it is.
     */
    void joinHero(byte slot) {
        if (slot == 1) {
            heroes[1].clearSkills();
            heroes[1].clearSlots();
            heroes[1].exp = 0;
            heroes[1].setLevel((byte) 1);
            partySize = 2;
            heroes[1].equip((byte) 20);
            heroes[1].equip((byte) 30);
            heroes[1].equip((byte) 40);
            heroes[1].equip((byte) 50);
        } else if (slot == 2) {
            heroes[2].clearSkills();
            heroes[2].clearSlots();
            heroes[2].setLevel((byte) 15);
            heroes[2].exp = 0;
            partySize = 3;
            heroes[2].equip((byte) 0);
            heroes[2].equip((byte) 30);
            heroes[2].equip((byte) 40);
            heroes[2].equip((byte) 50);
        }
    }

    /**
     * Slot 0 returns the party to its opening state: empty inventories, one member, hero 0 at
     * level 1 with experience 0, items 15 and 33 added to the inventory and worn, and skill 0. Any
     * other slot does nothing.
     */
    static void resetParty(byte slot) {
        if (slot == 0) {
            if (equipInv != null) {
                equipInv.clear();
            }
            if (itemInv != null) {
                itemInv.clear();
            }
            if (otherInv != null) {
                otherInv.clear();
            }
            partySize = 1;
            memberCount = partySize;
            heroes[0].clearSkills();
            heroes[0].clearSlots();
            heroes[0].exp = 0;
            heroes[0].setLevel((byte) 1);
            equipInv.add((byte) 15);
            equipInv.add((byte) 33);
            heroes[0].equip((byte) 15);
            heroes[0].equip((byte) 33);
            heroes[0].addSkill((byte) 0);
        }
    }

    /**
     * The ShengYuRMS store holds one record per save slot, ids 1 and 2 for slots 0 and 1. Byte 0
     * is the slot flag: -1 when empty, otherwise the party size at save time. The rest is the
     * writeUTF label. More than two records would overrun slotPartySizes.
     */
    static void loadRecordData() {
        // Reads each slot's flag and label into slotPartySizes and slotLabels. An error is printed
        // and leaves whatever was read before it.
        if (hasRecordStore("ShengYuRMS")) {
            try {
                RecordStore rs = RecordStore.openRecordStore("ShengYuRMS", false);
                for (int i = 1; i <= rs.getNumRecords(); i++) {
                    byte[] r = rs.getRecord(i);
                    slotPartySizes[i - 1] = r[0];
                    if (slotPartySizes[i - 1] != -1) {
                        // Drops the flag byte by shifting the record left, so readUTF starts at
                        // the label's length prefix; the stale last byte lies past the string and
                        // is not read.
                        System.arraycopy(r, 1, r, 0, r.length - 1);
                        slotLabels[i - 1] = new DataInputStream(new ByteArrayInputStream(r)).readUTF();
                    }
                }
                rs.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs once per install. When the index store is missing, it creates it with two one-byte
     * records of -1, so record ids 1 and 2 exist for slots 0 and 1.
     */
    void initRecords() {
        if (!hasRecordStore("ShengYuRMS")) {
            try {
                RecordStore recordStore = RecordStore.openRecordStore("ShengYuRMS", true);
                byte[] emptyData = new byte[1];
                emptyData[0] = -1;
                recordStore.addRecord(emptyData, 0, emptyData.length);
                recordStore.addRecord(emptyData, 0, emptyData.length);
                for (int i = 0; i < 2; i++) {
                    slotPartySizes[i] = -1;
                    slotLabels[i] = "";
                }
                recordStore.closeRecordStore();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Labels slot with the current local time as month, day, hour and minute, each padded to two
     * digits, such as 03月07日   09:05, then rewrites the whole index store. Deleting and recreating
     * the store makes the two records take ids 1 and 2 again, in slot order.
     */
    void saveTime(byte slot) {
        slotPartySizes[slot] = partySize;
        timeZone = TimeZone.getDefault();
        calendar = Calendar.getInstance(timeZone);
        StringBuffer sb;
        // Calendar field 2 is MONTH, counted from 0, hence the + 1; 5 is DAY_OF_MONTH, 11
        // HOUR_OF_DAY and 12 MINUTE.
        if (calendar.get(2) + 1 > 9) {
            sb = new StringBuffer(new StringBuffer().append(calendar.get(2) + 1).append("月").toString());
        } else {
            sb = new StringBuffer(new StringBuffer().append("0").append(calendar.get(2) + 1).append("月").toString());
        }
        if (calendar.get(5) > 9) {
            sb.append(new StringBuffer().append(calendar.get(5)).append("日   ").toString());
        } else {
            sb.append(new StringBuffer().append("0").append(calendar.get(5)).append("日   ").toString());
        }
        if (calendar.get(11) > 9) {
            sb.append(new StringBuffer().append(calendar.get(11)).append(":").toString());
        } else {
            sb.append(new StringBuffer().append("0").append(calendar.get(11)).append(":").toString());
        }
        if (calendar.get(12) > 9) {
            sb.append(calendar.get(12));
        } else {
            sb.append(new StringBuffer().append("0").append(calendar.get(12)).toString());
        }
        slotLabels[slot] = sb.toString();
        System.out.println(slotLabels[slot]);
        try {
            RecordStore.deleteRecordStore("ShengYuRMS");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            RecordStore rs = RecordStore.openRecordStore("ShengYuRMS", true);
            // Slots never labelled get an empty string, so writeUTF has a string to write.
            for (int i = 0; i < 2; i++) {
                if (slotLabels[i] == null) {
                    slotLabels[i] = "";
                }
            }
            for (int i = 0; i < 2; i++) {
                byte[] r;
                // A used slot is its party size followed by the writeUTF label, whose two-byte
                // length prefix readUTF in loadRecordData relies on; an empty slot is the single
                // byte -1.
                if (slotPartySizes[i] != -1) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    new DataOutputStream(baos).writeUTF(slotLabels[i]);
                    byte[] labelData = baos.toByteArray();
                    r = new byte[labelData.length + 1];
                    r[0] = slotPartySizes[i];
                    System.arraycopy(labelData, 0, r, 1, labelData.length);
                } else {
                    r = new byte[1];
                    r[0] = slotPartySizes[i];
                }
                rs.addRecord(r, 0, r.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes slot's save into its own record store. Returns true once both records are written and
     * the store closed; a record store or I/O failure returns false.
     */
    public boolean saveGame(byte slot) {
        try {
            // Deleting the old store first means the new one starts empty, so the info record gets
            // id 1 and the task record id 2, as loadGame expects.
            if (hasRecordStore(recordNames[slot])) {
                RecordStore.deleteRecordStore(recordNames[slot]);
            }
        } catch (RecordStoreException e1) {
            e1.printStackTrace();
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(recordNames[slot], true);
            // The fixed terms add 302 bytes to the item and equipment pairs. The bytes actually
            // written beyond those pairs are 291 plus two per otherInv entry. The record therefore
            // fits while otherInv.count is at most 5; spare trailing bytes stay zero.
            byte[] info = new byte[9 + itemInv.count * 2 + 1 + equipInv.count * 2 + 20 + 60 + 2 + 9 + 200 + 1];
            // Layout: map, x, y, facing, party byte, and money in four bytes. Then the item,
            // equipment and other inventories, each a count followed by id/amount pairs. Then, per
            // hero, level, four exp bytes, 12 equipment and 5 skill bytes. Then the two reserved
            // bytes, the 200 flags, battle score, four text entries and the current entry.
            // loadGame reads the same order.
            info[0] = mapId;
            info[1] = playerX;
            info[2] = playerY;
            info[3] = playerDir;
            // Stored as partySize * 10 + memberCount. Decoding with / 10 and % 10 needs memberCount
            // in 0..9.
            info[4] = (byte) (partySize * 10 + memberCount);
            // Money is kept as four base-100 digits, highest first: 123456 is stored as 0, 12, 34
            // and 56.
            info[5] = (byte) (money / 1000000);
            info[6] = (byte) (money / 10000 % 100);
            info[7] = (byte) (money / 100 % 100);
            info[8] = (byte) (money % 100);
            info[9] = itemInv.count;
            for (int i = 0; i < itemInv.count; i++) {
                info[10 + i * 2] = itemInv.slotIds[i];
                info[10 + i * 2 + 1] = itemInv.slotCounts[i];
            }
            // With 3 item entries, the equipment count lands at 10 + 6 = 16 and its pairs start at
            // 17.
            int offset = 10 + info[9] * 2;
            info[offset] = equipInv.count;
            for (int i = 0; i < equipInv.count; i++) {
                info[offset + 1 + i * 2] = equipInv.slotIds[i];
                info[offset + 1 + i * 2 + 1] = equipInv.slotCounts[i];
            }
            int offset2 = offset + 1 + equipInv.count * 2;
            info[offset2] = otherInv.count;
            for (int i = 0; i < otherInv.count; i++) {
                info[offset2 + 1 + i * 2] = otherInv.slotIds[i];
                info[offset2 + 1 + i * 2 + 1] = otherInv.slotCounts[i];
            }
            int pos = offset2 + 1 + otherInv.count * 2;
            for (int h = 0; h < 3; h++) {
                info[pos++] = heroes[h].level;
                // experience is stored as base-100 digits
                info[pos++] = (byte) (heroes[h].exp % 100);
                info[pos++] = (byte) (heroes[h].exp / 100 % 100);
                info[pos++] = (byte) (heroes[h].exp / 10000 % 100);
                info[pos++] = (byte) (heroes[h].exp / 1000000);
                for (int k = 0; k < 12; k++) {
                    info[pos++] = heroes[h].skills[k];
                }
                for (int k = 0; k < 5; k++) {
                    info[pos++] = heroes[h].slots[k];
                }
            }
            info[pos++] = reserved1;
            info[pos++] = reserved2;
            for (int i = 0; i < 200; i++) {
                info[pos++] = flagTable[i];
            }
            // Two base-100 bytes, so values round-trip up to 12799.
            info[pos++] = (byte) (battleScore / 100);
            info[pos++] = (byte) (battleScore % 100);
            int n = 0;
            while (true) {
                if (n >= 4) {
                    break;
                }
                // Four formation entries, each a level followed by 1 or 0 for learned.
                info[pos++] = Formation.levels[n];
                info[pos++] = (byte) (formation.learned[n] ? 1 : 0);
                n++;
            }
            info[pos++] = formation.selected;
            rs.addRecord(info, 0, info.length);
            // Second record: the task count, then for each task its id and kind bytes and its
            // title and description.
            ByteStream.allocate();
            // loadGame reads this count back with readUnsignedByte.
            ByteStream.writeByteValue(dialogues.size());
            for (int i = 0; i < dialogues.size(); i++) {
                Task dialogue = (Task) dialogues.elementAt(i);
                ByteStream.writeByteValue(dialogue.id);
                ByteStream.writeByteValue(dialogue.kind);
                ByteStream.writeUTF(dialogue.title);
                ByteStream.writeUTF(dialogue.description);
            }
            byte[] dialogData = ByteStream.toByteArray();
            rs.addRecord(dialogData, 0, dialogData.length);
            rs.closeRecordStore();
            return true;
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }
        // Only a failed write gets here: the store is closed and the caller told.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
        return false;
    }

    /**
     * Restores slot's save if its store exists. prepareScene runs first because, on the very first
     * load, it creates the tables, inventories and heroes that the code below writes into;
     * continueFlag then makes loadStage step 10 place the player on the saved tile. Failures are
     * printed, and the store is closed in the finally block either way.
     */
    public void loadGame(byte slot) {
        if (hasRecordStore(recordNames[slot])) {
            RecordStore rs = null;
            dialogues.removeAllElements();
            try {
                try {
                    rs = RecordStore.openRecordStore(recordNames[slot], false);
                    byte[] info = rs.getRecord(1);
                    // The stored map byte, taken modulo 100, is the scene id.
                    prepareScene((byte) (info[0] % 100));
                    savedX = info[1];
                    savedY = info[2];
                    savedDir = info[3];
                    continueFlag = true;
                    // Decodes the tens/units byte written by saveGame: 23 gives partySize 2 and
                    // memberCount 3.
                    partySize = (byte) (info[4] / 10);
                    memberCount = (byte) (info[4] % 10);
                    // Inverse of the save split: 0, 12, 34 and 56 give 123456.
                    money = info[5] * 1000000 + info[6] * 10000 + info[7] * 100 + info[8];
                    if (itemInv != null) {
                        itemInv.clear();
                    }
                    // Counts and pairs go straight into the arrays after clear(), at the offsets
                    // saveGame used: count at 9, pairs from 10.
                    itemInv.count = info[9];
                    int index = 9;
                    for (int i = 0; i < itemInv.count; i++) {
                        itemInv.slotIds[i] = info[index + 1 + i * 2];
                        itemInv.slotCounts[i] = info[index + 1 + i * 2 + 1];
                    }
                    if (equipInv != null) {
                        equipInv.clear();
                    }
                    int offset = index + 1 + info[9] * 2;
                    equipInv.count = info[offset];
                    for (int i = 0; i < equipInv.count; i++) {
                        equipInv.slotIds[i] = info[offset + 1 + i * 2];
                        equipInv.slotCounts[i] = info[offset + 1 + i * 2 + 1];
                    }
                    if (otherInv != null) {
                        otherInv.clear();
                    }
                    int pos = offset + 1 + equipInv.count * 2;
                    otherInv.count = info[pos];
                    for (int i = 0; i < otherInv.count; i++) {
                        otherInv.slotIds[i] = info[pos + 1 + i * 2];
                        otherInv.slotCounts[i] = info[pos + 1 + i * 2 + 1];
                    }
                    int pos2 = pos + 1 + otherInv.count * 2;
                    // Each hero block is a level, four experience digits lowest first, 12 skill
                    // bytes and 5 slot bytes; exp digits 45, 23, 1, 0 give 12345.
                    for (int h = 0; h < 3; h++) {
                        heroes[h].clearSkills();
                        heroes[h].clearSlots();
                        heroes[h].level = info[pos2++];
                        heroes[h].exp = info[pos2 + 3] * 1000000 + info[pos2 + 2] * 10000 + info[pos2 + 1] * 100
                                + info[pos2];
                        pos2 += 4;
                        for (int k = 0; k < 12; k++) {
                            heroes[h].skills[k] = info[pos2++];
                        }
                        for (int k = 0; k < 5; k++) {
                            heroes[h].slots[k] = info[pos2++];
                        }
                    }
                    reserved1 = info[pos2++];
                    reserved2 = info[pos2++];
                    for (int i = 0; i < 200; i++) {
                        flagTable[i] = info[pos2++];
                    }
                    // Java evaluates the operands left to right, so the first byte read is the
                    // hundreds: 12 then 34 gives 1234.
                    battleScore = (short) (info[pos2++] * 100 + info[pos2++]);
                    // A new Formation receives the saved entries. levels is static, while
                    // learned belongs to this instance.
                    formation = new Formation();
                    int n = 0;
                    while (true) {
                        if (n >= 4) {
                            break;
                        }
                        Formation.levels[n] = info[pos2++];
                        formation.learned[n] = info[pos2++] == 1;
                        n++;
                    }
                    formation.selected = info[pos2++];
                    // Tasks come from record 2 in the order saveGame wrote them.
                    ByteStream.wrap(rs.getRecord(2));
                    int count = ByteStream.readUnsignedByte();
                    for (int i = 0; i < count; i++) {
                        Task dialogue = new Task(ByteStream.readByte(), ByteStream.readByte(),
                                ByteStream.readUTF(), ByteStream.readUTF());
                        dialogues.addElement(dialogue);
                    }
                    // Menu and title images are dropped before the game starts.
                    releaseImages();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                try {
                    if (rs != null) {
                        rs.closeRecordStore();
                    }
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    /**
     * Loads the image shown in state 34 and restarts dialogTimer. A load failure is printed and
     * leaves the image unchanged.
     */
    public void loadDialogImage() {
        try {
            dialogTimer = 0;
            dialogImage = Image.createImage("/x0.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void releaseDialogImage() {
        dialogImage = null;
    }

    /**
     * dialogTimer counts painted frames and is capped at 9999, so the short cannot overflow;
     * handleInput accepts keys only after 30 frames. The two labels sit at the bottom-left and
     * bottom-right on the baseline.
     */
    public void drawConfirmDialog(Graphics g) {
        dialogTimer++;
        if (dialogTimer > 9999) {
            dialogTimer = 9999;
        }
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.drawImage(dialogImage, 160, 0, 17);
        drawOutlinedText(g, "确定", 5, 235, 68, 16777215, 0);
        drawOutlinedText(g, "取消", 315, 235, 72, 16777215, 0);
    }

    /**
     * Shows the main menu when the one-byte store xun holds 1 or more; otherwise it plays song 0
     * and shows the dialog of state 34. readRecordByte returns 0 when the store has no record.
     */
    public void continueOrStart() {
        if (readRecordByte("xun") >= 1) {
            showMainMenu();
        } else {
            loadDialogImage();
            playMusic(0);
            gameState = STATE_DIALOG_FADE;
        }
    }

    /**
     * Draws the current gameState. Some states also do work here: state 1 advances the script, the
     * loading state runs a load step, and state 22 starts a new game.
     */
    protected void paint(Graphics g) {
        g.setFont(font);
        switch (gameState) {
            case STATE_GAME:
                // While a load holds keys off, three painted frames in the map or battle state are
                // counted before keys are accepted again.
                if (!sceneReady) {
                    pauseCounter++;
                    if (pauseCounter > 2) {
                        endSceneLoad();
                    }
                }
                drawScene(g);
                scriptRunner.update();
                break;
            case 2:
                if (!sceneReady) {
                    pauseCounter++;
                    if (pauseCounter > 2) {
                        endSceneLoad();
                    }
                }
                BattleManager.paint(g);
                break;
            case STATE_MENU:
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                // The image is centred on screen. Each entry is placed at x (240 - width) / 2, 16
                // pixels apart in a block centred on 240, so five entries start at y 80; the
                // selected entry uses a different text colour.
                g.drawImage(menuImage, 160, 240 - menuImage.getHeight() >> 1, 17);
                for (byte i = 0; i < menuItems.length; i++) {
                    if (i == menuIndex) {
                        drawOutlinedText(g, menuItems[i],
                                240 - menuItems[i].toString().length() * charWidth >> 1,
                                (240 - menuItems.length * 16 >> 1) + i * 16, 0, 0, 16711680);
                    } else {
                        drawOutlinedText(g, menuItems[i],
                                240 - menuItems[i].toString().length() * charWidth >> 1,
                                (240 - menuItems.length * 16 >> 1) + i * 16, 0, 0, 16777215);
                    }
                }
                break;
            case STATE_COMIC:
                g.setClip(0, 0, 320, 240);
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 320, 240);
                g.drawImage(loadingImage, 160, 120, 3);
                break;
            case STATE_SCREEN:
            case 17:
                currentScreen.render(g);
                break;
            case STATE_LOADING:
                drawLoading(g);
                break;
            case STATE_ERROR:
                drawErrorScreen(g);
                break;
            case STATE_MUSIC:
                Screen.drawToggle(g);
                break;
            case STATE_GAME_OVER:
                drawGameOver(g);
                break;
            case STATE_SOUND_CONFIRM:
                drawConfirmSound(g);
                break;
            // newGame switches to the loading state, so this case runs for one frame.
            case STATE_NEW_GAME_PROMPT:
                newGame();
                break;
            case 30:
                drawFade(g);
                break;
            case STATE_TELEPORT:
                MapScreen.drawMap(g);
                break;
            case STATE_DIALOG_FADE:
                drawConfirmDialog(g);
                break;
            case STATE_MENU_FADE:
                g.setColor(0);
                g.setClip(0, 0, 320, 240);
                g.fillRect(0, 0, 320, 240);
                popup.paint(g);
                break;
            default:
                break;
        }
    }

    /**
     * Drops the splash image, which is not needed after the sound question.
     */
    void drawConfirmSound(Graphics g) {
        loadingImage = null;
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(0xFFFFFF);
        g.drawString("是否开启声音", 160, 100, 17);
        g.drawString("是", 0, 240, 36);
        g.drawString("否", 320, 240, 40);
    }

    public void drawGameOver(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.setColor(0xFF0000);
        g.drawString("游戏失败!", 160, 120, 33);
    }

    /**
     * Returns one of five stat columns for an equipment id; field values outside 0 to 4 give 0.
     */
    static short getStat(byte index, byte field) {
        switch (field) {
            case 0:
                return equipData.firstStat[index];
            case 1:
                return equipData.secondStat[index];
            case 2:
                return equipData.thirdStat[index];
            case 3:
                return equipData.fourthStat[index];
            case 4:
                return equipData.fifthStat[index];
            default:
                return 0;
        }
    }

    // Key codes whose index becomes the bit in keyState.
    public void initKeyMap() {
        // Index 0 is never matched, because the key loops stop at 1, which leaves bit 0 of
        // keyState free for the release marker. Indices 1 to 12 hold the standard codes of keys 0
        // to 9, * and #; 13 to 19 hold negative device codes.
        keyMap[0] = 0;
        keyMap[1] = 48;
        keyMap[2] = 49;
        keyMap[3] = 50;
        keyMap[4] = 51;
        keyMap[5] = 52;
        keyMap[6] = 53;
        keyMap[7] = 54;
        keyMap[8] = 55;
        keyMap[9] = 56;
        keyMap[10] = 57;
        keyMap[11] = 42;
        keyMap[12] = 35;
        keyMap[13] = -1;
        keyMap[14] = -2;
        keyMap[15] = -3;
        keyMap[16] = -4;
        keyMap[17] = -5;
        keyMap[18] = -6;
        keyMap[19] = -7;
    }

    /**
     * True if any bit of the mask is held.
     */
    public static boolean isKeyDown(int key) {
        return (keyState & key) != 0;
    }

    /**
     * Reports and clears the mask's bits, so a held key counts once until it is pressed again.
     */
    public static boolean consumeKey(int key) {
        boolean pressed = (keyState & key) != 0;
        keyState &= ~key;
        return pressed;
    }

    /**
     * Holds keys off until paint has counted three frames in state 1 or 2.
     */
    static void beginSceneLoad() {
        sceneReady = false;
        pauseCounter = 0;
    }

    static void endSceneLoad() {
        sceneReady = true;
    }

    /**
     * Marks the key's bit as held; i % 20 equals i for every index used. While a load holds keys
     * off, lastKey becomes -1000, so the press reaches handleInput as no key, though its bit is
     * still set.
     */
    protected void keyPressed(int keyCode) {
        keyState &= ~1;
        for (int i = keyMap.length - 1; i > 0; i--) {
            if (keyMap[i] == keyCode) {
                keyState |= 1 << i % 20;
                break;
            }
        }
        keyDepth++;
        if (!sceneReady) {
            lastKey = -1000;
            return;
        }
        lastKey = keyCode;
        keyIdle = false;
    }

    /**
     * Clears the key's bit, XOR with all ones forming the inverse mask, and sets bit 0. When the
     * held count reaches zero, keyIdle makes handleInput clear lastKey.
     */
    protected void keyReleased(int keyCode) {
        keyState |= 1;
        for (int i = keyMap.length - 1; i > 0; i--) {
            if (keyMap[i] == keyCode) {
                keyState &= (1 << i % 20 ^ 0xFFFFFFFF);
                break;
            }
        }
        keyDepth--;
        if (keyDepth <= 0) {
            keyIdle = true;
            keyDepth = 0;
        }
    }

    /**
     * Taps below y 90 act as soft keys: the right half sends -7 and the left half -6. Taps higher
     * up do nothing.
     */
    public void pointerPressed(int x, int y) {
        if (y > 90) {
            if (x > 160) {
                keyPressed(-7);
            } else {
                keyPressed(-6);
            }
        }
    }

    /**
     * Only lowers the held count; the soft-key bit set by the tap stays until consumed.
     */
    public void pointerReleased(int x, int y) {
        keyDepth--;
        if (keyDepth <= 0) {
            keyIdle = true;
            keyDepth = 0;
        }
    }

    /**
     * Needs animation to be non-null; showMainMenu checks before calling.
     */
    void releaseAnimation() {
        animation.release();
        animation = null;
    }

    /**
     * Called once per frame by run with lastKey, where -1000 means no key. Returns false while
     * loading, and after the idle-pose step when there is no key and triggerReady is false;
     * otherwise the key is routed by gameState and true is returned.
     */
    public boolean handleInput(int keyCode) {
        if (gameState == STATE_LOADING) {
            return false;
        }
        // when no key is pressed, the hero switches to the standing pose once
        if (keyCode == -1000 && gameState == STATE_GAME && combatLock != 1 && menuState != 1) {
            switch (playerDir) {
                case 0:
                    hero.sprite.setAction(6, true, true);
                    break;
                case 2:
                    hero.sprite.setAction(4, true, true);
                    break;
                case 4:
                    hero.sprite.setAction(5, true, true);
                    break;
                case 6:
                    hero.sprite.setAction(7, true, true);
                    break;
                default:
                    break;
            }
            menuState = 1;
        }
        if (keyCode == -1000 && !triggerReady) {
            return false;
        }
        repaintNeeded = true;
        int gameAction = 0;
        // Soft keys and the no-key marker skip getGameAction. Other keys become game actions: 1,
        // 2, 5 and 6 for the directions and 8 for fire.
        if (keyCode != -1000 && keyCode != -6 && keyCode != -7) {
            try {
                gameAction = getGameAction(keyCode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            gameAction = keyCode;
        }
        // Only direction actions in free movement or on the teleport map stay in lastKey and
        // repeat each frame. Anything else sets keyIdle, so it is handled once and cleared at the
        // end.
        if ((gameState != STATE_GAME || subState != 0
                || gameAction != 2 && gameAction != 5 && gameAction != 1 && gameAction != 6)
                && (gameState != STATE_TELEPORT
                || gameAction != 2 && gameAction != 5 && gameAction != 1 && gameAction != 6)) {
            keyIdle = true;
        }
        switch (gameState) {
            case STATE_GAME:
                // Entering the map drops the splash image and resets the loading bar counters.
                loadingImage = null;
                loadProgress = 0;
                loadTick = 0;
                menuDirection = 0;
                handleSceneKey(gameAction);
                break;
            case 2:
                BattleManager.handleKey(gameAction);
                break;
            case STATE_MENU:
                switch (gameAction) {
                    // -6 or fire selects the entry; 1 and 6 move up and down, wrapping between 0
                    // and 4.
                    case -6:
                    case 8:
                        switch (menuIndex) {
                            case 0:
                                savedMenuIndex = menuIndex;
                                // Entry 0 opens screen 101 in state 17, with 120 as the screen to
                                // return to.
                                gameState = 17;
                                Screen.prevScreenId = 120;
                                Screen.savedCursor = menuIndex;
                                Screen.screenId = 101;
                                openScreen(Screen.screenId);
                                break;
                            case 1:
                                savedMenuIndex = menuIndex;
                                gameState = STATE_MUSIC;
                                break;
                            case 2:
                                savedMenuIndex = menuIndex;
                                gameState = STATE_SCREEN;
                                Screen.prevScreenId = 120;
                                Screen.screenId = 121;
                                openScreen(Screen.screenId);
                                break;
                            case 3:
                                savedMenuIndex = menuIndex;
                                gameState = STATE_SCREEN;
                                Screen.prevScreenId = 120;
                                Screen.screenId = 123;
                                openScreen(Screen.screenId);
                                break;
                            case 4:
                                savedMenuIndex = menuIndex;
                                exitRequested = true;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        menuIndex--;
                        if (menuIndex == -1) {
                            menuIndex = 4;
                        }
                        break;
                    case 6:
                        menuIndex++;
                        if (menuIndex == 5) {
                            menuIndex = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case STATE_COMIC:
                gameState = STATE_SOUND_CONFIRM;
                break;
            case STATE_SCREEN:
            case 17:
                currentScreen.handleKey(gameAction);
                break;
            case STATE_ERROR:
                if (gameAction == -7) {
                    menuIndex = 0;
                    showMainMenu();
                }
                break;
            case STATE_MUSIC:
                switch (gameAction) {
                    case -7:
                        gameState = STATE_MENU;
                        break;
                    case -6:
                    case 8:
                        // After the toggle, playMusic starts song 0 if sound was just turned on.
                        // If sound was turned off, playMusic returns at once and stopMusic
                        // silences the current song.
                        soundOn = !soundOn;
                        playMusic(0);
                        if (!soundOn) {
                            stopMusic();
                        }
                        break;
                    default:
                        break;
                }
                break;
            case STATE_GAME_OVER:
                switch (gameAction) {
                    case -7:
                        menuIndex = 0;
                        showMainMenu();
                        BattleManager.releaseResources();
                        resetWorld();
                        break;
                    case -6:
                    case 8:
                        menuIndex = 0;
                        showMainMenu();
                        BattleManager.releaseResources();
                        resetWorld();
                        break;
                    default:
                        break;
                }
                break;
            case STATE_SOUND_CONFIRM:
                // 393280 is bits 6, 17 and 18 (codes 53, -5 and -6) and turns sound on; 524288 is
                // bit 19 (code -7) and turns it off. Either way the game continues.
                if (consumeKey(393280)) {
                    soundOn = true;
                    continueOrStart();
                    break;
                }
                if (consumeKey(524288)) {
                    soundOn = false;
                    continueOrStart();
                }
                break;
            case STATE_TELEPORT:
                MapScreen.handleKey(gameAction);
                break;
            case STATE_DIALOG_FADE:
                // After 30 frames, bit 18 (code -6) starts ActivateThread and bit 19 (code -7)
                // exits.
                if (dialogTimer > 30) {
                    if (consumeKey(262144)) {
                        new ActivateThread(this).start();
                        break;
                    }
                    if (consumeKey(524288)) {
                        exitRequested = true;
                    }
                }
                break;
            case STATE_MENU_FADE:
                // A result of 1 closes the popup, and entry 0 resumes the saved state and its
                // song. lastKey is cleared in every case, so the popup's key is not seen again on
                // the next frame.
                if (popup.handleKey(gameAction) == 1) {
                    if (popup.selectedIndex == 0) {
                        gameState = returnState;
                        playMusic(currentSong);
                    }
                    pausedByHide = false;
                }
                lastKey = -1000;
                break;
            default:
                break;
        }
        if (keyIdle) {
            lastKey = -1000;
        }
        return true;
    }

    /**
     * Drops the menu, save-slot, help and digit images and their ImageLoader entries, then asks
     * currentScreen to release its own, so currentScreen must be set.
     */
    public void releaseImages() {
        menuImage = null;
        ImageLoader.removeImage(37);
        SaveSlotScreen.slotImages = null;
        ImageLoader.removeImage(ImageLoader.byteIds1[0]);
        ImageLoader.removeImage(ImageLoader.byteIds1[1]);
        ImageLoader.removeImage(ImageLoader.byteIds1[2]);
        InfoScreen.bannerImage = null;
        InfoScreen.titleImage = null;
        InfoScreen2.headerImage = null;
        ImageLoader.removeImage(171);
        ImageLoader.removeImage(169);
        ImageLoader.removeImage(170);
        Screen.digitStrip = null;
        ImageLoader.removeImage(11);
        currentScreen.releaseImages();
    }

    /**
     * Returns to the main menu with its image and song 0 and the saved cursor. Equipment and item
     * inventories are emptied, the world and animation cleared, and current party members'
     * experience set to zero.
     */
    public void showMainMenu() {
        menuSubIndex = 0;
        menuImage = ImageLoader.getImage(37);
        gameState = STATE_MENU;
        playMusic(0);
        menuIndex = savedMenuIndex;
        if (equipInv != null) {
            equipInv.clear();
        }
        if (itemInv != null) {
            itemInv.clear();
        }
        resetWorld();
        if (animation != null) {
            releaseAnimation();
        }
        for (int i = 0; i < partySize; i++) {
            heroes[i].exp = 0;
        }
    }

    /**
     * Clears all 200 story flags and loads scene 1; newGameFlag makes loadStage step 10 call
     * resetGame.
     */
    public void newGame() {
        for (int i = 0; i < 200; i++) {
            flagTable[i] = 0;
        }
        prepareScene((byte) 1);
        newGameFlag = true;
        releaseImages();
    }

    /**
     * Has two roles, chosen by threadStarted. The constructor's thread shows the splash for 17
     * ticks of 100 ms, then runs the game loop until exitRequested. Later threads only repaint
     * every 100 ms while the state is loading, toggling blinkOn, and end when the state changes.
     */
    public void run() {
        try {
            if (threadStarted) {
                while (gameState == STATE_LOADING) {
                    repaint();
                    blinkOn = !blinkOn;
                    Thread.sleep(100L);
                }
            } else {
                threadStarted = true;
                // lastKey is reset on each tick, so keys pressed during the splash are not acted
                // on later.
                while (splashTick < 17) {
                    splashTick++;
                    repaint();
                    Thread.sleep(100L);
                    if (splashTick == 17) {
                        gameState = STATE_SOUND_CONFIRM;
                    }
                    lastKey = -1000;
                }
                lastFrameTime = System.currentTimeMillis();
                while (!exitRequested) {
                    frameStart = System.currentTimeMillis();
                    frameDelta = frameStart - lastFrameTime;
                    lastFrameTime = frameStart;
                    frameCounter++;
                    frameCounter %= 100;
                    handleInput(lastKey);
                    // Delay per state: 30 ms while walking, 80 for the transition and the dialog,
                    // 70 for the new-game prompt, 110 in battle and 150 elsewhere.
                    if (gameState == STATE_GAME && subState == 0) {
                        frameDelay = 30;
                    } else if (gameState == 30) {
                        frameDelay = 80;
                    } else if (gameState == STATE_NEW_GAME_PROMPT) {
                        frameDelay = 70;
                    } else if (gameState == 2) {
                        frameDelay = 110;
                    } else if (gameState == STATE_DIALOG_FADE) {
                        frameDelay = 80;
                    } else {
                        frameDelay = 150;
                    }
                    waitFrame(frameDelay);
                    // a long gap between frames means the app was suspended
                    if (frameDelta > 2000L) {
                        pauseGame();
                    }
                }
                // The loop ends only here, by destroying the MIDlet.
                RPGMIDlet.instance.destroyApp(true);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Paints synchronously, then sleeps for what is left of the delay: at 150 ms with a 40 ms
     * paint it sleeps 110; a slower paint gets no sleep.
     */
    public void waitFrame(int delay) {
        try {
            long start = System.currentTimeMillis();
            repaint();
            serviceRepaints();
            long elapsed = System.currentTimeMillis() - start;
            if (elapsed < delay) {
                Thread.sleep(delay - elapsed);
            }
        } catch (Exception e) {
        }
    }

    /**
     * listRecordStores returns null when the MIDlet has no stores, which counts as not found.
     */
    public static boolean hasRecordStore(String name) {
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
     * Returns null instead of failing when the image cannot be read.
     */
    public Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking at each separator, which is dropped,
     * or before the character that would overflow. Each line holds at least one character, even
     * one wider than the limit. With separator '\n', ab\ncd gives ab and cd; a leading separator
     * gives an empty line, a trailing one adds none, and empty text gives an empty array.
     */
    public static String[] wrapText(String text, int maxWidth, Font textFont, char separator) {
        Vector vector = new Vector();
        int start = 0;
        int length = text.length();
        while (start < length) {
            if (text.charAt(start) == separator) {
                vector.addElement("");
                start++;
                continue;
            }
            boolean split = false;
            for (int n = 1; start + n < length; n++) {
                if (text.charAt(start + n) == separator) {
                    vector.addElement(text.substring(start, start + n));
                    start += n + 1;
                    split = true;
                    break;
                }
                if (textFont.charsWidth(text.toCharArray(), start, n + 1) > maxWidth) {
                    vector.addElement(text.substring(start, start + n));
                    start += n;
                    split = true;
                    break;
                }
            }
            if (!split) {
                vector.addElement(text.substring(start));
                break;
            }
        }
        int size = vector.size();
        String[] lines = new String[size];
        for (int i = 0; i < size; i++) {
            lines[i] = (String) vector.elementAt(i);
        }
        return lines;
    }

    protected void hideNotify() {
        pauseGame();
    }

    /**
     * Pauses on hide or after a long frame gap: it stops the music and shows the popup,
     * remembering the state to return to. The dialog, splash, pause-popup and loading states are
     * left as they are. Map and battle get one popup label, other states another.
     */
    public static void pauseGame() {
        if (gameState == STATE_DIALOG_FADE) {
            return;
        }
        if (gameState != STATE_COMIC && gameState != STATE_MENU_FADE && gameState != STATE_LOADING) {
            pausedByHide = true;
            lastKey = -1000;
            stopMusic();
            if (gameState != STATE_GAME && gameState != 2) {
                popup.setContent(null, new String[]{"暂停"});
                returnState = gameState;
                gameState = STATE_MENU_FADE;
            } else {
                popup.setContent(null, new String[]{"继续游戏"});
                returnState = gameState;
                gameState = STATE_MENU_FADE;
            }
            // Lets keys through again, so the popup can be answered even if a load was holding
            // them off.
            endSceneLoad();
        }
    }

    protected void showNotify() {
        repaintNeeded = true;
        repaint();
    }

    /**
     * Prepares song 0 from /0.mid and song 1 from /2.mid, each looping endlessly at full volume;
     * the other player slots stay empty.
     */
    public void loadMusic() {
        try {
            musicStream = "yu".getClass().getResourceAsStream("/0.mid");
            players[0] = Manager.createPlayer(musicStream, "audio/midi");
            players[0].realize();
            players[0].setLoopCount(-1);
            VolumeControl vc0 = (VolumeControl) players[0].getControl("VolumeControl");
            vc0.setLevel(100);
            musicStream = "yu".getClass().getResourceAsStream("/2.mid");
            players[1] = Manager.createPlayer(musicStream, "audio/midi");
            players[1].realize();
            players[1].setLoopCount(-1);
            VolumeControl vc1 = (VolumeControl) players[1].getControl("VolumeControl");
            vc1.setLevel(100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void playMusic(int index) {
        if (!soundOn) {
            return;
        }
        try {
            // Asking for the current song again does nothing while it plays; a stopped one starts
            // again (currentSong begins at 0, so song 0 would otherwise never start).
            if (currentSong == index && players[index].getState() == Player.STARTED) {
                return;
            }
            stopMusic();
            currentSong = index;
            VolumeControl vc1 = (VolumeControl) players[index].getControl("VolumeControl");
            if (vc1 != null) {
                // Songs play at volume 40, below the 100 set at load.
                vc1.setLevel(40);
            }
            players[index].start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike playMusic, this restarts defaultSong even when it is already playing.
     */
    public static void playDefaultMusic() {
        if (!soundOn) {
            return;
        }
        try {
            stopMusic();
            currentSong = defaultSong;
            VolumeControl vc1 = (VolumeControl) players[defaultSong].getControl("VolumeControl");
            if (vc1 != null) {
                vc1.setLevel(40);
            }
            players[defaultSong].start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops only the player for currentSong; errors are printed.
     */
    public static void stopMusic() {
        try {
            if (players[currentSong].getState() == Player.STARTED) {
                players[currentSong].stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void addEffect(AnimationPlayer effect) {
        activeEffects.addElement(effect);
    }

    /**
     * Starts every scene effect of the given kind: a negative value is stored as its frame, then
     * the effect is loaded and added to activeEffects. Calling again adds the same object again.
     */
    static void startEffect(byte id, byte value) {
        for (byte i = 0; i < sceneEffects.length; i++) {
            if (sceneEffects[i].kind == id) {
                if (value < 0) {
                    sceneEffects[i].frame = value;
                }
                sceneEffects[i].load();
                addEffect(sceneEffects[i]);
            }
        }
    }

    /**
     * First scene effect of the given kind, or null.
     */
    static AnimationPlayer findEffect(byte id) {
        for (byte i = 0; i < sceneEffects.length; i++) {
            if (sceneEffects[i].kind == id) {
                return sceneEffects[i];
            }
        }
        return null;
    }

    static void removeEffect(byte id) {
        if (activeEffects.size() > 0) {
            // Backwards, so a removal never shifts an element not yet visited.
            for (int i = activeEffects.size() - 1; i >= 0; i--) {
                AnimationPlayer effect = (AnimationPlayer) activeEffects.elementAt(i);
                if (effect.kind == id) {
                    activeEffects.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Clears the map's runtime objects: effects are released and dropped, the animation and image
     * caches cleared and the actors removed, then a garbage collection is requested.
     */
    static void resetWorld() {
        releaseEffects();
        activeEffects.removeAllElements();
        AnimationPlayer.clearCache();
        ImageLoader.clearCache();
        actors.removeAllElements();
        System.gc();
    }

    static void releaseEffects() {
        if (activeEffects.size() > 0) {
            Enumeration enumeration = activeEffects.elements();
            while (enumeration.hasMoreElements()) {
                ((AnimationPlayer) enumeration.nextElement()).release();
            }
        }
    }

    /**
     * Lists the equipment entries of the given category into nearbyIds, with their counts in
     * nearbyLabels. For category 0, only items with role code 0 or roleIndex[heroIndex] are kept.
     * Each match grows both arrays by one copy. Does nothing unless equipInv is typed, which
     * loadEquips sets.
     */
    public void collectNearby(int type) {
        if (!equipInv.typed) {
            return;
        }
        nearbyCount = 0;
        nearbyIds = new byte[0];
        nearbyLabels = new byte[0];
        if (equipInv.slotIds != null) {
            for (int i = 0; i < equipInv.count; i++) {
                byte id = equipInv.slotIds[i];
                if (id >= 0) {
                    if (equipData.category[id] == type) {
                        if (type != 0 || equipData.roleCode[id] == 0 || equipData.roleCode[id] == roleIndex[heroIndex]) {
                            byte[] newIds = new byte[nearbyIds.length + 1];
                            System.arraycopy(nearbyIds, 0, newIds, 0, nearbyIds.length);
                            newIds[newIds.length - 1] = equipInv.slotIds[i];
                            nearbyIds = newIds;

                            byte[] newLabels = new byte[nearbyLabels.length + 1];
                            System.arraycopy(nearbyLabels, 0, newLabels, 0, nearbyLabels.length);
                            newLabels[newLabels.length - 1] = equipInv.slotCounts[i];
                            nearbyLabels = newLabels;

                            nearbyCount++;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each table file starts with a count byte read as signed, so more than 127 entries would read
     * as a negative count. The inventories made alongside differ in size: 21 items, 2 others and
     * 98 pieces of equipment.
     */
    void loadItems() {
        try {
            InputStream itemInput = getClass().getResourceAsStream("/item.bin");
            DataInputStream itemStream = new DataInputStream(itemInput);
            byte itemCount = itemStream.readByte();
            itemData = new ItemTable(itemCount);
            itemData.readFrom(itemStream);
            itemInput.close();
            itemInv = new Inventory(21);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadOthers() {
        try {
            InputStream otherInput = getClass().getResourceAsStream("/other.bin");
            DataInputStream otherStream = new DataInputStream(otherInput);
            byte otherCount = otherStream.readByte();
            otherData = new OtherTable(otherCount);
            otherData.readEntries(otherStream);
            otherInput.close();
            otherInv = new Inventory(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadEquips() {
        try {
            InputStream equipInput = getClass().getResourceAsStream("/equip.bin");
            DataInputStream equipStream = new DataInputStream(equipInput);
            byte equipCount = equipStream.readByte();
            equipData = new EquipTable(equipCount);
            equipData.readEntries(equipStream);
            equipInput.close();
            equipInv = new Inventory(98);
            // Marks equipment as typed, which collectNearby requires.
            equipInv.typed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadSkills() {
        try {
            InputStream skillInput = getClass().getResourceAsStream("/skill.bin");
            DataInputStream skillStream = new DataInputStream(skillInput);
            byte skillCount = skillStream.readByte();
            skillData = new SkillTable(skillCount);
            skillData.readFrom(skillStream);
            skillInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void loadEnemies() {
        try {
            InputStream enemyInput = getClass().getResourceAsStream("/enemy.bin");
            DataInputStream enemyStream = new DataInputStream(enemyInput);
            byte enemyCount = enemyStream.readByte();
            enemyStats = new UnitRecord[enemyCount];
            for (int i = 0; i < enemyCount; i++) {
                enemyStats[i] = new UnitRecord();
                enemyStats[i].readFrom(enemyStream);
            }
            enemyInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the three heroes by index and loads the shared map sprite. The hero array must be
     * filled before loadGame or resetParty use it.
     */
    void createHeroes() {
        for (int i = 0; i < 3; i++) {
            heroes[i] = new Hero((byte) i);
        }
        hero.sprite = ImageLoader.getAnim("mainRole", "/mainRole.png");
    }

    /**
     * Draws text with a one-pixel outline: four copies shifted left, right, up and down in
     * outlineColor, then the text on top. It applies the clip stored by setClip, replacing any
     * clip the caller set on g.
     */
    public static void drawOutlinedText(Graphics g, String text, int posX, int posY, int anchor, int outlineColor,
            int textColor) {
        g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
        g.setColor(outlineColor);
        g.drawString(text, posX - 1, posY, anchor);
        g.drawString(text, posX + 1, posY, anchor);
        g.drawString(text, posX, posY - 1, anchor);
        g.drawString(text, posX, posY + 1, anchor);
        g.setColor(textColor);
        g.drawString(text, posX, posY, anchor);
    }

    /**
     * Only stores the clip; drawOutlinedText and drawTextBlock apply it when they draw.
     */
    public static void setClip(int x, int y, int w, int h) {
        clipLeft = x;
        clipTop = y;
        clipWidth = w;
        clipHeight = h;
    }

    // Scrolls text upward when it is taller than maxHeight.
    public static void drawScrollingText(Graphics g, String text, int x, int y, int anchor, int outlineColor,
            int textColor, int maxWidth, int maxHeight) {
        // A different text restarts the scroll at y, along with the 10-frame pause.
        if (!lastClipText.equals(text)) {
            lastClipText = text;
            textY = y;
            clipTicks = 0;
        }
        setClip(x, y, maxWidth, maxHeight);
        // The text is drawn inside the box, then the full-screen clip is restored.
        drawTextBlock(g, text, x + 2, textY, anchor, outlineColor, textColor, maxWidth);
        setClip(0, 0, 320, 240);
        if (clipTicks < 10) {
            clipTicks++;
            return;
        }
        // Once the pause ends, the text moves up 2 pixels per frame; when it has fully left the
        // top it comes back in 4 pixels below the box. Example: y 100, textHeight 60 and a
        // 40-pixel box restart at 144 once textY drops below 40.
        if (textHeight > maxHeight) {
            textY -= 2;
            if (textY < y - textHeight) {
                textY = y + maxHeight + 4;
            }
        }
    }

    // Draws one page of text with arrows; returns whether more text follows.
    public static boolean drawPagedText(Graphics g, String text, int x, int y, int anchor, int outlineColor,
            int textColor, int maxWidth, int maxHeight, byte page) {
        int top = y;
        int height = maxHeight;
        if (!lastClipText.equals(text)) {
            lastClipText = text;
            textY = y;
            clipTicks = 0;
        }
        // Each page moves the text up 20 pixels, one drawTextBlock line. Past the first page an up
        // arrow takes the top 10 pixels.
        textY = y - page * 20;
        if (textY < y) {
            top = y + 10;
            textY += 10;
            height -= 10;
            g.setColor(0);
            g.fillTriangle(160, y + 2 - (frameCounter % 2 == 0 ? 0 : 3), 153, y + 9 - (frameCounter % 2 == 0 ? 0 : 3),
                    166, y + 9 - (frameCounter % 2 == 0 ? 0 : 3));
        }
        boolean more;
        // textHeight here is the value left by the previous drawTextBlock call. More text follows
        // when what remains after this page's offset exceeds the area: textHeight 100 at page 2
        // with a 50-pixel area gives 100 - 40 + 20 = 80, so a down arrow is drawn and true
        // returned.
        if (textHeight - page * 20 + 20 > height) {
            more = true;
        } else {
            more = false;
        }
        if (more) {
            height -= 10;
            g.setColor(0);
            g.fillTriangle(160, top + height + 8 + (frameCounter % 2 == 0 ? 0 : 3), 154,
                    top + height + 1 + (frameCounter % 2 == 0 ? 0 : 3), 167,
                    top + height + 1 + (frameCounter % 2 == 0 ? 0 : 3));
        }
        setClip(x, top, maxWidth, height);
        drawTextBlock(g, text, x + 2, textY, anchor, outlineColor, textColor, maxWidth);
        setClip(0, 0, 320, 240);
        return more;
    }

    // Draws text wrapped to maxWidth; '^' starts a new line. Sets textHeight.
    public static void drawTextBlock(Graphics g, String text, int x, int y, int anchor, int outlineColor,
            int textColor, int maxWidth) {
        // Breaks lines by pixel width. A line ends before the character that would overflow, or at
        // '^', which is dropped. Each line takes 20 pixels, and textHeight adds them up. Example:
        // if three characters fit, abcdef draws abc and def and sets textHeight to 40; empty text
        // draws one empty line, giving 20.
        g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
        int lastSpace = 0;
        int start = 0;
        textHeight = 0;
        // The '^' appended here flushes the last line.
        String temp = new StringBuffer().append(text).append("^").toString();
        for (int idx = 0; idx < temp.length(); idx++) {
            boolean atEnd = temp.charAt(idx) == '^';
            if (atEnd) {
                lastSpace = idx;
            }
            // The width includes the current character. When it overflows, the line ends just
            // before it, and that character begins the next line.
            boolean exceeded = font.stringWidth(temp.substring(start, idx + 1)) > maxWidth;
            if (exceeded || atEnd) {
                if (exceeded) {
                    lastSpace = idx;
                }
                drawOutlinedText(g, temp.substring(start, lastSpace), x, y, anchor, outlineColor, textColor);
                y += 20;
                textHeight += 20;
                if (atEnd) {
                    // skip the '^' marker
                    start = lastSpace + 1;
                } else {
                    start = lastSpace;
                }
            }
        }
    }

    /**
     * Start of a new game: formation and party reset, no money, score or tasks, facing 2, and
     * target pixel 192, 192, which drawLoading turns into tile 12, 12.
     */
    void resetGame() {
        formation.reset();
        resetParty((byte) 0);
        money = 0;
        battleScore = 0;
        playerDir = 2;
        TileMap.targetX = 192;
        TileMap.targetY = 192;
        dialogues.removeAllElements();
    }

    // Draws "current/max" right-aligned at x using the digit image.
    static void drawFraction(Graphics g, int current, int max, int x, int y) {
        // Draws max first, from x leftward, then the slash, then current to its left. With
        // digitWidth 6, current 35, max 120 and x 100, the digits 0, 2, 1 go at 100, 94 and 88,
        // the slash at 82, then 5 at 76 and 3 at 70. Zero draws a single 0; a negative value draws
        // no digits.
        byte pos = 0;
        if (max == 0) {
            drawDigit(g, (byte) max, x - pos * digitWidth, y);
            pos++;
        } else {
            while (max > 0) {
                drawDigit(g, (byte) (max % 10), x - pos * digitWidth, y);
                max /= 10;
                pos++;
            }
        }
        // drawDigit leaves a digit-sized clip, so the clip is reset before the slash.
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        // Four black copies around the slash form an outline, then the slash is drawn in its own
        // colour.
        g.drawString("/", x - pos * digitWidth, y + 5, 40);
        g.drawString("/", x - pos * digitWidth - 2, y + 5, 40);
        g.drawString("/", x - pos * digitWidth - 1, y + 6, 40);
        g.drawString("/", x - pos * digitWidth - 1, y + 4, 40);
        g.setColor(16776918);
        g.drawString("/", x - pos * digitWidth - 1, y + 5, 40);
        byte pos2 = (byte) (pos + 1);
        if (current == 0) {
            drawDigit(g, (byte) current, x - pos2 * digitWidth, y);
        } else {
            while (current > 0) {
                drawDigit(g, (byte) (current % 10), x - pos2 * digitWidth, y);
                current /= 10;
                pos2++;
            }
        }
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Draws a number right-aligned at x with drawDigit, then resets the clip to the full screen.
     * With digitWidth 6, 307 draws 7 at x, 0 at x - 6 and 3 at x - 12. Zero draws one 0; negative
     * values draw nothing.
     */
    static void drawNumber(Graphics g, int value, int x, int y) {
        if (value == 0) {
            System.out.println("i == 0");
            drawDigit(g, (byte) 0, x, y);
            g.setClip(0, 0, 320, 240);
            return;
        }
        byte pos = 0;
        while (value > 0) {
            drawDigit(g, (byte) (value % 10), x - pos * digitWidth, y);
            value /= 10;
            pos++;
        }
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Same as drawNumber, without the console line for zero.
     */
    static void drawNumberQuiet(Graphics g, int value, int x, int y) {
        if (value == 0) {
            drawDigit(g, (byte) 0, x, y);
            g.setClip(0, 0, 320, 240);
            return;
        }
        byte pos = 0;
        while (value > 0) {
            drawDigit(g, (byte) (value % 10), x - pos * digitWidth, y);
            value /= 10;
            pos++;
        }
        g.setClip(0, 0, 320, 240);
    }

    /**
     * Loads the digit strip on first use. The clip is the digit's box ending at (x, y), and the
     * strip is drawn with its bottom-right corner (9 - digit) widths right of x, so each smaller
     * digit shifts it one width further right: digit 9 puts the corner at x, digit 0 nine widths
     * to the right.
     */
    static void drawDigit(Graphics g, byte digit, int x, int y) {
        if (Screen.digitStrip == null) {
            Screen.digitStrip = ImageLoader.getImage(11);
        }
        byte offset = (byte) (9 - digit);
        g.setClip(x - digitWidth, y - digitHeight, digitWidth, digitHeight);
        g.drawImage(Screen.digitStrip, x + offset * digitWidth, y, 40);
    }

    /**
     * Equips only when the hero's level meets the item's requirement and, for category 0, the
     * item's role code is 0 or the hero's own; otherwise showMessage explains why. Negative ids
     * are ignored.
     */
    static void equipItem(byte member, byte equipId) {
        if (equipId >= 0) {
            boolean allowed = true;
            if (equipData.requiredLevel[equipId] > heroes[member].level) {
                showMessage("等级不够");
                allowed = false;
            } else if (equipData.category[equipId] == 0 && equipData.roleCode[equipId] != 0
                    && equipData.roleCode[equipId] != roleIndex[member]) {
                showMessage("该装备此人物不能使用");
                allowed = false;
            }
            if (allowed) {
                heroes[member].equip(equipId);
            }
        }
    }

    /**
     * Type 2 acts on one target and type 3 on every party member. Subtype 1 heals power * (10 +
     * caster level) / 10, so power 50 at level 10 heals 100; subtype 2 restores power as MP. On
     * every path the caster pays the cost once.
     */
    void castSkill(byte caster, byte target, byte skill) {
        switch (skillData.skillType[skill]) {
            case 2:
                switch (skillData.skillSubtype[skill]) {
                    case 1:
                        heroes[target].addHp(skillData.skillPower[skill] * (10 + heroes[caster].level) / 10);
                        heroes[caster].spendMp(skillData.cost[skill]);
                        return;
                    case 2:
                        heroes[target].addMp(skillData.skillPower[skill]);
                        heroes[caster].spendMp(skillData.cost[skill]);
                        return;
                    default:
                        heroes[caster].spendMp(skillData.cost[skill]);
                        return;
                }
            case 3:
                for (int i = 0; i < partySize; i++) {
                    switch (skillData.skillSubtype[skill]) {
                        case 1:
                            heroes[i].addHp(skillData.skillPower[skill] * (10 + heroes[caster].level) / 10);
                            break;
                        case 2:
                            heroes[i].addMp(skillData.skillPower[skill]);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        heroes[caster].spendMp(skillData.cost[skill]);
    }

    /**
     * Records the message and sets errorShown for the code that calls drawMessage.
     */
    static void showMessage(String message) {
        errorMessage = message;
        errorShown = true;
    }

    /**
     * A box fitted to the message plus 12 pixels, centred on screen, with the text centred on x
     * 160.
     */
    static void drawMessage(Graphics g) {
        drawPanel(g, 320 - font.stringWidth(errorMessage) - 12 >> 1, 240 - lineHeight - 10 >> 1,
                320 + font.stringWidth(errorMessage) + 12 >> 1, 240 + lineHeight + 10 >> 1, false);
        g.setColor(7945493);
        g.drawString(errorMessage, 160, 240 - lineHeight >> 1, 17);
    }

    /**
     * Centred within a 235-pixel width at y 220.
     */
    static void drawHint(Graphics g, String message) {
        drawOutlinedText(g, message, 235 - font.stringWidth(message) >> 1, 220, 0, 0, 16777215);
    }

    /**
     * Three nested rounded rectangles, each inset one pixel, form a bevelled box from (x1, y1) to
     * (x2, y2).
     */
    static void drawBox(Graphics g, int x1, int y1, int x2, int y2) {
        g.setColor(16759624);
        g.fillRoundRect(x1, y1, x2 - x1, y2 - y1, 3, 3);
        g.setColor(14859896);
        g.fillRoundRect(x1 + 1, y1 + 1, x2 - x1 - 2, y2 - y1 - 2, 3, 3);
        g.setColor(16246985);
        g.fillRoundRect(x1 + 2, y1 + 2, x2 - x1 - 4, y2 - y1 - 4, 3, 3);
    }

    /**
     * Type 2 items act on one member through two effect slots, each with its own power: 1 adds HP,
     * 2 adds MP, and 10 raises stats[0], the HP that getHp compares, to at least the power. Type 3
     * applies effects 1 and 2 to every party member. Every path calls itemInv.remove once.
     */
    void useItem(byte member, byte itemId) {
        switch (itemData.itemType[itemId]) {
            case 2:
                switch (itemData.itemEffect[itemId]) {
                    case 1:
                        heroes[member].addHp(itemData.itemPower[itemId]);
                        break;
                    case 2:
                        heroes[member].addMp(itemData.itemPower[itemId]);
                        break;
                    case 10:
                        if (heroes[member].getHp() < itemData.itemPower[itemId]) {
                            heroes[member].stats[0] = itemData.itemPower[itemId];
                        }
                        break;
                    default:
                        break;
                }
                switch (itemData.itemEffect2[itemId]) {
                    case 1:
                        heroes[member].addHp(itemData.itemPower2[itemId]);
                        itemInv.remove(itemId);
                        return;
                    case 2:
                        heroes[member].addMp(itemData.itemPower2[itemId]);
                        itemInv.remove(itemId);
                        return;
                    case 10:
                        if (heroes[member].getHp() < itemData.itemPower2[itemId]) {
                            heroes[member].stats[0] = itemData.itemPower2[itemId];
                        }
                        itemInv.remove(itemId);
                        return;
                    default:
                        itemInv.remove(itemId);
                        return;
                }
            case 3:
                for (int i = 0; i < partySize; i++) {
                    switch (itemData.itemEffect[itemId]) {
                        case 1:
                            heroes[i].addHp(itemData.itemPower[itemId]);
                            break;
                        case 2:
                            heroes[i].addMp(itemData.itemPower[itemId]);
                            break;
                        default:
                            break;
                    }
                    switch (itemData.itemEffect2[itemId]) {
                        case 1:
                            heroes[i].addHp(itemData.itemPower2[itemId]);
                            break;
                        case 2:
                            heroes[i].addMp(itemData.itemPower2[itemId]);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
        itemInv.remove(itemId);
    }

    static void addMoney(int amount) {
        money += amount;
    }

    static void spendMoney(int amount) {
        money -= amount;
    }

    /**
     * True when money covers the amount; a zero cost passes even with no money.
     */
    static boolean hasMoney(int amount) {
        if (money == 0 && amount == 0) {
            return true;
        }
        return money >= amount;
    }

    /**
     * Refills stats[0] to maxHp for each party member and returns to free movement on the map.
     */
    static void healParty() {
        for (int i = 0; i < partySize; i++) {
            heroes[i].stats[0] = heroes[i].maxHp;
        }
        gameState = STATE_GAME;
        subState = 0;
    }

    /**
     * Keeps one byte in record 1 of the named store, adding the record the first time and
     * overwriting it after that.
     */
    public static void writeRecordByte(byte value, String name) {
        try {
            byte[] data = new byte[1];
            data[0] = value;
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens with create set, so asking for a missing store creates it empty and returns 0; errors
     * also give 0.
     */
    public static byte readRecordByte(String name) {
        byte value = 0;
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() > 0) {
                value = store.getRecord(1)[0];
            }
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Map name outlined in black at the top right, then the two soft-key images in the bottom
     * corners.
     */
    static void drawMapName(Graphics g) {
        g.setColor(0);
        g.drawString(mapNames[pendingLoadId], 316, 10, 24);
        g.drawString(mapNames[pendingLoadId], 314, 10, 24);
        g.drawString(mapNames[pendingLoadId], 315, 11, 24);
        g.drawString(mapNames[pendingLoadId], 315, 9, 24);
        g.setColor(16777215);
        g.drawString(mapNames[pendingLoadId], 315, 10, 24);
        g.drawImage(leftButton, 0, 240, 36);
        g.drawImage(rightButton, 320, 240, 40);
    }

    /**
     * Makes the screen with the given id current, calls onEnter and resets its bounce. An unknown
     * id keeps the previous screen and calls onEnter on it again, so currentScreen must already be
     * set.
     */
    static void openScreen(byte id) {
        switch (id) {
            case 0:
                System.out.println("角色类");
                currentScreen = SkillSelectPanel.getInstance();
                break;
            case 1:
                System.out.println("阵法类");
                currentScreen = SkillListScreen.getInstance();
                break;
            case 2:
                System.out.println("物品类");
                currentScreen = InventoryMenu.getInstance();
                break;
            case 3:
                System.out.println("任务类");
                currentScreen = InventoryListScreen.getInstance();
                break;
            case 40:
                System.out.println("角色-装备类");
                currentScreen = PartyScreen.getInstance();
                break;
            case 41:
                System.out.println("角色-技能类");
                currentScreen = SkillPage.getInstance();
                break;
            case 101:
                System.out.println("读取进度类");
                currentScreen = SaveSlotScreen.getInstance();
                break;
            case 102:
                System.out.println("保存进度类");
                currentScreen = SavePage.getInstance();
                break;
            case 103:
                System.out.println("左键类");
                currentScreen = PauseMenu.getInstance();
                break;
            case 121:
                System.out.println("帮助简介类");
                currentScreen = InfoScreen.getInstance();
                break;
            case 122:
                System.out.println("帮助操作类");
                currentScreen = ActionPanel.getInstance();
                break;
            case 123:
                System.out.println("游戏关于类");
                currentScreen = InfoScreen2.getInstance();
                break;
            default:
                break;
        }
        currentScreen.onEnter();
        Screen.bounceX = 0;
        Screen.bounceY = 0;
        Screen.bounceUp = true;
    }

    /**
     * Kind 3 actors are cast to Npc and kind 6 to MovingSprite; the casts rely on kind
     * matching the class.
     */
    static Npc findNpc(byte id) {
        // Linear search for the first kind-3 actor with this id, or null.
        for (int i = 0; i < actors.size(); i++) {
            if (((Actor) actors.elementAt(i)).kind == 3) {
                Npc npc = (Npc) actors.elementAt(i);
                if (npc.npcId == id) {
                    return npc;
                }
            }
        }
        return null;
    }

    /**
     * First kind-6 actor whose type equals id, or null.
     */
    static MovingSprite findObject(byte id) {
        for (int i = 0; i < actors.size(); i++) {
            if (((Actor) actors.elementAt(i)).kind == 6) {
                MovingSprite object = (MovingSprite) actors.elementAt(i);
                if (object.type == id) {
                    return object;
                }
            }
        }
        return null;
    }

    /**
     * The next paint in state 22 calls newGame.
     */
    static void requestNewGame() {
        gameState = STATE_NEW_GAME_PROMPT;
    }

    /**
     * Fills a circle around (x, y) by drawing a full arc in its bounding square.
     */
    public static void fillCircle(Graphics g, int x, int y, int radius) {
        g.fillArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
    }

    /**
     * Throws any Throwable without wrapping it. The unchecked cast to T lets a checked exception
     * pass as if unchecked, and the RuntimeException return type only lets callers write throw
     * rethrow(e).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
