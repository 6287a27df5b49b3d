/*
 * Runs a turn-based battle of up to three heroes from GameCore.heroes against up to three enemies
 * in battleUnits, using one slot numbering in which 0-2 are heroes and 3-5 are enemies.
 * startBattle loads the units, drop rolls and images; then, each frame, paint fills the action
 * gauges, finds the first unit whose gauge has reached 211 and calls update, which opens the
 * command menus for a hero or picks an enemy's action at once. After startTurn records actor and
 * target, update works out the action's numbers in one pass and then plays currentScript, a list
 * of eventScript rows, through runEvents. runEvents pauses on each long animation until a timer,
 * dash, portrait or fly-off handled in paintEffects or paint resumes it. At the end of the script
 * nextAction checks for victory or defeat and returns to gauge filling; victory leads to
 * buildResults and endBattle, which frees the images, and loadScripts must have filled eventScript
 * and the skill scripts before any action plays.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Battle {
    /**
     * Maps a target-menu cursor position to a unit slot: position 0 picks slot 1, position 1 picks
     * slot 0 and position 2 picks slot 2. The cursor tables below are indexed by position, and
     * paintBackground, paintAllHeroes and paintAllEnemies apply the same swap when they match a
     * position to a unit.
     */
    public static final byte[] slotOrder = {1, 0, 2};
    /**
     * Arrow positions for the enemy target menu, indexed by cursor position rather than by unit
     * slot; paintTargetMenu adds bobOffset to the y value so the arrow bobs.
     */
    public static final short[] enemyCursorX = {47, 31, 62};
    public static final short[] enemyCursorY = {52, 112, 172};
    /**
     * Arrow positions for the hero target menus, indexed by cursor position; paintHeroTargetMenu
     * and paintAllHeroes draw the arrow mirrored at these points.
     */
    public static final short[] heroCursorX = {176, 207, 176};
    public static final short[] heroCursorY = {56, 120, 182};
    /**
     * Dash end points for event 15, indexed by targetSlot after update has turned it from slot
     * plus 3 into an enemy index.
     */
    public static final short[] attackTargetX = {83, 98, 113};
    public static final short[] attackTargetY = {200, 140, 260};
    /**
     * Dash end points for event 18, where an enemy runs at the hero held in targetSlot.
     */
    public static final short[] altTargetX = {167, 146, 146};
    public static final short[] altTargetY = {205, 140, 260};
    /**
     * Home positions of the enemy units by slot 0-2; sprites, effects, HP bars, beams and enemy
     * dashes all start from these.
     */
    public static final short[] enemyX = {40, 57, 72};
    public static final short[] enemyY = {200, 140, 260};
    /**
     * Home positions of the heroes by index 0-2; event 17 brings a hero back here after a dash.
     */
    public static final short[] heroX = {210, 187, 187};
    public static final short[] heroY = {200, 140, 265};
    /**
     * 1 shows the command and target menus, 2 plays an action, 3 shows results, 4 fills gauges, 5
     * shows tutorial text and 6 ends the battle on the next paint.
     */
    public static int battlePhase;
    /**
     * Chooses the menu inside phase 1: 1 enemy target, 2 and 10 hero target, 3 the command cross,
     * 4, 5 and 11 a submenu screen, 7 the SMS page, 8 all enemies and 9 all heroes.
     */
    public static int battleSubPhase;
    static byte battleMode; // 1为引导战斗，0为普通战斗
    /**
     * Counts queued turns while battleMode is 1; handleTutorialKey ends the tutorial once it has
     * reached 1 and sets it back to 0.
     */
    static byte waitCounter;
    /**
     * Shared-numbering slot whose turn is running, copied from currentSlot when its gauge is full;
     * drain, pose reset and the command handlers all work on it.
     */
    static byte activeSlot;
    static byte pendingFlag;
    /**
     * Set by paint when its scan finds a full gauge on a unit that can act; update consumes it
     * once, and nextAction and enterResults clear it.
     */
    static boolean actionQueued;
    /**
     * Event rows loaded by loadScripts: element 0 is the event type that runEvents switches on and
     * the following elements are that type's arguments.
     */
    static byte[][] eventScript;
    /**
     * Position in currentScript of the entry read last; update sets it to -1 so the first
     * runEvents call reads entry 0.
     */
    static byte eventIndex;
    /**
     * While false runEvents does nothing; each event that starts a long animation clears it and
     * the code that sees that animation finish sets it again.
     */
    static boolean eventsRunning;
    /**
     * Enemy units in slots 0-2, which are 3-5 in the shared numbering. slotState 0 or above means
     * in the fight, -2 means flying off after defeat and -1 means gone or never filled.
     */
    static BattleUnit[] battleUnits = new BattleUnit[3];
    /**
     * Plays the dash of events 15 to 20 in place of the moving unit, which is hidden while it
     * runs.
     */
    static Sprite dashSprite;
    static Image backgroundImage;
    static Image[] battleIcons;//行动条上的头像图标
    static Image cursorImage;
    /**
     * startBattle counts the filled slots here; each defeat in event 22 or applyPoison takes one
     * off, and nextAction declares victory at 0 or below.
     */
    static byte enemyCount = 1; //存活敌人数
    /**
     * Enemy count at battle start, kept because enemyCount falls as enemies die;
     * releaseBattleImages uses it to unplace every unit that was placed.
     */
    static byte startEnemyCount;
    /**
     * Set to heroCount at start, lowered by each death in event 23 or applyPoison and raised by
     * revival event 44; at 0 nextAction ends the battle in defeat.
     */
    static byte aliveHeroes; //存活武将数
    /**
     * Shared by every menu: 0-2 are cursor positions in the target menus and the states of the SMS
     * page, while the command cross uses 0, 5, -5, -10, 20 and -20.
     */
    static byte menuCursor = 0;
    static byte menuDepth;
    static Sprite commandSprite;
    static Image bottomBarImage;//战斗下方显示装饰UI
    public static Image enemyPanelImage;
    public static Sprite headIcon;
    public static Sprite[] heroHeads;
    static Sprite numberSprite;
    static Image bottomIcon;
    public static Image[] heroPlates;
    public static Image[] heroFaces;
    public static Image[] hpBarImages;
    public static Image[] mpBarImages;
    public static Image hpBarFill;
    public static Image mpBarFill;
    static byte actorSlot;//行动者序号
    /**
     * Target menus pass an enemy as its slot plus 3 and update subtracts 3 before indexing
     * battleUnits; 7 and 8 come from the all-heroes and all-enemies confirms. On enemy turns it
     * holds a hero index, or an enemy index for skill 30.
     */
    static byte targetSlot;//目标序号
    /**
     * 0-攻击 1-技能 2-物品 3-特殊道具 4-防御
     */
    static byte actionKind;
    /**
     * 0-我方行动 1-敌方行动
     */
    static byte actingSide;
    /**
     * Skill id when actionKind is 1 and item id when it is 2; update, runEvents and the target key
     * handlers read the skill or item tables with it.
     */
    static byte skillIndex;
    /**
     * Frames left in a wait started by event 28; paintEffects counts it down.
     */
    static byte waitFrames;
    /**
     * 等待若干帧后再继续事件
     */
    static boolean waiting = false;
    /**
     * Source of every random roll in the battle.
     */
    static Random rng = new Random();
    /**
     * Set when an escape roll succeeds; handleCommandKey reads it when the message is closed to
     * choose between endBattle and nextAction.
     */
    static boolean escaped;
    /**
     * Set by startTurn; update works out the chosen action's numbers once while it is set, then
     * clears it and starts the script.
     */
    static boolean commandPending;
    /**
     * Per-hit amounts for the current single target, up to seven hits. A miss stores -1 in the
     * first entry and -2 in the rest in place of amounts; events 24, 26, 29 and 30 read it for
     * popups.
     */
    static int[] lastDamages = new int[7];
    /**
     * Per-enemy, per-hit amounts for actions that strike every enemy, read by events 29 and 30 in
     * place of lastDamages.
     */
    static int[][] perTargetDamages = new int[3][7];
    static int damage;
    static boolean critical;
    /**
     * Marks units the action brought to 0 HP or below, indexed on the side that was hit: enemy
     * slot for hero actions, hero index for enemy actions. Events 22 and 23 act on the marks.
     */
    static boolean[] defeatedFlags = new boolean[3];
    /**
     * Row of eventScript being handled, from readEventCode; events 26 and 30 move it on as they
     * read extra entries.
     */
    static short eventCode;
    static byte panelSlot;
    /**
     * Action scripts: each entry is an eventScript row index, read through readEventCode so
     * negative bytes reach rows above 127. This pair is chosen for a hero's normal attack, the
     * second one when it crits.
     */
    public static final byte[] attackScriptA = {2, 0, 111, 16, 1, 14, 3, 17};
    public static final byte[] attackScriptCrit = {2, 0, 53, 111, 16, 114, 1, 14, 3, 17};
    /**
     * Chosen for an enemy's normal attack, the second one on a crit, unless the enemy's unitId
     * selects one of the magic scripts below.
     */
    public static final byte[] attackScriptB = {4, 8, 110, 16, 7, 15, 5, 17};
    public static final byte[] attackScriptBCrit = {4, 8, 53, 110, 16, 114, 7, 15, 5, 17};
    /**
     * Played for single-enemy item damage (effect 5); the next one for item damage to all enemies
     * from any item but 17.
     */
    public static final byte[] itemAttackScript = {0, 6, 11, 16, 111, 1, 14, 17};
    public static final byte[] itemAttackAllScript = {0, 6, 11, 113, 28, 41, 29, 14, 17};
    /**
     * Enemy normal attacks use this pair when unitId is 4, 7, 14 or 16, and the next pair when
     * unitId is 28.
     */
    public static final byte[] magicScriptA = {4, 8, 110, 99, -21, 110, 16, 100, 15, 5, 17};
    public static final byte[] magicScriptACrit = {4, 8, 53, 110, 99, -21, 114, 110, 16, 100, 15, 5, 17};
    public static final byte[] magicScriptB = {4, 8, 68, 110, 16, 7, 15, 5, 17};
    public static final byte[] magicScriptBCrit = {4, 8, 68, 53, 110, 16, 114, 7, 15, 5, 17};
    /**
     * Appended after a hero-side action that leaves no enemy standing.
     */
    public static final byte[] deathScript = {-14, 121};
    /**
     * Healing and restoring item scripts for one hero (effects 1, 2 and 10), then for the whole
     * party (effects 1 and 2).
     */
    public static final byte[] itemScriptHeal = {9, 79, 11, 70, 71, 17};
    public static final byte[] itemScriptMp = {9, 79, 11, 74, -5, 17};
    public static final byte[] itemScriptBoth = {9, 79, 11, 76, -6, 71, 17};
    public static final byte[] itemScriptAll = {9, 79, 11, 72, 73, 17};
    public static final byte[] itemScriptAllMp = {9, 79, 11, 127, -1, 17};
    /**
     * Played when item 17 is used, whether picked from the item menu or taken as actionKind 3.
     */
    public static final byte[] specialScript = {-12, -13, 95, 60, 55, 118, 28, 120, 67, 122, 36, 121, 40, 41, 119, 114, 122, 37, 14, 29, 17};
    /**
     * Item effects 3 and 4 choose these, the All versions for party-wide items.
     */
    public static final byte[] buffScript = {9, 79, 11, 74, 106, 39};
    public static final byte[] buffAllScript = {9, 79, 11, -10, -11, 39};
    /**
     * Appended by applyPoison after a drain, so the script runs on past the action's own entries.
     */
    public static final byte[] endScript = {17};
    public static final byte[] debuffScript = {9, 79, 11, 75, 83, 39};
    public static final byte[] debuffAllScript = {9, 79, 11, -8, -9, 39};
    /**
     * The whole script of the guard command, actionKind 4.
     */
    public static final byte[] guardScript = {-7};
    /**
     * Appended when the hero being hit is in state 1.
     */
    public static final byte[] hitScript = {-4};
    /**
     * Script being played, replaced for each action and extended by appendScript.
     */
    public static byte[] currentScript;
    /**
     * Summed from every enemy in startBattle and doubled when difficulty is 1; buildResults pays
     * it out.
     */
    public static int expGained;
    public static int moneyGained;
    /**
     * Ids of equipment, items and task items won, filled in startBattle from the drop rolls; -1
     * marks an empty entry, and buildResults adds every other entry to the matching bag.
     */
    public static byte[] dropItems = new byte[9];
    public static byte[] dropMaterials = new byte[9];
    public static byte[] dropTasks = new byte[9];
    /**
     * Next free entry in each drop array while startBattle fills them.
     */
    public static byte dropItemCount = 0;
    public static byte dropMaterialCount = 0;
    public static byte dropTaskCount = 0;
    /**
     * update sets both to -1 at the start of every resolved action.
     */
    public static byte lastItemDrop = -1;
    public static byte lastMaterialDrop = -1;
    /**
     * Hero slot whose status panel paintHeroStatus may draw; -1 hides it, and update sets it to
     * activeSlot when a hero's turn opens.
     */
    static byte pendingTarget = -1;
    /**
     * Amount taken by the last status 2 drain; applyPoison and event 42 show it in a popup.
     */
    static int poisonDamage;
    /**
     * Set by buildResults when any hero levels up; handleResultKey then shows page 2 before ending
     * the battle.
     */
    static boolean levelUpFlag;
    /**
     * 1 shows the results text and 2 the level-up text.
     */
    static byte resultPage = 1;
    /**
     * Pages 0 to 2 are shown before the tutorial fight starts and page 3 after it;
     * handleTutorialKey moves between them.
     */
    static final String[] tutorialTexts = {"\u9aa7\u513f\u4f60\u770b\u4ed4\u7ec6\u4e86\uff0c\u5c4f\u5e55\u4e0a\u65b9\u6709\u6bcf\u4e2a\u4eba\u7684\u884c\u52a8\u503c\uff0c\u4eba\u7269\u5934\u50cf\u8d70\u5230\u6700\u53f3\u4fa7\u65f6\u5c31\u53ef\u4ee5\u884c\u52a8\u4e86\u3002\u201c\u653b\u201d\u548c\u201c\u6280\u201d\u662f\u7528\u6765\u7ed9\u654c\u4eba\u9020\u6210\u4f24\u5bb3\u7684\u9009\u9879\uff1b", "\u5728\u4f53\u529b\u4e0d\u652f\u7684\u65f6\u5019\uff0c\u6d88\u8017\u4e00\u534a\u7684\u884c\u52a8\u503c\u7528\u201c\u9632\u201d\u8fd9\u4e2a\u9009\u9879\u53ef\u4ee5\u62b5\u6321\u4e00\u6b21\u654c\u4eba\u7684\u666e\u901a\u653b\u51fb\uff0c\u4e5f\u53ef\u4ee5\u9009\u62e9\u201c\u7269\u201d\u4e2d\u7684\u9053\u5177\u8fdb\u884c\u56de\u590d\u3002",
        "\u8fd8\u6709\uff0c\u6c5f\u6e56\u9669\u6076\uff0c\u9047\u5230\u9ad8\u624b\u7684\u65f6\u5019\u4e00\u5b9a\u8bb0\u5f97\u7528\u201c\u9003\u201d\u6765\u4fdd\u547d\u3002\u660e\u767d\u4e86\u5417\uff1f\u9009\u62e9\u201c\u653b\u201d\u6765\u6253\u6211\u4e00\u4e0b\u8bd5\u8bd5\u5427\uff01", "\u4f60\u770b\u660e\u767d\u4e86\u5427\u3002"};
    static byte tutorialPage;
    static final int tutorialPageCount = Battle.tutorialTexts.length;
    /**
     * Frames before tickTimer resumes events; events 11, 12 and 40 only raise it, so the longest
     * effect of a group sets the wait.
     */
    static byte effectTimer = 0;
    static boolean timerRunning;
    /**
     * How effects A to D end once their animation is done: 1 puts the units back on animation 0,
     * and for C a 2 clears stateFlag instead; all four flags share this one value.
     */
    static byte effectEnd;
    static byte effectEndB;
    /**
     * Each is watched in paintEffects until the tracked sprite finishes: A one hero, B one enemy,
     * C all heroes and D all enemies.
     */
    static boolean effectA;
    static boolean effectB;
    static boolean effectC;
    static boolean effectD;
    /**
     * Unit each effect flag watches; the events choose actor or target by an argument or by
     * actingSide.
     */
    static byte effectTargetA;
    static byte effectTargetB;
    static byte effectTargetC;
    static byte effectTargetD;
    /**
     * dashing covers the outward run and dashReturning the second run after the actor has been
     * moved to the end point; events resume only when the second run finishes.
     */
    static boolean dashing;
    static boolean dashReturning;
    /**
     * 0 when a hero dashes and 1 for an enemy; event 26 also uses it to decide which side gets the
     * hit popups.
     */
    static byte dashSide;
    static int dashTargetX;
    static int dashTargetY;
    /**
     * 战斗角色隐藏状态
     */
    static boolean[] hiddenUnits = {false, false, false, false, false, false};
    /**
     * Turns on drawing of the effects vector in paintEffects; every effect-spawning event sets it.
     */
    static boolean effectsVisible;
    static boolean skillEffectsVisible;
    /**
     * Dash end points for event 16, indexed by that event's first argument.
     */
    static int[] fixedTargetX = {83, 83};
    static int[] fixedTargetY = {200, 200};
    /**
     * EffectSprite instances being drawn; event 21 removes one by id.
     */
    static Vector effects = new Vector();
    static EffectSprite currentEffect;
    /**
     * DamageNumber popups of the current action, emptied by nextAction.
     */
    static Vector popups = new Vector();
    static DamageNumber currentPopup;
    /**
     * Index 0-3 into flipXs and flipYs, advanced each frame while a defeated enemy flies off.
     */
    static byte fadePhase;
    /**
     * Beam drawn over up to three targets: entries below 3 are heroes, 3-5 are enemies and 100
     * means none. beamHeight grows by 100 per frame.
     */
    public static boolean beamActive = false;
    public static byte[] beamTargets = new byte[3];
    public static int beamHeight = 0;
    public static int beamX;
    public static int beamY;
    /**
     * Portrait images loaded by event 31 and released at battle end.
     */
    public static Image introImage;
    public static Image introBackdrop;
    public static Image introText;
    /**
     * Portrait slide-in x positions, indexed by introFrame 0-4, for the backdrop and for the head.
     */
    public static short[] introXs = {140, 60, 20, -15, -5};
    public static short[] introStartXs = {-90, -55, -20, 13, 5};
    /**
     * y of the text image for each introPose.
     */
    public static short[] introYs = {245, 208, 171};
    static boolean introActive = false;
    static byte introPose;//立绘武将头像序号
    /**
     * Frame of the portrait sequence, 0 to 14, advanced once per paintEffects call.
     */
    static byte introFrame;
    /**
     * Frame counters for full-screen red and black flashing, horizontal shake of the action view,
     * vertical quake and blackout; each counts down by one on a frame that uses it.
     */
    static byte flashFrames;
    static byte shakeFrames;
    static byte quakeFrames;
    static byte blackFrames;
    /**
     * Cycles 0-5; the selected enemy's gauge icon sits 20 pixels to the left for the first three
     * values, which makes it jump.
     */
    static byte cursorFrame;
    /**
     * 行动条位置
     */
    static short[] gauges = new short[6];
    /**
     * Where paint's scan for a full gauge resumes; it wraps to 0 at 6.
     */
    public static byte currentSlot = 0;
    /**
     * Set when any gauge passes 211; it stops advanceGauges and lets paint scan for the unit to
     * act.
     */
    static boolean allGaugesFull = false;
    public static final short[] hitOffsetsA = {28, 20, 5};
    public static final short[] hitOffsetsB = {13, 20, 13};
    /**
     * Hero bar layout: bars repeat every heroSpacing pixels and plates every heroSpacing plus 8.
     */
    public static byte heroSpacing = 80;
    public static byte barOriginX = 17;
    public static byte heroBarY = 11;
    /**
     * Four flip combinations cycled by fadePhase, so a defeated enemy changes orientation each
     * frame as it leaves.
     */
    static boolean[] flipXs = {true, true, false, false};
    static boolean[] flipYs = {false, true, true, false};
    /**
     * popupsActive draws the popups; popupsDraining also holds runEvents and tickTimer until
     * popupLag runs out, and popupLag holds the longest lifetime seen less one for each popup
     * drawn per frame.
     */
    static boolean popupsActive;
    static boolean popupsDraining;
    static int popupLag = 0;
    /**
     * Frames into the current dash run; the actor is hidden or shown again at the third.
     */
    static byte dashTick = 0;
    /**
     * false hides the hero bars during an action; event 41 sets it.
     */
    static boolean statusVisible = true;
    /**
     * Half the hero HP bar width in pixels, so a full bar is 48.
     */
    static int hpBarScale = 24;
    static StringBuffer resultBuffer;
    static StringBuffer levelUpBuffer;
    /**
     * Toggles between 0 and 1 each menu frame to bob the target arrow.
     */
    static byte bobOffset;
    /**
     * Enemy max HP per slot from unitDefs, used as the divisor of the HP bars and the base of the
     * drain.
     */
    static int[] maxHpArray = new int[3];
    /**
     * Half the full width of the target and panel bars and of the hero MP bar, so a full bar is
     * 74.
     */
    static byte barMaxWidth = 37;
    static byte blinkCounter = 0;
    /**
     * Enemy turns to skip; update shows how the count is spent.
     */
    static byte skipTurns = 0;
    /**
     * Argument count of each event type, read by loadScripts to size every eventScript row.
     */
    static byte[] skillLengths;

    /**
     * Called once per unpaused frame by paint. It first turns a queued full gauge into a turn: a
     * hero gets the command menu, an enemy picks an action at once. Then, in phase 2, it works out
     * the chosen action's numbers the first time through and plays at most one script event each
     * frame.
     */
    static void update() {
        if (actionQueued) { //行动条走满，准备行动
            // In the tutorial fight each queued turn is counted, so handleTutorialKey knows the
            // fight has begun.
            if (Battle.battleMode == 1) {
                waitCounter++;
            }
            // Left at -1 unless a hero's turn opens below, so enemy turns draw no hero panel.
            pendingTarget = -1;
            if (currentSlot < 3 && currentSlot > -1) { //武将行动，打开行动菜单
                Battle.activeSlot = currentSlot;
                // A hero that is down or has status 3 loses the turn: the drain still applies, and
                // nextAction resets the gauge and clears actionQueued.
                if (GameCore.heroes[currentSlot].state < 0 || GameCore.heroes[currentSlot].hasStatus((byte) 3)) {
                    applyPoison(Battle.activeSlot);
                    nextAction();
                    return;
                }
                // beginPhase with step 1 opens the command cross with the cursor on attack;
                // actionQueued is cleared below, so the menu then waits for keys.
                GameCore.screen.resetMenu();
                beginPhase(1, 0);
                pendingTarget = Battle.activeSlot;
            } else if (currentSlot < 6) { //敌方行动，随机选择目标
                Battle.activeSlot = currentSlot;
                // Returns before actionQueued is cleared, so the same full gauge queues again on
                // the next frame and each such frame takes one from skipTurns.
                if (skipTurns > 0) {
                    skipTurns--;
                    return;
                }
                // Status 3 costs an enemy its turn the same way it does for heroes.
                if (battleUnits[Battle.activeSlot - 3].hasStatus((byte) 3)) {
                    applyPoison(Battle.activeSlot);
                    nextAction();
                    return;
                }
                // An enemy with no magicPower can only attack normally.
                if (battleUnits[Battle.activeSlot - 3].stats.magicPower <= 0) {
                    actionKind = 0;
                    startTurn(pickAliveHero(), Battle.activeSlot);
                } else {
                    int speedCheck = 10 + battleUnits[Battle.activeSlot - 3].stats.level * 4;
                    // chance is 100 in every mode and randomPercent never exceeds 99, so an enemy
                    // with magicPower always takes the skill branch.
                    int chance = 100;
                    if (Battle.battleMode == 3 || Battle.battleMode == 1) {
                        chance = 100;
                    }
                    if (chance >= randomPercent()) { //使用技能
                        actionKind = 1;
                        skillIndex = battleUnits[Battle.activeSlot - 3].stats.skillId;
                        // Skill 30 picks an enemy target 0-2, which the enemy-skill code uses
                        // directly as a battleUnits index; every other skill aims at a random live
                        // hero.
                        if (skillIndex == 30) {
                            startTurn(pickAliveEnemy(), Battle.activeSlot);
                        } else {
                            startTurn(pickAliveHero(), Battle.activeSlot);
                        }
                        // Set here because the phase 2 code does not choose a script for enemy
                        // skills.
                        currentScript = GameCore.skills.scripts[skillIndex];
                    } else { //使用普通攻击
                        actionKind = 0;
                        startTurn(pickAliveHero(), Battle.activeSlot);
                    }
                }
            }
            // Reached only after a turn was started or the hero menu opened; the skip paths above
            // leave clearing to nextAction or, for skipTurns, keep the turn queued.
            actionQueued = false;
        }
        // startTurn switches to phase 2, so an action chosen above is worked out in this same
        // call.
        if (battlePhase == 2) {
            if (commandPending) {
                // Clears the per-action results before the new action fills them.
                defeatedFlags[0] = false;
                defeatedFlags[1] = false;
                defeatedFlags[2] = false;
                critical = false;
                lastMaterialDrop = -1;
                lastItemDrop = -1;
                if (actorSlot < 3) { //我方行动
                    actingSide = 0;
                    // Normal hero attack on one enemy.
                    if (actionKind == 0) {
                        targetSlot -= 3;
                        // Status modifiers: status 0 raises by half and status 4 halves the
                        // attacker's power and the target's power, while status 1 raises and
                        // status 5 halves the target's guard. Power 41 under status 0 becomes 41 +
                        // 20 = 61.
                        int attackVal = GameCore.heroes[actorSlot].powerValue();
                        int defenseVal = battleUnits[targetSlot].stats.power;
                        int agilityVal = battleUnits[targetSlot].stats.guard;
                        if (GameCore.heroes[actorSlot].hasStatus((byte) 0)) {
                            attackVal += attackVal / 2;
                        } else if (GameCore.heroes[actorSlot].hasStatus((byte) 4)) {
                            attackVal /= 2;
                        }
                        if (battleUnits[targetSlot].hasStatus((byte) 0)) {
                            defenseVal += defenseVal / 2;
                        } else if (battleUnits[targetSlot].hasStatus((byte) 4)) {
                            defenseVal /= 2;
                        }
                        if (battleUnits[targetSlot].hasStatus((byte) 1)) {
                            agilityVal += agilityVal / 2;
                        } else if (battleUnits[targetSlot].hasStatus((byte) 5)) {
                            agilityVal /= 2;
                        }
                        damage = computeDamage(attackVal, defenseVal, agilityVal);
                        // Crit chance grows by 1 per 10 levels; the test passes for rolls 0
                        // through chance, so level 30 gives 23 and a 24 in 100 chance.
                        int critChance = 20 + GameCore.heroes[actorSlot].level / 10;
                        if (critChance >= randomPercent()) {
                            critical = true;
                            // A crit multiplies damage by 200 to 299 percent: 80 with a bonus of
                            // 250 becomes 200.
                            int critBonus = 200 + randomByteBelow((byte) 100);
                            System.out.println("1= " + damage);
                            damage = damage * critBonus / 100;
                            System.out.println("2= " + damage);
                        }
                        lastDamages[0] = damage;
                        // HP may go below 0 here; event 22 removes the enemy later in the script.
                        battleUnits[targetSlot].stats.hp -= damage;
                        if (battleUnits[targetSlot].stats.hp <= 0) {
                            defeatedFlags[targetSlot] = true;
                        }
                    } else if (actionKind == 1) {
                        // MP is paid before any hit roll, so a miss still costs it.
                        GameCore.heroes[actorSlot].useMp(GameCore.skills.mpCost[skillIndex]);
                        // targetType 2 aims at one hero, so targetSlot is already a hero index.
                        // Effect 1 scales power by level: power 50 at level 20 gives 50 * 30 / 10
                        // = 150.
                        if (GameCore.skills.targetType[skillIndex] == 2) {
                            switch (GameCore.skills.effect1[skillIndex]) {
                                case 1:
                                    GameCore.heroes[targetSlot].heal(GameCore.skills.power[skillIndex] * (10 + GameCore.heroes[actorSlot].level) / 10);
                                    lastDamages[0] = GameCore.skills.power[skillIndex] * (10 + GameCore.heroes[actorSlot].level) / 10;
                                    break;
                                case 2:
                                    GameCore.heroes[targetSlot].restoreMp(GameCore.skills.power[skillIndex]);
                                    lastDamages[0] = GameCore.skills.power[skillIndex];
                                    break;
                                // Effect 7 is a flat heal; handleHeroTargetKey lets such a skill
                                // land on a downed hero, and event 44 can revive that hero.
                                case 7:
                                    GameCore.heroes[targetSlot].heal(GameCore.skills.power[skillIndex]);
                                    lastDamages[0] = GameCore.skills.power[skillIndex];
                                    break;
                                default:
                                    break;
                            }
                        } else if (GameCore.skills.targetType[skillIndex] == 3) {
                            for (int g = 0; g < 3; g++) {
                                if (GameCore.heroes[g].state != -1 && GameCore.heroes[g].state != -3) {
                                    if (GameCore.skills.effect1[skillIndex] == 3 || GameCore.skills.effect2[skillIndex] == 3) {
                                        GameCore.heroes[g].removeStatus((byte) 3);
                                    }
                                    switch (GameCore.skills.effect1[skillIndex]) {
                                        case 1:
                                            GameCore.heroes[g].heal(GameCore.skills.power[skillIndex] * (10 + GameCore.heroes[actorSlot].level) / 10);
                                            lastDamages[0] = GameCore.skills.power[skillIndex] * (10 + GameCore.heroes[actorSlot].level) / 10;
                                            break;
                                        case 2:
                                            GameCore.heroes[g].restoreMp(GameCore.skills.power[skillIndex]);
                                            lastDamages[0] = GameCore.skills.power[skillIndex];
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else {
                            // targetType 0 hits one enemy; any other value, such as 1, takes the
                            // all-enemies branch below.
                            if (GameCore.skills.targetType[skillIndex] == 0) {
                                targetSlot -= 3;
                            }
                            if (GameCore.skills.targetType[skillIndex] == 0) { //单攻技能
                                // Adding 40 and wrapping shifts the roll but keeps it within 0-99,
                                // so a hitRate of 99 or more always hits.
                                if (GameCore.skills.hitRate[skillIndex] >= (randomPercent() + 40) % 100) { //命中
                                    int attackVal = GameCore.heroes[actorSlot].powerValue();
                                    int defenseVal = battleUnits[targetSlot].stats.power;
                                    int agilityVal = battleUnits[targetSlot].stats.guard;
                                    if (GameCore.heroes[actorSlot].hasStatus((byte) 0)) {
                                        attackVal += attackVal / 2;
                                    } else if (GameCore.heroes[actorSlot].hasStatus((byte) 4)) {
                                        attackVal /= 2;
                                    }
                                    if (battleUnits[targetSlot].hasStatus((byte) 0)) {
                                        defenseVal += defenseVal / 2;
                                    } else if (battleUnits[targetSlot].hasStatus((byte) 4)) {
                                        defenseVal /= 2;
                                    }
                                    if (battleUnits[targetSlot].hasStatus((byte) 1)) {
                                        agilityVal += agilityVal / 2;
                                    } else if (battleUnits[targetSlot].hasStatus((byte) 5)) {
                                        agilityVal /= 2;
                                    }
                                    // Skill power is a percentage of the normal damage: 80 with
                                    // power 150 gives 120.
                                    damage = computeDamage(attackVal, defenseVal, agilityVal) * GameCore.skills.power[skillIndex] / 100;
                                    // Multi-hit skills split the total by fixed tenths, each
                                    // rounded down, so the hits can sum below it: 99 over 3 hits
                                    // gives 29, 19 and 49.
                                    if (GameCore.skills.hitCount[skillIndex] == 3) {
                                        lastDamages[0] = damage * 3 / 10;
                                        lastDamages[1] = damage * 2 / 10;
                                        lastDamages[2] = damage * 5 / 10;
                                    } else if (GameCore.skills.hitCount[skillIndex] == 5) {
                                        lastDamages[0] = damage * 3 / 10;
                                        lastDamages[1] = damage * 3 / 10;
                                        lastDamages[2] = damage * 1 / 10;
                                        lastDamages[3] = damage * 1 / 10;
                                        lastDamages[4] = damage * 2 / 10;
                                    } else if (GameCore.skills.hitCount[skillIndex] == 7) {
                                        lastDamages[0] = damage * 1 / 10;
                                        lastDamages[1] = damage * 1 / 10;
                                        lastDamages[2] = damage * 1 / 10;
                                        lastDamages[3] = damage * 1 / 10;
                                        lastDamages[4] = damage * 1 / 10;
                                        lastDamages[5] = damage * 2 / 10;
                                        lastDamages[6] = damage * 3 / 10;
                                    } else {
                                        lastDamages[0] = damage;
                                    }
                                } else {
                                    // A miss deals 0 and stores the -1 and -2 markers in place of
                                    // hit amounts.
                                    System.out.println("MISS~!");
                                    damage = 0;
                                    lastDamages[0] = -1;
                                    lastDamages[1] = -2;
                                    lastDamages[2] = -2;
                                    lastDamages[3] = -2;
                                    lastDamages[4] = -2;
                                    lastDamages[5] = -2;
                                    lastDamages[6] = -2;
                                }
                                battleUnits[targetSlot].stats.hp -= damage;
                                // Status 3 from effect1 is added whether the roll hit or missed.
                                if (GameCore.skills.effect1[skillIndex] == 3) {
                                    battleUnits[targetSlot].addStatus((byte) 3);
                                }
                                if (battleUnits[targetSlot].stats.hp <= 0) {
                                    defeatedFlags[targetSlot] = true;
                                }
                            } else { //全攻技能
                                // Skills on all enemies compute the attacker's modifier once, then
                                // roll and compute damage separately for each live enemy.
                                int attackVal = GameCore.heroes[actorSlot].powerValue();
                                if (GameCore.heroes[actorSlot].hasStatus((byte) 0)) {
                                    attackVal += attackVal / 2;
                                } else if (GameCore.heroes[actorSlot].hasStatus((byte) 4)) {
                                    attackVal /= 2;
                                }
                                for (int g = 0; g < 3; g++) {
                                    if (battleUnits[g].slotState >= 0) {
                                        // Each enemy gets its own fresh roll, offset by 20 per
                                        // slot and wrapped back into 0-99.
                                        if (GameCore.skills.hitRate[skillIndex] >= (randomPercent() + g * 20) % 100) { //命中
                                            int defenseVal = battleUnits[g].stats.power;
                                            int agilityVal = battleUnits[g].stats.guard;
                                            if (battleUnits[g].hasStatus((byte) 0)) {
                                                defenseVal += defenseVal / 2;
                                            } else if (battleUnits[g].hasStatus((byte) 4)) {
                                                defenseVal /= 2;
                                            }
                                            if (battleUnits[g].hasStatus((byte) 1)) {
                                                agilityVal += agilityVal / 2;
                                            } else if (battleUnits[g].hasStatus((byte) 5)) {
                                                agilityVal /= 2;
                                            }
                                            damage = computeDamage(attackVal, defenseVal, agilityVal) * GameCore.skills.power[skillIndex] / 100;
                                            if (GameCore.skills.hitCount[skillIndex] == 3) {
                                                perTargetDamages[g][0] = damage * 3 / 10;
                                                perTargetDamages[g][1] = damage * 2 / 10;
                                                perTargetDamages[g][2] = damage * 5 / 10;
                                            } else if (GameCore.skills.hitCount[skillIndex] == 5) {
                                                perTargetDamages[g][0] = damage * 3 / 10;
                                                perTargetDamages[g][1] = damage * 3 / 10;
                                                perTargetDamages[g][2] = damage * 1 / 10;
                                                perTargetDamages[g][3] = damage * 1 / 10;
                                                perTargetDamages[g][4] = damage * 2 / 10;
                                            } else if (GameCore.skills.hitCount[skillIndex] == 7) {
                                                perTargetDamages[g][0] = damage * 1 / 10;
                                                perTargetDamages[g][1] = damage * 1 / 10;
                                                perTargetDamages[g][2] = damage * 1 / 10;
                                                perTargetDamages[g][3] = damage * 1 / 10;
                                                perTargetDamages[g][4] = damage * 1 / 10;
                                                perTargetDamages[g][5] = damage * 2 / 10;
                                                perTargetDamages[g][6] = damage * 3 / 10;
                                            } else {
                                                perTargetDamages[g][0] = damage;
                                            }
                                            // In this branch status 3 is added only on a hit.
                                            if (GameCore.skills.effect1[skillIndex] == 3) {
                                                battleUnits[g].addStatus((byte) 3);
                                            }
                                        } else {
                                            System.out.println("MISS~!");
                                            damage = 0;
                                            perTargetDamages[g][0] = -1;
                                            perTargetDamages[g][1] = -2;
                                            perTargetDamages[g][2] = -2;
                                            perTargetDamages[g][3] = -2;
                                            perTargetDamages[g][4] = -2;
                                            perTargetDamages[g][5] = -2;
                                            perTargetDamages[g][6] = -2;
                                        }
                                        battleUnits[g].stats.hp -= damage;
                                        if (battleUnits[g].stats.hp <= 0) {
                                            defeatedFlags[g] = true;
                                        }
                                    }
                                }
                            }
                        }
                        // Hero skills always play the skill's own script.
                        currentScript = GameCore.skills.scripts[skillIndex]; //设置脚本
                    } else if (actionKind == 2) { //我方使用物品
                        // The item is used up before its effect is applied, whatever the target.
                        GameCore.itemBag.remove(skillIndex); //减少物品数量
                        lastDamages[0] = GameCore.items.value1[skillIndex];
                        // type 2 aims at one hero: effect1 picks the base script and effect2
                        // applies a second effect and appends its script, so one item can carry
                        // two effects.
                        if (GameCore.items.type[skillIndex] == 2) {
                            switch (GameCore.items.effect1[skillIndex]) {
                                case 1:
                                    GameCore.heroes[targetSlot].heal(GameCore.items.value1[skillIndex]);
                                    currentScript = itemScriptHeal;
                                    break;
                                case 2:
                                    GameCore.heroes[targetSlot].restoreMp(GameCore.items.value1[skillIndex]);
                                    currentScript = itemScriptMp;
                                    break;
                                case 3:
                                    currentScript = buffScript;
                                    break;
                                case 4:
                                    currentScript = debuffScript;
                                    break;
                                // Effect 10 heals like effect 1 but plays itemScriptBoth;
                                // handleHeroTargetKey lets such an item target a downed hero.
                                case 10:
                                    GameCore.heroes[targetSlot].heal(GameCore.items.value1[skillIndex]);
                                    currentScript = itemScriptBoth;
                                    break;
                                default:
                                    break;
                            }
                            switch (GameCore.items.effect2[skillIndex]) {
                                case 1:
                                    GameCore.heroes[targetSlot].heal(GameCore.items.value2[skillIndex]);
                                    appendScript(itemScriptHeal);
                                    break;
                                case 2:
                                    GameCore.heroes[targetSlot].restoreMp(GameCore.items.value2[skillIndex]);
                                    appendScript(itemScriptMp);
                                    break;
                                case 3:
                                    appendScript(buffScript);
                                    break;
                                case 4:
                                    appendScript(debuffScript);
                                    break;
                                case 10:
                                    GameCore.heroes[targetSlot].heal(GameCore.items.value2[skillIndex]);
                                    appendScript(itemScriptBoth);
                                    break;
                                default:
                                    break;
                            }
                            lastDamages[0] = GameCore.items.value1[skillIndex];
                        } else if (GameCore.items.type[skillIndex] == 3) { //全体我方
                            for (int g = 0; g < 3; g++) {
                                if (GameCore.heroes[g].state != -1 && GameCore.heroes[g].state != -3) {
                                    switch (GameCore.items.effect1[skillIndex]) {
                                        case 1:
                                            GameCore.heroes[g].heal(GameCore.items.value1[skillIndex]);
                                            currentScript = itemScriptAll;
                                            break;
                                        case 2:
                                            GameCore.heroes[g].restoreMp(GameCore.items.value1[skillIndex]);
                                            currentScript = itemScriptAllMp;
                                            break;
                                        case 3:
                                            currentScript = buffAllScript;
                                            break;
                                        case 4:
                                            currentScript = debuffAllScript;
                                            break;
                                        default:
                                            break;
                                    }
                                    switch (GameCore.items.effect2[skillIndex]) {
                                        case 1:
                                            GameCore.heroes[g].heal(GameCore.items.value2[skillIndex]);
                                            appendScript(itemScriptAll);
                                            break;
                                        case 2:
                                            GameCore.heroes[g].restoreMp(GameCore.items.value2[skillIndex]);
                                            appendScript(itemScriptAllMp);
                                            break;
                                        case 3:
                                            appendScript(buffAllScript);
                                            break;
                                        case 4:
                                            appendScript(debuffAllScript);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            lastDamages[0] = GameCore.items.value1[skillIndex];
                        } else if (GameCore.items.type[skillIndex] == 0) { //单攻道具
                            targetSlot -= 3;
                            switch (GameCore.items.effect1[skillIndex]) {
                                case 5:
                                    lastDamages[0] = GameCore.items.value1[skillIndex];
                                    battleUnits[targetSlot].stats.hp -= GameCore.items.value1[skillIndex];
                                    currentScript = itemAttackScript;
                                    if (battleUnits[targetSlot].stats.hp <= 0) {
                                        defeatedFlags[targetSlot] = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            switch (GameCore.items.effect2[skillIndex]) {
                                case 5:
                                    battleUnits[targetSlot].stats.hp -= GameCore.items.value2[skillIndex];
                                    appendScript(itemAttackScript);
                                    if (battleUnits[targetSlot].stats.hp <= 0) {
                                        defeatedFlags[targetSlot] = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (GameCore.items.type[skillIndex] == 1) { //全攻道具
                            switch (GameCore.items.effect1[skillIndex]) {
                                case 5:
                                    if (skillIndex == 17) {
                                        currentScript = specialScript;
                                    } else {
                                        currentScript = itemAttackAllScript;
                                    }
                                    for (int g = 0; g < 3; g++) {
                                        if (battleUnits[g].slotState >= 0) {
                                            perTargetDamages[g][0] = GameCore.items.value1[skillIndex];
                                            battleUnits[g].stats.hp -= GameCore.items.value1[skillIndex];
                                            if (battleUnits[g].stats.hp <= 0) {
                                                defeatedFlags[g] = true;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            switch (GameCore.items.effect2[skillIndex]) {
                                case 5:
                                    appendScript(itemAttackAllScript);
                                    for (int g = 0; g < 3; g++) {
                                        if (battleUnits[g].slotState >= 0) {
                                            battleUnits[g].stats.hp -= GameCore.items.value2[skillIndex];
                                            if (battleUnits[g].stats.hp <= 0) {
                                                defeatedFlags[g] = true;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (actionKind == 3) { //特殊道具，全体攻击
                        lastDamages[0] = GameCore.items.value1[17];
                        currentScript = specialScript;
                        actingSide = 0;
                        for (int g = 0; g < 3; g++) {
                            if (battleUnits[g].slotState >= 0) {
                                perTargetDamages[g][0] = GameCore.items.value1[17];
                                battleUnits[g].stats.hp -= GameCore.items.value1[17];
                                if (battleUnits[g].stats.hp <= 0) {
                                    defeatedFlags[g] = true;
                                }
                            }
                        }
                        GameCore.itemBag.remove((byte) 17);
                    } else if (actionKind == 4) { //防御
                        actingSide = 0;
                        currentScript = guardScript;
                    }
                } else if (actorSlot >= 3 && actorSlot < 6) { //敌方行动
                    actingSide = 1;
                    if (actionKind == 0) {
                        actorSlot -= 3;
                        int attackVal = battleUnits[actorSlot].stats.power;
                        // The hero defends with powerValue as the defense term and guardValue as
                        // the guard term.
                        int defenseVal = GameCore.heroes[targetSlot].powerValue();
                        int agilityVal = GameCore.heroes[targetSlot].guardValue();
                        if (battleUnits[actorSlot].hasStatus((byte) 0)) {
                            attackVal += attackVal / 2;
                        } else if (battleUnits[actorSlot].hasStatus((byte) 4)) {
                            attackVal /= 2;
                        }
                        if (GameCore.heroes[targetSlot].hasStatus((byte) 0)) {
                            defenseVal += defenseVal / 2;
                        } else if (GameCore.heroes[targetSlot].hasStatus((byte) 4)) {
                            defenseVal /= 2;
                        }
                        if (GameCore.heroes[targetSlot].hasStatus((byte) 1)) {
                            agilityVal += agilityVal / 2;
                        } else if (GameCore.heroes[targetSlot].hasStatus((byte) 5)) {
                            agilityVal /= 2;
                        }
                        damage = computeDamage(attackVal, defenseVal, agilityVal);
                        // Enemies crit with a fixed chance of 20, which passes on 21 of 100 rolls.
                        int critChance = 20;
                        if (critChance >= randomPercent()) {
                            critical = true;
                            int critBonus = 200 + randomByteBelow((byte) 100);
                            damage = damage * critBonus / 100;
                        }
                        // A hero in state 1 takes 30 percent, rounded down: 200 becomes 60.
                        if (GameCore.heroes[targetSlot].state == 1) {
                            damage = damage * 3 / 10;
                        }
                        lastDamages[0] = damage;
                        GameCore.heroes[targetSlot].takeDamage(damage);
                        // Here defeatedFlags is indexed by hero; event 23 sets the hero's state to
                        // -1.
                        if (!GameCore.heroes[targetSlot].isAlive()) {
                            defeatedFlags[targetSlot] = true;
                        }
                    } else if (actionKind == 1) {
                        actorSlot -= 3;
                        // targetType 0 on the enemy side aims at an enemy chosen by
                        // pickAliveEnemy: each of effect1 and effect2 equal to 1 adds the caster's
                        // magicPower to its HP. The popup shows the skill's power, not the amount
                        // added.
                        if (GameCore.skills.targetType[skillIndex] == 0) { //对己方使用
                            if (GameCore.skills.effect1[skillIndex] == 1) {
                                battleUnits[targetSlot].stats.hp += battleUnits[actorSlot].stats.magicPower;
                            }
                            if (GameCore.skills.effect2[skillIndex] == 1) {
                                battleUnits[targetSlot].stats.hp += battleUnits[actorSlot].stats.magicPower;
                            }
                            lastDamages[0] = GameCore.skills.power[skillIndex];
                        } else {
                            if (GameCore.skills.hitRate[skillIndex] >= randomPercent()) { //命中
                                // Skill damage is the caster's magicPower, except in modes 3 and
                                // 1, where it equals the target hero's max HP.
                                if (battleMode != 3 && battleMode != 1) {
                                    damage = battleUnits[actorSlot].stats.magicPower;
                                } else {
                                    damage = GameCore.heroes[targetSlot].maxHp;
                                }
                                if (GameCore.skills.hitCount[skillIndex] == 3) {
                                    lastDamages[0] = damage * 3 / 10;
                                    lastDamages[1] = damage * 2 / 10;
                                    lastDamages[2] = damage * 5 / 10;
                                } else if (GameCore.skills.hitCount[skillIndex] == 5) {
                                    // Enemy 5-hit skills split 20, 20, 20, 10 and 30 tenths,
                                    // unlike the hero split above.
                                    lastDamages[0] = damage * 2 / 10;
                                    lastDamages[1] = damage * 2 / 10;
                                    lastDamages[2] = damage * 2 / 10;
                                    lastDamages[3] = damage * 1 / 10;
                                    lastDamages[4] = damage * 3 / 10;
                                } else if (GameCore.skills.hitCount[skillIndex] == 7) {
                                    lastDamages[0] = damage * 1 / 10;
                                    lastDamages[1] = damage * 1 / 10;
                                    lastDamages[2] = damage * 1 / 10;
                                    lastDamages[3] = damage * 1 / 10;
                                    lastDamages[4] = damage * 1 / 10;
                                    lastDamages[5] = damage * 2 / 10;
                                    lastDamages[6] = damage * 3 / 10;
                                } else {
                                    lastDamages[0] = damage;
                                }
                                // Effect 4 adds status 2, the drain, and turns the hit into 0
                                // damage.
                                if (GameCore.skills.targetType[skillIndex] == 2) { //单体
                                    if (GameCore.skills.effect1[skillIndex] == 4) {
                                        GameCore.heroes[targetSlot].addStatus((byte) 2);
                                        damage = 0;
                                        lastDamages[0] = damage;
                                    }
                                    if (GameCore.skills.effect1[skillIndex] == 3) {
                                        GameCore.heroes[targetSlot].addStatus((byte) 3);
                                    }
                                    GameCore.heroes[targetSlot].takeDamage(damage);
                                    if (!GameCore.heroes[targetSlot].isAlive()) {
                                        defeatedFlags[targetSlot] = true;
                                    }
                                } else if (GameCore.skills.targetType[skillIndex] == 3) { //全体
                                    for (int g = 0; g < 3; g++) {
                                        if (GameCore.heroes[g].state >= 0) {
                                            if (GameCore.skills.effect1[skillIndex] == 4) {
                                                GameCore.heroes[g].addStatus((byte) 2);
                                                damage = 0;
                                                lastDamages[0] = damage;
                                            }
                                            if (GameCore.skills.effect1[skillIndex] == 3) {
                                                GameCore.heroes[g].addStatus((byte) 3);
                                            }
                                            GameCore.heroes[g].takeDamage(damage);
                                            if (!GameCore.heroes[g].isAlive()) {
                                                defeatedFlags[g] = true;
                                            }
                                        }
                                    }
                                }
                            } else { //未命中
                                damage = 0;
                                lastDamages[0] = -1;
                                lastDamages[1] = -2;
                                lastDamages[2] = -2;
                                lastDamages[3] = -2;
                                lastDamages[4] = -2;
                                lastDamages[5] = -2;
                                lastDamages[6] = -2;
                            }
                            // A separate roll for effect2's status 3, made whether the main roll
                            // hit or missed; for the party it loops over heroCount with 15 added
                            // per hero.
                            if (GameCore.skills.targetType[skillIndex] == 2) {
                                if (GameCore.skills.hitRate2[skillIndex] >= (randomPercent() + 40) % 100 && GameCore.skills.effect2[skillIndex] == 3) {
                                    GameCore.heroes[targetSlot].addStatus((byte) 3);
                                }
                            } else if (GameCore.skills.targetType[skillIndex] == 3) {
                                for (int g = 0; g < GameCore.heroCount; g++) {
                                    if (GameCore.skills.hitRate2[skillIndex] >= (randomPercent() + g * 15) % 100 && GameCore.skills.effect2[skillIndex] == 3) {
                                        GameCore.heroes[g].addStatus((byte) 3);
                                    }
                                }
                            }
                        }
                    }
                }
                // Resets the script position and restarts playback; runEvents reads entry 0 later
                // in this same call.
                eventIndex = -1;
                commandPending = false;
                resumeEvents(); //继续播放事件
                // Normal attack scripts are chosen now that critical is known.
                if (actionKind == 0) {
                    if (actingSide == 0) {
                        if (critical) {
                            currentScript = attackScriptCrit;
                        } else {
                            currentScript = attackScriptA;
                        }
                    } else if (actingSide == 1) {
                        if (critical) {
                            // unitIds 4, 7, 14 and 16 use magicScriptA, 28 uses magicScriptB and
                            // the rest attackScriptB, each in its crit form when critical is set.
                            if (battleUnits[actorSlot].unitId != 4 && battleUnits[actorSlot].unitId != 7 && battleUnits[actorSlot].unitId != 14 && battleUnits[actorSlot].unitId != 16) {
                                if (battleUnits[actorSlot].unitId == 28) {
                                    currentScript = magicScriptBCrit;
                                } else {
                                    currentScript = attackScriptBCrit;
                                }
                            } else {
                                currentScript = magicScriptACrit;
                            }
                        } else if (battleUnits[actorSlot].unitId != 4 && battleUnits[actorSlot].unitId != 7 && battleUnits[actorSlot].unitId != 14 && battleUnits[actorSlot].unitId != 16) {
                            if (battleUnits[actorSlot].unitId == 28) {
                                currentScript = magicScriptB;
                            } else {
                                currentScript = attackScriptB;
                            }
                        } else {
                            currentScript = magicScriptA;
                        }
                        // A target in state 1 adds the hit reaction at the end.
                        if (GameCore.heroes[targetSlot].state == 1) {
                            appendScript(hitScript);
                        }
                    }
                } else if (actionKind == 1 && actingSide != 0 && actingSide == 1 && GameCore.skills.targetType[skillIndex] == 2 && GameCore.heroes[targetSlot].state == 1) {
                    appendScript(hitScript);
                }
                // After the numbers, the actor's own status 2 drain applies. On the hero side,
                // enemies flagged by this action are subtracted from enemyCount to test for a wipe
                // before event 22 does the real count: with 2 enemies and both flagged,
                // deathScript is appended.
                if (actingSide != 0 && actingSide != 3) {
                    if (actingSide == 1) {
                        applyPoison(activeSlot);
                    }
                } else {
                    applyPoison(activeSlot);
                    byte remaining = Battle.enemyCount;
                    for (int g = 0; g < 3; g++) {
                        if (defeatedFlags[g]) {
                            remaining--;
                        }
                    }
                    if (remaining <= 0) {
                        appendScript(deathScript);
                    }
                }
            }
            // Plays at most one event per frame for as long as phase 2 lasts.
            runEvents();
        }
    }

    /**
     * slot uses the shared 0-5 numbering. Status 2 drains 3 percent of max HP, rounded down: a max
     * of 500 loses 15, and a max under 34 loses 0. The popup and end script are queued only when
     * the status is present. A unit the drain kills falls here the way events 23 and 22 fell one,
     * since during its own action defeatedFlags mark the other side.
     */
    static void applyPoison(byte slot) { //中毒掉血
        if (slot >= 0 && slot < 3) {
            if (GameCore.heroes[slot].hasStatus((byte) 2)) {
                poisonDamage = GameCore.heroes[slot].maxHp * 3 / 100;
                GameCore.heroes[slot].takeDamage(poisonDamage);
                if (!GameCore.heroes[slot].isAlive()) {
                    GameCore.heroes[slot].state = -1;
                    GameCore.heroes[slot].resetStatus();
                    GameCore.heroes[slot].setAnim(6, true, true);
                    aliveHeroes--;
                }
                currentPopup = new DamageNumber(slot, poisonDamage, (byte) 1, (byte) 0, false);
                popups.addElement(currentPopup);
                popupsActive = true;
                // endScript is added to currentScript, so the script runs on past the action's own
                // entries.
                appendScript(endScript);
            }
        } else if (slot < 6 && battleUnits[slot - 3].hasStatus((byte) 2)) {
            // Enemies drain from their battle-start max in maxHpArray, since stats.hp is the
            // current value.
            poisonDamage = maxHpArray[slot - 3] * 3 / 100;
            battleUnits[slot - 3].stats.hp -= poisonDamage;
            if (battleUnits[slot - 3].stats.hp <= 0) {
                enemyCount--;
                // A drained enemy leaves as in event 22: gauge emptied, slotState -2 for the
                // fly-off in paint, and events paused until it reaches the screen edge.
                gauges[slot] = 0;
                battleUnits[slot - 3].slotState = -2;
                battleUnits[slot - 3].reset();
                pauseEvents();
                battleUnits[slot - 3].sprite.playAnim(4, true, true);
                fadePhase = 0;
            }
            currentPopup = new DamageNumber(slot, poisonDamage, (byte) 1, (byte) 0, false);
            popups.addElement(currentPopup);
            popupsActive = true;
            appendScript(endScript);
        }
    }

    /**
     * Damage from attacker power, defender power and defender guard, scaled by a roll of 80 to 119
     * percent. Hero actions add the formation attack bonus to attack; enemy actions add the attack
     * bonus to the defense term and the defense bonus to guard. Hero example, no bonus, roll 100:
     * attack 50, defense 20, guard 10 gives (10000 - (1000 + 1000)) * 100 / 10000 = 80.
     */
    static int computeDamage(int attack, int defense, int agility) {
        byte atkBonus = GameCore.formation.attackBonus();
        byte defBonus = GameCore.formation.defenseBonus();
        byte rndFactor = (byte) (80 + randomByteBelow((byte) 40));
        int extra = 0;
        int result;
        if (actingSide == 0) {
            result = (attack * (100 + atkBonus) * 2 - (defense * 100 / 2 + agility * 100)) * rndFactor / 10000;
        } else {
            // Enemy example, no bonuses, roll 100: attack 30, defense 40, guard 20 gives (6000 -
            // (2000 + 2000)) * 100 / 10000 = 20.
            result = (attack * 100 * 2 - (defense * (100 + atkBonus) / 2 + agility * (100 + defBonus))) * rndFactor / 10000;
        }
        // A negative result becomes 1 to 3; a result of exactly 0 is kept.
        if (result < 0) {
            Log.log("\u8d1f\u6570");
            result = 1 + randomByteBelow((byte) 3);
        }
        return result;
    }

    /**
     * Builds a new array holding the old script followed by extra. The sum is computed in a byte,
     * so the combined length must stay within 127, and currentScript must already be set.
     */
    static void appendScript(byte[] extra) {
        byte[] old = Battle.currentScript;
        byte total = (byte) ((byte) Battle.currentScript.length + extra.length);
        Battle.currentScript = new byte[total];
        for (int g = 0; g < old.length; g++) {
            Battle.currentScript[g] = old[g];
        }
        for (int g = old.length; g < total; g++) {
            Battle.currentScript[g] = extra[g - old.length];
        }
    }

    /**
     * Roll of 0 to 99 used by the percent tests here; a test written chance >= roll passes for
     * chance + 1 of the 100 rolls.
     */
    static int randomPercent() {
        return Math.abs(rng.nextInt()) % 100;
    }

    /**
     * startBattle's drop rolls use this: a drop with rate r falls for rolls 1 to r, r in 100.
     */
    static int randomPercentOne() { //1-100随机值
        return Math.abs(rng.nextInt()) % 100 + 1;
    }

    /**
     * Redraws until it finds a hero with state 0 or above, so it may only be called while such a
     * hero exists; dead (-1) and absent (-3) heroes are rejected.
     */
    static byte pickAliveHero() { //随机一个存活武将
        byte pick;
        do {
            pick = (byte) (randomPercent() % 3);
        } while (GameCore.heroes[pick].state < 0);
        return pick;
    }

    /**
     * Rejects only slotState -1, so an enemy that is flying off (-2) can still be drawn.
     */
    static byte pickAliveEnemy() { //随机一个未退场敌人
        byte pick;
        do {
            pick = (byte) (randomPercent() % 3);
        } while (battleUnits[pick].slotState == -1);
        return pick;
    }

    /**
     * randomRange(3, 5) calls randomBelow(3) and adds 3, giving 3, 4 or 5.
     */
    public static int randomRange(int min, int max) { //[min, max]
        return randomBelow(max - min + 1) + min;
    }

    /**
     * Masking the sign bit keeps the value non-negative; limit must be above 0.
     */
    public static int randomBelow(int limit) { //[0, limit)
        return (rng.nextInt() & 0x7fffffff) % limit;
    }

    static byte randomByteBelow(byte limit) { //[0, limit)
        return (byte) (Math.abs(rng.nextInt()) % limit);
    }

    /**
     * The remainder takes the sign of nextInt, so randomSignedByte(20) gives -19 to 19, as
     * startBattle uses for the starting gauges.
     */
    static byte randomSignedByte(byte limit) { //(-limit, limit)
        return (byte) (rng.nextInt() % limit);
    }

    /**
     * Only step 1 has an effect: it opens the command cross with the cursor on attack (0).
     */
    static void beginPhase(int step, int targetHeroIdx) {
        if (step == 1) {
            battlePhase = 1;
            battleSubPhase = 3;
            menuCursor = 0;
        }
    }

    /**
     * Records who acts on whom and enters phase 2; update then works out the action once because
     * commandPending is set. Enemy targets arrive as slot plus 3, and 7 and 8 stand for all heroes
     * and all enemies.
     */
    static void startTurn(byte target, byte actor) {
        Battle.actorSlot = actor;
        Battle.targetSlot = target;
        battlePhase = 2;
        commandPending = true;
    }

    /**
     * 进入战斗结果
     */
    static void enterResults() {
        actionQueued = false;
        BaseScreen.close();
        battlePhase = 3;
        // Pays out at once: buildResults adds drops, money and experience before the result panel
        // is drawn.
        buildResults();
    }

    /**
     * 结算经验、金钱与掉落
     */
    static void buildResults() {
        boolean flag;
        // Entries are joined with ^ separators, and each section heading is written once, before
        // its first item.
        resultPage = 1;
        resultBuffer = new StringBuffer("\u83b7\u5f97\u7ecf\u9a8c:");
        resultBuffer.append(expGained);
        resultBuffer.append("^\u83b7\u5f97\u91d1\u94b1:");
        resultBuffer.append(moneyGained);
        flag = false;
        // Each drop entry that is not -1 is named in the text and added to its bag.
        for (int itemIdx = 0; itemIdx < dropItems.length; itemIdx++) {
            if (dropItems[itemIdx] != -1) {
                if (!flag) {
                    resultBuffer.append("^\u83b7\u5f97\u88c5\u5907:");
                    flag = true;
                }
                resultBuffer.append((new StringBuffer()).append(GameCore.equips.names[dropItems[itemIdx]]).append("  ").toString());
                GameCore.equipBag.add(dropItems[itemIdx]);
            }
        }
        flag = false;
        for (int itemIdx = 0; itemIdx < dropMaterials.length; itemIdx++) {
            if (dropMaterials[itemIdx] != -1) {
                if (!flag) {
                    resultBuffer.append("^\u83b7\u5f97\u7269\u54c1:");
                    flag = true;
                }
                resultBuffer.append((new StringBuffer()).append(GameCore.items.names[dropMaterials[itemIdx]]).append("  ").toString());
                GameCore.itemBag.add(dropMaterials[itemIdx]);
            }
        }
        flag = false;
        for (int itemIdx = 0; itemIdx < dropTasks.length; itemIdx++) {
            if (dropTasks[itemIdx] != -1) {
                if (!flag) {
                    resultBuffer.append("^\u83b7\u5f97\u4efb\u52a1\u9053\u5177:");
                    flag = true;
                }
                resultBuffer.append((new StringBuffer()).append(GameCore.taskItems.names[dropTasks[itemIdx]]).append("  ").toString());
                GameCore.taskBag.add(dropTasks[itemIdx]);
            }
        }
        GameCore.addMoney(moneyGained);
        levelUpFlag = false;
        levelUpBuffer = new StringBuffer();
        // Only heroes who ended the battle standing gain experience. The first canLevelUp call
        // receives expGained and later ones 0, so further levels follow only while canLevelUp
        // accepts with no new experience.
        for (int itemIdx = 0; itemIdx < GameCore.heroCount; itemIdx++) {
            if (GameCore.heroes[itemIdx].state >= 0) { //出场武将判断升级
                int gained = expGained;
                while (GameCore.heroes[itemIdx].canLevelUp(gained)) {
                    levelUpFlag = true;
                    levelUpBuffer.append((new StringBuffer()).append(GameCore.heroNames[itemIdx]).append("\u5347\u7ea7\u5230").append(GameCore.heroes[itemIdx].level).append("\u7ea7^").toString());
                    // A negative learnSkill result announces nothing.
                    byte learned = GameCore.heroes[itemIdx].learnSkill(GameCore.heroes[itemIdx].level);
                    if (learned >= 0) {
                        levelUpBuffer.append((new StringBuffer()).append("\u5b66\u4f1a\u6280\u80fd:").append(GameCore.skills.names[learned]).append("^").toString());
                    }
                    gained = 0;
                }
                // checkLevelUp is called once for each standing hero, inside this loop.
                if (GameCore.formation.checkLevelUp()) { //阵法等级提升
                    levelUpBuffer.append((new StringBuffer()).append(Formation.names[GameCore.formation.current]).append("\u5347\u7ea7\u5230").append(Formation.levels[GameCore.formation.current]).append("\u7ea7^").toString());
                }
            }
        }
    }

    /**
     * 判断物品栏中是否有17号物品
     */
    static boolean hasSpecialItem(byte id) {
        boolean found = false;
        // Scans the first itemBag.count ids and stops at the first 17.
        for (int idx = 0; idx < GameCore.itemBag.count; idx++) {
            if (GameCore.itemBag.ids[idx] == 17) {
                boolean result = true;
                return true;
            }
        }
        return found;
    }

    /**
     * 战斗菜单选择处理
     */
    static void selectMenu(int menuId, int menuType) {
        // menuType names the menu that was confirmed: 3 the command cross, where menuId is the
        // cursor value; -1 back to the cross; 5 items, 4 skills and 7 the special item, where
        // menuId is the sub-phase to open next.
        menuCursor = 0;
        menuDepth = 0;
        if (menuType == 7) {
            actionKind = 3;
            Battle.battleSubPhase = menuId;
        } else if (menuType == 3) { //主命令菜单
            switch (menuId) {
                // -20 opens the item screen, page 2, in sub-phase 5.
                case -20:
                    Battle.battleSubPhase = 5;
                    BaseScreen.currentPage = 2;
                    openMenu(BaseScreen.currentPage);
                    BaseScreen.bounceOffset = 0;
                    BaseScreen.bounceHeight = 0;
                    BaseScreen.bouncingUp = true;
                    break;
                // -10: with item 17 in the bag it goes straight to the all-enemies confirm as
                // actionKind 3; otherwise the turn ends through nextAction and a dialog of type 7
                // opens.
                case -10:
                    if (hasSpecialItem((byte) 17)) {
                        selectMenu(8, 7);
                        break;
                    }
                    nextAction();
                    GameCore.dialog.show("", 0xF7E8C9, (byte) 0, (byte) 0, "\u786e\u8ba4", "\u53d6\u6d88", (byte) 7);
                    break;
                // -5 opens the skill screen, page 41, for the acting hero in sub-phase 4.
                case -5:
                    Battle.battleSubPhase = 4;
                    BaseScreen.tempSlot = activeSlot;
                    BaseScreen.currentPage = 41;
                    openMenu(BaseScreen.currentPage);
                    BaseScreen.bounceOffset = 0;
                    BaseScreen.bounceHeight = 0;
                    BaseScreen.bouncingUp = true;
                    break;
                // Attack opens enemy targeting on the first live enemy in cursor order, slots 1, 0
                // and then 2; position 2 is taken without a check.
                case 0: //攻击
                    actionKind = 0;
                    Battle.battleSubPhase = 1;
                    if (battleUnits[slotOrder[0]].slotState >= 0) {
                        menuCursor = 0;
                        break;
                    }
                    if (battleUnits[slotOrder[1]].slotState >= 0) {
                        menuCursor = 1;
                        break;
                    }
                    menuCursor = 2;
                    break;
                // Escape works only in mode 0, with chance 30 + level / 5 against a 0-99 roll:
                // level 25 gives 35, so 36 rolls in 100. The message stays up until
                // handleCommandKey closes it and reads escaped.
                case 5: //逃跑
                    if (30 + GameCore.heroes[activeSlot].level / 5 >= randomPercent() && battleMode == 0) {
                        escaped = true;
                        BaseScreen.close();
                        GameCore.showMessage("\u9003\u8dd1\u6210\u529f!");
                        break;
                    }
                    escaped = false;
                    GameCore.showMessage("\u9003\u8dd1\u5931\u8d25!");
                    break;
                // Guard targets the acting hero itself.
                case 20: //防御
                    actionKind = 4;
                    startTurn(activeSlot, activeSlot);
                    break;
                default:
                    break;
            }
        } else if (menuType == -1) { //返回主命令菜单
            menuCursor = 0;
            Battle.battleSubPhase = 3;
        } else if (menuType == 5) { //物品
            actionKind = 2;
            Battle.battleSubPhase = menuId;
            if (menuId == 2) {
                if (GameCore.heroes[slotOrder[0]].state >= 0) {
                    menuCursor = 0;
                } else if (GameCore.heroes[slotOrder[1]].state >= 0) {
                    menuCursor = 1;
                } else {
                    menuCursor = 2;
                }
            } else if (menuId == 1) {
                if (battleUnits[slotOrder[0]].slotState >= 0) {
                    menuCursor = 0;
                } else if (battleUnits[slotOrder[1]].slotState >= 0) {
                    menuCursor = 1;
                } else {
                    menuCursor = 2;
                }
            }
        } else if (menuType == 4) { //技能
            actionKind = 1;
            Battle.battleSubPhase = menuId;
            // Skill hero targeting skips only dead (-1) and absent (-3) heroes; any other menuId
            // becomes the sub-phase as given.
            if (menuId == 2) {
                if (GameCore.heroes[slotOrder[0]].state != -3 && GameCore.heroes[slotOrder[0]].state != -1) {
                    menuCursor = 0;
                } else if (GameCore.heroes[slotOrder[1]].state != -3 && GameCore.heroes[slotOrder[1]].state != -1) {
                    menuCursor = 1;
                } else {
                    menuCursor = 2;
                }
            } else if (menuId == 1) {
                if (battleUnits[slotOrder[0]].slotState >= 0) {
                    menuCursor = 0;
                } else if (battleUnits[slotOrder[1]].slotState >= 0) {
                    menuCursor = 1;
                } else {
                    menuCursor = 2;
                }
            } else {
                Battle.battleSubPhase = menuId;
            }
        }
    }

    /**
     * Routes a key by phase and, in phase 1, by sub-phase; phases 2, 4 and 6 ignore keys, and
     * sub-phases 4, 5 and 11 pass keys to the open submenu screen.
     */
    static void handleKey(int key) {
        switch (battlePhase) {
            case 1:
                switch (battleSubPhase) {
                    case 1:
                        handleEnemyTargetKey(key);
                        break;
                    case 2:
                        handleHeroTargetKey(key);
                        break;
                    case 3:
                        handleCommandKey(key);
                        break;
                    case 4:
                    case 5:
                    case 11:
                        GameCore.screen.keyPressed(key);
                        break;
                    case 7:
                        handleSmsKey(key);
                        break;
                    case 8:
                        handleAllEnemiesKey(key);
                        break;
                    case 9:
                        handleAllHeroesKey(key);
                        break;
                    case 10:
                        handleDeadHeroTargetKey(key);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                handleResultKey(key);
                break;
            case 5:
                handleTutorialKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Keys -7, -6 and 8 confirm; with level-ups pending, the first confirm turns to page 2 and the
     * next one ends the battle.
     */
    static void handleResultKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case 8:
                if (levelUpFlag) {
                    resultPage = 2;
                    levelUpFlag = false;
                    break;
                }
                endBattle();
                GameCore.pendingSelect = -1;
                GameCore.menu.reset();
                break;
            default:
                break;
        }
    }

    /**
     * 引导战斗说明页按键
     */
    static void handleTutorialKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case 8:
                // Before the fight (waitCounter 0) a confirm turns pages 0 to 2 and starts the
                // gauges after page 2, leaving tutorialPage at 3 for the text shown when the fight
                // ends. After the fight a confirm ends the battle.
                if (waitCounter < 1) {
                    tutorialPage++;
                    if (tutorialPage > 2) {
                        battlePhase = 4;
                    }
                    break;
                }
                waitCounter = 0;
                GameCore.pendingSelect = -1;
                GameCore.menu.reset();
                endBattle();
                // Runs after endBattle, so every hero's HP is back at max, overriding endBattle's
                // 1 HP for fallen heroes.
                for (int idx = 0; idx < 3; idx++) {
                    GameCore.heroes[idx].points[0] = GameCore.heroes[idx].maxHp;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 战斗结束返回地图
     */
    static void endBattle() {
        // Frees the battle images first, then leaves fallen heroes at 1 HP so none goes back to
        // the map at 0, and switches to screen 1 through restoreScene.
        releaseBattleImages();
        for (int idx = 0; idx < GameCore.heroCount; idx++) { //阵亡武将保留1点血
            if (GameCore.heroes[idx].state == -1) {
                GameCore.heroes[idx].points[0] = 1;
            }
        }
        GameCore.nextScreen = 1;
        GameCore.restoreScene();
        GameCore.returnFlag = true;
    }

    /**
     * 短信购买页按键
     */
    static void handleSmsKey(int key) {
        // menuCursor holds the page's state: 0 offer, 1 bought, 2 failed. Confirm on 0 or 2 sends
        // the message and moves to 1 or 2 by its result; confirm on 1 uses the special item
        // against all enemies as actionKind 3; -7 goes back to the command cross.
        switch (key) {
            case -7:
                selectMenu(3, -1);
                break;
            case -6:
            case 8:
                if (menuCursor == 0) {
                    if (SmsScreen.send("10690000", "YOUR_SERVICE_CODE", (byte) 1)) {
                        menuCursor = 1;
                        break;
                    }
                    menuCursor = 2;
                    break;
                }
                if (menuCursor == 1) {
                    actionKind = 3;
                    startTurn((byte) 8, (byte) 0);
                    break;
                }
                if (menuCursor == 2) {
                    if (SmsScreen.send("10690000", "YOUR_SERVICE_CODE", (byte) 1)) {
                        menuCursor = 1;
                        break;
                    }
                    menuCursor = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Confirm targets the whole party (7); -7 returns to the command cross.
     */
    static void handleAllHeroesKey(int key) {
        switch (key) {
            case -7:
                selectMenu(3, -1);
                break;
            case -6:
            case 8:
                startTurn((byte) 7, activeSlot);
                break;
            default:
                break;
        }
    }

    /**
     * Confirm targets all enemies (8); -7 returns to the command cross.
     */
    static void handleAllEnemiesKey(int key) {
        switch (key) {
            case -7:
                selectMenu(3, -1);
                break;
            case -6:
            case 8:
                startTurn((byte) 8, activeSlot);
                break;
            default:
                break;
        }
    }

    /**
     * 选择敌方目标
     */
    static void handleEnemyTargetKey(int key) {
        // Cursor positions 0-2 map through slotOrder. Key 1 moves to a lower position and key 6 to
        // a higher one, only onto live enemies, skipping a gone position in between; confirm sends
        // the unit as slot plus 3.
        switch (key) {
            case -7:
                selectMenu(3, -1);
                break;
            case -6:
            case 8:
                startTurn((byte) (slotOrder[menuCursor] + 3), activeSlot);
                break;
            case 1:
                if (menuCursor == 0) {
                    menuCursor = 0;
                    break;
                }
                if (menuCursor == 1) {
                    if (battleUnits[slotOrder[0]].slotState >= 0) {
                        menuCursor = 0;
                    }
                    break;
                }
                if (menuCursor == 2) {
                    if (battleUnits[slotOrder[1]].slotState >= 0) {
                        menuCursor = 1;
                        break;
                    }
                    if (battleUnits[slotOrder[0]].slotState >= 0) {
                        menuCursor = 0;
                    }
                }
                break;
            case 6:
                if (menuCursor == 0) {
                    if (battleUnits[slotOrder[1]].slotState >= 0) {
                        menuCursor = 1;
                        break;
                    }
                    if (battleUnits[slotOrder[2]].slotState >= 0) {
                        menuCursor = 2;
                    }
                    break;
                }
                if (menuCursor == 1) {
                    if (battleUnits[slotOrder[2]].slotState >= 0) {
                        menuCursor = 2;
                    }
                    break;
                }
                if (menuCursor == 2) {
                    menuCursor = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 选择我方目标，复活类技能与物品可选阵亡武将
     */
    static void handleHeroTargetKey(int key) {
        // Moves over hero positions like the enemy menu. A downed hero (state below 0) blocks the
        // move unless the action is a skill with effect 7 or an item with effect 10 in either
        // effect slot, which lets a revival land on that hero.
        switch (key) {
            case -7:
                selectMenu(3, -1);
                break;
            case -6:
            case 8:
                startTurn(slotOrder[menuCursor], activeSlot);
                break;
            case 1:
                if (menuCursor == 0) {
                    menuCursor = 0;
                    break;
                }
                if (menuCursor == 1) {
                    if (GameCore.heroes[slotOrder[0]].state < 0 && (actionKind != 1 || GameCore.skills.effect1[skillIndex] != 7) && (actionKind != 1 || GameCore.skills.effect2[skillIndex] != 7)
                            && (actionKind != 2 || GameCore.items.effect1[skillIndex] != 10) && (actionKind != 2 || GameCore.items.effect2[skillIndex] != 10)) {
                        break;
                    }
                    menuCursor = 0;
                    break;
                }
                if (menuCursor == 2) {
                    if (GameCore.heroes[slotOrder[1]].state < 0 && (actionKind != 1 || GameCore.skills.effect1[skillIndex] != 7) && (actionKind != 1 || GameCore.skills.effect2[skillIndex] != 7)
                            && (actionKind != 2 || GameCore.items.effect1[skillIndex] != 10) && (actionKind != 2 || GameCore.items.effect2[skillIndex] != 10)) {
                        if (GameCore.heroes[slotOrder[0]].state < 0 && (actionKind != 1 || GameCore.skills.effect1[skillIndex] != 7) && (actionKind != 1 || GameCore.skills.effect2[skillIndex] != 7)
                                && (actionKind != 2 || GameCore.items.effect1[skillIndex] != 10) && (actionKind != 2 || GameCore.items.effect2[skillIndex] != 10)) {
                            break;
                        }
                        menuCursor = 0;
                        break;
                    }
                    menuCursor = 1;
                }
                break;
            case 6:
                if (menuCursor == 0) {
                    // Jumping from position 0 over a blocked position 1 needs position 2's hero to
                    // be standing, whatever the action.
                    if (GameCore.heroes[slotOrder[1]].state < 0 && (actionKind != 1 || GameCore.skills.effect1[skillIndex] != 7) && (actionKind != 1 || GameCore.skills.effect2[skillIndex] != 7)
                            && (actionKind != 2 || GameCore.items.effect1[skillIndex] != 10) && (actionKind != 2 || GameCore.items.effect2[skillIndex] != 10)) {
                        if (GameCore.heroes[slotOrder[2]].state >= 0) {
                            menuCursor = 2;
                        }
                        break;
                    }
                    menuCursor = 1;
                    break;
                }
                if (menuCursor == 1) {
                    if (GameCore.heroes[slotOrder[2]].state < 0 && (actionKind != 1 || GameCore.skills.effect1[skillIndex] != 7) && (actionKind != 1 || GameCore.skills.effect2[skillIndex] != 7)
                            && (actionKind != 2 || GameCore.items.effect1[skillIndex] != 10) && (actionKind != 2 || GameCore.items.effect2[skillIndex] != 10)) {
                        break;
                    }
                    menuCursor = 2;
                    break;
                }
                if (menuCursor == 2) {
                    menuCursor = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 选择我方目标（跳过未参战武将）
     */
    static void handleDeadHeroTargetKey(int key) {
        // Skips only absent heroes (-3), so a dead hero can be picked here.
        switch (key) {
            case -7:
                selectMenu(3, -1);
                break;
            case -6:
            case 8:
                startTurn(slotOrder[menuCursor], activeSlot);
                break;
            case 1:
                if (menuCursor == 0) {
                    menuCursor = 0;
                    break;
                }
                if (menuCursor == 1) {
                    if (GameCore.heroes[slotOrder[0]].state != -3) {
                        menuCursor = 0;
                    }
                    break;
                }
                if (menuCursor == 2) {
                    if (GameCore.heroes[slotOrder[1]].state != -3) {
                        menuCursor = 1;
                        break;
                    }
                    if (GameCore.heroes[slotOrder[0]].state != -3) {
                        menuCursor = 0;
                    }
                }
                break;
            case 6:
                if (menuCursor == 0) {
                    if (GameCore.heroes[slotOrder[1]].state != -3) {
                        menuCursor = 1;
                        break;
                    }
                    if (GameCore.heroes[slotOrder[2]].state != -3) {
                        menuCursor = 2;
                    }
                    break;
                }
                if (menuCursor == 1) {
                    if (GameCore.heroes[slotOrder[2]].state != -3) {
                        menuCursor = 2;
                    }
                    break;
                }
                if (menuCursor == 2) {
                    menuCursor = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 当前行动结束，判断胜负并回到行动条阶段
     */
    static void nextAction() {
        // Victory is checked first, so a wipe of both sides counts as a win.
        if (enemyCount <= 0) {
            BaseScreen.close();
            enterResults();
            actionQueued = false;
            return;
        }
        // All heroes down: mode 1 goes back to the tutorial text at page 3, mode 3 restores HP and
        // ends through phase 6 on the next paint, and other modes switch to screen 19.
        if (aliveHeroes == 0) {
            BaseScreen.close();
            if (battleMode == 1) {
                battlePhase = 5;
            } else if (battleMode == 3) {
                waitCounter = 0;
                GameCore.pendingSelect = -1;
                GameCore.menu.reset();
                battlePhase = 6;
                for (int idx = 0; idx < 3; idx++) {
                    GameCore.heroes[idx].points[0] = GameCore.heroes[idx].maxHp;
                }
            } else {
                GameCore.nextScreen = 19;
            }
            return;
        }
        // Clears the popups, resets the actor's pose and returns to gauge filling.
        popups.removeAllElements();
        if (activeSlot > -1 && activeSlot < 3) {
            GameCore.heroes[activeSlot].resetPose();
        } else if (activeSlot < 6) {
            battleUnits[activeSlot - 3].resetPose();
        }
        GameCore.screen.resetMenu();
        battlePhase = 4;
        actionQueued = false;
        allGaugesFull = false;
        // The actor's gauge restarts at 0, or at 105, about half of 211, for a hero in state 1.
        gauges[currentSlot] = 0;
        if (currentSlot >= 0 && currentSlot < 3 && GameCore.heroes[currentSlot].state == 1) {
            gauges[currentSlot] = 105;
        }
        // Wraps the scan once currentSlot reaches enemyCount + heroCount.
        if (currentSlot >= enemyCount + GameCore.heroCount) {
            allGaugesFull = false;
            currentSlot = 0;
            actionQueued = false;
        }
    }

    /**
     * 主命令菜单按键
     */
    static void handleCommandKey(int key) {
        // While a message is up, the next key only closes it, then leaves the battle after a
        // successful escape or ends the turn after a failed one.
        if (GameCore.messageOpen) {
            GameCore.messageOpen = false;
            if (escaped) {
                endBattle();
            } else {
                nextAction();
            }
            return;
        }
        // The cursor moves on a cross: keys 1 and 6 step by 5 and keys 2 and 5 by 20, and the
        // blocked values keep it on the cross. From 0 key 1 gives -5, again gives -10, and from
        // -10 only key 6 works; paintCommandMenu draws each value at its place.
        switch (key) {
            case -6:
            case 8:
                selectMenu(menuCursor, 3);
                break;
            case 1:
                if (menuCursor != -20 && menuCursor != 20 && menuCursor != -5 && menuCursor != -10) {
                    menuCursor -= 5;
                }
                break;
            case 2:
                if (menuCursor != -5 && menuCursor != 5 && menuCursor != -20 && menuCursor != -10) {
                    menuCursor -= 20;
                }
                break;
            case 5:
                if (menuCursor != -5 && menuCursor != 5 && menuCursor != 20 && menuCursor != -10) {
                    menuCursor += 20;
                }
                break;
            case 6:
                if (menuCursor != -20 && menuCursor != 20 && menuCursor != 5) {
                    menuCursor += 5;
                }
                break;
            default:
                break;
        }
    }

    static void paint(Graphics g) {
        // Scans from currentSlot for a gauge at 211. A full unit that cannot act moves the scan on
        // by one per frame; the first one that can act queues its turn, and currentSlot stays on
        // it for nextAction to reset.
        if (allGaugesFull && battlePhase == 4) { //寻找行动条走满的角色
            while (currentSlot < 6) {
                if (gauges[currentSlot] >= 211) {
                    if (currentSlot < 3) {
                        if (GameCore.heroes[currentSlot].state < 0) {
                            currentSlot++;
                            break;
                        }
                        actionQueued = true;
                        break;
                    }
                    if (battleUnits[currentSlot - 3].slotState < 0) {
                        currentSlot++;
                        break;
                    }
                    actionQueued = true;
                    break;
                }
                currentSlot++;
            }
        }
        if (!GameCore.paused) {
            update();
        }
        // quakeFrames shifts the whole frame up or down by 4 on alternate frames; it is counted
        // down only in phase 2.
        if (quakeFrames > 0) {
            if (quakeFrames % 2 == 0) {
                g.translate(0, -4);
            } else {
                g.translate(0, 4);
            }
        }
        paintBackground(g);
        switch (battlePhase) {
            case 1:
                paintMenu(g);
                break;
            case 2:
                // Shake moves only the action view left or right by 4 and is undone before the
                // fly-off is drawn.
                if (shakeFrames > 0) {
                    if (shakeFrames % 2 == 0) {
                        g.translate(-4, 0);
                    } else {
                        g.translate(4, 0);
                    }
                }
                paintEffects(g);
                if (shakeFrames > 0) {
                    if (shakeFrames % 2 == 0) {
                        g.translate(4, 0);
                    } else {
                        g.translate(-4, 0);
                    }
                    shakeFrames--;
                }
                if (quakeFrames > 0) {
                    if (quakeFrames % 2 == 0) {
                        g.translate(4, 0);
                    } else {
                        g.translate(-4, 0);
                    }
                    quakeFrames--;
                }
                for (int idx = 0; idx < 3; idx++) {
                    // Each frame a defeated enemy moves 8 left and 10 up while cycling its flips;
                    // at the left edge its slot becomes -1 and events resume.
                    if (battleUnits[idx].slotState == -2) { //被击倒的敌人飞出画面
                        battleUnits[idx].sprite.x -= 8;
                        battleUnits[idx].sprite.y -= 10;
                        battleUnits[idx].sprite.drawAt(g, battleUnits[idx].sprite.x, battleUnits[idx].sprite.y, flipXs[fadePhase], flipYs[fadePhase]);
                        fadePhase++;
                        if (battleUnits[idx].sprite.x <= 0) {
                            battleUnits[idx].slotState = -1;
                            resumeEvents();
                            fadePhase = 0;
                        }
                        if (fadePhase >= 4) {
                            fadePhase = 0;
                        }
                    }
                }
                break;
            case 3:
                paintUnits(g);
                paintHeroBars(g);
                paintVictory(g);
                break;
            case 4:
                paintUnits(g);
                advanceGauges();
                paintHeroBars(g);
                break;
            case 5:
                paintUnits(g);
                paintHeroBars(g);
                paintTutorial(g);
                break;
            case 6:
                endBattle();
                break;
            default:
                break;
        }
        // Wraps after a scan that ran past the last slot.
        if (currentSlot == 6) {
            currentSlot = 0;
        }
    }

    static void paintTutorial(Graphics g) {
        BaseScreen.drawBox(g, 20, 64, 200, 156);
        GameCore.drawText(g, tutorialTexts[tutorialPage], 35, 79, 0, 0xE1BE77, 0x381001, 170);
    }

    /**
     * Adds each standing hero's gaugeStep and each live enemy's fillGauge(0) while no gauge is
     * full. A gauge that passes 211 is clamped to 211 and stops all filling from the next frame,
     * and a state 1 hero then takes its weak pose.
     */
    static void advanceGauges() {
        if (!allGaugesFull) {
            for (int idx = 0; idx < 3; idx++) {
                if (GameCore.heroes[idx].state >= 0) {
                    gauges[idx] += GameCore.heroes[idx].gaugeStep();
                    if (gauges[idx] > 211) {
                        gauges[idx] = 211;
                        allGaugesFull = true;
                        if (GameCore.heroes[idx].state == 1) {
                            GameCore.heroes[idx].weakPose();
                        }
                    }
                }
            }
            for (int idx = 0; idx < 3; idx++) {
                if (battleUnits[idx].slotState >= 0) {
                    gauges[3 + idx] += battleUnits[idx].fillGauge(0);
                    if (gauges[3 + idx] > 211) {
                        gauges[3 + idx] = 211;
                        allGaugesFull = true;
                    }
                }
            }
        }
    }

    /**
     * 执行当前脚本中的下一个事件
     */
    static void runEvents() {
        // Does nothing while paused, waiting or draining popups.
        if (!eventsRunning) {
            return;
        }
        if (waiting) {
            return;
        }
        if (popupsDraining) {
            return;
        }
        // Reads the next entry; past the end, the action ends through nextAction.
        eventIndex++;
        eventCode = readEventCode();
        if (eventCode == -128) {
            nextAction();
            return;
        }
        // Switches on the row's event type, with elements 1 and on as arguments; types that start
        // a long animation pause events until it ends.
        switch (eventScript[eventCode][0]) {
            // Screen flash, shake, quake and blackout, each for argument 1 frames.
            case 0:
                flashFrames = eventScript[eventCode][1];
                break;
            case 1:
                shakeFrames = eventScript[eventCode][1];
                break;
            case 2:
                quakeFrames = eventScript[eventCode][1];
                break;
            case 3:
                blackFrames = eventScript[eventCode][1];
                break;
            // Plays animation argument 1 on the actor or, when argument 4 is not 0, the target
            // hero; tickTimer resumes after argument 2 frames, and argument 3 says how the
            // animation ends.
            case 4:
                if (eventScript[eventCode][4] == 0) {
                    effectTargetA = actorSlot;
                } else {
                    effectTargetA = targetSlot;
                }
                GameCore.heroes[effectTargetA].setAnim(eventScript[eventCode][1], true, true);
                GameCore.heroes[effectTargetA].stateFlag = true;
                effectTimer = eventScript[eventCode][2];
                effectEnd = eventScript[eventCode][3];
                timerRunning = true;
                effectA = true;
                pauseEvents();
                break;
            // The same for one enemy, picked by argument 4.
            case 5:
                if (eventScript[eventCode][4] == 0) {
                    effectTargetB = actorSlot;
                } else {
                    effectTargetB = targetSlot;
                }
                battleUnits[effectTargetB].sprite.playAnim(eventScript[eventCode][1], true, true);
                effectTimer = eventScript[eventCode][2];
                effectEnd = eventScript[eventCode][3];
                timerRunning = true;
                effectB = true;
                pauseEvents();
                break;
            // Plays argument 1 on every standing hero and watches effectTargetC's sprite for the
            // end.
            case 6:
                if (actingSide == 0) {
                    effectTargetC = actorSlot;
                } else if (actingSide == 1) {
                    effectTargetC = targetSlot;
                }
                for (byte idx = 0; idx < GameCore.heroCount; idx++) {
                    if (GameCore.heroes[idx].state >= 0) {
                        GameCore.heroes[idx].setAnim(eventScript[eventCode][1], true, true);
                        GameCore.heroes[idx].stateFlag = true;
                    }
                }
                effectTimer = eventScript[eventCode][2];
                effectEnd = eventScript[eventCode][3];
                timerRunning = true;
                effectC = true;
                pauseEvents();
                break;
            // Plays argument 1 on every live enemy.
            case 7:
                if (actingSide == 0) {
                    effectTargetD = targetSlot;
                } else if (actingSide == 1) {
                    effectTargetD = actorSlot;
                }
                for (byte idx = 0; idx < 3; idx++) {
                    if (battleUnits[idx].slotState >= 0) {
                        battleUnits[idx].sprite.playAnim(eventScript[eventCode][1], true, true);
                    }
                }
                effectTimer = eventScript[eventCode][2];
                effectEnd = eventScript[eventCode][3];
                timerRunning = true;
                effectD = true;
                pauseEvents();
                break;
            // Sets the acting hero's animation without pausing.
            case 8:
                GameCore.heroes[actorSlot].sprite.setAnim(eventScript[eventCode][1]);
                break;
            // Effect at the acting hero's home position, with the timer set to argument 2 frames.
            case 9:
                currentEffect = new EffectSprite(eventCode, eventScript[eventCode][1], eventScript[eventCode][2], eventScript[eventCode][3], eventScript[eventCode][4], heroX[actorSlot], heroY[actorSlot]);
                effects.addElement(currentEffect);
                timerRunning = true;
                effectTimer = eventScript[eventCode][2];
                effectsVisible = true;
                pauseEvents();
                break;
            // Effect at the target enemy's home position.
            case 10:
                currentEffect = new EffectSprite(eventCode, eventScript[eventCode][1], eventScript[eventCode][2], eventScript[eventCode][3], eventScript[eventCode][4], Battle.enemyX[targetSlot], enemyY[targetSlot]);
                effects.addElement(currentEffect);
                timerRunning = true;
                effectTimer = eventScript[eventCode][2];
                effectsVisible = true;
                pauseEvents();
                break;
            // One effect per standing hero, and per dead hero too when argument 1 is 18. Ids are
            // -(idx + 1) * eventCode cut to a byte, so copies differ: row 20 gives -40 for hero 1.
            case 11:
                for (byte idx = 0; idx < 3; idx++) {
                    if (GameCore.heroes[idx].state >= 0 || GameCore.heroes[idx].state == -1 && eventScript[eventCode][1] == 18) {
                        currentEffect = new EffectSprite((short) (byte) (0 - (idx + 1) * eventCode), eventScript[eventCode][1], eventScript[eventCode][2], eventScript[eventCode][3],
                                eventScript[eventCode][4], heroX[idx], heroY[idx]);
                        effects.addElement(currentEffect);
                    }
                }
                timerRunning = true;
                if (eventScript[eventCode][2] > effectTimer) {
                    effectTimer = eventScript[eventCode][2];
                }
                effectsVisible = true;
                pauseEvents();
                break;
            // One effect per live enemy, with ids built the same way.
            case 12:
                for (byte idx = 0; idx < 3; idx++) {
                    if (battleUnits[idx].slotState >= 0) {
                        currentEffect = new EffectSprite((short) (byte) (0 - (idx + 1) * eventCode), eventScript[eventCode][1], eventScript[eventCode][2], eventScript[eventCode][3],
                                eventScript[eventCode][4], Battle.enemyX[idx], enemyY[idx]);
                        effects.addElement(currentEffect);
                    }
                }
                timerRunning = true;
                if (eventScript[eventCode][2] > effectTimer) {
                    effectTimer = eventScript[eventCode][2];
                }
                effectsVisible = true;
                pauseEvents();
                break;
            // Effect placed at arguments 5 and 6 as x and y.
            case 13:
                currentEffect = new EffectSprite(eventCode, eventScript[eventCode][1], eventScript[eventCode][2], eventScript[eventCode][3], eventScript[eventCode][4], eventScript[eventCode][5], eventScript[eventCode][6]);
                effects.addElement(currentEffect);
                timerRunning = true;
                effectTimer = eventScript[eventCode][2];
                effectsVisible = true;
                pauseEvents();
                break;
            // Effect placed by its own arguments; it pauses events but does not arm the timer.
            case 14:
                currentEffect = new EffectSprite(eventCode, eventScript[eventCode][1], eventScript[eventCode][2], eventScript[eventCode][3], eventScript[eventCode][4]);
                effects.addElement(currentEffect);
                skillEffectsVisible = true;
                effectsVisible = true;
                pauseEvents();
                break;
            case 15: //冲向目标
                // Hero dash from home to the target enemy's attack point, carried by dashSprite
                // until paintEffects resumes events.
                dashing = true;
                dashSprite.setAnim(0);
                dashSide = 0;
                dashSprite.x = heroX[actorSlot];
                dashSprite.y = heroY[actorSlot];
                dashTargetX = attackTargetX[targetSlot];
                dashTargetY = attackTargetY[targetSlot];
                pauseEvents();
                break;
            // Hero dash to the fixed point chosen by argument 1.
            case 16:
                dashing = true;
                dashSprite.setAnim(0);
                dashSide = 0;
                dashSprite.x = heroX[actorSlot];
                dashSprite.y = heroY[actorSlot];
                dashTargetX = fixedTargetX[eventScript[eventCode][1]];
                dashTargetY = fixedTargetY[eventScript[eventCode][1]];
                pauseEvents();
                break;
            case 17: //返回原位
                // Hero dash from where its sprite now stands back to home.
                dashing = true;
                dashSprite.setAnim(0);
                dashSide = 0;
                dashSprite.x = GameCore.heroes[actorSlot].sprite.x;
                dashSprite.y = GameCore.heroes[actorSlot].sprite.y;
                dashTargetX = heroX[actorSlot];
                dashTargetY = heroY[actorSlot];
                pauseEvents();
                break;
            // Enemy dash to the alternate point of the target hero.
            case 18:
                dashing = true;
                dashSprite.setAnim(0);
                dashSide = 1;
                dashSprite.x = Battle.enemyX[actorSlot];
                dashSprite.y = enemyY[actorSlot];
                dashTargetX = altTargetX[targetSlot];
                dashTargetY = altTargetY[targetSlot];
                pauseEvents();
                break;
            // Enemy dash to another enemy's home position.
            case 19:
                dashing = true;
                dashSprite.setAnim(0);
                dashSide = 1;
                dashSprite.x = Battle.enemyX[actorSlot];
                dashSprite.y = enemyY[actorSlot];
                dashTargetX = Battle.enemyX[targetSlot];
                dashTargetY = enemyY[targetSlot];
                pauseEvents();
                break;
            // Enemy dash from where its sprite stands back to home.
            case 20:
                dashing = true;
                dashSprite.setAnim(0);
                dashSide = 1;
                dashSprite.x = battleUnits[actorSlot].sprite.x;
                dashSprite.y = battleUnits[actorSlot].sprite.y;
                dashTargetX = Battle.enemyX[actorSlot];
                dashTargetY = enemyY[actorSlot];
                pauseEvents();
                break;
            case 21: //移除特效
                // Removes the first effect whose id equals argument 1; if none matches, nothing is
                // removed.
                for (int idx = 0; idx < effects.size(); idx++) {
                    EffectSprite effect = (EffectSprite) effects.elementAt(idx);
                    if (effect.id == eventScript[eventCode][1]) {
                        effect.sprite = null;
                        effects.removeElement(effect);
                        return;
                    }
                }
                return;
            case 22: //敌人被击倒
                // Each flagged enemy leaves: enemyCount falls, its gauge empties, slotState -2
                // starts the fly-off, and events pause until paint sees it reach the edge.
                for (int idx = 0; idx < 3; idx++) {
                    if (defeatedFlags[idx]) {
                        enemyCount--;
                        gauges[3 + idx] = 0;
                        battleUnits[idx].slotState = -2;
                        battleUnits[idx].reset();
                        pauseEvents();
                        battleUnits[idx].sprite.playAnim(4, true, true);
                        fadePhase = 0;
                    }
                }
                break;
            case 23: //武将阵亡
                // Each flagged hero is marked dead (-1), loses its statuses and plays animation 6.
                for (int idx = 0; idx < 3; idx++) {
                    if (defeatedFlags[idx]) {
                        GameCore.heroes[idx].state = -1;
                        GameCore.heroes[idx].resetStatus();
                        GameCore.heroes[idx].setAnim(6, true, true);
                        aliveHeroes--;
                    }
                }
                break;
            // One popup of lastDamages[0] in style argument 1. On the enemy side it goes on the
            // ally target of a targetType 0 skill, else on the hero hit; on the hero side on the
            // hero for hero-aimed skills and items, else on the enemy as slot plus 3.
            case 24: {
                int count = 0;
                byte slot;
                if (actingSide == 1) {
                    if (actionKind == 1 && GameCore.skills.targetType[skillIndex] == 0) {
                        slot = (byte) (targetSlot + 3);
                    } else {
                        slot = targetSlot;
                    }
                } else if (actionKind == 1 && GameCore.skills.targetType[skillIndex] == 2 || actionKind == 2 && GameCore.items.type[skillIndex] == 2) {
                    slot = targetSlot;
                } else {
                    slot = (byte) (targetSlot + 3);
                }
                currentPopup = new DamageNumber(slot, lastDamages[0], eventScript[eventCode][1], (byte) 0, critical);
                popups.addElement(currentPopup);
                popupsActive = true;
                break;
            }
            // From here runEvents waits until the popups have used up their lifetimes.
            case 25:
                popupsDraining = true;
                break;
            case 26: { //多段伤害数字
                int count = 0;
                byte slot;
                // dashSide 0 means a hero acted, so the popups go on the enemy as slot plus 3. The
                // next argument-1 entries are consumed as rows whose argument 1 is each hit's
                // offset.
                if (dashSide == 0) {
                    slot = (byte) (targetSlot + 3);
                } else {
                    slot = targetSlot;
                }
                byte hits = eventScript[eventCode][1];
                popupsActive = true;
                for (int idx = 0; idx < hits; idx++) {
                    eventIndex++;
                    eventCode = readEventCode();
                    currentPopup = new DamageNumber(slot, lastDamages[idx], (byte) 1, eventScript[eventCode][1], false);
                    popups.addElement(currentPopup);
                }
                break;
            }
            // Holds events for argument 1 frames plus one, counted in paintEffects.
            case 28:
                waitFrames = eventScript[eventCode][1];
                waiting = true;
                break;
            // One popup per enemy from perTargetDamages for actions that hit every enemy; any
            // other action puts lastDamages[0] on every standing hero.
            case 29:
                if (actionKind == 1 && GameCore.skills.targetType[skillIndex] == 1 || actionKind == 2 && GameCore.items.type[skillIndex] == 1 || actionKind == 3) {
                    for (byte idx = 0; idx < 3; idx++) {
                        if (battleUnits[idx].slotState >= 0) {
                            currentPopup = new DamageNumber((byte) (idx + 3), perTargetDamages[idx][0], eventScript[eventCode][1], (byte) 0, critical);
                            popups.addElement(currentPopup);
                        }
                    }
                } else {
                    for (byte idx = 0; idx < 3; idx++) {
                        if (GameCore.heroes[idx].state >= 0) {
                            currentPopup = new DamageNumber(idx, lastDamages[0], eventScript[eventCode][1], (byte) 0, critical);
                            popups.addElement(currentPopup);
                        }
                    }
                }
                popupsActive = true;
                break;
            // Multi-hit popups on every target: the next argument-1 entries give per-hit offsets.
            // A hero skill of targetType 1 uses perTargetDamages per enemy; anything else uses
            // lastDamages on each standing hero.
            case 30: {
                byte hits = eventScript[eventCode][1];
                byte[] offsets = new byte[hits];
                for (int idx = 0; idx < hits; idx++) {
                    eventIndex++;
                    eventCode = readEventCode();
                    offsets[idx] = eventScript[eventCode][1];
                }
                if (GameCore.skills.targetType[skillIndex] == 1 && actingSide == 0) {
                    for (byte row = 0; row < 3; row++) {
                        if (battleUnits[row].slotState >= 0) {
                            for (int idx = 0; idx < hits; idx++) {
                                currentPopup = new DamageNumber((byte) (row + 3), perTargetDamages[row][idx], (byte) 1, offsets[idx], false);
                                popups.addElement(currentPopup);
                            }
                        }
                    }
                } else {
                    for (byte row = 0; row < 3; row++) {
                        if (GameCore.heroes[row].state >= 0) {
                            for (int idx = 0; idx < hits; idx++) {
                                currentPopup = new DamageNumber(row, lastDamages[idx], (byte) 1, offsets[idx], false);
                                popups.addElement(currentPopup);
                            }
                        }
                    }
                }
                popupsActive = true;
                break;
            }
            case 31: //武将立绘
                // Loads the portrait images and pauses for the 15-frame sequence in paintEffects;
                // argument 1 picks the hero head and the text line.
                introActive = true;
                introImage = ResourceLoader.loadImage(82);
                introBackdrop = ResourceLoader.loadImage(83);
                introText = ResourceLoader.loadImage(84);
                introPose = eventScript[eventCode][1];
                introFrame = 0;
                pauseEvents();
                break;
            // Beam on hero 0 only.
            case 32:
                beamActive = true;
                beamTargets[0] = 0;
                beamTargets[1] = 100;
                beamTargets[2] = 100;
                break;
            // Beam on every live enemy for a hero skill aimed at all enemies, else on every
            // standing hero.
            case 33:
                beamActive = true;
                if (GameCore.skills.targetType[skillIndex] == 1 && actingSide == 0) {
                    for (byte idx = 0; idx < 3; idx++) {
                        if (battleUnits[idx].slotState >= 0) {
                            beamTargets[idx] = (byte) (idx + 3);
                        } else {
                            beamTargets[idx] = 100;
                        }
                    }
                    break;
                }
                for (byte idx = 0; idx < 3; idx++) {
                    if (GameCore.heroes[idx].state >= 0) {
                        beamTargets[idx] = idx;
                    } else {
                        beamTargets[idx] = 100;
                    }
                }
                break;
            // Boost with arguments 1 and 2 on the target hero for hero-aimed skills, else on the
            // target enemy.
            case 34:
                if (actionKind == 1 && GameCore.skills.targetType[skillIndex] == 2) {
                    GameCore.heroes[targetSlot].applyBoost(eventScript[eventCode][1], eventScript[eventCode][2]);
                    break;
                }
                battleUnits[targetSlot].applyBoost(eventScript[eventCode][1], eventScript[eventCode][2]);
                break;
            // Party-wide boost for party skills, else on every live enemy.
            case 35:
                if (actionKind == 1 && GameCore.skills.targetType[skillIndex] == 3) {
                    for (byte idx = 0; idx < GameCore.heroCount; idx++) {
                        if (GameCore.heroes[idx].state >= 0) {
                            GameCore.heroes[idx].applyBoost(eventScript[eventCode][1], eventScript[eventCode][2]);
                        }
                    }
                    break;
                }
                for (byte idx = 0; idx < 3; idx++) {
                    if (battleUnits[idx].slotState >= 0) {
                        battleUnits[idx].applyBoost(eventScript[eventCode][1], eventScript[eventCode][2]);
                    }
                }
                break;
            // Removes status argument 1 from the target hero for hero-aimed skills and items, else
            // from the target enemy.
            case 36:
                if (actionKind == 1 && GameCore.skills.targetType[skillIndex] == 2 || actionKind == 2 && GameCore.items.type[skillIndex] == 2) {
                    GameCore.heroes[targetSlot].removeStatus(eventScript[eventCode][1]);
                    break;
                }
                battleUnits[targetSlot].removeStatus(eventScript[eventCode][1]);
                break;
            // Removes status argument 1 from the whole party for party skills and items, else from
            // every live enemy.
            case 37:
                if (actionKind == 1 && GameCore.skills.targetType[skillIndex] == 3 || actionKind == 2 && GameCore.items.type[skillIndex] == 3) {
                    for (byte idx = 0; idx < 3; idx++) {
                        if (GameCore.heroes[idx].state >= 0) {
                            GameCore.heroes[idx].removeStatus(eventScript[eventCode][1]);
                        }
                    }
                    break;
                }
                for (byte idx = 0; idx < 3; idx++) {
                    if (battleUnits[idx].slotState >= 0) {
                        battleUnits[idx].removeStatus(eventScript[eventCode][1]);
                    }
                }
                break;
            // Effect at the target hero's home position.
            case 38:
                currentEffect = new EffectSprite(eventCode, eventScript[eventCode][1], eventScript[eventCode][2], eventScript[eventCode][3], eventScript[eventCode][4], heroX[targetSlot], heroY[targetSlot]);
                effects.addElement(currentEffect);
                timerRunning = true;
                effectTimer = eventScript[eventCode][2];
                effectsVisible = true;
                pauseEvents();
                break;
            // Effect at the acting enemy's home position.
            case 39:
                currentEffect = new EffectSprite(eventCode, eventScript[eventCode][1], eventScript[eventCode][2], eventScript[eventCode][3], eventScript[eventCode][4], Battle.enemyX[actorSlot], enemyY[actorSlot]);
                effects.addElement(currentEffect);
                timerRunning = true;
                effectTimer = eventScript[eventCode][2];
                effectsVisible = true;
                pauseEvents();
                break;
            // Effect on each live enemy, shifted right by argument 5.
            case 40:
                for (byte idx = 0; idx < 3; idx++) {
                    if (battleUnits[idx].slotState >= 0) {
                        currentEffect = new EffectSprite((short) (byte) (0 - (idx + 1) * eventCode), eventScript[eventCode][1], eventScript[eventCode][2], eventScript[eventCode][3],
                                eventScript[eventCode][4], Battle.enemyX[idx] + eventScript[eventCode][5], enemyY[idx]);
                        effects.addElement(currentEffect);
                    }
                }
                timerRunning = true;
                if (eventScript[eventCode][2] > effectTimer) {
                    effectTimer = eventScript[eventCode][2];
                }
                effectsVisible = true;
                pauseEvents();
                break;
            case 41: //只显示行动双方
                // Argument 0 hides every unit but the actor and targetSlot + 3 and hides the hero
                // bars; any other value shows everything again.
                if (eventScript[eventCode][1] == 0) {
                    statusVisible = false;
                    for (int idx = 0; idx < 6; idx++) {
                        if (idx != actorSlot && idx != targetSlot + 3) {
                            hiddenUnits[idx] = true;
                        } else {
                            hiddenUnits[idx] = false;
                        }
                    }
                    break;
                }
                statusVisible = true;
                for (int idx = 0; idx < 6; idx++) {
                    hiddenUnits[idx] = false;
                }
                break;
            // Popup of the last drain on the acting unit.
            case 42:
                currentPopup = new DamageNumber(activeSlot, poisonDamage, (byte) 1, (byte) 1, false);
                popups.addElement(currentPopup);
                popupsActive = true;
                break;
            // Weak pose for a target hero in state 1.
            case 43:
                if (GameCore.heroes[targetSlot].state == 1) {
                    GameCore.heroes[targetSlot].weakPose();
                }
                break;
            case 44: //复活
                // Only a dead (-1) hero revives, to state 0, and is counted back into aliveHeroes.
                if (GameCore.heroes[targetSlot].state == -1) {
                    aliveHeroes++;
                    GameCore.heroes[targetSlot].state = 0;
                    GameCore.heroes[targetSlot].revive(0);
                }
                break;
            case 45:
                if (GameCore.heroes[activeSlot].state == 0) {
                    GameCore.heroes[activeSlot].refreshPose();
                }
                break;
            // Argument 1 of 0 adds status argument 2 to the target; 1 adds it to the whole party
            // for party skills, else to every live enemy.
            case 46:
                if (eventScript[eventCode][1] == 0) {
                    if (actionKind == 1 && GameCore.skills.targetType[skillIndex] == 2) {
                        GameCore.heroes[targetSlot].addStatus(eventScript[eventCode][2]);
                        break;
                    }
                    battleUnits[targetSlot].addStatus(eventScript[eventCode][2]);
                    break;
                }
                if (eventScript[eventCode][1] == 1) {
                    if (actionKind == 1 && GameCore.skills.targetType[skillIndex] == 3) {
                        for (byte idx = 0; idx < GameCore.heroCount; idx++) {
                            if (GameCore.heroes[idx].state >= 0) {
                                GameCore.heroes[idx].addStatus(eventScript[eventCode][2]);
                            }
                        }
                        break;
                    }
                    for (byte idx = 0; idx < 3; idx++) {
                        if (battleUnits[idx].slotState >= 0) {
                            battleUnits[idx].addStatus(eventScript[eventCode][2]);
                        }
                    }
                }
                break;
            // Events 47 to 50 set an effect flag and the timer like events 4 to 7 but start no
            // animation; argument 1 goes to effectEndB.
            case 47:
                if (eventScript[eventCode][3] == 0) {
                    effectTargetA = actorSlot;
                } else {
                    effectTargetA = targetSlot;
                }
                effectEndB = eventScript[eventCode][1];
                effectTimer = eventScript[eventCode][2];
                timerRunning = true;
                effectA = true;
                pauseEvents();
                break;
            case 48:
                if (eventScript[eventCode][3] == 0) {
                    effectTargetB = actorSlot;
                } else {
                    effectTargetB = targetSlot;
                }
                effectEndB = eventScript[eventCode][1];
                effectTimer = eventScript[eventCode][2];
                timerRunning = true;
                effectB = true;
                pauseEvents();
                break;
            case 49:
                if (actingSide == 0) {
                    effectTargetC = actorSlot;
                } else if (actingSide == 1) {
                    effectTargetC = targetSlot;
                }
                effectEndB = eventScript[eventCode][1];
                effectTimer = eventScript[eventCode][2];
                timerRunning = true;
                effectC = true;
                pauseEvents();
                break;
            case 50:
                if (actingSide == 0) {
                    effectTargetD = targetSlot;
                } else if (actingSide == 1) {
                    effectTargetD = actorSlot;
                }
                effectEndB = eventScript[eventCode][1];
                effectTimer = eventScript[eventCode][2];
                timerRunning = true;
                effectD = true;
                pauseEvents();
                break;
            default:
                break;
        }
    }

    /**
     * 读取当前事件编号，负数表示127以上的编号，脚本结束时返回-128
     */
    static short readEventCode() {
        if (currentScript.length <= eventIndex) {
            return -128;
        }
        if (currentScript[eventIndex] >= 0) {
            return (short) currentScript[eventIndex];
        }
        // Example: the byte -2 reads as 127 + 2 = 129.
        return (short) (127 - currentScript[eventIndex]);
    }

    /**
     * Flash alternates black and red frames and blackout is plain black; otherwise it draws the
     * background, the header strip with the formation name and the gauge bar with every icon.
     */
    static void paintBackground(Graphics g) {
        if (flashFrames > 0) {
            if (flashFrames % 2 == 0) {
                g.setColor(0);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
            } else {
                g.setColor(0xff0000);
                g.setClip(0, 0, 240, 320);
                g.fillRect(0, 0, 240, 320);
            }
            flashFrames--;
        } else if (blackFrames > 0) {
            g.setColor(0);
            g.setClip(0, 0, 240, 320);
            g.fillRect(0, 0, 240, 320);
            blackFrames--;
        } else {
            g.setClip(0, 0, 240, 320);
            g.drawImage(backgroundImage, 0, 0, 0);
            g.setColor(0x8D9489);
            g.fillRect(0, 11, 240, 24);
            g.setColor(0);
            g.fillRect(0, 14, 240, 18);
            g.setColor(0xffffff);
            g.fillRect(0, 15, 240, 16);
            g.setClip(0, 15, 240, 16);
            g.drawImage(BaseScreen.headerImage, 120, 23, Graphics.VCENTER | Graphics.HCENTER);
            g.setClip(0, 0, 240, 320);
            g.setColor(0xff0000);
            g.drawLine(220, 15, 220, 31);
            if (GameCore.formation.current >= 0) {
                g.setColor(0);
                g.drawString(Formation.names[GameCore.formation.current], 120, 15, Graphics.TOP | Graphics.HCENTER);
            }
            cursorFrame++;
            if (cursorFrame >= 6) {
                cursorFrame = 0;
            }
            // Turns menuCursor into a unit slot the way slotOrder does, by swapping 0 and 1.
            byte flipCursor = Battle.menuCursor;
            if (Battle.menuCursor == 1) {
                flipCursor = 0;
            } else if (Battle.menuCursor == 0) {
                flipCursor = 1;
            }
            // Enemy icons ride their gauges on the lower row; special modes use an icon of their
            // own, otherwise the selected enemy, or every enemy in the all-enemies confirm, jumps.
            for (int idx2 = 0; idx2 < 3; idx2++) {
                if (battleUnits[idx2].slotState >= 0) {
                    g.setClip(gauges[3 + idx2], 20, 19, 23);
                    if (battleMode == 1) {
                        g.drawImage(battleIcons[6], gauges[3 + idx2], 33, Graphics.VCENTER | Graphics.LEFT);
                    } else if (battleMode == 3) {
                        g.drawImage(battleIcons[5], gauges[3 + idx2], 33, Graphics.VCENTER | Graphics.LEFT);
                    } else if (battleMode == 8) {
                        g.drawImage(battleIcons[4], gauges[3 + idx2], 33, Graphics.VCENTER | Graphics.LEFT);
                    } else if (battlePhase == 1 && battleSubPhase == 8 || battlePhase == 1 && battleSubPhase == 1 && idx2 == flipCursor) {
                        if (cursorFrame < 3) {
                            g.drawImage(battleIcons[3], gauges[3 + idx2] - 20, 33, Graphics.VCENTER | Graphics.LEFT);
                        } else {
                            g.drawImage(battleIcons[3], gauges[3 + idx2], 33, Graphics.VCENTER | Graphics.LEFT);
                        }
                    } else {
                        g.drawImage(battleIcons[3], gauges[3 + idx2], 33, Graphics.VCENTER | Graphics.LEFT);
                    }
                    g.setClip(0, 0, 240, 320);
                }
            }
            // Hero icons are drawn from 2 down to 0, so hero 0's icon lies on top where they
            // overlap.
            for (int idx2 = 2; idx2 >= 0; idx2--) {
                if (GameCore.heroes[idx2].state >= 0) {
                    g.drawImage(battleIcons[idx2], gauges[idx2], 13, Graphics.VCENTER | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the units, then the menu of the current sub-phase; bobOffset alternates each call.
     */
    static void paintMenu(Graphics g) {
        paintUnits(g);
        bobOffset++;
        bobOffset %= 2;
        switch (battleSubPhase) {
            case 1:
                paintTargetMenu(g);
                break;
            case 2:
            case 10:
                paintHeroTargetMenu(g);
                break;
            case 3:
                paintCommandMenu(g);
                if (GameCore.messageOpen) {
                    GameCore.drawMessage(g);
                }
                break;
            case 4:
            case 5:
            case 11:
                paintHeroStatus(g, activeSlot);
                GameCore.screen.paint(g);
                break;
            case 7:
                paintSmsMenu(g);
                break;
            case 8:
                paintAllEnemies(g);
                break;
            case 9:
                paintAllHeroes(g);
                break;
            default:
                break;
        }
    }

    /**
     * Fixed-point width out of 40: (40 << 24) / max * hp >> 24. For max 200 and hp 100 this is
     * 3355443 * 100 >> 24 = 19, since the division rounds down, which is why full HP is set to 40
     * directly.
     */
    static void drawHpBar(Graphics g, byte slot) {
        int width = (40 << 24) / maxHpArray[slot] * battleUnits[slot].stats.hp >> 24;
        if (battleUnits[slot].stats.hp == maxHpArray[slot]) {
            width = 40;
        }
        if (width <= 0) {
            width = 0;
        }
        g.setColor(0);
        g.drawRect(Battle.enemyX[slot] - 20, enemyY[slot], 41, 4);
        g.setColor(0xff0000);
        g.fillRect(Battle.enemyX[slot] - 20 + 1, enemyY[slot] + 1, width, 3);
    }

    /**
     * Action view of phase 2: units, timer, dash runs, finished effect animations, portrait,
     * effects, beams, popups, waits and hero bars, in that order.
     */
    static void paintEffects(Graphics g) {
        paintUnits(g);
        tickTimer();
        // First run: at its third frame the actor is hidden; when dashSprite is done, the actor is
        // moved to the end point and the return run starts.
        if (dashing) {
            dashSprite.draw(g);
            dashSprite.update();
            dashTick++;
            if (dashTick == 3) {
                if (dashSide == 0) {
                    hiddenUnits[actorSlot] = true;
                } else {
                    hiddenUnits[actorSlot + 3] = true;
                }
            }
            if (dashSprite.isDone()) {
                dashing = false;
                dashReturning = true;
                dashSprite.x = dashTargetX;
                dashSprite.y = dashTargetY;
                if (dashSide == 0) {
                    GameCore.heroes[actorSlot].setAnim(0, true, true);
                    GameCore.heroes[actorSlot].sprite.x = dashTargetX;
                    GameCore.heroes[actorSlot].sprite.y = dashTargetY;
                } else {
                    battleUnits[actorSlot].sprite.playAnim(0, true, true);
                    battleUnits[actorSlot].sprite.x = dashTargetX;
                    battleUnits[actorSlot].sprite.y = dashTargetY;
                }
                dashTick = 0;
            }
        }
        // Second run shows the actor again at its third frame and resumes events when done.
        if (dashReturning) {
            dashSprite.draw(g);
            dashSprite.update();
            dashTick++;
            if (dashTick == 3) {
                if (dashSide == 0) {
                    hiddenUnits[actorSlot] = false;
                } else {
                    hiddenUnits[actorSlot + 3] = false;
                }
            }
            if (dashSprite.isDone()) {
                resumeEvents();
                dashReturning = false;
                dashTick = 0;
            }
        }
        // Effect flags only put animations back; resuming events is left to tickTimer.
        if (effectA && GameCore.heroes[effectTargetA].sprite.isDone()) {
            effectA = false;
            if (effectEnd != 0 && effectEnd == 1) {
                GameCore.heroes[effectTargetA].setAnim(0, true, true);
            }
        }
        if (effectC && GameCore.heroes[effectTargetC].sprite.isDone()) {
            effectC = false;
            if (effectEnd == 1) {
                for (int idx = 0; idx < GameCore.heroCount; idx++) {
                    if (GameCore.heroes[idx].state >= 0) {
                        GameCore.heroes[idx].setAnim(0, true, true);
                    }
                }
            } else if (effectEnd == 2) {
                for (int idx = 0; idx < GameCore.heroCount; idx++) {
                    if (GameCore.heroes[idx].state >= 0) {
                        GameCore.heroes[idx].stateFlag = false;
                    }
                }
            }
        }
        if (effectB && battleUnits[effectTargetB].sprite.isDone()) {
            effectB = false;
            if (effectEnd == 1) {
                for (int idx = 0; idx < 3; idx++) {
                    if (battleUnits[idx].slotState >= 0) {
                        battleUnits[idx].sprite.playAnim(0, true, true);
                    }
                }
            }
        }
        if (effectD && battleUnits[0].sprite.isDone()) {
            effectD = false;
            if (effectEnd != 0 && effectEnd == 1) {
                for (int idx = 0; idx < 3; idx++) {
                    if (battleUnits[idx].slotState >= 0) {
                        battleUnits[idx].sprite.playAnim(0, true, true);
                    }
                }
            }
        }
        // Frames 0-4 slide in by introStartXs and introXs, frame 3 adds the banner, frames 4 on
        // move it down 20 pixels per step, frames 7-9 reveal the text 34 pixels wider each, 10-12
        // show it whole at 138, and at 15 the sequence ends and events resume.
        if (introActive) {
            if (introFrame < 5) {
                g.setClip(introStartXs[introFrame] - 30, 90, 160, 96);
                heroHeads[introPose].drawAt(g, introStartXs[introFrame], 214, false, false);
                g.setClip(0, 0, 240, 320);
                g.drawImage(introBackdrop, introXs[introFrame], 174, Graphics.TOP | Graphics.LEFT);
                if (introFrame == 3) {
                    g.setClip(0, 162, 240, 20);
                    g.drawImage(introImage, 175, 182, Graphics.BOTTOM | Graphics.LEFT);
                    g.setClip(0, 0, 240, 320);
                }
            } else {
                g.setClip(5, 90, 160, 96);
                heroHeads[introPose].drawAt(g, 5, 214, false, false);
                g.setClip(0, 0, 240, 320);
                g.drawImage(introBackdrop, -2, 174, Graphics.TOP | Graphics.LEFT);
            }
            if (introFrame > 3) {
                g.setClip(0, 162, 240, 20);
                g.drawImage(introImage, 0, 182 + 20 * (introFrame % 3), Graphics.BOTTOM | Graphics.LEFT);
                g.setClip(0, 0, 240, 320);
            }
            if (introFrame > 6) {
                if (introFrame < 10) {
                    g.setClip(105, 134, (introFrame - 6) * 34, 37);
                    g.drawImage(introText, 105, introYs[introPose], Graphics.BOTTOM | Graphics.LEFT);
                } else if (introFrame < 13) {
                    g.setClip(105, 134, 138, 37);
                    g.drawImage(introText, 105, introYs[introPose], Graphics.BOTTOM | Graphics.LEFT);
                }
                g.setClip(0, 0, 240, 320);
            }
            introFrame++;
            if (introFrame >= 15) {
                introActive = false; //立绘结束
                introFrame = 0;
                resumeEvents();
            }
        }
        if (effectsVisible) {
            for (int idx = 0; idx < effects.size(); idx++) {
                ((EffectSprite) effects.elementAt(idx)).draw(g);
            }
        }
        // Three nested rectangles 22, 18 and 14 wide rise from each target; heights 0, 100 and 200
        // are drawn, and 300 ends the beam.
        if (beamActive) {
            for (int idx = 0; idx < 3; idx++) {
                if (beamTargets[idx] < 100) {
                    if (beamTargets[idx] < 3) {
                        beamX = heroX[beamTargets[idx]];
                        beamY = heroY[beamTargets[idx]];
                    } else {
                        beamX = Battle.enemyX[beamTargets[idx] - 3];
                        beamY = enemyY[beamTargets[idx] - 3];
                    }
                    g.setColor(0x00C0FF);
                    g.fillRect(beamX - 11, beamY - beamHeight, 22, beamHeight);
                    g.setColor(0x80E9FF);
                    g.fillRect(beamX - 9, beamY - beamHeight, 18, beamHeight);
                    g.setColor(0xF3FDFF);
                    g.fillRect(beamX - 7, beamY - beamHeight, 14, beamHeight);
                }
            }
            beamHeight += 100;
            if (beamHeight >= 240) {
                beamActive = false;
                beamHeight = 0;
            }
        }
        // Popups draw in order; one waits while the previous popup on the same unit still has
        // delay, and one landing on the same drawY pushes the previous up 10. popupLag follows the
        // longest lifetime, falls by one per drawn popup per frame, and at 0 ends draining.
        if (popupsActive) {
            DamageNumber previous = null;
            for (int idx = 0; idx < popups.size(); idx++) {
                DamageNumber current = (DamageNumber) popups.elementAt(idx);
                if (previous == null) {
                    if (current.lifetime > popupLag) {
                        popupLag = current.lifetime;
                    }
                    current.draw(g);
                    popupLag--;
                    if (popupLag <= 0) {
                        popupsDraining = false;
                    }
                } else if (previous.delay > 0 && previous.slot == current.slot) {
                    previous.delay--;
                } else {
                    if (current.lifetime > popupLag) {
                        popupLag = current.lifetime;
                    }
                    if (previous.drawY == current.drawY) {
                        previous.setDrawY(current.drawY - 10);
                    }
                    current.draw(g);
                    popupLag--;
                    if (popupLag <= 0) {
                        popupsDraining = false;
                    }
                }
                previous = current;
            }
            previous = null;
        }
        // While draining, each later popup waits for the previous one's delay whatever its unit,
        // and an empty list ends draining.
        if (popupsDraining) {
            DamageNumber previous = null;
            for (int idx = 0; idx < popups.size(); idx++) {
                DamageNumber current = (DamageNumber) popups.elementAt(idx);
                if (previous == null) {
                    if (current.lifetime > popupLag) {
                        popupLag = current.lifetime;
                    }
                    current.draw(g);
                    popupLag--;
                    if (popupLag <= 0) {
                        popupsDraining = false;
                    }
                } else {
                    if (previous.delay <= 0) {
                        if (current.lifetime > popupLag) {
                            popupLag = current.lifetime;
                        }
                        current.draw(g);
                        popupLag--;
                        if (popupLag <= 0) {
                            popupsDraining = false;
                        }
                    }
                    previous.delay--;
                }
                previous = current;
            }
            if (popups.size() <= 0) {
                popupsDraining = false;
            }
            previous = null;
        }
        // A wait of n frames clears on the following call: waitFrames 2 is read as 2, 1 and then
        // 0.
        if (waiting) {
            if (waitFrames <= 0) {
                waiting = false;
            }
            waitFrames--;
        }
        if (statusVisible) {
            paintHeroBars(g);
        }
    }

    /**
     * 下方武将HP/MP条
     */
    static void paintHeroBars(Graphics g) {
        // Plates repeat every 88 pixels, bars every 80.
        for (int idx = 0; idx < GameCore.heroCount; idx++) {
            g.drawImage(heroPlates[idx], (heroSpacing + 8) * idx, 300, Graphics.BOTTOM | Graphics.LEFT);
        }
        g.drawImage(bottomBarImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        for (int idx = 0; idx < GameCore.heroCount; idx++) {
            // HP width out of 2 * hpBarScale = 48 in fixed point: (24 << 25) / maxHp * hp >> 24.
            // Full HP is set to 48 directly since rounding down can leave it one short, an empty
            // bar still shows 1 pixel, and the clip reveals only that width of the fill image.
            int hpWidth = (hpBarScale << 25) / GameCore.heroes[idx].maxHp * GameCore.heroes[idx].points[0] >> 24;
            if (GameCore.heroes[idx].maxHp == GameCore.heroes[idx].points[0]) {
                hpWidth = hpBarScale << 1;
            }
            if (hpWidth <= 0) {
                hpWidth = 1;
            }
            g.setClip(heroSpacing * idx + barOriginX, 313 - heroBarY, hpWidth, 5);
            g.drawImage(hpBarFill, heroSpacing * idx + barOriginX, 318 - heroBarY, Graphics.BOTTOM | Graphics.LEFT);
            // MP works the same way out of 74; maxMp must not be 0, or the integer division
            // throws.
            int mpWidth = (barMaxWidth << 25) / GameCore.heroes[idx].maxMp * GameCore.heroes[idx].points[1] >> 24;
            if (GameCore.heroes[idx].maxMp == GameCore.heroes[idx].points[1]) {
                mpWidth = barMaxWidth << 1;
            }
            if (mpWidth <= 0) {
                mpWidth = 1;
            }
            g.setClip(heroSpacing * idx + barOriginX, 313, mpWidth, 5);
            g.drawImage(mpBarFill, heroSpacing * idx + barOriginX, 318, Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * 事件计时，结束后继续播放事件
     */
    static void tickTimer() {
        // Counts effectTimer down and resumes events once it reaches 0, but not while popups are
        // draining.
        if (timerRunning) {
            effectTimer--;
            if (effectTimer <= 0 && !popupsDraining) {
                resumeEvents();
                timerRunning = false;
            }
        }
    }

    static void paintVictory(Graphics g) {
        BaseScreen.drawPanel(g, 48, 59, 143, 174);
        if (resultPage == 1) {
            GameCore.drawText(g, resultBuffer.toString(), 58, 90, 0, 0xffffff, 0, 123);
        } else {
            GameCore.drawText(g, levelUpBuffer.toString(), 58, 90, 0, 0xffffff, 0, 123);
        }
        GameCore.drawLabel(g, "\u6218\u6597\u80dc\u5229", 120, 65, Graphics.TOP | Graphics.HCENTER, 0xffffff, 0);
    }

    static void paintTargetMenu(Graphics g) {
        g.drawImage(cursorImage, enemyCursorX[menuCursor], enemyCursorY[menuCursor] + bobOffset, Graphics.VCENTER | Graphics.LEFT);
        paintTargetInfo(g, slotOrder[menuCursor]);
    }

    /**
     * Bottom panel for an enemy target: special modes draw headIcon where others draw the enemy
     * panel, and a row above 2 shows the all-enemies label without a bar. Width is out of 74: max
     * 300 and hp 150 give 36, not 37, so full HP is set to 74 directly.
     */
    static void paintTargetInfo(Graphics g, byte row) {
        g.drawImage(bottomBarImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        if (battleMode != 1 && battleMode != 3 && battleMode != 8) {
            g.drawImage(enemyPanelImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            headIcon.drawFrame(g, 150, 320, 0, false, false);
        }
        if (row > 2) {
            GameCore.drawName(g, "\u5168\u90e8");
        } else {
            GameCore.drawName(g, battleUnits[row].stats.name);
            int hpWidth = (barMaxWidth << 25) / maxHpArray[row] * battleUnits[row].stats.hp >> 24;
            if (battleUnits[row].stats.hp == maxHpArray[row]) {
                hpWidth = barMaxWidth << 1;
            }
            if (hpWidth <= 0) {
                hpWidth = 0;
            }
            g.setClip(157, 304, hpWidth, 7);
            g.drawImage(hpBarImages[0], 157, 310, Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);
            g.drawImage(hpBarImages[1], 155, 312, Graphics.BOTTOM | Graphics.LEFT);
            GameCore.drawNumber(g, battleUnits[row].stats.hp, 200, 309);
        }
    }

    /**
     * Transform 2 is Sprite.TRANS_MIRROR, so the arrow faces the other way for heroes; the
     * position maps to a hero through slotOrder.
     */
    static void paintHeroTargetMenu(Graphics g) {
        g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 2, heroCursorX[menuCursor], heroCursorY[menuCursor] + bobOffset, Graphics.VCENTER | Graphics.LEFT);
        GameCore.drawName(g, GameCore.heroNames[slotOrder[menuCursor]]);
        paintHeroStatus(g, slotOrder[menuCursor]);
    }

    /**
     * Draws only while pendingTarget is 0 or above and panelSlot is below 3; HP and MP widths are
     * out of 74 and at least 1 pixel.
     */
    static void paintHeroStatus(Graphics g, byte row) {
        g.setClip(0, 0, 240, 320);
        g.drawImage(bottomBarImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT);
        if (pendingTarget >= 0 && panelSlot < 3) {
            heroHeads[row].drawAt(g, 0, 320, false, false);
            g.drawImage(heroFaces[row], 150, 317, Graphics.BOTTOM | Graphics.RIGHT);
            int hpWidth = (barMaxWidth << 25) / GameCore.heroes[row].maxHp * GameCore.heroes[row].points[0] >> 24;
            if (GameCore.heroes[row].maxHp == GameCore.heroes[row].points[0]) {
                hpWidth = barMaxWidth << 1;
            }
            if (hpWidth <= 0) {
                hpWidth = 1;
            }
            g.setClip(157, 295, hpWidth, 6);
            g.drawImage(hpBarImages[0], 157, 301, Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);
            g.drawImage(hpBarImages[1], 155, 303, Graphics.BOTTOM | Graphics.LEFT);
            GameCore.drawNumber(g, GameCore.heroes[row].points[0], 202, 300);
            int mpWidth = (barMaxWidth << 25) / GameCore.heroes[row].maxMp * GameCore.heroes[row].points[1] >> 24;
            if (GameCore.heroes[row].maxMp == GameCore.heroes[row].points[1]) {
                mpWidth = barMaxWidth << 1;
            }
            if (mpWidth <= 0) {
                mpWidth = 1;
            }
            g.setClip(157, 311, mpWidth, 6);
            g.drawImage(mpBarImages[0], 157, 317, Graphics.BOTTOM | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);
            g.drawImage(mpBarImages[1], 155, 319, Graphics.BOTTOM | Graphics.LEFT);
            GameCore.drawNumber(g, GameCore.heroes[row].points[1], 202, 316);
        }
    }

    /**
     * Arrows at each hero's position: position 1 is hero 0 through slotOrder and is always drawn,
     * while positions 0 and 2 appear with the second and third heroes.
     */
    static void paintAllHeroes(Graphics g) {
        g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 2, heroCursorX[1], heroCursorY[1] + bobOffset, Graphics.VCENTER | Graphics.LEFT);
        if (GameCore.heroCount > 1) {
            g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 2, heroCursorX[0], heroCursorY[0] + bobOffset, Graphics.VCENTER | Graphics.LEFT);
        }
        if (GameCore.heroCount > 2) {
            g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 2, heroCursorX[2], heroCursorY[2] + bobOffset, Graphics.VCENTER | Graphics.LEFT);
        }
        paintHeroBars(g);
    }

    /**
     * HP bars over every live enemy and an arrow at each one's position, unit 0 at position 1 and
     * unit 1 at position 0 per slotOrder; row 3 selects the all-enemies label.
     */
    static void paintAllEnemies(Graphics g) {
        for (byte idx = 0; idx < 3; idx++) {
            if (battleUnits[idx].slotState >= 0) {
                drawHpBar(g, idx);
            }
        }
        if (battleUnits[0].slotState >= 0) {
            g.drawImage(cursorImage, enemyCursorX[1], Battle.enemyCursorY[1] + bobOffset, Graphics.VCENTER | Graphics.LEFT);
        }
        if (battleUnits[1].slotState >= 0) {
            g.drawImage(cursorImage, enemyCursorX[0], Battle.enemyCursorY[0] + bobOffset, Graphics.VCENTER | Graphics.LEFT);
        }
        if (battleUnits[2].slotState >= 0) {
            g.drawImage(cursorImage, enemyCursorX[2], Battle.enemyCursorY[2] + bobOffset, Graphics.VCENTER | Graphics.LEFT);
        }
        paintTargetInfo(g, (byte) 3);
    }

    /**
     * Fills the screen and shows the text for the SMS page state held in menuCursor, with confirm
     * and cancel labels in the corners.
     */
    static void paintSmsMenu(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0xF7E8C9);
        g.fillRect(0, 0, 240, 320);
        if (menuCursor == 0) {
            GameCore.drawText(g, "\u53d1\u77ed\u4fe1,\u8ba9\u654c\u4eba\u5168\u706d", 2, 2, 0, 0xE1BE77, 0x381001, 240);
        } else if (menuCursor == 1) {
            GameCore.drawText(g, "\u8d2d\u4e70\u6210\u529f!\u8bf7\u53ca\u65f6\u4fdd\u5b58\u6e38\u620f!", 2, 2, 0, 0xE1BE77, 0x381001, 240);
        } else if (menuCursor == 2) {
            GameCore.drawText(g, "\u8d2d\u4e70\u5931\u8d25!\u662f\u5426\u91cd\u8bd5?", 2, 2, 0, 0xE1BE77, 0x381001, 240);
        }
        g.setClip(0, 0, 240, 320);
        GameCore.drawLabel(g, "\u786e\u8ba4", 0, 320, Graphics.BOTTOM | Graphics.LEFT, 0xE1BE77, 0x381001);
        GameCore.drawLabel(g, "\u53d6\u6d88", 240, 320, Graphics.BOTTOM | Graphics.RIGHT, 0xE1BE77, 0x381001);
    }

    /**
     * Draws back to front in slot order 1, 0, 2, which follows their rising y. The side not acting
     * is drawn first so the acting side stays on top; during hero turns enemy 2 is drawn again
     * over the heroes when targetSlot is 0, and its animation advances only in that later block.
     */
    static void paintUnits(Graphics g) {
        if (actingSide != 1) {
            if (battleUnits[1].slotState >= 0) {
                if (!hiddenUnits[4]) {
                    battleUnits[1].paint(g);
                }
                battleUnits[1].updateAnim();
            }
            if (battleUnits[0].slotState >= 0) {
                if (!hiddenUnits[3]) {
                    battleUnits[0].paint(g);
                }
                battleUnits[0].updateAnim();
            }
            if (battleUnits[2].slotState >= 0 && !hiddenUnits[5]) {
                battleUnits[2].paint(g);
            }
        }
        if (GameCore.heroCount > 1) {
            if (!hiddenUnits[1]) {
                GameCore.heroes[1].paint(g);
            }
            GameCore.heroes[1].updateAnim();
        }
        if (!hiddenUnits[0]) {
            GameCore.heroes[0].paint(g);
        }
        GameCore.heroes[0].updateAnim();
        if (GameCore.heroCount > 2) {
            if (!hiddenUnits[2]) {
                GameCore.heroes[2].paint(g);
            }
            GameCore.heroes[2].updateAnim();
        }
        if (actingSide == 1) {
            if (battleUnits[1].slotState >= 0) {
                if (!hiddenUnits[4]) {
                    battleUnits[1].paint(g);
                }
                battleUnits[1].updateAnim();
            }
            if (battleUnits[0].slotState >= 0) {
                if (!hiddenUnits[3]) {
                    battleUnits[0].paint(g);
                }
                battleUnits[0].updateAnim();
            }
            if (battleUnits[2].slotState >= 0) {
                if (!hiddenUnits[5]) {
                    battleUnits[2].paint(g);
                }
                battleUnits[2].updateAnim();
            }
        } else if (battleUnits[2].slotState >= 0) {
            if (!hiddenUnits[5] && targetSlot == 0) {
                battleUnits[2].paint(g);
            }
            battleUnits[2].updateAnim();
        }
    }

    /**
     * Draws the cross and moves the highlight to the cursor's place: -20 is 40 left, 20 is 45
     * right, -5 is 40 up, 5 is 42 down and -10 is 80 up.
     */
    static void paintCommandMenu(Graphics g) {
        commandSprite.drawFrame(g, 120, 172, 0, false, false);
        int x = 120;
        int y = 190;
        switch (menuCursor) {
            case -20:
                x -= 40;
                break;
            case -10:
                y -= 80;
                blinkCounter++;
                if (blinkCounter >= 3) {
                    blinkCounter = 0;
                }
                break;
            case -5:
                y -= 40;
                break;
            case 5:
                y += 42;
                break;
            case 20:
                x += 45;
                break;
            default:
                break;
        }
        commandSprite.drawAt(g, x, y, false, false);
        commandSprite.update();
        paintHeroStatus(g, activeSlot);
    }

    /**
     * enemies holds three unitDefs ids; entry 0 must be valid and a negative entry leaves its slot
     * empty. The whole setup runs inside a try that prints any exception.
     */
    static void startBattle(byte[] enemies, byte bgIndex, byte mode) {
        try {
            effects.removeAllElements();
            popups.removeAllElements();
            escaped = false;
            GameCore.nextScreen = 2;
            battlePhase = 4;
            // The tutorial starts on its text pages, other modes straight on the gauges.
            if (mode == 1) { //引导战斗先显示说明
                battlePhase = 5;
            }
            dashSprite = ResourceLoader.loadSprite("skillB", "/skillB.png");
            actionQueued = false;
            Battle.battleMode = mode;
            GameCore.battleKind = mode;
            enemyCount = 1;
            expGained = 0;
            moneyGained = 0;
            allGaugesFull = false;
            currentSlot = 0;
            // Gauges start at -19 to 19, so turn order differs between battles.
            for (int idx = 0; idx < 6; idx++) {
                gauges[idx] = (short) randomSignedByte((byte) 20);
            }
            // -1 marks empty drop entries, which buildResults skips.
            for (int idx = 0; idx < dropItems.length; idx++) {
                dropItems[idx] = -1;
            }
            for (int idx = 0; idx < dropMaterials.length; idx++) {
                dropMaterials[idx] = -1;
            }
            for (int idx = 0; idx < dropTasks.length; idx++) {
                dropTasks[idx] = -1;
            }
            for (int idx = 0; idx < 3; idx++) {
                GameCore.heroes[idx].resetStatus();
            }
            battleUnits[0] = new BattleUnit();
            battleUnits[0].reset();
            battleUnits[0].stats = new UnitStats();
            battleUnits[0].stats.load(GameCore.unitDefs[enemies[0]]);
            battleUnits[0].unitId = enemies[0];
            maxHpArray[0] = GameCore.unitDefs[enemies[0]].maxHp;
            battleUnits[0].slotState = 0;
            expGained += battleUnits[0].stats.exp;
            moneyGained += battleUnits[0].stats.money;
            // One roll of 1-100 for enemy 0; each drop row falls when the roll is at most its
            // rate, so a rate of 30 drops on rolls 1-30.
            int dropRoll = randomPercentOne();
            dropItemCount = 0;
            dropMaterialCount = 0;
            dropTaskCount = 0;
            for (byte row = 0; row < battleUnits[0].stats.equipRates.length; row++) {
                if (dropRoll <= battleUnits[0].stats.equipRates[row]) {
                    dropItems[dropItemCount] = battleUnits[0].stats.equipIds[row];
                    dropItemCount++;
                }
            }
            for (byte row = 0; row < battleUnits[0].stats.itemRates.length; row++) {
                if (dropRoll <= battleUnits[0].stats.itemRates[row]) {
                    dropMaterials[dropMaterialCount] = battleUnits[0].stats.itemIds[row];
                    dropMaterialCount++;
                }
            }
            for (byte row = 0; row < battleUnits[0].stats.taskRates.length; row++) {
                if (dropRoll <= battleUnits[0].stats.taskRates[row]) {
                    dropTasks[dropTaskCount] = battleUnits[0].stats.taskIds[row];
                    dropTaskCount++;
                }
            }
            battleUnits[1] = new BattleUnit();
            battleUnits[1].reset();
            if (enemies[1] >= 0) {
                battleUnits[1].reset();
                battleUnits[1].stats = new UnitStats();
                battleUnits[1].stats.load(GameCore.unitDefs[enemies[1]]);
                battleUnits[1].unitId = enemies[1];
                maxHpArray[1] = GameCore.unitDefs[enemies[1]].maxHp;
                enemyCount++;
                battleUnits[1].slotState = 0;
                expGained += battleUnits[1].stats.exp;
                moneyGained += battleUnits[1].stats.money;
                // Enemy 1 takes a new roll shifted by 40 and wrapped into 0-99; enemy 2 below
                // shifts by 70.
                int roll = (randomPercentOne() + 40) % 100;
                for (byte row = 0; row < battleUnits[1].stats.equipRates.length; row++) {
                    if (roll <= battleUnits[1].stats.equipRates[row]) {
                        dropItems[dropItemCount] = battleUnits[1].stats.equipIds[row];
                        dropItemCount++;
                    }
                }
                for (byte row = 0; row < battleUnits[1].stats.itemRates.length; row++) {
                    if (roll <= battleUnits[1].stats.itemRates[row]) {
                        dropMaterials[dropMaterialCount] = battleUnits[1].stats.itemIds[row];
                        dropMaterialCount++;
                    }
                }
                for (byte row = 0; row < battleUnits[1].stats.taskRates.length; row++) {
                    if (roll <= battleUnits[1].stats.taskRates[row]) {
                        dropTasks[dropTaskCount] = battleUnits[1].stats.taskIds[row];
                        dropTaskCount++;
                    }
                }
            } else {
                battleUnits[1].slotState = -1;
            }
            battleUnits[2] = new BattleUnit();
            battleUnits[2].reset();
            if (enemies[2] >= 0) {
                battleUnits[2].stats = new UnitStats();
                battleUnits[2].stats.load(GameCore.unitDefs[enemies[2]]);
                battleUnits[2].unitId = enemies[2];
                maxHpArray[2] = GameCore.unitDefs[enemies[2]].maxHp;
                enemyCount++;
                battleUnits[2].slotState = 0;
                expGained += battleUnits[2].stats.exp;
                moneyGained += battleUnits[2].stats.money;
                int roll = (randomPercentOne() + 70) % 100;
                for (byte row = 0; row < battleUnits[2].stats.equipRates.length; row++) {
                    if (roll <= battleUnits[2].stats.equipRates[row]) {
                        dropItems[dropItemCount] = battleUnits[2].stats.equipIds[row];
                        dropItemCount++;
                    }
                }
                for (byte row = 0; row < battleUnits[2].stats.itemRates.length; row++) {
                    if (roll <= battleUnits[2].stats.itemRates[row]) {
                        dropMaterials[dropMaterialCount] = battleUnits[2].stats.itemIds[row];
                        dropMaterialCount++;
                    }
                }
                for (byte row = 0; row < battleUnits[2].stats.taskRates.length; row++) {
                    if (roll <= battleUnits[2].stats.taskRates[row]) {
                        dropTasks[dropTaskCount] = battleUnits[2].stats.taskIds[row];
                        dropTaskCount++;
                    }
                }
            } else {
                battleUnits[2].slotState = -1;
            }
            // Difficulty 1 doubles the experience.
            if (GameCore.difficulty == 1) {
                expGained <<= 1;
            }
            // The tutorial enemy gets 99999 HP against a bar max of 9999.
            if (mode == 1) {
                battleUnits[0].stats.hp = 99999;
                maxHpArray[0] = 9999;
            }
            // Every hero starts standing; heroes past heroCount are set to -3, which the menus and
            // pickAliveHero skip.
            GameCore.heroes[0].state = 0;
            GameCore.heroes[1].state = 0;
            GameCore.heroes[2].state = 0;
            if (GameCore.heroes[0].sprite == null) {
                GameCore.heroes[0].initSprite((byte) 0, (byte) 0);
            }
            GameCore.heroes[0].sprite.x = heroX[0];
            GameCore.heroes[0].sprite.y = heroY[0];
            GameCore.heroes[0].setAnim(0, false, false);
            if (GameCore.heroCount > 1) {
                if (GameCore.heroes[1].sprite == null) {
                    GameCore.heroes[1].initSprite((byte) 0, (byte) 1);
                }
                GameCore.heroes[1].sprite.x = heroX[1];
                GameCore.heroes[1].sprite.y = heroY[1];
                GameCore.heroes[1].setAnim(0, false, false);
            } else {
                GameCore.heroes[1].state = -3;
            }
            if (GameCore.heroCount > 2) {
                if (GameCore.heroes[2].sprite == null) {
                    GameCore.heroes[2].initSprite((byte) 0, (byte) 2);
                }
                GameCore.heroes[2].sprite.x = heroX[2];
                GameCore.heroes[2].sprite.y = heroY[2];
                GameCore.heroes[2].setAnim(0, false, false);
            } else {
                GameCore.heroes[2].state = -3;
            }
            aliveHeroes = GameCore.heroCount;
            battleUnits[0].place((byte) 0, battleUnits[0].stats.spriteId);
            battleUnits[0].sprite.x = Battle.enemyX[0];
            battleUnits[0].sprite.y = enemyY[0];
            // Enemies 1 and 2 are placed only when enemyCount shows that many were filled.
            if (enemyCount > 1) {
                battleUnits[1].place((byte) 0, battleUnits[1].stats.spriteId);
                battleUnits[1].sprite.x = Battle.enemyX[1];
                battleUnits[1].sprite.y = enemyY[1];
            }
            if (enemyCount > 2) {
                battleUnits[2].place((byte) 0, battleUnits[2].stats.spriteId);
                battleUnits[2].sprite.x = Battle.enemyX[2];
                battleUnits[2].sprite.y = enemyY[2];
            }
            startEnemyCount = enemyCount;
            // Only background 0 loads an image here.
            if (bgIndex == 0) {
                backgroundImage = ResourceLoader.loadImage(186);
            }
            bottomBarImage = ResourceLoader.loadImage(50);
            GameCore.screen = new BaseScreen();
            cursorImage = ResourceLoader.loadImage(174);
            heroFaces = new Image[3];
            commandSprite = ResourceLoader.loadSprite("battleUI", "/battleUI.png");
            commandSprite.setAnim(0);
            heroHeads = new Sprite[3];
            heroHeads[0] = ResourceLoader.loadSprite("role_head0", "/role_head0.png");
            heroHeads[0].setFrame(0);
            heroHeads[1] = ResourceLoader.loadSprite("role_head1", "/role_head1.png");
            heroHeads[1].setFrame(0);
            heroHeads[2] = ResourceLoader.loadSprite("role_head2", "/role_head2.png");
            heroHeads[2].setFrame(0);
            // Modes 1, 3 and 8 get a head sprite and a gauge icon of their own; other modes use
            // the enemy panel image.
            if (Battle.battleMode == 1) {
                headIcon = ResourceLoader.loadSprite("role_head3", "/role_head3.png");
            } else if (Battle.battleMode == 3) {
                headIcon = ResourceLoader.loadSprite("role_head5", "/role_head5.png");
            } else if (Battle.battleMode == 8) {
                headIcon = ResourceLoader.loadSprite("role_head6", "/role_head6.png");
            } else {
                enemyPanelImage = ResourceLoader.loadImage(61);
            }
            heroFaces[0] = ResourceLoader.loadImage((int) ResourceLoader.faceIds[0]);
            heroFaces[1] = ResourceLoader.loadImage((int) ResourceLoader.faceIds[1]);
            heroFaces[2] = ResourceLoader.loadImage((int) ResourceLoader.faceIds[2]);
            battleIcons = new Image[7];
            if (Battle.battleMode == 1) {
                battleIcons[6] = ResourceLoader.loadImage(ResourceLoader.iconIds[6]);
            } else if (Battle.battleMode == 3) {
                battleIcons[5] = ResourceLoader.loadImage(ResourceLoader.iconIds[5]);
            } else if (Battle.battleMode == 8) {
                battleIcons[4] = ResourceLoader.loadImage(ResourceLoader.iconIds[4]);
            }
            battleIcons[0] = ResourceLoader.loadImage(ResourceLoader.iconIds[0]);
            battleIcons[1] = ResourceLoader.loadImage(ResourceLoader.iconIds[1]);
            battleIcons[2] = ResourceLoader.loadImage(ResourceLoader.iconIds[2]);
            battleIcons[3] = ResourceLoader.loadImage(ResourceLoader.iconIds[3]);
            heroPlates = new Image[3];
            heroPlates[0] = ResourceLoader.loadImage((int) ResourceLoader.plateIds[0]);
            heroPlates[1] = ResourceLoader.loadImage((int) ResourceLoader.plateIds[1]);
            heroPlates[2] = ResourceLoader.loadImage((int) ResourceLoader.plateIds[2]);
            hpBarImages = new Image[2];
            hpBarImages[0] = ResourceLoader.loadImage((int) ResourceLoader.hpBarIds[0]);
            hpBarImages[1] = ResourceLoader.loadImage((int) ResourceLoader.hpBarIds[1]);
            mpBarImages = new Image[2];
            mpBarImages[0] = ResourceLoader.loadImage((int) ResourceLoader.mpBarIds[0]);
            mpBarImages[1] = ResourceLoader.loadImage((int) ResourceLoader.mpBarIds[1]);
            hpBarFill = ResourceLoader.loadImage(62);
            mpBarFill = ResourceLoader.loadImage(63);
            numberSprite = ResourceLoader.loadSprite("num", "/num.png");
            bottomIcon = ResourceLoader.loadImage(80);
            if (BaseScreen.titleImage == null) {
                BaseScreen.titleImage = ResourceLoader.loadImage(11);
            }
            for (int idx = 0; idx < 3; idx++) {
                if (battleUnits[idx].slotState > 0) {
                    battleUnits[idx].delay--;
                    if (battleUnits[idx].delay == 0) {
                        battleUnits[idx].slotState = 0;
                    }
                }
            }
            pendingFlag = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 读取技能事件表与技能脚本
     */
    static void loadScripts() {
        // Reads two resources: the first holds a count and each event type's argument count, the
        // second the event rows followed by the skill scripts. It must run before any battle,
        // since update and runEvents index both tables.
        try {
            InputStream in = "".getClass().getResourceAsStream("/yu_skill_len.bin");
            DataInputStream dis = new DataInputStream(in);
            byte lenCount = dis.readByte();
            skillLengths = new byte[lenCount];
            for (int i = 0; i < lenCount; i++) {
                skillLengths[i] = dis.readByte();
            }
            in.close();
            InputStream in2 = "".getClass().getResourceAsStream("/yu_skill.bin");
            DataInputStream dis2 = new DataInputStream(in2);
            // A negative count byte stands for 127 minus it, as in readEventCode: -2 gives 129.
            int count = dis2.readByte();
            if (count < 0) {
                count = 127 - count;
            }
            eventScript = new byte[count][];
            for (int i = 0; i < count; i++) {
                // Each row is its type byte followed by skillLengths[type] argument bytes, with
                // the type kept at element 0.
                byte id = dis2.readByte();
                eventScript[i] = new byte[skillLengths[id] + 1];
                eventScript[i][0] = id;
                for (byte j = 1; j <= skillLengths[id]; j++) {
                    eventScript[i][j] = dis2.readByte();
                }
            }
            // Skill scripts follow, each a length byte and that many entries, filling
            // GameCore.skills.scripts by skill id.
            byte scriptCount = dis2.readByte();
            for (int i = 0; i < scriptCount; i++) {
                byte len = dis2.readByte();
                GameCore.skills.scripts[i] = new byte[len];
                for (int j = 0; j < len; j++) {
                    GameCore.skills.scripts[i][j] = dis2.readByte();
                }
            }
            in2.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops every image and sprite startBattle loaded and has ResourceLoader unload each by the
     * same id or name; the mode-specific ones follow battleMode.
     */
    static void releaseBattleImages() {
        backgroundImage = null;
        ResourceLoader.unloadImage(186);
        cursorImage = null;
        ResourceLoader.unloadImage(174);
        battleIcons[0] = null;
        battleIcons[1] = null;
        battleIcons[2] = null;
        battleIcons[3] = null;
        ResourceLoader.unloadImage(ResourceLoader.iconIds[0]);
        ResourceLoader.unloadImage(ResourceLoader.iconIds[1]);
        ResourceLoader.unloadImage(ResourceLoader.iconIds[2]);
        ResourceLoader.unloadImage(ResourceLoader.iconIds[3]);
        heroFaces[0] = null;
        heroFaces[1] = null;
        heroFaces[2] = null;
        DamageNumber.numberImage = null;
        ResourceLoader.unloadImage(173);
        bottomBarImage = null;
        ResourceLoader.unloadImage(50);
        commandSprite = null;
        ResourceLoader.unloadSprite("battleUI");
        heroHeads[0] = null;
        heroHeads[1] = null;
        heroHeads[2] = null;
        ResourceLoader.unloadSprite("role_head0");
        ResourceLoader.unloadSprite("role_head1");
        ResourceLoader.unloadSprite("role_head2");
        introImage = null;
        introBackdrop = null;
        introText = null;
        ResourceLoader.unloadImage(82);
        ResourceLoader.unloadImage(83);
        ResourceLoader.unloadImage(84);
        headIcon = null;
        enemyPanelImage = null;
        if (battleMode == 1) {
            ResourceLoader.unloadSprite("role_head3");
        } else if (battleMode == 3) {
            ResourceLoader.unloadSprite("role_head5");
        } else if (battleMode == 8) {
            ResourceLoader.unloadSprite("role_head6");
        } else {
            ResourceLoader.unloadImage(61);
        }
        ResourceLoader.unloadImage(ResourceLoader.faceIds[0]);
        ResourceLoader.unloadImage(ResourceLoader.faceIds[1]);
        ResourceLoader.unloadImage(ResourceLoader.faceIds[2]);
        battleIcons[4] = null;
        battleIcons[5] = null;
        battleIcons[6] = null;
        ResourceLoader.unloadImage(ResourceLoader.iconIds[4]);
        ResourceLoader.unloadImage(ResourceLoader.iconIds[5]);
        ResourceLoader.unloadImage(ResourceLoader.iconIds[6]);
        heroPlates[0] = null;
        heroPlates[1] = null;
        heroPlates[2] = null;
        ResourceLoader.unloadImage(ResourceLoader.plateIds[0]);
        ResourceLoader.unloadImage(ResourceLoader.plateIds[1]);
        ResourceLoader.unloadImage(ResourceLoader.plateIds[2]);
        hpBarImages[0] = null;
        hpBarImages[1] = null;
        ResourceLoader.unloadImage(ResourceLoader.hpBarIds[0]);
        ResourceLoader.unloadImage(ResourceLoader.hpBarIds[1]);
        mpBarImages[0] = null;
        mpBarImages[1] = null;
        ResourceLoader.unloadImage(ResourceLoader.mpBarIds[0]);
        ResourceLoader.unloadImage(ResourceLoader.mpBarIds[1]);
        hpBarFill = null;
        ResourceLoader.unloadImage(62);
        mpBarFill = null;
        ResourceLoader.unloadImage(63);
        numberSprite = null;
        ResourceLoader.unloadSprite("num");
        bottomIcon = null;
        ResourceLoader.unloadImage(80);
        dashSprite = null;
        BaseScreen.close();
        for (byte idx = 0; idx < GameCore.heroCount; idx++) {
            GameCore.heroes[idx].battleImage = null;
        }
        ResourceLoader.unloadSprite("skillB");
        GameCore.screen.releaseImages();
        // Units are unplaced by startEnemyCount, since enemyCount has fallen as enemies died.
        battleUnits[0].unplace((byte) 0, battleUnits[0].stats.spriteId);
        if (startEnemyCount > 1) {
            battleUnits[1].unplace((byte) 0, battleUnits[1].stats.spriteId);
        }
        if (startEnemyCount > 2) {
            battleUnits[2].unplace((byte) 0, battleUnits[2].stats.spriteId);
        }
    }

    /**
     * Starts the special item action directly: hero 0 acts on all enemies (8) as actionKind 3.
     */
    static void castSpecialItem() {
        GameCore.nextScreen = 2;
        GameCore.resultCode = 0;
        actionKind = 3;
        startTurn((byte) 8, (byte) 0);
    }

    static void pauseEvents() {
        eventsRunning = false;
    }

    static void resumeEvents() {
        eventsRunning = true;
    }

    /**
     * Swaps GameCore.screen for the formation (1), item (2) or skill (41) menu instance, then
     * prepares and opens it with the bounce reset; any other page reopens the current screen.
     */
    static void openMenu(byte page) {
        switch (page) {
            case 1:
                System.out.println("\u6218\u6597-\u9635\u6cd5\u7c7b");
                GameCore.screen = FormationMenu.getInstance();
                break;
            case 2:
                System.out.println("\u6218\u6597-\u7269\u54c1\u7c7b");
                GameCore.screen = ItemMenu.getInstance();
                break;
            case 41:
                System.out.println("\u6218\u6597-\u6280\u80fd\u7c7b");
                GameCore.screen = SkillMenu.getInstance();
                break;
            default:
                break;
        }
        BaseScreen.prepare();
        GameCore.screen.open();
        BaseScreen.bounceOffset = 0;
        BaseScreen.bounceHeight = 0;
        BaseScreen.bouncingUp = true;
    }
}
