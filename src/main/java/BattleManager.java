/*
 * Runs a battle between up to three heroes and up to three enemies, driven frame by frame from
 * paint. In battle state 4, updateAtb fills each unit's atbGauge. paint then finds the first full
 * gauge and sets actionPending, and updateTurn either opens the hero command menu or picks an
 * enemy action. The key handlers and updateTurn call beginCommand, which sets state 2 and
 * commandReady. updateTurn then applies damage, healing and costs at once, records the per-hit
 * amounts in damageResults or damageByTarget, and chooses currentScript. stepScript then plays
 * that script one command per frame from battleScript, and nextTurn ends the turn. All state is
 * static and shared, so loadScripts must have filled battleScript and startBattle must have built
 * units and images before paint runs.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BattleManager {
    /**
     * Maps a cursor position to a unit slot: cursor 0 is slot 1, cursor 1 is slot 0 and cursor 2
     * is slot 2. With the heroY and enemyY values 110, 139 and 178, cursor 0..2 then runs from the
     * top of the screen to the bottom.
     */
    public static final byte[] slotOrder = {1, 0, 2};
    /**
     * Enemy cursor positions, indexed by cursor position rather than by slot. drawAllEnemiesCursor
     * therefore uses index 1 for units[0] and index 0 for units[1].
     */
    public static final short[] enemyCursorX = {97, 83, 97};
    public static final short[] enemyCursorY = {60, 87, 126};
    /**
     * Hero cursor positions, also indexed by cursor position. drawHeroCursor and
     * drawAllHeroesCursor draw the cursor image mirrored at these points.
     */
    public static final short[] heroCursorX = {205, 222, 205};
    public static final short[] heroCursorY = {58, 88, 127};
    /**
     * Where a hero's sprite is placed when command 15 sends it to the enemy side; indexed by the
     * target's enemy slot 0..2.
     */
    public static final short[] enemyFrontX = {105, 119, 119};
    public static final short[] enemyFrontY = {139, 110, 178};
    /**
     * Where an enemy's sprite is placed when command 18 sends it to a hero; indexed by hero slot.
     */
    public static final short[] heroFrontX = {200, 183, 183};
    public static final short[] heroFrontY = {139, 110, 178};
    /**
     * Home positions of the enemy sprites. They also anchor enemy effects, HP bars, beams and the
     * start of enemy moves.
     */
    public static final short[] enemyX = {92, 107, 107};
    public static final short[] enemyY = {139, 110, 178};
    /**
     * Home positions of the hero sprites. They also anchor hero effects and beams, and command 17
     * sends the hero back here.
     */
    public static final short[] heroX = {224, 214, 214};
    public static final short[] heroY = {139, 110, 178};
    /**
     * 1 means a command is being chosen, 2 an action script is running, 3 the results screen, 4
     * the gauges are filling, 5 a tutorial page and 6 leaving the battle. paint and handleKey both
     * switch on it.
     */
    public static int battleState;
    /**
     * Sub-mode while battleState is 1. 1 is the enemy target cursor, 2 the hero target cursor, 3
     * the command menu, 4, 5 and 11 a sub-screen, 7 the purchase page, 8 all enemies, 9 all heroes
     * and 10 the revive target cursor.
     */
    public static int battleMode;
    /**
     * Only type 0 allows flight. Type 1 starts on a tutorial page with an enemy at 9999 HP. In
     * types 1 and 3, enemy skills deal the target's full maxHp, and on a party loss they take
     * their own exits in nextTurn.
     */
    static byte battleType;
    /**
     * Counted only in battle type 1. handleTutorialKey pages through the text while it is still 0
     * and leaves the battle once a turn has passed.
     */
    static byte turnCounter;
    /**
     * Slot 0..5 whose turn is running. It is copied from currentUnit when the turn starts, and
     * nextTurn ends that unit's turn.
     */
    static byte actingUnit;
    static byte actionIndex;
    /**
     * Set by paint when a gauge is full and cleared by updateTurn after the turn has been started,
     * so the start-of-turn logic runs once.
     */
    static boolean actionPending;
    /**
     * One row per script command. Column 0 is the opcode and the rest are its arguments, as sized
     * by scriptArgLengths in loadScripts.
     */
    static byte[][] battleScript;
    /**
     * Read position in currentScript. It is set to -1 before a script starts, because stepScript
     * increments it before reading.
     */
    static byte scriptPos;
    /**
     * stepScript does nothing while this is false. Commands that start effects, moves or deaths
     * clear it, and drawAction, updateEffectTimer or paint set it again when they are done.
     */
    static boolean scriptRunning;
    /**
     * Enemy slots 0..2. A status of 0 or more means standing, -2 means the unit is flying off
     * after defeat, and -1 means gone or never present.
     */
    static BuffManager[] units = new BuffManager[3];
    /**
     * Shared animation that the move commands 15..20 reset to action 0 and place at the mover's
     * start point.
     */
    static AnimPlayer skillSprite;
    static Image background;
    static Image[] gaugeIcons;
    static Image cursorImage;
    /**
     * Enemies still standing. startBattle sets it to 1 plus one for each further enemy. Each
     * defeat lowers it, and nextTurn declares victory at 0. nextTurn also uses it to wrap
     * currentUnit.
     */
    static byte remainingUnits = 1;
    /**
     * Enemy count at the start of the battle, kept so releaseResources knows how many enemy
     * sprites to free even after defeats have lowered remainingUnits.
     */
    static byte unitCount;
    /**
     * Heroes still standing. It starts at partySize, falls in command 23 and applyPoison and rises
     * in command 44, and nextTurn ends the battle as lost when it reaches 0.
     */
    static byte aliveCount;
    /**
     * Shared cursor. The command menu uses 1..5, with entry 0 the special-item entry. The target
     * cursors use positions 0..2 through slotOrder, and the purchase page uses 0..2 as its send
     * state.
     */
    static byte menuCursor = 0;
    public static Image[] heroHeads;
    public static Image[] heroPlates;
    public static Image[] hpBarImages;
    public static Image[] mpBarImages;
    public static Image gaugeBackground;
    public static Image gaugeFill;
    /**
     * Acting slot as passed to beginCommand, 0..5. updateTurn subtracts 3 for enemy actors, so
     * during an enemy action it indexes units directly.
     */
    static byte actorSlot;
    /**
     * Target as passed to beginCommand. Hero targets are 0..2 and enemy targets 3..5, which
     * updateTurn reduces to 0..2 when a hero hits an enemy; 7 and 8 are passed for all heroes and
     * all enemies.
     */
    static byte targetSlot;
    /**
     * 0 is an attack, 1 a skill, 2 an item, 3 the special item against all enemies and 4 defend.
     */
    static byte actionType;
    static byte actingSide;
    /**
     * Holds the skill id when actionType is 1 and the item id when actionType is 2; the skillData
     * and itemData tables are indexed by it.
     */
    static byte skillIndex;
    /**
     * Frames left on the command-28 pause. drawAction counts it down and clears fxActive once it
     * is no longer positive.
     */
    static byte fxDuration;
    static boolean fxActive = false;
    static Random rng = new Random();
    /**
     * Result of the last flight roll. handleCommandKey reads it when the flight message is
     * dismissed to choose between leaving and ending the turn.
     */
    static boolean escaped;
    /**
     * Set by beginCommand and cleared by updateTurn after it has resolved the command, so damage
     * is applied once however many frames the script takes.
     */
    static boolean commandReady;
    /**
     * Per-hit amounts for one target or for the party, up to 7 hits. -1 in entry 0 marks a miss,
     * and -2 fills the unused later entries.
     */
    static int[] damageResults = new int[7];
    /**
     * Per-hit amounts for each enemy slot in all-enemy attacks; rows are enemy slots and columns
     * are hits, with the same -1 and -2 miss marks.
     */
    static int[][] damageByTarget = new int[3][7];
    static int lastDamage;
    static boolean critical;
    /**
     * Set during resolution for each unit brought to 0 HP, indexed by slot on the side that was
     * hit. Commands 22 and 23 then remove those units.
     */
    static boolean[] unitDefeated = new boolean[3];
    /**
     * Decoded battleScript row index of the command being run.
     */
    static short scriptCode;
    /**
     * drawHeroInfo draws the hero panel only while this is below 3.
     */
    static byte statusPhase;
    /**
     * Each byte is a row of battleScript, decoded by nextScriptCode and run in order by stepScript.
     */
    public static final byte[] attackAnimA = {3, 7, 15, 2, 4, 0};
    public static final byte[] attackAnimB = {3, 12, 7, 13, 15, 2, 4, 0};
    public static final byte[] enemyAttackAnimA = {5, 9, 15, 1, 6, 0};
    public static final byte[] enemyAttackAnimB = {5, 12, 9, 13, 15, 1, 6, 0};
    public static final byte[] magicAnimA = {24, 7, 15, 2, 0};
    public static final byte[] magicAnimB = {24, 8, 19, 2, 0};
    public static final byte[] defeatAnim = {27};
    public static final byte[] itemAnimA = {24, 28, 31, 0};
    public static final byte[] itemAnimB = {24, 28, 32, 0};
    public static final byte[] itemAnimC = {24, 28, 31, 35, 0};
    public static final byte[] itemAnimD = {24, 29, 33, 0};
    public static final byte[] itemAnimE = {24, 29, 34, 0};
    public static final byte[] specialAnim = {25, 73, 61, 11, 19, 63, 13, 55, 13, 54, 12, 2, 74, 0};
    public static final byte[] guardAnim = {24, 28, 42};
    public static final byte[] guardAnimB = {24, 29, 43};
    public static final byte[] poisonAnim = {0};
    public static final byte[] fleeAnim = {24, 28, 41};
    public static final byte[] rowAnim = {24, 28, 44};
    public static final byte[] defendAnim = {47};
    public static final byte[] guardHitAnim = {48};
    /**
     * Script being played by stepScript. It is one of the constant arrays or a skill script, or a
     * new array built by appendScript.
     */
    public static byte[] currentScript;
    /**
     * Sum of the enemies' exp values, doubled at difficulty 1, and given in full to each standing
     * hero by buildRewards.
     */
    public static int expReward;
    public static int goldReward;
    /**
     * Drop ids rolled in startBattle, with -1 marking an empty entry. The three enemies share the
     * 9 entries through equipDropCount, itemDropCount and questDropCount.
     */
    public static byte[] equipDrops = new byte[9];
    public static byte[] itemDrops = new byte[9];
    public static byte[] questDrops = new byte[9];
    public static byte equipDropCount = 0;
    public static byte itemDropCount = 0;
    public static byte questDropCount = 0;
    public static byte selectedEquip = -1;
    public static byte selectedItem = -1;
    /**
     * Hero whose command is being chosen, or -1. drawHeroInfo shows its panel only while this is 0
     * or more.
     */
    static byte pendingSlot = -1;
    /**
     * Last status-2 drain, kept so command 42 can show it as a popup.
     */
    static int poisonDamage;
    /**
     * Set when any hero levelled up, meaning the results have a second page; handleResultKey
     * clears it when it turns to that page.
     */
    static boolean hasLevelUp;
    /**
     * 1 shows rewardText and 2 shows levelUpText in drawResults.
     */
    static byte resultPage = 1;
    /**
     * Tutorial pages, one shown per battle state 5 frame by drawTutorial and chosen by
     * tutorialPage.
     */
    static final String[] tutorialText = {"\u9aa7\u513f\u4f60\u770b\u4ed4\u7ec6\u4e86\uff0c\u5c4f\u5e55\u4e0a\u65b9\u6709\u6bcf\u4e2a\u4eba\u7684\u884c\u52a8\u503c\uff0c\u4eba\u7269\u5934\u50cf\u8d70\u5230\u6700\u53f3\u4fa7\u65f6\u5c31\u53ef\u4ee5\u884c\u52a8\u4e86\u3002\u201c\u653b\u201d\u548c\u201c\u6280\u201d\u662f\u7528\u6765\u7ed9\u654c\u4eba\u9020\u6210\u4f24\u5bb3\u7684\u9009\u9879\uff1b",
            "\u5728\u4f53\u529b\u4e0d\u652f\u7684\u65f6\u5019\uff0c\u6d88\u8017\u4e00\u534a\u7684\u884c\u52a8\u503c\u7528\u201c\u9632\u201d\u8fd9\u4e2a\u9009\u9879\u53ef\u4ee5\u62b5\u6321\u4e00\u6b21\u654c\u4eba\u7684\u666e\u901a\u653b\u51fb\uff0c\u4e5f\u53ef\u4ee5\u9009\u62e9\u201c\u7269\u201d\u4e2d\u7684\u9053\u5177\u8fdb\u884c\u56de\u590d\u3002",
            "\u8fd8\u6709\uff0c\u6c5f\u6e56\u9669\u6076\uff0c\u9047\u5230\u9ad8\u624b\u7684\u65f6\u5019\u4e00\u5b9a\u8bb0\u5f97\u7528\u201c\u9003\u201d\u6765\u4fdd\u547d\u3002\u660e\u767d\u4e86\u5417\uff1f\u9009\u62e9\u201c\u653b\u201d\u6765\u6253\u6211\u4e00\u4e0b\u8bd5\u8bd5\u5427\uff01",
            "\u4f60\u770b\u660e\u767d\u4e86\u5427\u3002"};
    /**
     * Index into tutorialText. It advances on each confirm before the tutorial turn, and moving
     * past 2 starts the battle.
     */
    static byte tutorialPage;
    static final int tutorialPageCount = BattleManager.tutorialText.length;
    /**
     * Frames to wait after an effect or fade command before the script resumes. updateEffectTimer
     * counts it down once per drawAction frame.
     */
    static byte effectTimer = 0;
    /**
     * True while updateEffectTimer is counting effectTimer down for a paused script.
     */
    static boolean effectWaiting;
    /**
     * First argument of the last fade or highlight command 47..50.
     */
    static byte fxParam;
    /**
     * Set by commands 47 and 48 for the slot in fadeOutSlot or fadeInSlot.
     */
    static boolean fadeOutActive;
    static boolean fadeInActive;
    /**
     * Set by commands 49 and 50 for the attacker and defender slots chosen from actingSide.
     */
    static boolean attackerFxActive;
    static boolean defenderFxActive;
    static byte fadeOutSlot;
    static byte fadeInSlot;
    static byte attackerFxSlot;
    static byte defenderFxSlot;
    /**
     * Set by move commands 15..20. drawAction places the moving sprite at moveTargetX and
     * moveTargetY in one frame, clears it and resumes the script.
     */
    static boolean moving;
    /**
     * 0 moves a hero sprite and 1 an enemy sprite. Command 26 also uses it to decide which side
     * its popups belong to.
     */
    static byte moveSide;
    static int moveTargetX;
    static int moveTargetY;
    /**
     * Slots 0..2 are heroes and 3..5 enemies. drawUnits skips drawing a hidden slot but still
     * updates its animation.
     */
    static boolean[] hiddenSlots = {false, false, false, false, false, false};
    /**
     * drawAction draws the effects list only while this is true; the effect commands set it.
     */
    static boolean effectsVisible;
    /**
     * Set by command 14, which starts an effect without effectWaiting, so updateEffectTimer does
     * not resume the script for it.
     */
    static boolean overlayActive;
    /**
     * Move targets for command 16, indexed by its argument 0 or 1.
     */
    static int[] centerX = {114, 114};
    static int[] centerY = {140, 140};
    /**
     * Active BattleEffect objects, drawn each frame by drawAction. Command 21 removes one by its
     * id, and startBattle clears the list.
     */
    static Vector effects = new Vector<>();
    static BattleEffect currentEffect;
    /**
     * Active DamageText popups. The script commands add them, drawAction draws them, and nextTurn
     * and startBattle clear them.
     */
    static Vector popups = new Vector<>();
    static DamageText currentPopup;
    /**
     * Index 0..3 into flipX and flipY, cycled while a defeated enemy flies off.
     */
    static byte deathFrame;
    /**
     * While true, drawAction draws a light column over each target in beamTargets.
     */
    public static boolean beamActive = false;
    /**
     * Beam target per entry: 0..2 a hero, 3..5 an enemy, anything from 100 up none.
     */
    public static byte[] beamTargets = new byte[3];
    /**
     * The beam is drawn at heights 0, 100 and 200; after the third frame it reaches 300, which is
     * 240 or more, so it switches off.
     */
    public static int beamHeight = 0;
    public static int beamX;
    public static int beamY;
    /**
     * Frames of full-screen flashing. drawBackground shows black on even counts and red on odd
     * ones, and the flash takes priority over the blackout.
     */
    static byte flashFrames;
    /**
     * Frames of horizontal shake. paint shifts drawAction 4 pixels left on even counts and right
     * on odd ones, then undoes the shift.
     */
    static byte shakeXFrames;
    static byte shakeYFrames;
    /**
     * Frames of plain black screen in drawBackground.
     */
    static byte blackoutFrames;
    /**
     * Cycles 0..5. For the first three values, a targeted enemy's gauge icon is drawn 20 pixels to
     * the left, which makes it blink.
     */
    static byte blinkTimer;
    /**
     * Gauge per slot, 0..2 heroes and 3..5 enemies, capped at 291. drawBackground also uses the
     * value as the x pixel of each icon.
     */
    static short[] atbGauge = new short[6];
    /**
     * Scan position used by paint to find the next full gauge. It is reset to 0 when the scan
     * reaches 6 or passes the number of units in play.
     */
    public static byte currentUnit = 0;
    /**
     * Set when any gauge reaches 291. It stops updateAtb and lets paint's scan run until nextTurn
     * clears it.
     */
    static boolean atbFull = false;
    public static final short[] nameOffsets = {28, 20, 5};
    public static final short[] valueOffsets = {13, 20, 13};
    /**
     * Party status layout: hero i's plate is drawn at x = 80 + 58 * i, so 80, 138 and 196.
     */
    public static byte partySpacing = 58;
    public static byte partyOffsetX = 80;
    public static byte hpBarOffsetY = 8;
    /**
     * The four flip combinations, indexed by deathFrame, used each frame as a defeated enemy
     * tumbles off the screen.
     */
    static boolean[] flipX = {true, true, false, false};
    static boolean[] flipY = {false, true, true, false};
    /**
     * drawAction draws the popup list while this is true; the popup commands set it.
     */
    static boolean popupsVisible;
    /**
     * Set by command 25. It holds stepScript until drawAction's popupTimer runs out or the popup
     * list is empty.
     */
    static boolean waitingForPopups;
    /**
     * Countdown shared by all popups. It is raised to the longest lifetime seen and lowered once
     * for every popup drawn in a frame.
     */
    static int popupTimer = 0;
    static byte pageIndex = 0;
    /**
     * Cleared by command 41 with argument 0 so the close-up view has no party bar, and set again
     * by command 41 with any other value.
     */
    static boolean partyBarVisible = true;
    /**
     * Half the drawn width of the party HP bar: drawPartyStatus shifts by 25 rather than 24, which
     * doubles it to 48 pixels.
     */
    static int hpBarWidth = 24;
    static StringBuffer rewardText;
    static StringBuffer levelUpText;
    /**
     * Toggles 0 and 1 every command-phase frame and is added to the cursor's y, so the cursors bob
     * by one pixel.
     */
    static byte cursorBob;
    /**
     * Enemy HP at the start of the battle, used as the full mark for HP bars and for the 3% drain.
     */
    static int[] enemyMaxHp = new int[3];
    /**
     * Half the width of the HP and MP bars in the hero panel and enemy panel; doubled, it gives 74
     * pixels.
     */
    static byte barWidth = 37;
    static byte resultTimer = 0;
    /**
     * While positive, the start of an enemy turn is put off by one frame for each unit of the
     * count.
     */
    static byte skipFrames = 0;
    /**
     * Argument count for each opcode, read first by loadScripts and used to size each battleScript
     * row.
     */
    static byte[] scriptArgLengths;

    /**
     * Runs on every unpaused frame from paint. The first part starts currentUnit's turn once paint
     * has found its gauge full. The second part, in battleState 2, resolves the chosen command
     * once, picks the animation script and then steps that script through stepScript.
     */
    static void updateTurn() {
        // Start-of-turn work, done once because actionPending is cleared at the end of this block.
        if (actionPending) {
            if (battleType == 1) {
                turnCounter++;
            }
            // Cleared for every turn start and set again only when a hero's command menu opens.
            pendingSlot = -1;
            if (currentUnit < 3 && currentUnit > -1) {
                actingUnit = currentUnit;
                // status 3 makes the unit lose its turn
                if (GameCore.heroes[currentUnit].state < 0 || GameCore.heroes[currentUnit].hasStatus((byte) 3)) {
                    // A hero who is down or under status 3 still takes the drain, and the turn
                    // passes without a command.
                    applyPoison(actingUnit);
                    nextTurn();
                    return;
                }
                // A hero turn waits for input: the command menu opens with cursor 1 in battle
                // state 1, and nothing resolves until a key handler calls beginCommand.
                GameCore.currentScreen.enableInput();
                enterPhase(1, 0);
                pendingSlot = actingUnit;
            } else if (currentUnit < 6) {
                actingUnit = currentUnit;
                if (skipFrames > 0) {
                    skipFrames--;
                    return;
                }
                // units is indexed by enemy slot 0..2, so the turn slot 3..5 is reduced by 3.
                if (units[actingUnit - 3].hasStatus((byte) 3)) {
                    applyPoison(actingUnit);
                    nextTurn();
                    return;
                }
                // An enemy with no MP left always makes a plain attack on a random standing hero.
                if (units[actingUnit - 3].stats.mp <= 0) {
                    actionType = 0;
                    beginCommand(pickLivingHero(), actingUnit);
                } else {
                    int threshold = 10 + units[actingUnit - 3].stats.level * 4;
                    // With chance 100 and randomPercent returning 0..99, the skill branch is taken
                    // whenever the enemy has MP left.
                    int chance = 100;
                    if (battleType == 3 || battleType == 1) {
                        chance = 100;
                    }
                    if (chance >= randomPercent()) {
                        actionType = 1;
                        skillIndex = units[actingUnit - 3].stats.skillId;
                        // Skill 30 is aimed at the enemy side through pickLivingEnemy; every other
                        // enemy skill is aimed at a random standing hero.
                        if (skillIndex == 30) {
                            beginCommand(pickLivingEnemy(), actingUnit);
                        } else {
                            beginCommand(pickLivingHero(), actingUnit);
                        }
                        // The resolution step below does not reassign currentScript for enemy
                        // skills, so the enemy's own skill script chosen here is the one played.
                        currentScript = GameCore.skillData.skillScripts[skillIndex];
                    } else {
                        actionType = 0;
                        beginCommand(pickLivingHero(), actingUnit);
                    }
                }
            }
            actionPending = false;
        }
        // Runs every frame of an action: resolution happens once while commandReady is set, and
        // stepScript runs on every frame.
        if (battleState == 2) {
            if (commandReady) {
                // Clears the results of the previous command so commands 22 and 23 and the
                // critical popup only see this command's outcome.
                unitDefeated[0] = false;
                unitDefeated[1] = false;
                unitDefeated[2] = false;
                critical = false;
                selectedItem = -1;
                selectedEquip = -1;
                // actorSlot 0..2 is a hero and 3..5 an enemy. actingSide 0 marks hero actions
                // and 1 enemy actions; calcDamage and drawUnits both read it.
                if (actorSlot < 3) {
                    actingSide = 0;
                    if (actionType == 0) {
                        // Enemy targets arrive as 3..5; from here on targetSlot indexes units
                        // directly.
                        targetSlot -= 3;
                        int atkPower = GameCore.heroes[actorSlot].attack();
                        int atkTarget = units[targetSlot].stats.attack;
                        int defTarget = units[targetSlot].stats.defense;
                        // Status 0 raises the attacker's power by half and status 4 halves it, so
                        // 40 becomes 60 or 20; status 0 is checked first.
                        if (GameCore.heroes[actorSlot].hasStatus((byte) 0)) {
                            atkPower += atkPower / 2;
                        } else if (GameCore.heroes[actorSlot].hasStatus((byte) 4)) {
                            atkPower /= 2;
                        }
                        // The target's own attack feeds calcDamage as a defensive term and gets
                        // the same status 0 and 4 rules; status 1 and 5 raise or halve its
                        // defence.
                        if (units[targetSlot].hasStatus((byte) 0)) {
                            atkTarget += atkTarget / 2;
                        } else if (units[targetSlot].hasStatus((byte) 4)) {
                            atkTarget /= 2;
                        }
                        if (units[targetSlot].hasStatus((byte) 1)) {
                            defTarget += defTarget / 2;
                        } else if (units[targetSlot].hasStatus((byte) 5)) {
                            defTarget /= 2;
                        }
                        // With actingSide 0, calcDamage applies the formation attack bonus to this
                        // hero's attack.
                        lastDamage = calcDamage(atkPower, atkTarget, defTarget);
                        // The hero critical chance is 20 + level / 10 against a roll of 0..99, so
                        // level 50 gives 25 and a 26 % chance. The multiplier is 200..299 %, so 70
                        // damage becomes 140..209.
                        if (20 + GameCore.heroes[actorSlot].level / 10 >= randomPercent()) {
                            critical = true;
                            int critMult = 200 + randomBelow((byte) 100);
                            System.out.println(new StringBuffer().append("1= ").append(lastDamage).toString());
                            lastDamage = lastDamage * critMult / 100;
                            System.out.println(new StringBuffer().append("2= ").append(lastDamage).toString());
                        }
                        // One plain hit, so only entry 0 is used for the popup.
                        damageResults[0] = lastDamage;
                        // HP may go below 0 here. The unit is only marked in unitDefeated; command
                        // 22 in the script removes it and lowers remainingUnits.
                        units[targetSlot].stats.currentHp -= lastDamage;
                        if (units[targetSlot].stats.currentHp <= 0) {
                            unitDefeated[targetSlot] = true;
                        }
                    } else if (actionType == 1) {
                        // The MP cost is paid before the effect, whether or not the skill later
                        // hits.
                        GameCore.heroes[actorSlot].spendMp(GameCore.skillData.cost[skillIndex]);
                        // Skill type 2 aims at one hero; targetSlot stays a hero slot 0..2 and is
                        // not reduced.
                        if (GameCore.skillData.skillType[skillIndex] == 2) {
                            switch (GameCore.skillData.skillSubtype[skillIndex]) {
                                case 1:
                                    // Healing scales with the caster's level: power 50 at level 5
                                    // gives 50 * 15 / 10 = 75.
                                    GameCore.heroes[targetSlot].addHp(GameCore.skillData.skillPower[skillIndex] * (10 + GameCore.heroes[actorSlot].level) / 10);
                                    damageResults[0] = GameCore.skillData.skillPower[skillIndex] * (10 + GameCore.heroes[actorSlot].level) / 10;
                                    break;
                                // Subtype 2 restores a flat amount of MP equal to the skill power,
                                // with no level scaling.
                                case 2:
                                    GameCore.heroes[targetSlot].addMp(GameCore.skillData.skillPower[skillIndex]);
                                    damageResults[0] = GameCore.skillData.skillPower[skillIndex];
                                    break;
                                // Subtype 7 restores a flat amount of HP. handleHeroTargetKey lets
                                // these skills choose a fallen hero.
                                case 7:
                                    GameCore.heroes[targetSlot].addHp(GameCore.skillData.skillPower[skillIndex]);
                                    damageResults[0] = GameCore.skillData.skillPower[skillIndex];
                                    break;
                                default:
                                    break;
                            }
                        } else if (GameCore.skillData.skillType[skillIndex] == 3) {
                            for (int i = 0; i < 3; i++) {
                                // States -1 and -3 are skipped, so every other hero in the party
                                // receives the effect.
                                if (GameCore.heroes[i].state != -1 && GameCore.heroes[i].state != -3) {
                                    // Status 3 is cleared from each hero when either the subtype
                                    // or the extra field is 3.
                                    if (GameCore.skillData.skillSubtype[skillIndex] == 3 || GameCore.skillData.skillExtra[skillIndex] == 3) {
                                        GameCore.heroes[i].removeBuff((byte) 3);
                                    }
                                    switch (GameCore.skillData.skillSubtype[skillIndex]) {
                                        case 1:
                                            GameCore.heroes[i].addHp(GameCore.skillData.skillPower[skillIndex] * (10 + GameCore.heroes[actorSlot].level) / 10);
                                            // Every hero gets the same amount, so entry 0 carries
                                            // one value for all the party popups.
                                            damageResults[0] = GameCore.skillData.skillPower[skillIndex] * (10 + GameCore.heroes[actorSlot].level) / 10;
                                            break;
                                        case 2:
                                            GameCore.heroes[i].addMp(GameCore.skillData.skillPower[skillIndex]);
                                            damageResults[0] = GameCore.skillData.skillPower[skillIndex];
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else {
                            if (GameCore.skillData.skillType[skillIndex] == 0) {
                                targetSlot -= 3;
                            }
                            if (GameCore.skillData.skillType[skillIndex] == 0) {
                                // The roll is shifted by 40 before it is compared. With hit rate
                                // 70, a roll of 50 becomes 90 and misses, while a roll of 20
                                // becomes 60 and hits.
                                if (GameCore.skillData.skillHitRate[skillIndex] >= (randomPercent() + 40) % 100) {
                                    int atkPower = GameCore.heroes[actorSlot].attack();
                                    int atkTarget = units[targetSlot].stats.attack;
                                    int defTarget = units[targetSlot].stats.defense;
                                    if (GameCore.heroes[actorSlot].hasStatus((byte) 0)) {
                                        atkPower += atkPower / 2;
                                    } else if (GameCore.heroes[actorSlot].hasStatus((byte) 4)) {
                                        atkPower /= 2;
                                    }
                                    if (units[targetSlot].hasStatus((byte) 0)) {
                                        atkTarget += atkTarget / 2;
                                    } else if (units[targetSlot].hasStatus((byte) 4)) {
                                        atkTarget /= 2;
                                    }
                                    if (units[targetSlot].hasStatus((byte) 1)) {
                                        defTarget += defTarget / 2;
                                    } else if (units[targetSlot].hasStatus((byte) 5)) {
                                        defTarget /= 2;
                                    }
                                    // The base damage is scaled by the skill power as a
                                    // percentage: base 80 with power 150 gives 120.
                                    lastDamage = calcDamage(atkPower, atkTarget, defTarget) * GameCore.skillData.skillPower[skillIndex] / 100;
                                    // Multi-hit skills split the total over 3, 5 or 7 popups.
                                    // Three hits take 30/20/50%, so 120 shows as 36, 24 and 60.
                                    // Integer division can make the parts sum to less than the
                                    // total.
                                    if (GameCore.skillData.skillHits[skillIndex] == 3) {
                                        damageResults[0] = lastDamage * 3 / 10;
                                        damageResults[1] = lastDamage * 2 / 10;
                                        damageResults[2] = lastDamage * 5 / 10;
                                    } else if (GameCore.skillData.skillHits[skillIndex] == 5) {
                                        damageResults[0] = lastDamage * 3 / 10;
                                        damageResults[1] = lastDamage * 3 / 10;
                                        damageResults[2] = lastDamage * 1 / 10;
                                        damageResults[3] = lastDamage * 1 / 10;
                                        damageResults[4] = lastDamage * 2 / 10;
                                    } else if (GameCore.skillData.skillHits[skillIndex] == 7) {
                                        damageResults[0] = lastDamage * 1 / 10;
                                        damageResults[1] = lastDamage * 1 / 10;
                                        damageResults[2] = lastDamage * 1 / 10;
                                        damageResults[3] = lastDamage * 1 / 10;
                                        damageResults[4] = lastDamage * 1 / 10;
                                        damageResults[5] = lastDamage * 2 / 10;
                                        damageResults[6] = lastDamage * 3 / 10;
                                    } else {
                                        damageResults[0] = lastDamage;
                                    }
                                } else {
                                    // On a miss, entry 0 is -1 for the miss popup and the other
                                    // entries are -2; lastDamage 0 leaves HP unchanged below.
                                    System.out.println("MISS~!");
                                    lastDamage = 0;
                                    damageResults[0] = -1;
                                    damageResults[1] = -2;
                                    damageResults[2] = -2;
                                    damageResults[3] = -2;
                                    damageResults[4] = -2;
                                    damageResults[5] = -2;
                                    damageResults[6] = -2;
                                }
                                // The full lastDamage is subtracted once, not the sum of the popup
                                // parts.
                                units[targetSlot].stats.currentHp -= lastDamage;
                                // Subtype 3 queues status 3 whether the skill hit or missed.
                                if (GameCore.skillData.skillSubtype[skillIndex] == 3) {
                                    units[targetSlot].queueBuff((byte) 3);
                                }
                                if (units[targetSlot].stats.currentHp <= 0) {
                                    unitDefeated[targetSlot] = true;
                                }
                            } else {
                                int atkPower = GameCore.heroes[actorSlot].attack();
                                if (GameCore.heroes[actorSlot].hasStatus((byte) 0)) {
                                    atkPower += atkPower / 2;
                                } else if (GameCore.heroes[actorSlot].hasStatus((byte) 4)) {
                                    atkPower /= 2;
                                }
                                for (int i = 0; i < 3; i++) {
                                    if (units[i].status >= 0) {
                                        // Each enemy gets its own roll, shifted by 20 per slot:
                                        // slot 0 by 0, slot 1 by 20, slot 2 by 40.
                                        if (GameCore.skillData.skillHitRate[skillIndex] >= (randomPercent() + i * 20) % 100) {
                                            int atkTarget = units[i].stats.attack;
                                            int defTarget = units[i].stats.defense;
                                            if (units[i].hasStatus((byte) 0)) {
                                                atkTarget += atkTarget / 2;
                                            } else if (units[i].hasStatus((byte) 4)) {
                                                atkTarget /= 2;
                                            }
                                            if (units[i].hasStatus((byte) 1)) {
                                                defTarget += defTarget / 2;
                                            } else if (units[i].hasStatus((byte) 5)) {
                                                defTarget /= 2;
                                            }
                                            // Damage per enemy uses that enemy's own attack and
                                            // defence, so the same skill can deal a different
                                            // amount to each.
                                            lastDamage = calcDamage(atkPower, atkTarget, defTarget) * GameCore.skillData.skillPower[skillIndex] / 100;
                                            if (GameCore.skillData.skillHits[skillIndex] == 3) {
                                                damageByTarget[i][0] = lastDamage * 3 / 10;
                                                damageByTarget[i][1] = lastDamage * 2 / 10;
                                                damageByTarget[i][2] = lastDamage * 5 / 10;
                                            } else if (GameCore.skillData.skillHits[skillIndex] == 5) {
                                                damageByTarget[i][0] = lastDamage * 3 / 10;
                                                damageByTarget[i][1] = lastDamage * 3 / 10;
                                                damageByTarget[i][2] = lastDamage * 1 / 10;
                                                damageByTarget[i][3] = lastDamage * 1 / 10;
                                                damageByTarget[i][4] = lastDamage * 2 / 10;
                                            } else if (GameCore.skillData.skillHits[skillIndex] == 7) {
                                                damageByTarget[i][0] = lastDamage * 1 / 10;
                                                damageByTarget[i][1] = lastDamage * 1 / 10;
                                                damageByTarget[i][2] = lastDamage * 1 / 10;
                                                damageByTarget[i][3] = lastDamage * 1 / 10;
                                                damageByTarget[i][4] = lastDamage * 1 / 10;
                                                damageByTarget[i][5] = lastDamage * 2 / 10;
                                                damageByTarget[i][6] = lastDamage * 3 / 10;
                                            } else {
                                                damageByTarget[i][0] = lastDamage;
                                            }
                                            // In the all-enemies form, status 3 is queued only on
                                            // a hit.
                                            if (GameCore.skillData.skillSubtype[skillIndex] == 3) {
                                                units[i].queueBuff((byte) 3);
                                            }
                                        } else {
                                            System.out.println("MISS~!");
                                            // A miss sets lastDamage to 0 so the subtraction below
                                            // does nothing for that enemy.
                                            lastDamage = 0;
                                            damageByTarget[i][0] = -1;
                                            damageByTarget[i][1] = -2;
                                            damageByTarget[i][2] = -2;
                                            damageByTarget[i][3] = -2;
                                            damageByTarget[i][4] = -2;
                                            damageByTarget[i][5] = -2;
                                            damageByTarget[i][6] = -2;
                                        }
                                        units[i].stats.currentHp -= lastDamage;
                                        if (units[i].stats.currentHp <= 0) {
                                            unitDefeated[i] = true;
                                        }
                                    }
                                }
                            }
                        }
                        // Hero skills play the skill's own script from skillScripts.
                        currentScript = GameCore.skillData.skillScripts[skillIndex];
                    } else if (actionType == 2) {
                        // The item leaves the bag before its effect is applied.
                        GameCore.itemInv.remove(skillIndex);
                        damageResults[0] = GameCore.itemData.itemPower[skillIndex];
                        // Item type 2 affects one hero. The first effect sets the script, and the
                        // second effect appends its own animation after it.
                        if (GameCore.itemData.itemType[skillIndex] == 2) {
                            switch (GameCore.itemData.itemEffect[skillIndex]) {
                                case 1:
                                    GameCore.heroes[targetSlot].addHp(GameCore.itemData.itemPower[skillIndex]);
                                    currentScript = itemAnimA;
                                    break;
                                case 2:
                                    GameCore.heroes[targetSlot].addMp(GameCore.itemData.itemPower[skillIndex]);
                                    currentScript = itemAnimB;
                                    break;
                                case 3:
                                    currentScript = guardAnim;
                                    break;
                                case 4:
                                    currentScript = fleeAnim;
                                    break;
                                case 10:
                                    GameCore.heroes[targetSlot].addHp(GameCore.itemData.itemPower[skillIndex]);
                                    currentScript = itemAnimC;
                                    break;
                                default:
                                    break;
                            }
                            // The second effect uses itemPower2. appendScript needs currentScript
                            // to hold an array when it is called.
                            switch (GameCore.itemData.itemEffect2[skillIndex]) {
                                case 1:
                                    GameCore.heroes[targetSlot].addHp(GameCore.itemData.itemPower2[skillIndex]);
                                    appendScript(itemAnimA);
                                    break;
                                case 2:
                                    GameCore.heroes[targetSlot].addMp(GameCore.itemData.itemPower2[skillIndex]);
                                    appendScript(itemAnimB);
                                    break;
                                case 3:
                                    appendScript(guardAnim);
                                    break;
                                case 4:
                                    appendScript(fleeAnim);
                                    break;
                                case 10:
                                    GameCore.heroes[targetSlot].addHp(GameCore.itemData.itemPower2[skillIndex]);
                                    appendScript(itemAnimC);
                                    break;
                                default:
                                    break;
                            }
                            damageResults[0] = GameCore.itemData.itemPower[skillIndex];
                        } else if (GameCore.itemData.itemType[skillIndex] == 3) {
                            for (int i = 0; i < 3; i++) {
                                if (GameCore.heroes[i].state != -1 && GameCore.heroes[i].state != -3) {
                                    // Effects 1..4 reassign currentScript on each pass, so after
                                    // the loop the script holds the base animation plus one copy
                                    // appended by the second effect.
                                    switch (GameCore.itemData.itemEffect[skillIndex]) {
                                        case 1:
                                            GameCore.heroes[i].addHp(GameCore.itemData.itemPower[skillIndex]);
                                            currentScript = itemAnimD;
                                            break;
                                        case 2:
                                            GameCore.heroes[i].addMp(GameCore.itemData.itemPower[skillIndex]);
                                            currentScript = itemAnimE;
                                            break;
                                        case 3:
                                            currentScript = guardAnimB;
                                            break;
                                        case 4:
                                            currentScript = rowAnim;
                                            break;
                                        default:
                                            break;
                                    }
                                    switch (GameCore.itemData.itemEffect2[skillIndex]) {
                                        case 1:
                                            GameCore.heroes[i].addHp(GameCore.itemData.itemPower2[skillIndex]);
                                            appendScript(itemAnimD);
                                            break;
                                        case 2:
                                            GameCore.heroes[i].addMp(GameCore.itemData.itemPower2[skillIndex]);
                                            appendScript(itemAnimE);
                                            break;
                                        case 3:
                                            appendScript(guardAnimB);
                                            break;
                                        case 4:
                                            appendScript(rowAnim);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            damageResults[0] = GameCore.itemData.itemPower[skillIndex];
                        } else if (GameCore.itemData.itemType[skillIndex] == 0) {
                            targetSlot -= 3;
                            switch (GameCore.itemData.itemEffect[skillIndex]) {
                                case 5:
                                    damageResults[0] = GameCore.itemData.itemPower[skillIndex];
                                    units[targetSlot].stats.currentHp -= GameCore.itemData.itemPower[skillIndex];
                                    currentScript = magicAnimA;
                                    if (units[targetSlot].stats.currentHp <= 0) {
                                        unitDefeated[targetSlot] = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The second damage is not added to damageResults, so only the first
                            // amount appears in the popup.
                            switch (GameCore.itemData.itemEffect2[skillIndex]) {
                                case 5:
                                    units[targetSlot].stats.currentHp -= GameCore.itemData.itemPower2[skillIndex];
                                    appendScript(magicAnimA);
                                    if (units[targetSlot].stats.currentHp <= 0) {
                                        unitDefeated[targetSlot] = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if (GameCore.itemData.itemType[skillIndex] == 1) {
                            switch (GameCore.itemData.itemEffect[skillIndex]) {
                                case 5:
                                    if (skillIndex == 17) {
                                        currentScript = specialAnim;
                                    } else {
                                        currentScript = magicAnimB;
                                    }
                                    for (int i = 0; i < 3; i++) {
                                        if (units[i].status >= 0) {
                                            damageByTarget[i][0] = GameCore.itemData.itemPower[skillIndex];
                                            units[i].stats.currentHp -= GameCore.itemData.itemPower[skillIndex];
                                            if (units[i].stats.currentHp <= 0) {
                                                unitDefeated[i] = true;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                            switch (GameCore.itemData.itemEffect2[skillIndex]) {
                                case 5:
                                    appendScript(magicAnimB);
                                    for (int i = 0; i < 3; i++) {
                                        if (units[i].status >= 0) {
                                            units[i].stats.currentHp -= GameCore.itemData.itemPower2[skillIndex];
                                            if (units[i].stats.currentHp <= 0) {
                                                unitDefeated[i] = true;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    } else if (actionType == 3) {
                        // The special item deals itemPower[17] to each standing enemy and uses up
                        // one item 17; targetSlot is not used in this damage step.
                        damageResults[0] = GameCore.itemData.itemPower[17];
                        currentScript = specialAnim;
                        actingSide = 0;
                        for (int i = 0; i < 3; i++) {
                            if (units[i].status >= 0) {
                                damageByTarget[i][0] = GameCore.itemData.itemPower[17];
                                units[i].stats.currentHp -= GameCore.itemData.itemPower[17];
                                if (units[i].stats.currentHp <= 0) {
                                    unitDefeated[i] = true;
                                }
                            }
                        }
                        GameCore.itemInv.remove((byte) 17);
                    } else if (actionType == 4) {
                        // Defend only sets the script here; the script's own commands change the
                        // hero's state.
                        actingSide = 0;
                        currentScript = defendAnim;
                    }
                } else if (actorSlot >= 3 && actorSlot < 6) {
                    // The acting unit is an enemy.
                    actingSide = 1;
                    if (actionType == 0) {
                        // actorSlot now indexes units; targetSlot is already a hero slot from
                        // pickLivingHero.
                        actorSlot -= 3;
                        int atkPower = units[actorSlot].stats.attack;
                        int atkTarget = GameCore.heroes[targetSlot].attack();
                        int defTarget = GameCore.heroes[targetSlot].defense();
                        if (units[actorSlot].hasStatus((byte) 0)) {
                            atkPower += atkPower / 2;
                        } else if (units[actorSlot].hasStatus((byte) 4)) {
                            atkPower /= 2;
                        }
                        if (GameCore.heroes[targetSlot].hasStatus((byte) 0)) {
                            atkTarget += atkTarget / 2;
                        } else if (GameCore.heroes[targetSlot].hasStatus((byte) 4)) {
                            atkTarget /= 2;
                        }
                        if (GameCore.heroes[targetSlot].hasStatus((byte) 1)) {
                            defTarget += defTarget / 2;
                        } else if (GameCore.heroes[targetSlot].hasStatus((byte) 5)) {
                            defTarget /= 2;
                        }
                        // With actingSide 1, calcDamage applies the formation bonuses to the
                        // defending hero.
                        lastDamage = calcDamage(atkPower, atkTarget, defTarget);
                        // Enemies have a fixed critical check of 20 against a 0..99 roll, a 21 %
                        // chance, with the same 200..299 % multiplier as heroes.
                        if (20 >= randomPercent()) {
                            critical = true;
                            int critMult = 200 + randomBelow((byte) 100);
                            lastDamage = lastDamage * critMult / 100;
                        }
                        // a defending hero takes 30% of the damage
                        if (GameCore.heroes[targetSlot].state == 1) {
                            lastDamage = lastDamage * 3 / 10;
                        }
                        damageResults[0] = lastDamage;
                        // takeDamage and isAlive on the hero decide whether the hero is marked for
                        // command 23.
                        GameCore.heroes[targetSlot].takeDamage(lastDamage);
                        if (!GameCore.heroes[targetSlot].isAlive()) {
                            unitDefeated[targetSlot] = true;
                        }
                    } else if (actionType == 1) {
                        actorSlot -= 3;
                        // Skill type 0 from an enemy restores HP to the unit in targetSlot by the
                        // caster's MP. If both the subtype and the extra field are 1 it is added
                        // twice, so MP 30 gives 60.
                        if (GameCore.skillData.skillType[skillIndex] == 0) {
                            if (GameCore.skillData.skillSubtype[skillIndex] == 1) {
                                units[targetSlot].stats.currentHp += units[actorSlot].stats.mp;
                            }
                            if (GameCore.skillData.skillExtra[skillIndex] == 1) {
                                units[targetSlot].stats.currentHp += units[actorSlot].stats.mp;
                            }
                            damageResults[0] = GameCore.skillData.skillPower[skillIndex];
                        } else {
                            // Unlike the hero checks, this roll is not shifted.
                            if (GameCore.skillData.skillHitRate[skillIndex] >= randomPercent()) {
                                // Outside battle types 1 and 3 the hit deals the caster's MP as
                                // damage. In types 1 and 3 it deals the target's maxHp, which
                                // takes the whole bar.
                                if (battleType != 3 && battleType != 1) {
                                    lastDamage = units[actorSlot].stats.mp;
                                } else {
                                    lastDamage = GameCore.heroes[targetSlot].maxHp;
                                }
                                if (GameCore.skillData.skillHits[skillIndex] == 3) {
                                    damageResults[0] = lastDamage * 3 / 10;
                                    damageResults[1] = lastDamage * 2 / 10;
                                    damageResults[2] = lastDamage * 5 / 10;
                                } else if (GameCore.skillData.skillHits[skillIndex] == 5) {
                                    // The enemy 5-hit split is 20/20/20/10/30%, unlike the hero
                                    // split of 30/30/10/10/20%.
                                    damageResults[0] = lastDamage * 2 / 10;
                                    damageResults[1] = lastDamage * 2 / 10;
                                    damageResults[2] = lastDamage * 2 / 10;
                                    damageResults[3] = lastDamage * 1 / 10;
                                    damageResults[4] = lastDamage * 3 / 10;
                                } else if (GameCore.skillData.skillHits[skillIndex] == 7) {
                                    damageResults[0] = lastDamage * 1 / 10;
                                    damageResults[1] = lastDamage * 1 / 10;
                                    damageResults[2] = lastDamage * 1 / 10;
                                    damageResults[3] = lastDamage * 1 / 10;
                                    damageResults[4] = lastDamage * 1 / 10;
                                    damageResults[5] = lastDamage * 2 / 10;
                                    damageResults[6] = lastDamage * 3 / 10;
                                } else {
                                    damageResults[0] = lastDamage;
                                }
                                if (GameCore.skillData.skillType[skillIndex] == 2) {
                                    if (GameCore.skillData.skillSubtype[skillIndex] == 4) {
                                        // Subtype 4 swaps the damage for status 2, the drain in
                                        // applyPoison, and deals 0.
                                        GameCore.heroes[targetSlot].queueBuff((byte) 2);
                                        lastDamage = 0;
                                        damageResults[0] = lastDamage;
                                    }
                                    if (GameCore.skillData.skillSubtype[skillIndex] == 3) {
                                        GameCore.heroes[targetSlot].queueBuff((byte) 3);
                                    }
                                    GameCore.heroes[targetSlot].takeDamage(lastDamage);
                                    if (!GameCore.heroes[targetSlot].isAlive()) {
                                        unitDefeated[targetSlot] = true;
                                    }
                                } else if (GameCore.skillData.skillType[skillIndex] == 3) {
                                    for (int i = 0; i < 3; i++) {
                                        if (GameCore.heroes[i].state >= 0) {
                                            if (GameCore.skillData.skillSubtype[skillIndex] == 4) {
                                                GameCore.heroes[i].queueBuff((byte) 2);
                                                lastDamage = 0;
                                                damageResults[0] = lastDamage;
                                            }
                                            if (GameCore.skillData.skillSubtype[skillIndex] == 3) {
                                                GameCore.heroes[i].queueBuff((byte) 3);
                                            }
                                            GameCore.heroes[i].takeDamage(lastDamage);
                                            if (!GameCore.heroes[i].isAlive()) {
                                                unitDefeated[i] = true;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A miss leaves every hero untouched and marks the popups as a
                                // miss.
                                lastDamage = 0;
                                damageResults[0] = -1;
                                damageResults[1] = -2;
                                damageResults[2] = -2;
                                damageResults[3] = -2;
                                damageResults[4] = -2;
                                damageResults[5] = -2;
                                damageResults[6] = -2;
                            }
                            if (GameCore.skillData.skillType[skillIndex] == 2) {
                                // A second, separate roll on skillHitRate2 queues status 3 when
                                // skillExtra is 3, even if the main roll missed.
                                if (GameCore.skillData.skillHitRate2[skillIndex] >= (randomPercent() + 40) % 100
                                        && GameCore.skillData.skillExtra[skillIndex] == 3) {
                                    GameCore.heroes[targetSlot].queueBuff((byte) 3);
                                }
                            } else if (GameCore.skillData.skillType[skillIndex] == 3) {
                                // The party form rolls once per party slot, shifted by 15 per
                                // slot, and does not check the hero's state.
                                for (int i = 0; i < GameCore.partySize; i++) {
                                    if (GameCore.skillData.skillHitRate2[skillIndex] >= (randomPercent() + i * 15) % 100
                                            && GameCore.skillData.skillExtra[skillIndex] == 3) {
                                        GameCore.heroes[i].queueBuff((byte) 3);
                                    }
                                }
                            }
                        }
                    }
                }
                // Resetting scriptPos makes the first stepScript call below read entry 0 of the
                // chosen script. Clearing commandReady makes the resolution run only once per
                // command.
                scriptPos = -1;
                commandReady = false;
                // Starts the chosen script; the stepScript call at the end of this method executes
                // its first command.
                startUpdate();
                // Plain attacks always get an attack script: attackAnim for heroes and
                // enemyAttackAnim for enemies, with the B variants used on a critical.
                if (actionType == 0) {
                    if (actingSide == 0) {
                        if (critical) {
                            currentScript = attackAnimB;
                        } else {
                            currentScript = attackAnimA;
                        }
                    } else if (actingSide == 1) {
                        if (critical) {
                            currentScript = enemyAttackAnimB;
                        } else {
                            currentScript = enemyAttackAnimA;
                        }
                        // A defending hero also gets guardHitAnim after the attack animation.
                        if (GameCore.heroes[targetSlot].state == 1) {
                            appendScript(guardHitAnim);
                        }
                    }
                } else if (actionType == 1 && actingSide != 0 && actingSide == 1
                        && GameCore.skillData.skillType[skillIndex] == 2 && GameCore.heroes[targetSlot].state == 1) {
                    appendScript(guardHitAnim);
                }
                // After an enemy action, the enemy's own drain is applied. After a hero action,
                // the hero's drain is applied and the enemies are counted.
                if (actingSide != 0 && actingSide != 3) {
                    if (actingSide == 1) {
                        applyPoison(actingUnit);
                    }
                } else {
                    applyPoison(actingUnit);
                    // Counts the enemies left after this action. With 2 remaining and two slots
                    // marked in unitDefeated the count is 0, and defeatAnim is appended.
                    byte alive = BattleManager.remainingUnits;
                    for (int i = 0; i < 3; i++) {
                        if (unitDefeated[i]) {
                            alive--;
                        }
                    }
                    if (alive <= 0) {
                        appendScript(defeatAnim);
                    }
                }
            }
            // Runs on every frame of state 2; it returns at once while the script is paused.
            stepScript();
        }
    }

    // status 2 drains 3% of the unit's maximum HP at the end of its action
    static void applyPoison(byte slot) {
        // Hero slots 0..2 drain from the hero; slots 3..5 drain from units[slot - 3].
        if (slot >= 0 && slot < 3) {
            if (GameCore.heroes[slot].hasStatus((byte) 2)) {
                // 3 % rounded down, so a maxHp of 250 loses 7 and any maxHp under 34 loses
                // nothing.
                poisonDamage = GameCore.heroes[slot].maxHp * 3 / 100;
                GameCore.heroes[slot].takeDamage(poisonDamage);
                if (!GameCore.heroes[slot].isAlive()) {
                    // In the unit's own action unitDefeated marks the other side, so the drain
                    // fells the hero here, as command 23 does.
                    GameCore.heroes[slot].state = -1;
                    GameCore.heroes[slot].resetStatus();
                    GameCore.heroes[slot].playAction(6, true, true);
                    aliveCount--;
                }
                // The drain popup is queued at once. poisonAnim adds one more script command, at
                // row 0, after the current script.
                currentPopup = new DamageText(slot, poisonDamage, (byte) 1, (byte) 0, false);
                popups.addElement(currentPopup);
                popupsVisible = true;
                appendScript(poisonAnim);
            }
        } else if (slot < 6 && units[slot - 3].hasStatus((byte) 2)) {
            // Enemies drain 3 % of their HP at the start of the battle, held in enemyMaxHp.
            poisonDamage = enemyMaxHp[slot - 3] * 3 / 100;
            units[slot - 3].stats.currentHp -= poisonDamage;
            if (units[slot - 3].stats.currentHp <= 0) {
                // and the enemy flies off here, as command 22 does
                remainingUnits--;
                atbGauge[slot] = 0;
                units[slot - 3].status = -2;
                units[slot - 3].reset();
                // The script is paused until paint's fly-off moves the sprite to x 0 or less and
                // resumes it.
                stopUpdate();
                deathFrame = 0;
            }
            currentPopup = new DamageText(slot, poisonDamage, (byte) 1, (byte) 0, false);
            popups.addElement(currentPopup);
            popupsVisible = true;
            appendScript(poisonAnim);
        }
    }

    /**
     * For a hero attacker the result is (attack * (100 + formation attack) * 2 - (targetAttack *
     * 50 + targetDefense * 100)) * variance / 10000, with variance 80..119. Attack 50, bonus 10,
     * target attack 20 and defence 30 give (11000 - 4000) * 100 / 10000 = 70 at variance 100. For
     * an enemy attacker, the formation bonuses are applied to the defending hero's attack and
     * defence terms instead.
     */
    static int calcDamage(int attack, int targetAttack, int targetDefense) {
        byte attackBonus = GameCore.formation.attackValue();
        byte defenseBonus = GameCore.formation.defenseValue();
        byte variance = (byte) (80 + randomBelow((byte) 40));
        int damage;
        if (actingSide == 0) {
            damage = (attack * (100 + attackBonus) * 2 - (targetAttack * 100 / 2 + targetDefense * 100)) * variance / 10000;
        } else {
            damage = (attack * 100 * 2 - (targetAttack * (100 + attackBonus) / 2 + targetDefense * (100 + defenseBonus))) * variance / 10000;
        }
        // Only a negative result is replaced, by 1..3. A result of exactly 0 is returned
        // unchanged.
        if (damage < 0) {
            TileMap.log("\u8d1f\u6570");
            damage = 1 + randomBelow((byte) 3);
        }
        return damage;
    }

    /**
     * Builds a new array holding the old script followed by the new one; currentScript must
     * already hold an array.
     */
    static void appendScript(byte[] script) {
        byte[] previous = currentScript;
        byte length = (byte) ((byte) currentScript.length + script.length);
        currentScript = new byte[length];
        for (int i = 0; i < previous.length; i++) {
            currentScript[i] = previous[i];
        }
        for (int index = previous.length; index < length; index++) {
            currentScript[index] = script[index - previous.length];
        }
    }

    /**
     * 0..99, used for hit, critical, flight and skill-choice rolls.
     */
    static int randomPercent() {
        return Math.abs(rng.nextInt()) % 100;
    }

    /**
     * 1..100, used for the drop rolls in startBattle, so a rate of 0 never drops.
     */
    static int rollPercent() {
        return Math.abs(rng.nextInt()) % 100 + 1;
    }

    /**
     * Draws slots at random until it finds one with state 0 or more, so at least one hero must be
     * standing when it is called.
     */
    static byte pickLivingHero() {
        byte slot;
        do {
            slot = (byte) (randomPercent() % 3);
        } while (GameCore.heroes[slot].state < 0);
        return slot;
    }

    /**
     * Rejects only status -1, so an enemy still flying off with status -2 can be chosen.
     */
    static byte pickLivingEnemy() {
        byte slot;
        do {
            slot = (byte) (randomPercent() % 3);
        } while (units[slot].status == -1);
        return slot;
    }

    /**
     * 0..bound-1, used for damage variance and the critical multiplier.
     */
    static byte randomBelow(byte bound) {
        return (byte) (Math.abs(rng.nextInt()) % bound);
    }

    /**
     * Range -(bound-1)..bound-1; with bound 20, startBattle gives each gauge a start of -19..19.
     */
    static byte randomSigned(byte bound) {
        return (byte) (rng.nextInt() % bound);
    }

    /**
     * Only phase 1 is handled. It opens the command menu with cursor 1, the first entry drawn by
     * drawCommandMenu.
     */
    static void enterPhase(int phase, int detail) {
        if (phase == 1) {
            battleState = 1;
            battleMode = 3;
            menuCursor = 1;
        }
    }

    /**
     * updateTurn resolves the command on its next state-2 frame because commandReady is set here.
     */
    static void beginCommand(byte target, byte actor) {
        BattleManager.actorSlot = actor;
        BattleManager.targetSlot = target;
        battleState = 2;
        commandReady = true;
    }

    /**
     * Moves to the results screen; buildRewards applies all rewards at this point.
     */
    static void winBattle() {
        actionPending = false;
        Screen.unlock();
        battleState = 3;
        buildRewards();
    }

    /**
     * Builds both result pages and applies every reward. Drops go into the bags, gold to the purse
     * and experience to each standing hero. Entries are joined with '^' in the text passed to
     * GameCore.drawTextBlock.
     */
    static void buildRewards() {
        // Each result always starts on page 1.
        resultPage = 1;
        rewardText = new StringBuffer("\u83b7\u5f97\u7ecf\u9a8c:");
        rewardText.append(expReward);
        rewardText.append("^\u83b7\u5f97\u91d1\u94b1:");
        rewardText.append(goldReward);
        // headerShown makes each category heading appear once, before its first entry, and only if
        // that category has an entry.
        int headerShown = 0;
        for (int i = 0; i < equipDrops.length; i++) {
            if (equipDrops[i] != -1) {
                if (headerShown == 0) {
                    rewardText.append("^\u83b7\u5f97\u88c5\u5907:");
                    headerShown = 1;
                }
                rewardText.append(new StringBuffer().append(GameCore.equipData.names[equipDrops[i]]).append("  ").toString());
                // Each drop is added to the bag as it is listed, so the text and the bags match.
                GameCore.equipInv.add(equipDrops[i]);
            }
        }
        headerShown = 0;
        for (int i = 0; i < itemDrops.length; i++) {
            if (itemDrops[i] != -1) {
                if (headerShown == 0) {
                    rewardText.append("^\u83b7\u5f97\u7269\u54c1:");
                    headerShown = 1;
                }
                rewardText.append(new StringBuffer().append(GameCore.itemData.names[itemDrops[i]]).append("  ").toString());
                GameCore.itemInv.add(itemDrops[i]);
            }
        }
        headerShown = 0;
        for (int i = 0; i < questDrops.length; i++) {
            if (questDrops[i] != -1) {
                if (headerShown == 0) {
                    rewardText.append("^\u83b7\u5f97\u4efb\u52a1\u9053\u5177:");
                    headerShown = 1;
                }
                rewardText.append(new StringBuffer().append(GameCore.otherData.names[questDrops[i]]).append("  ").toString());
                GameCore.otherInv.add(questDrops[i]);
            }
        }
        // Gold is added once for the battle, not per hero.
        GameCore.addMoney(goldReward);
        hasLevelUp = false;
        levelUpText = new StringBuffer();
        for (int i = 0; i < GameCore.partySize; i++) {
            if (GameCore.heroes[i].state >= 0) {
                int exp = expReward;
                // Only the first call passes the reward; later calls pass 0 so that a large reward
                // can raise several levels, each with its own line.
                while (GameCore.heroes[i].gainExp(exp)) {
                    hasLevelUp = true;
                    levelUpText.append(new StringBuffer().append(GameCore.heroNames[i]).append("\u5347\u7ea7\u5230")
                            .append(GameCore.heroes[i].level).append("\u7ea7^").toString());
                    // A negative value from skillAtLevel means no skill is learned at that level.
                    byte learnedSkill = GameCore.heroes[i].skillAtLevel(GameCore.heroes[i].level);
                    if (learnedSkill >= 0) {
                        levelUpText.append(new StringBuffer().append("\u5b66\u4f1a\u6280\u80fd:").append(GameCore.skillData.skillNames[learnedSkill])
                                .append("^").toString());
                    }
                    exp = 0;
                }
                // Runs once per standing hero, so the formation gains progress once for each
                // standing hero.
                if (GameCore.formation.gainProgress()) {
                    levelUpText.append(new StringBuffer().append(Formation.formationNames[GameCore.formation.selected]).append("\u5347\u7ea7\u5230")
                            .append(Formation.levels[GameCore.formation.selected]).append("\u7ea7^").toString());
                }
            }
        }
    }

    /**
     * Returns true when any used slot of the item bag holds item id 17.
     */
    static boolean hasSpecialItem(byte itemId) {
        boolean found = false;
        for (int i = 0; i < GameCore.itemInv.count; i++) {
            if (GameCore.itemInv.slotIds[i] == 17) {
                return true;
            }
        }
        return found;
    }

    static void onMenuSelect(int command, int mode) {
        if (mode == 7) {
            // Mode 7 is reached from the special-item entry; command 8 switches to the all-enemies
            // cursor.
            actionType = 3;
            BattleManager.battleMode = command;
        } else if (mode == 3) {
            switch (command) {
                case 0:
                    // When item 17 is held, this entry uses it against all enemies. Otherwise the
                    // turn ends and GameCore.smsPage opens.
                    if (hasSpecialItem((byte) 17)) {
                        onMenuSelect(8, 7);
                        break;
                    }
                    nextTurn();
                    // The SMS page is configured for the purchase flow after the turn has ended.
                    GameCore.smsPage.configure("", 16246985, (byte) 0, (byte) 0, "\u786e\u8ba4", "\u53d6\u6d88", (byte) 7);
                    break;
                // Attack starts the enemy cursor on the first standing enemy in cursor order 0, 1,
                // 2, which is slots 1, 0, 2.
                case 1:
                    actionType = 0;
                    BattleManager.battleMode = 1;
                    if (units[slotOrder[0]].status >= 0) {
                        menuCursor = 0;
                        break;
                    }
                    if (units[slotOrder[1]].status >= 0) {
                        menuCursor = 1;
                        break;
                    }
                    menuCursor = 2;
                    break;
                // Skills open screen 41 for the acting hero, and battleMode 4 sends keys to that
                // screen.
                case 2:
                    BattleManager.battleMode = 4;
                    Screen.pendingCommand = actingUnit;
                    Screen.screenId = 41;
                    openSubScreen(Screen.screenId);
                    Screen.bounceX = 0;
                    Screen.bounceY = 0;
                    Screen.bounceUp = true;
                    break;
                // Items open screen 2 in battleMode 5.
                case 3:
                    BattleManager.battleMode = 5;
                    Screen.screenId = 2;
                    openSubScreen(Screen.screenId);
                    Screen.bounceX = 0;
                    Screen.bounceY = 0;
                    Screen.bounceUp = true;
                    break;
                // Defend begins at once with the acting hero as both actor and target.
                case 4:
                    actionType = 4;
                    beginCommand(actingUnit, actingUnit);
                    break;
                case 5:
                    // Flight succeeds when 30 + level / 5 is at least a 0..99 roll, and only in
                    // battle type 0. Level 25 gives 35, a 36 % chance. handleCommandKey acts on
                    // the result when the message is dismissed.
                    if (30 + GameCore.heroes[actingUnit].level / 5 >= randomPercent() && battleType == 0) {
                        // On success the flag is kept until the message is dismissed, when
                        // handleCommandKey leaves the battle.
                        escaped = true;
                        Screen.unlock();
                        GameCore.showMessage("\u9003\u8dd1\u6210\u529f!");
                        break;
                    }
                    escaped = false;
                    GameCore.showMessage("\u9003\u8dd1\u5931\u8d25!");
                    break;
                default:
                    break;
            }
        } else if (mode == -1) {
            menuCursor = 1;
            BattleManager.battleMode = 3;
        } else if (mode == 5) {
            actionType = 2;
            BattleManager.battleMode = command;
            // The item hero cursor starts on the first hero in cursor order with state 0 or more,
            // and falls back to position 2.
            if (command == 2) {
                if (GameCore.heroes[slotOrder[0]].state >= 0) {
                    menuCursor = 0;
                } else if (GameCore.heroes[slotOrder[1]].state >= 0) {
                    menuCursor = 1;
                } else {
                    menuCursor = 2;
                }
            } else if (command == 1) {
                if (units[slotOrder[0]].status >= 0) {
                    menuCursor = 0;
                } else if (units[slotOrder[1]].status >= 0) {
                    menuCursor = 1;
                } else {
                    menuCursor = 2;
                }
            }
        } else if (mode == 4) {
            actionType = 1;
            BattleManager.battleMode = command;
            if (command == 2) {
                if (GameCore.heroes[slotOrder[0]].state != -3 && GameCore.heroes[slotOrder[0]].state != -1) {
                    menuCursor = 0;
                } else if (GameCore.heroes[slotOrder[1]].state != -3 && GameCore.heroes[slotOrder[1]].state != -1) {
                    menuCursor = 1;
                } else {
                    menuCursor = 2;
                }
            } else if (command == 1) {
                if (units[slotOrder[0]].status >= 0) {
                    menuCursor = 0;
                } else if (units[slotOrder[1]].status >= 0) {
                    menuCursor = 1;
                } else {
                    menuCursor = 2;
                }
            } else {
                BattleManager.battleMode = command;
            }
        }
    }

    /**
     * Routes a key by battleState and, in state 1, by battleMode; states 2 and 4 take no keys.
     */
    static void handleKey(int key) {
        switch (battleState) {
            case 1:
                switch (battleMode) {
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
                        GameCore.currentScreen.handleKey(key);
                        break;
                    case 7:
                        handlePurchaseKey(key);
                        break;
                    case 8:
                        handleAllEnemiesKey(key);
                        break;
                    case 9:
                        handleAllHeroesKey(key);
                        break;
                    case 10:
                        handleReviveTargetKey(key);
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
     * -6, -7 and 8 each confirm. The first press turns to the level-up page if there is one; the
     * next press leaves the battle.
     */
    static void handleResultKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case 8:
                if (hasLevelUp) {
                    resultPage = 2;
                    hasLevelUp = false;
                    break;
                }
                leaveBattle();
                GameCore.menuIndex = -1;
                GameCore.stopMusic();
                break;
            default:
                break;
        }
    }

    /**
     * Before the tutorial turn, each press shows the next page, and passing page 2 starts the
     * gauges. After the turn, a press leaves the battle with every hero's HP refilled.
     */
    static void handleTutorialKey(int key) {
        switch (key) {
            case -7:
            case -6:
            case 8:
                if (turnCounter < 1) {
                    tutorialPage++;
                    if (tutorialPage > 2) {
                        battleState = 4;
                    }
                    break;
                }
                turnCounter = 0;
                GameCore.menuIndex = -1;
                GameCore.stopMusic();
                leaveBattle();
                for (int i = 0; i < 3; i++) {
                    GameCore.heroes[i].stats[0] = GameCore.heroes[i].maxHp;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Resources are freed before heroes are revived and the game returns to the map, state 1.
     */
    static void leaveBattle() {
        releaseResources();
        // fallen heroes come back with 1 HP
        for (int i = 0; i < GameCore.partySize; i++) {
            if (GameCore.heroes[i].state == -1) {
                GameCore.heroes[i].stats[0] = 1;
            }
        }
        GameCore.gameState = 1;
        GameCore.returnToMap();
        GameCore.instance.repaintNeeded = true;
    }

    /**
     * menuCursor tracks the purchase screen: 0 before sending, 1 after SmsPage.sendWithRetry returned
     * true, 2 after it returned false. Confirm sends again on 0 or 2; on 1 it attacks all enemies
     * with the special item, with hero 0 as actor.
     */
    static void handlePurchaseKey(int key) {
        // -7 cancels back to the command menu; -6 and 8 act on the current purchase state.
        switch (key) {
            case -7:
                onMenuSelect(3, -1);
                break;
            case -6:
            case 8:
                if (menuCursor == 0) {
                    if (SmsPage.sendWithRetry("10655500000", "YOUR_SERVICE_CODE", (byte) 1)) {
                        menuCursor = 1;
                        break;
                    }
                    menuCursor = 2;
                    break;
                }
                if (menuCursor == 1) {
                    actionType = 3;
                    // Target 8 stands for all enemies; the special-item resolution hits every
                    // standing enemy.
                    beginCommand((byte) 8, (byte) 0);
                    break;
                }
                if (menuCursor == 2) {
                    if (SmsPage.sendWithRetry("10655500000", "YOUR_SERVICE_CODE", (byte) 1)) {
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

    static void handleAllHeroesKey(int key) {
        switch (key) {
            case -7:
                onMenuSelect(3, -1);
                break;
            case -6:
            case 8:
                // Target 7 stands for the whole party; party-wide resolution loops over the heroes
                // itself.
                beginCommand((byte) 7, actingUnit);
                break;
            default:
                break;
        }
    }

    static void handleAllEnemiesKey(int key) {
        switch (key) {
            case -7:
                onMenuSelect(3, -1);
                break;
            case -6:
            case 8:
                beginCommand((byte) 8, actingUnit);
                break;
            default:
                break;
        }
    }

    /**
     * Up (1) moves toward cursor 0 and down (6) toward cursor 2, skipping any position whose enemy
     * has a negative status; if no standing enemy is found, the cursor stays.
     */
    static void handleEnemyTargetKey(int key) {
        switch (key) {
            case -7:
                onMenuSelect(3, -1);
                break;
            case -6:
            case 8:
                // The cursor position goes through slotOrder and 3 is added, so cursor 0 passes
                // slot 4, which updateTurn turns into units[1].
                beginCommand((byte) (slotOrder[menuCursor] + 3), actingUnit);
                break;
            case 1:
                if (menuCursor == 0) {
                    menuCursor = 0;
                    break;
                }
                if (menuCursor == 1) {
                    if (units[slotOrder[0]].status >= 0) {
                        menuCursor = 0;
                    }
                    break;
                }
                // From cursor 2, up tries cursor 1 first and then cursor 0, so a gone middle enemy
                // is skipped.
                if (menuCursor == 2) {
                    if (units[slotOrder[1]].status >= 0) {
                        menuCursor = 1;
                        break;
                    }
                    if (units[slotOrder[0]].status >= 0) {
                        menuCursor = 0;
                    }
                }
                break;
            // From cursor 0, down tries cursor 1 first and then cursor 2.
            case 6:
                if (menuCursor == 0) {
                    if (units[slotOrder[1]].status >= 0) {
                        menuCursor = 1;
                        break;
                    }
                    if (units[slotOrder[2]].status >= 0) {
                        menuCursor = 2;
                    }
                    break;
                }
                if (menuCursor == 1) {
                    if (units[slotOrder[2]].status >= 0) {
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

    // fallen heroes can still be chosen for revive effects (skill effect 7, item effect 10)
    static void handleHeroTargetKey(int key) {
        switch (key) {
            case -7:
                onMenuSelect(3, -1);
                break;
            case -6:
            case 8:
                // The hero slot goes through slotOrder and is passed as is, since hero targets are
                // not offset.
                beginCommand(slotOrder[menuCursor], actingUnit);
                break;
            case 1:
                if (menuCursor == 0) {
                    menuCursor = 0;
                    break;
                }
                if (menuCursor == 1) {
                    // A position whose hero has a negative state is blocked, unless the action is
                    // a revive: skill subtype or extra 7, or item effect or effect2 10.
                    if (GameCore.heroes[slotOrder[0]].state < 0 && (actionType != 1 || GameCore.skillData.skillSubtype[skillIndex] != 7) && (actionType != 1 || GameCore.skillData.skillExtra[skillIndex] != 7)
                            && (actionType != 2 || GameCore.itemData.itemEffect[skillIndex] != 10) && (actionType != 2 || GameCore.itemData.itemEffect2[skillIndex] != 10)) {
                        break;
                    }
                    menuCursor = 0;
                    break;
                }
                if (menuCursor == 2) {
                    if (GameCore.heroes[slotOrder[1]].state < 0 && (actionType != 1 || GameCore.skillData.skillSubtype[skillIndex] != 7) && (actionType != 1 || GameCore.skillData.skillExtra[skillIndex] != 7)
                            && (actionType != 2 || GameCore.itemData.itemEffect[skillIndex] != 10) && (actionType != 2 || GameCore.itemData.itemEffect2[skillIndex] != 10)) {
                        if (GameCore.heroes[slotOrder[0]].state < 0 && (actionType != 1 || GameCore.skillData.skillSubtype[skillIndex] != 7) && (actionType != 1 || GameCore.skillData.skillExtra[skillIndex] != 7)
                                && (actionType != 2 || GameCore.itemData.itemEffect[skillIndex] != 10) && (actionType != 2 || GameCore.itemData.itemEffect2[skillIndex] != 10)) {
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
                    if (GameCore.heroes[slotOrder[1]].state < 0 && (actionType != 1 || GameCore.skillData.skillSubtype[skillIndex] != 7) && (actionType != 1 || GameCore.skillData.skillExtra[skillIndex] != 7)
                            && (actionType != 2 || GameCore.itemData.itemEffect[skillIndex] != 10) && (actionType != 2 || GameCore.itemData.itemEffect2[skillIndex] != 10)) {
                        // When position 1 is blocked, the jump to position 2 needs a state of 0 or
                        // more and does not apply the revive exception.
                        if (GameCore.heroes[slotOrder[2]].state >= 0) {
                            menuCursor = 2;
                        }
                        break;
                    }
                    menuCursor = 1;
                    break;
                }
                if (menuCursor == 1) {
                    if (GameCore.heroes[slotOrder[2]].state < 0 && (actionType != 1 || GameCore.skillData.skillSubtype[skillIndex] != 7) && (actionType != 1 || GameCore.skillData.skillExtra[skillIndex] != 7)
                            && (actionType != 2 || GameCore.itemData.itemEffect[skillIndex] != 10) && (actionType != 2 || GameCore.itemData.itemEffect2[skillIndex] != 10)) {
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
     * The revive cursor skips only heroes in state -3, so fallen heroes in state -1 can be chosen.
     */
    static void handleReviveTargetKey(int key) {
        switch (key) {
            case -7:
                onMenuSelect(3, -1);
                break;
            case -6:
            case 8:
                beginCommand(slotOrder[menuCursor], actingUnit);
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

    static void nextTurn() {
        // Victory is checked before defeat, so a turn that fells the last enemy and the last hero
        // counts as a win.
        if (remainingUnits <= 0) {
            Screen.unlock();
            winBattle();
            actionPending = false;
            return;
        }
        // The party is down. Type 1 goes back to a tutorial page, and type 3 refills HP and sets
        // state 6, which paint turns into leaveBattle. Every other type sets gameState 19.
        if (aliveCount == 0) {
            Screen.unlock();
            if (battleType == 1) {
                battleState = 5;
            } else if (battleType == 3) {
                turnCounter = 0;
                GameCore.menuIndex = -1;
                GameCore.stopMusic();
                battleState = 6;
                for (int i = 0; i < 3; i++) {
                    GameCore.heroes[i].stats[0] = GameCore.heroes[i].maxHp;
                }
            } else {
                GameCore.gameState = 19;
            }
            return;
        }
        // Popups are dropped at every turn end so none carry into the next action.
        popups.removeAllElements();
        // The acting unit's endTurn runs on the hero for slots 0..2 and on units for 3..5.
        if (actingUnit > -1 && actingUnit < 3) {
            GameCore.heroes[actingUnit].endTurn();
        } else if (actingUnit < 6) {
            units[actingUnit - 3].endTurn();
        }
        GameCore.currentScreen.enableInput();
        // Back to gauge filling. The acting unit's gauge is emptied, and atbFull is cleared so
        // updateAtb resumes.
        battleState = 4;
        actionPending = false;
        atbFull = false;
        atbGauge[currentUnit] = 0;
        // a defending hero keeps half of the gauge
        if (currentUnit >= 0 && currentUnit < 3 && GameCore.heroes[currentUnit].state == 1) {
            atbGauge[currentUnit] = 145;
        }
        // Wraps the scan when it passes the units in play. With three heroes and two enemies left,
        // currentUnit 5 resets to 0.
        if (currentUnit >= remainingUnits + GameCore.partySize) {
            atbFull = false;
            currentUnit = 0;
            actionPending = false;
        }
    }

    static void handleCommandKey(int key) {
        // While the flight message is shown, any key dismisses it and acts on the stored result.
        if (GameCore.errorShown) {
            GameCore.errorShown = false;
            if (escaped) {
                leaveBattle();
            } else {
                nextTurn();
            }
            return;
        }
        switch (key) {
            case -6:
            case 8:
                onMenuSelect(menuCursor, 3);
                break;
            // The command cursor runs 1..5 and wraps both ways, so entry 0 is never reached by
            // keys.
            case 1:
                if (menuCursor == 1) {
                    menuCursor = 5;
                    break;
                }
                menuCursor--;
                break;
            case 6:
                if (menuCursor == 5) {
                    menuCursor = 1;
                    break;
                }
                menuCursor++;
                break;
            default:
                break;
        }
    }

    static void paint(Graphics graphics) {
        // the first unit whose gauge is full gets the next turn
        if (atbFull && battleState == 4) {
            // Scans from currentUnit and stops at the first full gauge. A fallen hero or gone
            // enemy with a full gauge is stepped over, and the scan resumes on the next frame.
            while (currentUnit < 6) {
                if (atbGauge[currentUnit] >= 291) {
                    if (currentUnit < 3) {
                        if (GameCore.heroes[currentUnit].state < 0) {
                            currentUnit++;
                            break;
                        }
                        actionPending = true;
                        break;
                    }
                    if (units[currentUnit - 3].status < 0) {
                        currentUnit++;
                        break;
                    }
                    actionPending = true;
                    break;
                }
                currentUnit++;
            }
        }
        // No turn logic runs while the game is paused, but the frame is still drawn.
        if (!GameCore.pausedByHide) {
            updateTurn();
        }
        // The vertical shake shifts the whole frame 4 pixels up or down; case 2 undoes the shift
        // and counts the frame.
        if (shakeYFrames > 0) {
            if (shakeYFrames % 2 == 0) {
                graphics.translate(0, -4);
            } else {
                graphics.translate(0, 4);
            }
        }
        drawBackground(graphics);
        switch (battleState) {
            case 1:
                drawCommandPhase(graphics);
                break;
            case 2:
                // The horizontal shake is applied only around drawAction and undone right after
                // it.
                if (shakeXFrames > 0) {
                    if (shakeXFrames % 2 == 0) {
                        graphics.translate(-4, 0);
                    } else {
                        graphics.translate(4, 0);
                    }
                }
                drawAction(graphics);
                if (shakeXFrames > 0) {
                    if (shakeXFrames % 2 == 0) {
                        graphics.translate(4, 0);
                    } else {
                        graphics.translate(-4, 0);
                    }
                    shakeXFrames--;
                }
                if (shakeYFrames > 0) {
                    if (shakeYFrames % 2 == 0) {
                        graphics.translate(0, 4);
                    } else {
                        graphics.translate(0, -4);
                    }
                    shakeYFrames--;
                }
                // defeated enemies fly off the screen
                for (int i = 0; i < 3; i++) {
                    if (units[i].status == -2) {
                        // Each frame moves the sprite 8 left and 10 up. From x 92 it reaches -4
                        // after 12 frames, when the unit becomes -1 and the paused script resumes.
                        units[i].sprite.x -= 8;
                        units[i].sprite.y -= 10;
                        units[i].sprite.draw(graphics, units[i].sprite.x, units[i].sprite.y, flipX[deathFrame], flipY[deathFrame]);
                        deathFrame++;
                        if (units[i].sprite.x <= 0) {
                            units[i].status = -1;
                            startUpdate();
                            deathFrame = 0;
                        }
                        // deathFrame wraps at 4 so it stays a valid index into flipX and flipY.
                        if (deathFrame >= 4) {
                            deathFrame = 0;
                        }
                    }
                }
                break;
            case 3:
                drawUnits(graphics);
                drawPartyStatus(graphics);
                drawResults(graphics);
                break;
            case 4:
                drawUnits(graphics);
                updateAtb();
                drawPartyStatus(graphics);
                break;
            case 5:
                drawUnits(graphics);
                drawPartyStatus(graphics);
                drawTutorial(graphics);
                break;
            case 6:
                leaveBattle();
                break;
            default:
                break;
        }
        // Resets a scan that found no full gauge.
        if (currentUnit == 6) {
            currentUnit = 0;
        }
    }

    /**
     * Draws the box and the current page of tutorialText.
     */
    static void drawTutorial(Graphics graphics) {
        Screen.fillBox(graphics, 60, 24, 200, 156);
        GameCore.drawTextBlock(graphics, tutorialText[tutorialPage], 75, 39, 0, 14794359, 3674113, 170);
    }

    static void updateAtb() {
        // Nothing fills while any gauge is full. The loop still finishes its pass, so two units
        // can reach 291 in the same frame, and paint's scan then decides who acts first.
        if (!atbFull) {
            for (int i = 0; i < 3; i++) {
                if (GameCore.heroes[i].state >= 0) {
                    atbGauge[i] += GameCore.heroes[i].atbSpeed();
                    if (atbGauge[i] > 291) {
                        atbGauge[i] = 291;
                        atbFull = true;
                        // A defending hero stops defending when its gauge fills.
                        if (GameCore.heroes[i].state == 1) {
                            GameCore.heroes[i].endDefend();
                        }
                    }
                }
            }
            // Enemy gauges are stored at 3 + i, after the three hero entries.
            for (int i = 0; i < 3; i++) {
                if (units[i].status >= 0) {
                    atbGauge[3 + i] += units[i].atbSpeed(0);
                    if (atbGauge[3 + i] > 291) {
                        atbGauge[3 + i] = 291;
                        atbFull = true;
                    }
                }
            }
        }
    }

    // runs the next command of the current action script
    static void stepScript() {
        // The script pauses while it is stopped, while the command-28 pause runs, or while popups
        // are awaited.
        if (!scriptRunning) {
            return;
        }
        if (fxActive) {
            return;
        }
        if (waitingForPopups) {
            return;
        }
        scriptPos++;
        scriptCode = nextScriptCode();
        // End of the script: the turn is handed on.
        if (scriptCode == -128) {
            nextTurn();
            return;
        }
        // Column 0 is the opcode; the columns after it are read as the command's arguments.
        switch (battleScript[scriptCode][0]) {
            case 0:
                // Opcodes 0..3 set frame counters that paint and drawBackground count down; the
                // script carries on.
                flashFrames = battleScript[scriptCode][1];
                break;
            case 1:
                shakeXFrames = battleScript[scriptCode][1];
                break;
            case 2:
                shakeYFrames = battleScript[scriptCode][1];
                break;
            case 3:
                blackoutFrames = battleScript[scriptCode][1];
                break;
            case 8:
                // actorSlot is read as a hero slot here.
                GameCore.heroes[actorSlot].sprite.setAction(battleScript[scriptCode][1]);
                break;
            case 9:
                // Effect at the acting hero's home. The script pauses for argument 2 frames
                // through effectTimer and updateEffectTimer.
                currentEffect = new BattleEffect(scriptCode, battleScript[scriptCode][1], battleScript[scriptCode][2], battleScript[scriptCode][3], battleScript[scriptCode][4], heroX[actorSlot], heroY[actorSlot]);
                effects.addElement(currentEffect);
                effectWaiting = true;
                effectTimer = battleScript[scriptCode][2];
                effectsVisible = true;
                stopUpdate();
                break;
            case 10:
                // Same as opcode 9 but placed at the target enemy's home.
                currentEffect = new BattleEffect(scriptCode, battleScript[scriptCode][1], battleScript[scriptCode][2], battleScript[scriptCode][3], battleScript[scriptCode][4], BattleManager.enemyX[targetSlot], enemyY[targetSlot]);
                effects.addElement(currentEffect);
                effectWaiting = true;
                effectTimer = battleScript[scriptCode][2];
                effectsVisible = true;
                stopUpdate();
                break;
            case 11:
                for (byte slot = 0; slot < 3; slot++) {
                    // One effect per standing hero; fallen heroes get one too when argument 1 is
                    // 18.
                    if (GameCore.heroes[slot].state >= 0 || GameCore.heroes[slot].state == -1 && battleScript[scriptCode][1] == 18) {
                        // Each copy gets the id -(slot + 1) * scriptCode, cut to a byte, so code 5
                        // gives -5, -10 and -15.
                        currentEffect = new BattleEffect((short) (byte) (0 - (slot + 1) * scriptCode), battleScript[scriptCode][1], battleScript[scriptCode][2], battleScript[scriptCode][3],
                                battleScript[scriptCode][4], heroX[slot], heroY[slot]);
                        effects.addElement(currentEffect);
                    }
                }
                effectWaiting = true;
                // effectTimer keeps the larger of its current value and this command's duration.
                if (battleScript[scriptCode][2] > effectTimer) {
                    effectTimer = battleScript[scriptCode][2];
                }
                effectsVisible = true;
                stopUpdate();
                break;
            case 12:
                // Same as opcode 11 but for each standing enemy.
                for (byte slot = 0; slot < 3; slot++) {
                    if (units[slot].status >= 0) {
                        currentEffect = new BattleEffect((short) (byte) (0 - (slot + 1) * scriptCode), battleScript[scriptCode][1], battleScript[scriptCode][2], battleScript[scriptCode][3],
                                battleScript[scriptCode][4], BattleManager.enemyX[slot], enemyY[slot]);
                        effects.addElement(currentEffect);
                    }
                }
                effectWaiting = true;
                if (battleScript[scriptCode][2] > effectTimer) {
                    effectTimer = battleScript[scriptCode][2];
                }
                effectsVisible = true;
                stopUpdate();
                break;
            case 13:
                // Effect at a position taken from arguments 5 and 6.
                currentEffect = new BattleEffect(scriptCode, battleScript[scriptCode][1], battleScript[scriptCode][2], battleScript[scriptCode][3], battleScript[scriptCode][4], battleScript[scriptCode][5], battleScript[scriptCode][6]);
                effects.addElement(currentEffect);
                effectWaiting = true;
                effectTimer = battleScript[scriptCode][2];
                effectsVisible = true;
                stopUpdate();
                break;
            case 14:
                // Overlay effect with no timer; the script stays paused until something else calls
                // startUpdate.
                currentEffect = new BattleEffect(scriptCode, battleScript[scriptCode][1], battleScript[scriptCode][2], battleScript[scriptCode][3], battleScript[scriptCode][4]);
                effects.addElement(currentEffect);
                overlayActive = true;
                effectsVisible = true;
                stopUpdate();
                break;
            case 15:
                // Opcodes 15..20 start a move that drawAction finishes in one frame. They differ
                // in the start point, the target point and whether a hero or an enemy sprite
                // moves.
                moving = true;
                skillSprite.setAction(0);
                moveSide = 0;
                skillSprite.x = heroX[actorSlot];
                skillSprite.y = heroY[actorSlot];
                // Opcode 15 sends the acting hero to the front of the target enemy.
                moveTargetX = enemyFrontX[targetSlot];
                moveTargetY = enemyFrontY[targetSlot];
                stopUpdate();
                break;
            case 16:
                moving = true;
                skillSprite.setAction(0);
                moveSide = 0;
                skillSprite.x = heroX[actorSlot];
                skillSprite.y = heroY[actorSlot];
                // Opcode 16 sends the acting hero to the centre point picked by argument 1.
                moveTargetX = centerX[battleScript[scriptCode][1]];
                moveTargetY = centerY[battleScript[scriptCode][1]];
                stopUpdate();
                break;
            case 17:
                moving = true;
                skillSprite.setAction(0);
                moveSide = 0;
                // Opcode 17 returns the acting hero from where its sprite is now to its home.
                skillSprite.x = GameCore.heroes[actorSlot].sprite.x;
                skillSprite.y = GameCore.heroes[actorSlot].sprite.y;
                moveTargetX = heroX[actorSlot];
                moveTargetY = heroY[actorSlot];
                stopUpdate();
                break;
            case 18:
                moving = true;
                skillSprite.setAction(0);
                moveSide = 1;
                skillSprite.x = BattleManager.enemyX[actorSlot];
                skillSprite.y = enemyY[actorSlot];
                // Opcode 18 sends the acting enemy to the front of the target hero.
                moveTargetX = heroFrontX[targetSlot];
                moveTargetY = heroFrontY[targetSlot];
                stopUpdate();
                break;
            case 19:
                moving = true;
                skillSprite.setAction(0);
                moveSide = 1;
                skillSprite.x = BattleManager.enemyX[actorSlot];
                skillSprite.y = enemyY[actorSlot];
                // Opcode 19 sends the acting enemy to another enemy's home.
                moveTargetX = BattleManager.enemyX[targetSlot];
                moveTargetY = enemyY[targetSlot];
                stopUpdate();
                break;
            case 20:
                moving = true;
                skillSprite.setAction(0);
                moveSide = 1;
                // Opcode 20 returns the acting enemy to its home.
                skillSprite.x = units[actorSlot].sprite.x;
                skillSprite.y = units[actorSlot].sprite.y;
                moveTargetX = BattleManager.enemyX[actorSlot];
                moveTargetY = enemyY[actorSlot];
                stopUpdate();
                break;
            case 21:
                // Removes the first effect whose id equals argument 1. The script does not pause,
                // so the next command runs on the next frame.
                for (int i = 0; i < effects.size(); i++) {
                    BattleEffect effect = (BattleEffect) effects.elementAt(i);
                    if (effect.id == battleScript[scriptCode][1]) {
                        effect.frames = null;
                        effects.removeElement(effect);
                        return;
                    }
                }
                return;
            case 22:
                // Each enemy marked in unitDefeated leaves the count, gets an empty gauge and
                // starts flying off with status -2, which pauses the script until paint finishes
                // it.
                for (int i = 0; i < 3; i++) {
                    if (unitDefeated[i]) {
                        remainingUnits--;
                        atbGauge[3 + i] = 0;
                        units[i].status = -2;
                        units[i].reset();
                        stopUpdate();
                        deathFrame = 0;
                    }
                }
                break;
            case 23:
                // Each hero marked in unitDefeated falls: state -1, status cleared, action 6, one
                // fewer standing hero.
                for (int i = 0; i < 3; i++) {
                    if (unitDefeated[i]) {
                        GameCore.heroes[i].state = -1;
                        GameCore.heroes[i].resetStatus();
                        GameCore.heroes[i].playAction(6, true, true);
                        aliveCount--;
                    }
                }
                break;
            case 24: {
                // slots 0-2 are heroes, 3-5 enemies
                byte target;
                if (actingSide == 1) {
                    if (actionType == 1 && GameCore.skillData.skillType[skillIndex] == 0) {
                        target = (byte) (targetSlot + 3);
                    } else {
                        target = targetSlot;
                    }
                } else if (actionType == 1 && GameCore.skillData.skillType[skillIndex] == 2 || actionType == 2 && GameCore.itemData.itemType[skillIndex] == 2) {
                    target = targetSlot;
                } else {
                    target = (byte) (targetSlot + 3);
                }
                // One popup with damageResults[0], with argument 1 passed as its third value and
                // critical marking a critical hit.
                currentPopup = new DamageText(target, damageResults[0], battleScript[scriptCode][1], (byte) 0, critical);
                popups.addElement(currentPopup);
                popupsVisible = true;
                break;
            }
            case 25:
                // Holds the script until every popup has played.
                waitingForPopups = true;
                break;
            case 26: {
                byte target;
                if (moveSide == 0) {
                    target = (byte) (targetSlot + 3);
                } else {
                    target = targetSlot;
                }
                // Argument 1 is the hit count. The next hits entries of currentScript are used up
                // as rows whose first argument is each popup's delay.
                byte hits = battleScript[scriptCode][1];
                popupsVisible = true;
                for (int i = 0; i < hits; i++) {
                    scriptPos++;
                    scriptCode = nextScriptCode();
                    currentPopup = new DamageText(target, damageResults[i], (byte) 1, battleScript[scriptCode][1], false);
                    popups.addElement(currentPopup);
                }
                break;
            }
            case 28:
                fxDuration = battleScript[scriptCode][1];
                fxActive = true;
                break;
            case 29:
                // All-enemy skills and items and the special item show one popup per standing
                // enemy from damageByTarget; everything else shows damageResults[0] over each
                // standing hero.
                if (actionType == 1 && GameCore.skillData.skillType[skillIndex] == 1 || actionType == 2 && GameCore.itemData.itemType[skillIndex] == 1 || actionType == 3) {
                    for (byte slot = 0; slot < 3; slot++) {
                        if (units[slot].status >= 0) {
                            currentPopup = new DamageText((byte) (slot + 3), damageByTarget[slot][0], battleScript[scriptCode][1], (byte) 0, critical);
                            popups.addElement(currentPopup);
                        }
                    }
                } else {
                    for (byte slot = 0; slot < 3; slot++) {
                        if (GameCore.heroes[slot].state >= 0) {
                            currentPopup = new DamageText(slot, damageResults[0], battleScript[scriptCode][1], (byte) 0, critical);
                            popups.addElement(currentPopup);
                        }
                    }
                }
                popupsVisible = true;
                break;
            case 30: {
                // Reads the hit delays from the next hits entries first, then queues hits popups
                // per target.
                byte hits = battleScript[scriptCode][1];
                byte[] delays = new byte[hits];
                for (int i = 0; i < hits; i++) {
                    scriptPos++;
                    scriptCode = nextScriptCode();
                    delays[i] = battleScript[scriptCode][1];
                }
                if (GameCore.skillData.skillType[skillIndex] == 1 && actingSide == 0) {
                    for (byte slot = 0; slot < 3; slot++) {
                        if (units[slot].status >= 0) {
                            for (int i = 0; i < hits; i++) {
                                currentPopup = new DamageText((byte) (slot + 3), damageByTarget[slot][i], (byte) 1, delays[i], false);
                                popups.addElement(currentPopup);
                            }
                        }
                    }
                } else {
                    for (byte slot = 0; slot < 3; slot++) {
                        if (GameCore.heroes[slot].state >= 0) {
                            for (int i = 0; i < hits; i++) {
                                currentPopup = new DamageText(slot, damageResults[i], (byte) 1, delays[i], false);
                                popups.addElement(currentPopup);
                            }
                        }
                    }
                }
                popupsVisible = true;
                break;
            }
            case 32:
                // Opcode 32 aims a beam at hero 0 only; entries 1 and 2 hold 100, which marks an
                // empty slot.
                beamActive = true;
                beamTargets[0] = 0;
                beamTargets[1] = 100;
                beamTargets[2] = 100;
                break;
            case 33:
                // 100 marks an empty beam slot
                beamActive = true;
                if (GameCore.skillData.skillType[skillIndex] == 1 && actingSide == 0) {
                    for (byte slot = 0; slot < 3; slot++) {
                        if (units[slot].status >= 0) {
                            beamTargets[slot] = (byte) (slot + 3);
                        } else {
                            beamTargets[slot] = 100;
                        }
                    }
                    break;
                }
                for (byte slot = 0; slot < 3; slot++) {
                    if (GameCore.heroes[slot].state >= 0) {
                        beamTargets[slot] = slot;
                    } else {
                        beamTargets[slot] = 100;
                    }
                }
                break;
            case 34:
                if (actionType == 1 && GameCore.skillData.skillType[skillIndex] == 2) {
                    // Argument 1 is passed to addBuff with argument 2. Type 2 skills aim it at the
                    // target hero, and everything else at units[targetSlot].
                    GameCore.heroes[targetSlot].addBuff(battleScript[scriptCode][1], battleScript[scriptCode][2]);
                    break;
                }
                units[targetSlot].addBuff(battleScript[scriptCode][1], battleScript[scriptCode][2]);
                break;
            case 35:
                // Type 3 skills add the buff to each standing hero in the party; everything else
                // adds it to each standing enemy.
                if (actionType == 1 && GameCore.skillData.skillType[skillIndex] == 3) {
                    for (byte slot = 0; slot < GameCore.partySize; slot++) {
                        if (GameCore.heroes[slot].state >= 0) {
                            GameCore.heroes[slot].addBuff(battleScript[scriptCode][1], battleScript[scriptCode][2]);
                        }
                    }
                    break;
                }
                for (byte slot = 0; slot < 3; slot++) {
                    if (units[slot].status >= 0) {
                        units[slot].addBuff(battleScript[scriptCode][1], battleScript[scriptCode][2]);
                    }
                }
                break;
            case 36:
                // Removes the status in argument 1 from the single target: the hero for type 2
                // skills and items, otherwise the enemy.
                if (actionType == 1 && GameCore.skillData.skillType[skillIndex] == 2 || actionType == 2 && GameCore.itemData.itemType[skillIndex] == 2) {
                    GameCore.heroes[targetSlot].removeBuff(battleScript[scriptCode][1]);
                    break;
                }
                units[targetSlot].removeBuff(battleScript[scriptCode][1]);
                break;
            case 37:
                // Removes the status from each standing hero for party skills and items, otherwise
                // from each standing enemy.
                if (actionType == 1 && GameCore.skillData.skillType[skillIndex] == 3 || actionType == 2 && GameCore.itemData.itemType[skillIndex] == 3) {
                    for (byte slot = 0; slot < 3; slot++) {
                        if (GameCore.heroes[slot].state >= 0) {
                            GameCore.heroes[slot].removeBuff(battleScript[scriptCode][1]);
                        }
                    }
                    break;
                }
                for (byte slot = 0; slot < 3; slot++) {
                    if (units[slot].status >= 0) {
                        units[slot].removeBuff(battleScript[scriptCode][1]);
                    }
                }
                break;
            case 38:
                // Effect at the target hero's home.
                currentEffect = new BattleEffect(scriptCode, battleScript[scriptCode][1], battleScript[scriptCode][2], battleScript[scriptCode][3], battleScript[scriptCode][4], heroX[targetSlot], heroY[targetSlot]);
                effects.addElement(currentEffect);
                effectWaiting = true;
                effectTimer = battleScript[scriptCode][2];
                effectsVisible = true;
                stopUpdate();
                break;
            case 39:
                // Effect at the acting enemy's home.
                currentEffect = new BattleEffect(scriptCode, battleScript[scriptCode][1], battleScript[scriptCode][2], battleScript[scriptCode][3], battleScript[scriptCode][4], BattleManager.enemyX[actorSlot], enemyY[actorSlot]);
                effects.addElement(currentEffect);
                effectWaiting = true;
                effectTimer = battleScript[scriptCode][2];
                effectsVisible = true;
                stopUpdate();
                break;
            case 40:
                // Same as opcode 12, with argument 5 added to each enemy's x.
                for (byte slot = 0; slot < 3; slot++) {
                    if (units[slot].status >= 0) {
                        currentEffect = new BattleEffect((short) (byte) (0 - (slot + 1) * scriptCode), battleScript[scriptCode][1], battleScript[scriptCode][2], battleScript[scriptCode][3],
                                battleScript[scriptCode][4], BattleManager.enemyX[slot] + battleScript[scriptCode][5], enemyY[slot]);
                        effects.addElement(currentEffect);
                    }
                }
                effectWaiting = true;
                if (battleScript[scriptCode][2] > effectTimer) {
                    effectTimer = battleScript[scriptCode][2];
                }
                effectsVisible = true;
                stopUpdate();
                break;
            case 41:
                // 0 hides everyone except the actor and the target
                if (battleScript[scriptCode][1] == 0) {
                    partyBarVisible = false;
                    for (int i = 0; i < 6; i++) {
                        if (i != actorSlot && i != targetSlot + 3) {
                            hiddenSlots[i] = true;
                        } else {
                            hiddenSlots[i] = false;
                        }
                    }
                    break;
                }
                partyBarVisible = true;
                for (int i = 0; i < 6; i++) {
                    hiddenSlots[i] = false;
                }
                break;
            case 42:
                // Command 42 shows the drain that applyPoison stored, on the acting unit.
                currentPopup = new DamageText(actingUnit, poisonDamage, (byte) 1, (byte) 1, false);
                popups.addElement(currentPopup);
                popupsVisible = true;
                break;
            case 43:
                if (GameCore.heroes[targetSlot].state == 1) {
                    GameCore.heroes[targetSlot].endDefend();
                }
                break;
            case 44:
                // revive a fallen hero
                if (GameCore.heroes[targetSlot].state == -1) {
                    aliveCount++;
                    GameCore.heroes[targetSlot].state = 0;
                    GameCore.heroes[targetSlot].setAction(0);
                }
                break;
            case 45:
                if (GameCore.heroes[actingUnit].state == 0) {
                    GameCore.heroes[actingUnit].startDefend();
                }
                break;
            case 46:
                // Argument 1 is 0 for one target and 1 for all; argument 2 is the status that is
                // queued.
                if (battleScript[scriptCode][1] == 0) {
                    if (actionType == 1 && GameCore.skillData.skillType[skillIndex] == 2) {
                        GameCore.heroes[targetSlot].queueBuff(battleScript[scriptCode][2]);
                        break;
                    }
                    units[targetSlot].queueBuff(battleScript[scriptCode][2]);
                    break;
                }
                if (battleScript[scriptCode][1] == 1) {
                    if (actionType == 1 && GameCore.skillData.skillType[skillIndex] == 3) {
                        for (byte slot = 0; slot < GameCore.partySize; slot++) {
                            if (GameCore.heroes[slot].state >= 0) {
                                GameCore.heroes[slot].queueBuff(battleScript[scriptCode][2]);
                            }
                        }
                        break;
                    }
                    for (byte slot = 0; slot < 3; slot++) {
                        if (units[slot].status >= 0) {
                            units[slot].queueBuff(battleScript[scriptCode][2]);
                        }
                    }
                }
                break;
            case 47:
                // Argument 3 picks the slot: 0 the actor, any other value the target. Arguments 1
                // and 2 become fxParam and the wait.
                if (battleScript[scriptCode][3] == 0) {
                    fadeOutSlot = actorSlot;
                } else {
                    fadeOutSlot = targetSlot;
                }
                fxParam = battleScript[scriptCode][1];
                effectTimer = battleScript[scriptCode][2];
                effectWaiting = true;
                fadeOutActive = true;
                stopUpdate();
                break;
            case 48:
                // Same slot choice and wait as opcode 47, for the fade-in.
                if (battleScript[scriptCode][3] == 0) {
                    fadeInSlot = actorSlot;
                } else {
                    fadeInSlot = targetSlot;
                }
                fxParam = battleScript[scriptCode][1];
                effectTimer = battleScript[scriptCode][2];
                effectWaiting = true;
                fadeInActive = true;
                stopUpdate();
                break;
            case 49:
                // The attacker highlight takes actorSlot when a hero acts and targetSlot when an
                // enemy acts.
                if (actingSide == 0) {
                    attackerFxSlot = actorSlot;
                } else if (actingSide == 1) {
                    attackerFxSlot = targetSlot;
                }
                fxParam = battleScript[scriptCode][1];
                effectTimer = battleScript[scriptCode][2];
                effectWaiting = true;
                attackerFxActive = true;
                stopUpdate();
                break;
            case 50:
                // The defender highlight takes the opposite choice to opcode 49.
                if (actingSide == 0) {
                    defenderFxSlot = targetSlot;
                } else if (actingSide == 1) {
                    defenderFxSlot = actorSlot;
                }
                fxParam = battleScript[scriptCode][1];
                effectTimer = battleScript[scriptCode][2];
                effectWaiting = true;
                defenderFxActive = true;
                stopUpdate();
                break;
            default:
                break;
        }
    }

    // script indices above 127 are stored as negative bytes
    static short nextScriptCode() {
        // Past the end of currentScript the result is -128, which stepScript treats as the end of
        // the script. Decoded indices are never negative, so this value cannot be mistaken for a
        // command.
        if (currentScript.length <= scriptPos) {
            return -128;
        }
        // Stored values 0..127 are used as they are; a stored -5 decodes to 132.
        if (currentScript[scriptPos] >= 0) {
            return currentScript[scriptPos];
        }
        return (short) (127 - currentScript[scriptPos]);
    }

    static void drawBackground(Graphics graphics) {
        // Flash takes priority over blackout, and both replace the whole background for their
        // frames.
        if (flashFrames > 0) {
            if (flashFrames % 2 == 0) {
                graphics.setColor(0);
                graphics.setClip(0, 0, 320, 240);
                graphics.fillRect(0, 0, 320, 240);
            } else {
                graphics.setColor(16711680);
                graphics.setClip(0, 0, 320, 240);
                graphics.fillRect(0, 0, 320, 240);
            }
            flashFrames--;
        } else if (blackoutFrames > 0) {
            graphics.setColor(0);
            graphics.setClip(0, 0, 320, 240);
            graphics.fillRect(0, 0, 320, 240);
            blackoutFrames--;
        } else {
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(16711320);
            graphics.fillRect(0, 0, 320, 240);
            // Number of tiles across 320 pixels plus one; a 100-pixel background gives 4 tiles
            // covering 400.
            byte tiles = (byte) (320 / background.getWidth());
            if (320 / background.getWidth() > 0) {
                tiles++;
            }
            // every second tile is mirrored
            for (int i = 0; i < tiles; i++) {
                if (i % 2 == 0) {
                    graphics.drawImage(background, i * background.getWidth(), 0, 0);
                } else {
                    // Transform 2 is the horizontal mirror from the MIDP Sprite constants.
                    graphics.drawRegion(background, 0, 0, background.getWidth(), background.getHeight(), 2, i * background.getWidth(), 0, 0);
                }
            }
            // Draws the gauge track as three nested bands, with a red line near its right end.
            graphics.setColor(9278601);
            graphics.fillRect(0, 11, 320, 24);
            graphics.setColor(0);
            graphics.fillRect(0, 14, 320, 18);
            graphics.setColor(16777215);
            graphics.fillRect(0, 15, 320, 16);
            graphics.setClip(0, 15, 320, 16);
            graphics.setClip(0, 0, 320, 240);
            graphics.setColor(16711680);
            graphics.drawLine(300, 15, 300, 31);
            // The selected formation's name is centred in the track.
            if (GameCore.formation.selected >= 0) {
                graphics.setColor(0);
                graphics.drawString(Formation.formationNames[GameCore.formation.selected], 160, 15, 17);
            }
            blinkTimer++;
            if (blinkTimer >= 6) {
                blinkTimer = 0;
            }
            // the cursor positions 0 and 1 point at enemies 1 and 0
            byte cursor = BattleManager.menuCursor;
            if (BattleManager.menuCursor == 1) {
                cursor = 0;
            } else if (BattleManager.menuCursor == 0) {
                cursor = 1;
            }
            // Each enemy icon is clipped to a 19 by 23 box at its gauge position. In the
            // all-enemies view, and for the enemy under the cursor, it blinks 20 pixels left
            // during the first half of each six-frame cycle.
            for (int i = 0; i < 3; i++) {
                if (units[i].status >= 0) {
                    graphics.setClip(atbGauge[3 + i], 20, 19, 23);
                    if (battleState == 1 && battleMode == 8 || battleState == 1 && battleMode == 1 && i == cursor) {
                        if (blinkTimer < 3) {
                            graphics.drawImage(gaugeIcons[3], atbGauge[3 + i] - 20, 33, 6);
                        } else {
                            graphics.drawImage(gaugeIcons[3], atbGauge[3 + i], 33, 6);
                        }
                    } else {
                        graphics.drawImage(gaugeIcons[3], atbGauge[3 + i], 33, 6);
                    }
                    graphics.setClip(0, 0, 320, 240);
                }
            }
            // Heroes are drawn from 2 down to 0, so hero 0's icon ends on top where icons overlap.
            for (int i = 2; i >= 0; i--) {
                if (GameCore.heroes[i].state >= 0) {
                    graphics.drawImage(gaugeIcons[i], atbGauge[i], 13, 6);
                }
            }
        }
    }

    /**
     * Draws the units first, then the cursor, menu or sub-screen for the current battleMode;
     * cursorBob changes here every frame.
     */
    static void drawCommandPhase(Graphics graphics) {
        drawUnits(graphics);
        cursorBob++;
        cursorBob %= 2;
        switch (battleMode) {
            case 1:
                drawEnemyCursor(graphics);
                break;
            case 2:
            case 10:
                drawHeroCursor(graphics);
                break;
            case 3:
                drawCommandMenu(graphics);
                if (GameCore.errorShown) {
                    GameCore.drawMessage(graphics);
                }
                break;
            case 4:
            case 5:
            case 11:
                drawHeroInfo(graphics, actingUnit);
                GameCore.currentScreen.render(graphics);
                break;
            case 7:
                drawPurchase(graphics);
                break;
            case 8:
                drawAllEnemiesCursor(graphics);
                break;
            case 9:
                drawAllHeroesCursor(graphics);
                break;
            default:
                break;
        }
    }

    static void drawEnemyHpBar(Graphics graphics, byte slot) {
        // 40 pixels wide, computed in 24-bit fixed point
        int width = 671088640 / enemyMaxHp[slot] * units[slot].stats.currentHp >> 24;
        // A full bar is forced to 40, since the fixed-point division can fall short.
        if (units[slot].stats.currentHp == enemyMaxHp[slot]) {
            width = 40;
        }
        // HP at or below 0 draws an empty bar.
        if (width <= 0) {
            width = 0;
        }
        graphics.setColor(0);
        graphics.drawRect(BattleManager.enemyX[slot] - 20, enemyY[slot], 41, 4);
        graphics.setColor(16711680);
        graphics.fillRect(BattleManager.enemyX[slot] - 20 + 1, enemyY[slot] + 1, width, 3);
    }

    static void drawAction(Graphics graphics) {
        drawUnits(graphics);
        // The effect wait is counted before the move and draw steps.
        updateEffectTimer();
        if (moving) {
            // The move finishes in this one frame, and the script resumes on the next.
            if (moveSide == 0) {
                GameCore.heroes[actorSlot].sprite.x = moveTargetX;
                GameCore.heroes[actorSlot].sprite.y = moveTargetY;
            } else {
                units[actorSlot].sprite.x = moveTargetX;
                units[actorSlot].sprite.y = moveTargetY;
            }
            startUpdate();
            moving = false;
        }
        if (effectsVisible) {
            for (int i = 0; i < effects.size(); i++) {
                ((BattleEffect) effects.elementAt(i)).draw(graphics);
            }
        }
        // Each beam is three nested columns, 22, 18 and 14 wide, rising from the target's
        // position.
        if (beamActive) {
            for (int i = 0; i < 3; i++) {
                if (beamTargets[i] < 100) {
                    if (beamTargets[i] < 3) {
                        beamX = heroX[beamTargets[i]];
                        beamY = heroY[beamTargets[i]];
                    } else {
                        beamX = BattleManager.enemyX[beamTargets[i] - 3];
                        beamY = enemyY[beamTargets[i] - 3];
                    }
                    graphics.setColor(49407);
                    graphics.fillRect(beamX - 11, beamY - beamHeight, 22, beamHeight);
                    graphics.setColor(8448511);
                    graphics.fillRect(beamX - 9, beamY - beamHeight, 18, beamHeight);
                    graphics.setColor(15990271);
                    graphics.fillRect(beamX - 7, beamY - beamHeight, 14, beamHeight);
                }
            }
            beamHeight += 100;
            if (beamHeight >= 240) {
                beamActive = false;
                beamHeight = 0;
            }
        }
        // The first popup is always drawn. A later popup on the same target waits while the one
        // before it still has delay left, lowering that delay each frame; otherwise it is drawn,
        // and raised 10 pixels if the one before it has the same y.
        if (popupsVisible) {
            DamageText previous = null;
            for (int i = 0; i < popups.size(); i++) {
                DamageText popup = (DamageText) popups.elementAt(i);
                if (previous == null) {
                    if (popup.lifetime > popupTimer) {
                        popupTimer = popup.lifetime;
                    }
                    popup.draw(graphics);
                    // Every drawn popup lowers popupTimer by one, and the wait ends when it
                    // reaches 0.
                    popupTimer--;
                    if (popupTimer <= 0) {
                        waitingForPopups = false;
                    }
                } else if (previous.delay > 0 && previous.target == popup.target) {
                    previous.delay--;
                } else {
                    if (popup.lifetime > popupTimer) {
                        popupTimer = popup.lifetime;
                    }
                    if (previous.posY == popup.posY) {
                        previous.setPosY(popup.posY - 10);
                    }
                    popup.draw(graphics);
                    popupTimer--;
                    if (popupTimer <= 0) {
                        waitingForPopups = false;
                    }
                }
                previous = popup;
            }
        }
        // While waiting, each popup after the first is drawn only once the one before it has used
        // up its delay.
        if (waitingForPopups) {
            DamageText previous = null;
            for (int i = 0; i < popups.size(); i++) {
                DamageText popup = (DamageText) popups.elementAt(i);
                if (previous == null) {
                    if (popup.lifetime > popupTimer) {
                        popupTimer = popup.lifetime;
                    }
                    popup.draw(graphics);
                    popupTimer--;
                    if (popupTimer <= 0) {
                        waitingForPopups = false;
                    }
                } else {
                    if (previous.delay <= 0) {
                        if (popup.lifetime > popupTimer) {
                            popupTimer = popup.lifetime;
                        }
                        popup.draw(graphics);
                        popupTimer--;
                        if (popupTimer <= 0) {
                            waitingForPopups = false;
                        }
                    }
                    previous.delay--;
                }
                previous = popup;
            }
            // An empty list also ends the wait, so command 25 cannot stall the script.
            if (popups.size() <= 0) {
                waitingForPopups = false;
            }
        }
        // With fxDuration 3 the values seen are 3, 2, 1, 0, and fxActive is cleared on the fourth
        // frame.
        if (fxActive) {
            if (BattleManager.fxDuration <= 0) {
                fxActive = false;
            }
            BattleManager.fxDuration--;
        }
        if (partyBarVisible) {
            drawPartyStatus(graphics);
        }
    }

    static void drawPartyStatus(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 210, 320, 30);
        for (int i = 0; i < GameCore.partySize; i++) {
            graphics.drawImage(heroPlates[i], partySpacing * i + partyOffsetX, 224, 36);
        }
        for (int i = 0; i < GameCore.partySize; i++) {
            // The width is computed in 24-bit fixed point and doubled by the extra shift. maxHp
            // 200 with 50 HP gives 12 of 48 pixels; a full bar is forced to 48, and a living bar
            // is never under 1 pixel.
            int hpWidth = (hpBarWidth << 25) / GameCore.heroes[i].maxHp * GameCore.heroes[i].stats[0] >> 24;
            if (GameCore.heroes[i].maxHp == GameCore.heroes[i].stats[0]) {
                hpWidth = hpBarWidth << 1;
            }
            if (hpWidth <= 0) {
                hpWidth = 1;
            }
            // The clip shows only the left hpWidth pixels of the full gauge image.
            graphics.setClip(partySpacing * i + partyOffsetX, 233 - hpBarOffsetY, hpWidth, 5);
            graphics.drawImage(gaugeBackground, partySpacing * i + partyOffsetX, 238 - hpBarOffsetY, 36);
            // MP uses barWidth, so a full MP bar is 74 pixels.
            int mpWidth = (barWidth << 25) / GameCore.heroes[i].maxMp * GameCore.heroes[i].stats[1] >> 24;
            if (GameCore.heroes[i].maxMp == GameCore.heroes[i].stats[1]) {
                mpWidth = barWidth << 1;
            }
            if (mpWidth <= 0) {
                mpWidth = 1;
            }
            graphics.setClip(partySpacing * i + partyOffsetX, 233, mpWidth, 5);
            graphics.drawImage(gaugeFill, partySpacing * i + partyOffsetX, 238, 36);
            graphics.setClip(0, 0, 320, 240);
        }
    }

    /**
     * Resumes the script only once the timer is spent and no popups are being awaited.
     */
    static void updateEffectTimer() {
        if (effectWaiting) {
            effectTimer--;
            if (effectTimer <= 0 && !waitingForPopups) {
                startUpdate();
                effectWaiting = false;
            }
        }
    }

    /**
     * Shows the reward page or the level-up page in the same framed panel.
     */
    static void drawResults(Graphics graphics) {
        Screen.drawPanelFrame(graphics, 18, 22, 143, 174);
        if (resultPage == 1) {
            GameCore.drawTextBlock(graphics, rewardText.toString(), 28, 53, 0, 16777215, 0, 123);
        } else {
            GameCore.drawTextBlock(graphics, levelUpText.toString(), 28, 53, 0, 16777215, 0, 123);
        }
        GameCore.drawOutlinedText(graphics, "\u6218\u6597\u80dc\u5229", 160, 28, 17, 16777215, 0);
    }

    /**
     * menuCursor picks the drawing position, and slotOrder turns it into the unit slot whose panel
     * is shown.
     */
    static void drawEnemyCursor(Graphics graphics) {
        graphics.drawImage(cursorImage, enemyCursorX[menuCursor], enemyCursorY[menuCursor] + cursorBob, 6);
        drawEnemyInfo(graphics, slotOrder[menuCursor]);
    }

    static void drawEnemyInfo(Graphics graphics, byte slot) {
        graphics.setColor(0);
        graphics.fillRect(0, 210, 320, 30);
        // slot 3 means all enemies
        if (slot > 2) {
            GameCore.drawHint(graphics, "\u5168\u90e8");
        } else {
            GameCore.drawHint(graphics, units[slot].stats.name);
            // Uses the same doubled fixed-point scale as the hero panel: 74 pixels for full HP.
            int width = (barWidth << 25) / enemyMaxHp[slot] * units[slot].stats.currentHp >> 24;
            if (units[slot].stats.currentHp == enemyMaxHp[slot]) {
                width = barWidth << 1;
            }
            if (width <= 0) {
                width = 0;
            }
            graphics.setClip(237, 224, width, 7);
            graphics.drawImage(hpBarImages[0], 237, 230, 36);
            graphics.setClip(0, 0, 320, 240);
            graphics.drawImage(hpBarImages[1], 235, 232, 36);
            GameCore.drawNumber(graphics, units[slot].stats.currentHp, 280, 229);
        }
    }

    /**
     * The cursor is mirrored to point at the heroes, and the panel shows the hero at
     * slotOrder[menuCursor].
     */
    static void drawHeroCursor(Graphics graphics) {
        graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 2, heroCursorX[menuCursor], heroCursorY[menuCursor] + cursorBob, 6);
        GameCore.drawHint(graphics, GameCore.heroNames[slotOrder[menuCursor]]);
        drawHeroInfo(graphics, slotOrder[menuCursor]);
    }

    static void drawHeroInfo(Graphics graphics, byte slot) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(0);
        graphics.fillRect(0, 207, 320, 33);
        // The panel is shown only during a hero's turn, through pendingSlot, and while statusPhase
        // is below 3.
        if (pendingSlot >= 0 && statusPhase < 3) {
            graphics.drawImage(heroHeads[slot], 0, 240, 36);
            graphics.drawImage(heroPlates[slot], 230, 237, 40);
            int hpWidth = (barWidth << 25) / GameCore.heroes[slot].maxHp * GameCore.heroes[slot].stats[0] >> 24;
            if (GameCore.heroes[slot].maxHp == GameCore.heroes[slot].stats[0]) {
                hpWidth = barWidth << 1;
            }
            if (hpWidth <= 0) {
                hpWidth = 1;
            }
            graphics.setClip(237, 215, hpWidth, 6);
            graphics.drawImage(hpBarImages[0], 237, 221, 36);
            graphics.setClip(0, 0, 320, 240);
            graphics.drawImage(hpBarImages[1], 235, 223, 36);
            GameCore.drawNumber(graphics, GameCore.heroes[slot].stats[0], 282, 220);
            int mpWidth = (barWidth << 25) / GameCore.heroes[slot].maxMp * GameCore.heroes[slot].stats[1] >> 24;
            if (GameCore.heroes[slot].maxMp == GameCore.heroes[slot].stats[1]) {
                mpWidth = barWidth << 1;
            }
            if (mpWidth <= 0) {
                mpWidth = 1;
            }
            graphics.setClip(237, 231, mpWidth, 6);
            graphics.drawImage(mpBarImages[0], 237, 237, 36);
            graphics.setClip(0, 0, 320, 240);
            graphics.drawImage(mpBarImages[1], 235, 239, 36);
            GameCore.drawNumber(graphics, GameCore.heroes[slot].stats[1], 282, 236);
        }
    }

    static void drawAllHeroesCursor(Graphics graphics) {
        // Cursor positions 1, 0 and 2 are heroes 0, 1 and 2, so hero 0 always gets a cursor and
        // the others only when they are in the party.
        graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 2, heroCursorX[1], heroCursorY[1] + cursorBob, 6);
        if (GameCore.partySize > 1) {
            graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 2, heroCursorX[0], heroCursorY[0] + cursorBob, 6);
        }
        if (GameCore.partySize > 2) {
            graphics.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), 2, heroCursorX[2], heroCursorY[2] + cursorBob, 6);
        }
        drawPartyStatus(graphics);
    }

    static void drawAllEnemiesCursor(Graphics graphics) {
        // Every standing enemy gets an HP bar and a cursor, and the panel shows slot 3.
        for (byte slot = 0; slot < 3; slot++) {
            if (units[slot].status >= 0) {
                drawEnemyHpBar(graphics, slot);
            }
        }
        if (units[0].status >= 0) {
            graphics.drawImage(cursorImage, enemyCursorX[1], BattleManager.enemyCursorY[1] + cursorBob, 6);
        }
        if (units[1].status >= 0) {
            graphics.drawImage(cursorImage, enemyCursorX[0], BattleManager.enemyCursorY[0] + cursorBob, 6);
        }
        if (units[2].status >= 0) {
            graphics.drawImage(cursorImage, enemyCursorX[2], BattleManager.enemyCursorY[2] + cursorBob, 6);
        }
        drawEnemyInfo(graphics, (byte) 3);
    }

    /**
     * Fills the screen and shows the message for the current send state in menuCursor 0, 1 or 2.
     */
    static void drawPurchase(Graphics graphics) {
        graphics.setClip(0, 0, 320, 240);
        graphics.setColor(16246985);
        graphics.fillRect(0, 0, 320, 240);
        if (menuCursor == 0) {
            GameCore.drawTextBlock(graphics, "\u53d1\u77ed\u4fe1,\u8ba9\u654c\u4eba\u5168\u706d", 2, 2, 0, 14794359, 3674113, 240);
        } else if (menuCursor == 1) {
            GameCore.drawTextBlock(graphics, "\u8d2d\u4e70\u6210\u529f!\u8bf7\u53ca\u65f6\u4fdd\u5b58\u6e38\u620f!", 2, 2, 0, 14794359,
                    3674113, 240);
        } else if (menuCursor == 2) {
            GameCore.drawTextBlock(graphics, "\u8d2d\u4e70\u5931\u8d25!\u662f\u5426\u91cd\u8bd5?", 2, 2, 0, 14794359, 3674113, 240);
        }
        graphics.setClip(0, 0, 320, 240);
        GameCore.drawOutlinedText(graphics, "\u786e\u8ba4", 0, 240, 36, 14794359, 3674113);
        GameCore.drawOutlinedText(graphics, "\u53d6\u6d88", 320, 240, 40, 14794359, 3674113);
    }

    // enemies are drawn after the heroes while an enemy is acting
    static void drawUnits(Graphics graphics) {
        // Units are drawn in the order 1, 0, 2 on each side, which is increasing y (110, 139,
        // 178), so lower units overlap higher ones.
        if (actingSide != 1) {
            if (units[1].status >= 0) {
                if (!hiddenSlots[4]) {
                    units[1].draw(graphics);
                }
                units[1].update();
            }
            if (units[0].status >= 0) {
                if (!hiddenSlots[3]) {
                    units[0].draw(graphics);
                }
                units[0].update();
            }
            // units[2] is updated only in the later block. When targetSlot is 0 it is drawn again
            // there, after the heroes.
            if (units[2].status >= 0 && !hiddenSlots[5]) {
                units[2].draw(graphics);
            }
        }
        if (GameCore.partySize > 1) {
            if (!hiddenSlots[1]) {
                GameCore.heroes[1].draw(graphics);
            }
            GameCore.heroes[1].update();
        }
        if (!hiddenSlots[0]) {
            GameCore.heroes[0].draw(graphics);
        }
        GameCore.heroes[0].update();
        if (GameCore.partySize > 2) {
            if (!hiddenSlots[2]) {
                GameCore.heroes[2].draw(graphics);
            }
            GameCore.heroes[2].update();
        }
        if (actingSide == 1) {
            if (units[1].status >= 0) {
                if (!hiddenSlots[4]) {
                    units[1].draw(graphics);
                }
                units[1].update();
            }
            if (units[0].status >= 0) {
                if (!hiddenSlots[3]) {
                    units[0].draw(graphics);
                }
                units[0].update();
            }
            if (units[2].status >= 0) {
                if (!hiddenSlots[5]) {
                    units[2].draw(graphics);
                }
                units[2].update();
            }
        } else if (units[2].status >= 0) {
            if (!hiddenSlots[5] && targetSlot == 0) {
                units[2].draw(graphics);
            }
            units[2].update();
        }
    }

    static void drawCommandMenu(Graphics graphics) {
        // Labels index i is highlighted when menuCursor is i + 1, which matches the 1..5 range
        // used by handleCommandKey.
        String[] labels = {"\u653b\u51fb", "\u6280\u80fd", "\u9053\u5177", "\u9632\u5fa1", "\u9003\u8dd1"};
        int left = 115;
        int top = 62;
        GameCore.drawPanel(graphics, left, top, left + 90, top + 115, true);
        short x = (short) (left + 7);
        short right = (short) (left + 90 - 19);
        short y = (short) (top + 12);
        int spacing = 21;
        byte offset = 0;
        for (int i = 0; i < labels.length; i++) {
            if (menuCursor - 1 == i) {
                graphics.setColor(10118458);
                graphics.fillRect(x, y - 4, 76, 18);
            }
            graphics.setClip(0, 0, 320, 240);
            if (i != labels.length - 1) {
                graphics.setColor(12613951);
                graphics.fillRect(x, y + 15, 76, 1);
            }
            // Cursor 0 draws every label outlined instead of in plain black.
            if (menuCursor == 0) {
                GameCore.drawOutlinedText(graphics, labels[i], 160, y + 15, 33, 12714011, 16777215);
            } else {
                graphics.setColor(0);
                graphics.drawString(labels[i], 160, y + 15, 33);
            }
            y += spacing;
            offset += 12;
        }
        drawHeroInfo(graphics, actingUnit);
    }

    static void startBattle(byte[] enemyIds, byte bgMode, byte type) {
        // Any exception during setup is printed and setup stops at that point.
        try {
            effects.removeAllElements();
            popups.removeAllElements();
            escaped = false;
            GameCore.gameState = 2;
            // The gauges start filling at once, except in the tutorial, which opens on a page.
            battleState = 4;
            if (type == 1) {
                battleState = 5;
            }
            skillSprite = ImageLoader.getAnim("skillB", "/skillB.png");
            actionPending = false;
            BattleManager.battleType = type;
            GameCore.battleType = type;
            remainingUnits = 1;
            expReward = 0;
            goldReward = 0;
            atbFull = false;
            currentUnit = 0;
            for (int i = 0; i < 6; i++) {
                // Random starts of -19..19 keep units from acting in lockstep.
                atbGauge[i] = (short) randomSigned((byte) 20);
            }
            // Every drop entry is emptied first, since buildRewards treats any entry other than -1
            // as a drop.
            for (int i = 0; i < equipDrops.length; i++) {
                equipDrops[i] = -1;
            }
            for (int i = 0; i < itemDrops.length; i++) {
                itemDrops[i] = -1;
            }
            for (int i = 0; i < questDrops.length; i++) {
                questDrops[i] = -1;
            }
            for (int i = 0; i < 3; i++) {
                GameCore.heroes[i].resetStatus();
            }
            units[0] = new BuffManager();
            units[0].reset();
            units[0].stats = new UnitRecord();
            // Stats come from the template GameCore.enemyStats[enemyIds[0]], whose currentHp is
            // also kept as the full mark.
            units[0].stats.copyFrom(GameCore.enemyStats[enemyIds[0]]);
            units[0].templateId = enemyIds[0];
            enemyMaxHp[0] = GameCore.enemyStats[enemyIds[0]].currentHp;
            units[0].status = 0;
            expReward += units[0].stats.exp;
            goldReward += units[0].stats.gold;
            // One roll is checked against every drop rate of this enemy, so a roll of 30 gives
            // each entry whose rate is 30 or more.
            int roll = rollPercent();
            equipDropCount = 0;
            itemDropCount = 0;
            questDropCount = 0;
            for (byte k = 0; k < units[0].stats.equipDropRates.length; k++) {
                if (roll <= units[0].stats.equipDropRates[k]) {
                    equipDrops[equipDropCount] = units[0].stats.equipDrops[k];
                    equipDropCount++;
                }
            }
            for (byte k = 0; k < units[0].stats.itemDropRates.length; k++) {
                if (roll <= units[0].stats.itemDropRates[k]) {
                    itemDrops[itemDropCount] = units[0].stats.itemDrops[k];
                    itemDropCount++;
                }
            }
            for (byte k = 0; k < units[0].stats.questDropRates.length; k++) {
                if (roll <= units[0].stats.questDropRates[k]) {
                    questDrops[questDropCount] = units[0].stats.questDrops[k];
                    questDropCount++;
                }
            }
            units[1] = new BuffManager();
            units[1].reset();
            // A negative id means the slot is empty and it is marked -1.
            if (enemyIds[1] >= 0) {
                units[1].reset();
                units[1].stats = new UnitRecord();
                units[1].stats.copyFrom(GameCore.enemyStats[enemyIds[1]]);
                units[1].templateId = enemyIds[1];
                enemyMaxHp[1] = GameCore.enemyStats[enemyIds[1]].currentHp;
                remainingUnits++;
                units[1].status = 0;
                expReward += units[1].stats.exp;
                goldReward += units[1].stats.gold;
                // The second enemy reuses the roll method shifted by 40, so a roll of 70 becomes
                // 10.
                int dropRoll = (rollPercent() + 40) % 100;
                for (byte k = 0; k < units[1].stats.equipDropRates.length; k++) {
                    if (dropRoll <= units[1].stats.equipDropRates[k]) {
                        equipDrops[equipDropCount] = units[1].stats.equipDrops[k];
                        equipDropCount++;
                    }
                }
                for (byte k = 0; k < units[1].stats.itemDropRates.length; k++) {
                    if (dropRoll <= units[1].stats.itemDropRates[k]) {
                        itemDrops[itemDropCount] = units[1].stats.itemDrops[k];
                        itemDropCount++;
                    }
                }
                for (byte k = 0; k < units[1].stats.questDropRates.length; k++) {
                    if (dropRoll <= units[1].stats.questDropRates[k]) {
                        questDrops[questDropCount] = units[1].stats.questDrops[k];
                        questDropCount++;
                    }
                }
            } else {
                units[1].status = -1;
            }
            units[2] = new BuffManager();
            units[2].reset();
            if (enemyIds[2] >= 0) {
                units[2].stats = new UnitRecord();
                units[2].stats.copyFrom(GameCore.enemyStats[enemyIds[2]]);
                units[2].templateId = enemyIds[2];
                enemyMaxHp[2] = GameCore.enemyStats[enemyIds[2]].currentHp;
                remainingUnits++;
                units[2].status = 0;
                expReward += units[2].stats.exp;
                goldReward += units[2].stats.gold;
                // The third enemy's roll is shifted by 70.
                int dropRoll = (rollPercent() + 70) % 100;
                for (byte k = 0; k < units[2].stats.equipDropRates.length; k++) {
                    if (dropRoll <= units[2].stats.equipDropRates[k]) {
                        equipDrops[equipDropCount] = units[2].stats.equipDrops[k];
                        equipDropCount++;
                    }
                }
                for (byte k = 0; k < units[2].stats.itemDropRates.length; k++) {
                    if (dropRoll <= units[2].stats.itemDropRates[k]) {
                        itemDrops[itemDropCount] = units[2].stats.itemDrops[k];
                        itemDropCount++;
                    }
                }
                for (byte k = 0; k < units[2].stats.questDropRates.length; k++) {
                    if (dropRoll <= units[2].stats.questDropRates[k]) {
                        questDrops[questDropCount] = units[2].stats.questDrops[k];
                        questDropCount++;
                    }
                }
            } else {
                units[2].status = -1;
            }
            // Difficulty 1 doubles experience but not gold.
            if (GameCore.difficulty == 1) {
                expReward <<= 1;
            }
            // the tutorial enemy cannot be defeated
            if (type == 1) {
                units[0].stats.currentHp = 9999;
                enemyMaxHp[0] = 9999;
            }
            // Every hero starts the battle standing. Heroes beyond partySize are then set to -3,
            // the absent state that the target cursors skip.
            GameCore.heroes[0].state = 0;
            GameCore.heroes[1].state = 0;
            GameCore.heroes[2].state = 0;
            if (GameCore.heroes[0].sprite == null) {
                GameCore.heroes[0].loadRole((byte) 0, (byte) 0);
            }
            GameCore.heroes[0].sprite.x = heroX[0];
            GameCore.heroes[0].sprite.y = heroY[0];
            GameCore.heroes[0].playAction(0, false, false);
            if (GameCore.partySize > 1) {
                if (GameCore.heroes[1].sprite == null) {
                    GameCore.heroes[1].loadRole((byte) 0, (byte) 1);
                }
                GameCore.heroes[1].sprite.x = heroX[1];
                GameCore.heroes[1].sprite.y = heroY[1];
                GameCore.heroes[1].playAction(0, false, false);
            } else {
                GameCore.heroes[1].state = -3;
            }
            if (GameCore.partySize > 2) {
                if (GameCore.heroes[2].sprite == null) {
                    GameCore.heroes[2].loadRole((byte) 0, (byte) 2);
                }
                GameCore.heroes[2].sprite.x = heroX[2];
                GameCore.heroes[2].sprite.y = heroY[2];
                GameCore.heroes[2].playAction(0, false, false);
            } else {
                GameCore.heroes[2].state = -3;
            }
            // Every party member counts as standing at the start.
            aliveCount = GameCore.partySize;
            units[0].loadSprite((byte) 0, units[0].stats.spriteId);
            units[0].sprite.x = BattleManager.enemyX[0];
            units[0].sprite.y = enemyY[0];
            // Enemy sprites are loaded by count, so the enemies must fill slots 0, 1, 2 in order.
            if (remainingUnits > 1) {
                units[1].loadSprite((byte) 0, units[1].stats.spriteId);
                units[1].sprite.x = BattleManager.enemyX[1];
                units[1].sprite.y = enemyY[1];
            }
            if (remainingUnits > 2) {
                units[2].loadSprite((byte) 0, units[2].stats.spriteId);
                units[2].sprite.x = BattleManager.enemyX[2];
                units[2].sprite.y = enemyY[2];
            }
            // Kept so releaseResources frees the same enemy sprites loaded here.
            unitCount = remainingUnits;
            // Only background mode 0 loads an image here.
            if (bgMode == 0) {
                background = ImageLoader.getImage(186);
            }
            // A fresh Screen is the key target for the sub-screen modes until openSubScreen
            // replaces it.
            GameCore.currentScreen = new Screen();
            cursorImage = ImageLoader.getImage(174);
            heroPlates = new Image[3];
            gaugeIcons = new Image[4];
            // These ids must match the ones releaseResources removes.
            heroPlates[0] = ImageLoader.getImage(ImageLoader.byteIds7[0]);
            heroPlates[1] = ImageLoader.getImage(ImageLoader.byteIds7[1]);
            heroPlates[2] = ImageLoader.getImage(ImageLoader.byteIds7[2]);
            gaugeIcons[0] = ImageLoader.getImage(ImageLoader.shortIds1[0]);
            gaugeIcons[1] = ImageLoader.getImage(ImageLoader.shortIds1[1]);
            gaugeIcons[2] = ImageLoader.getImage(ImageLoader.shortIds1[2]);
            gaugeIcons[3] = ImageLoader.getImage(ImageLoader.shortIds1[3]);
            heroHeads = new Image[3];
            heroHeads[0] = ImageLoader.getImage(ImageLoader.byteIds1[0]);
            heroHeads[1] = ImageLoader.getImage(ImageLoader.byteIds1[1]);
            heroHeads[2] = ImageLoader.getImage(ImageLoader.byteIds1[2]);
            hpBarImages = new Image[2];
            hpBarImages[0] = ImageLoader.getImage(ImageLoader.byteIds8[0]);
            hpBarImages[1] = ImageLoader.getImage(ImageLoader.byteIds8[1]);
            mpBarImages = new Image[2];
            mpBarImages[0] = ImageLoader.getImage(ImageLoader.byteIds9[0]);
            mpBarImages[1] = ImageLoader.getImage(ImageLoader.byteIds9[1]);
            gaugeBackground = ImageLoader.getImage(62);
            gaugeFill = ImageLoader.getImage(63);
            if (Screen.digitStrip == null) {
                Screen.digitStrip = ImageLoader.getImage(11);
            }
            // Counts down the recovery timer of any enemy with a positive status and sets it back
            // to 0 when the timer reaches 0.
            for (int i = 0; i < 3; i++) {
                if (units[i].status > 0) {
                    units[i].recoverTimer--;
                    if (units[i].recoverTimer == 0) {
                        units[i].status = 0;
                    }
                }
            }
            actionIndex = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // the first file holds the argument count of every script opcode
    static void loadScripts() {
        try {
            // Both files are read as resources from the root of the class path.
            InputStream lengthInput = "".getClass().getResourceAsStream("/yu_skill_len.bin");
            DataInputStream lengthData = new DataInputStream(lengthInput);
            byte opcodeCount = lengthData.readByte();
            scriptArgLengths = new byte[opcodeCount];
            for (int i = 0; i < opcodeCount; i++) {
                scriptArgLengths[i] = lengthData.readByte();
            }
            lengthInput.close();
            InputStream scriptInput = "".getClass().getResourceAsStream("/yu_skill.bin");
            DataInputStream scriptData = new DataInputStream(scriptInput);
            // A negative count byte is decoded as in nextScriptCode, so -56 means 183 rows.
            int commandCount = scriptData.readByte();
            if (commandCount < 0) {
                commandCount = 127 - commandCount;
            }
            battleScript = new byte[commandCount][];
            for (int i = 0; i < commandCount; i++) {
                byte opcode = scriptData.readByte();
                // Column 0 holds the opcode and columns 1..n hold its arguments. stepScript reads
                // them in that shape as battleScript[code][k].
                battleScript[i] = new byte[scriptArgLengths[opcode] + 1];
                battleScript[i][0] = opcode;
                for (byte k = 1; k <= scriptArgLengths[opcode]; k++) {
                    battleScript[i][k] = scriptData.readByte();
                }
            }
            // Then come the skill scripts: a count, and for each skill a length byte followed by
            // that many encoded row indices.
            byte skillCount = scriptData.readByte();
            for (int i = 0; i < skillCount; i++) {
                byte length = scriptData.readByte();
                GameCore.skillData.skillScripts[i] = new byte[length];
                for (int k = 0; k < length; k++) {
                    GameCore.skillData.skillScripts[i][k] = scriptData.readByte();
                }
            }
            scriptInput.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Frees every image and sprite loaded in startBattle through the same ImageLoader ids; must
     * run before the next battle loads them again.
     */
    static void releaseResources() {
        background = null;
        ImageLoader.removeImage(186);
        cursorImage = null;
        ImageLoader.removeImage(174);
        gaugeIcons[0] = null;
        gaugeIcons[1] = null;
        gaugeIcons[2] = null;
        gaugeIcons[3] = null;
        ImageLoader.removeImage(ImageLoader.shortIds1[0]);
        ImageLoader.removeImage(ImageLoader.shortIds1[1]);
        ImageLoader.removeImage(ImageLoader.shortIds1[2]);
        ImageLoader.removeImage(ImageLoader.shortIds1[3]);
        heroPlates[0] = null;
        heroPlates[1] = null;
        heroPlates[2] = null;
        ImageLoader.removeImage(ImageLoader.byteIds7[0]);
        ImageLoader.removeImage(ImageLoader.byteIds7[1]);
        ImageLoader.removeImage(ImageLoader.byteIds7[2]);
        heroHeads[0] = null;
        heroHeads[1] = null;
        heroHeads[2] = null;
        ImageLoader.removeImage(ImageLoader.byteIds1[0]);
        ImageLoader.removeImage(ImageLoader.byteIds1[1]);
        ImageLoader.removeImage(ImageLoader.byteIds1[2]);
        hpBarImages[0] = null;
        hpBarImages[1] = null;
        ImageLoader.removeImage(ImageLoader.byteIds8[0]);
        ImageLoader.removeImage(ImageLoader.byteIds8[1]);
        mpBarImages[0] = null;
        mpBarImages[1] = null;
        ImageLoader.removeImage(ImageLoader.byteIds9[0]);
        ImageLoader.removeImage(ImageLoader.byteIds9[1]);
        gaugeBackground = null;
        ImageLoader.removeImage(62);
        gaugeFill = null;
        ImageLoader.removeImage(63);
        skillSprite = null;
        Screen.unlock();
        // Each hero's effectImage is dropped so no image from the battle stays held.
        for (byte slot = 0; slot < GameCore.partySize; slot++) {
            GameCore.heroes[slot].effectImage = null;
        }
        ImageLoader.releaseAnim("skillB");
        GameCore.currentScreen.releaseImages();
        units[0].releaseSprite((byte) 0, units[0].stats.spriteId);
        // unitCount, not remainingUnits, decides which enemy sprites were loaded and so must be
        // freed.
        if (unitCount > 1) {
            units[1].releaseSprite((byte) 0, units[1].stats.spriteId);
        }
        if (unitCount > 2) {
            units[2].releaseSprite((byte) 0, units[2].stats.spriteId);
        }
    }

    /**
     * Starts the special-item attack on all enemies with hero 0 as actor, outside the menu flow.
     */
    static void useSpecialItem() {
        GameCore.gameState = 2;
        GameCore.subState = 0;
        actionType = 3;
        beginCommand((byte) 8, (byte) 0);
    }

    /**
     * Pauses stepScript. Effects, moves, deaths and the timers resume it through startUpdate.
     */
    static void stopUpdate() {
        scriptRunning = false;
    }

    /**
     * Lets stepScript advance again from the next frame.
     */
    static void startUpdate() {
        scriptRunning = true;
    }

    /**
     * Screen 1 is the formation screen, 2 the items and 41 the skills. The chosen screen becomes
     * GameCore.currentScreen and starts with its cursor and scroll at 0.
     */
    static void openSubScreen(byte screenId) {
        switch (screenId) {
            case 1:
                System.out.println("\u6218\u6597-\u9635\u6cd5\u7c7b");
                GameCore.currentScreen = SkillListScreen.getInstance();
                break;
            case 2:
                System.out.println("\u6218\u6597-\u7269\u54c1\u7c7b");
                GameCore.currentScreen = InventoryMenu.getInstance();
                break;
            case 41:
                System.out.println("\u6218\u6597-\u6280\u80fd\u7c7b");
                GameCore.currentScreen = SkillPage.getInstance();
                break;
            default:
                break;
        }
        // The sub-screen is locked and entered, and its bounce offsets start at 0 moving up.
        Screen.lock();
        GameCore.currentScreen.onEnter();
        Screen.bounceX = 0;
        Screen.bounceY = 0;
        Screen.bounceUp = true;
    }
}
