/*
 * Runs a compiled event script. loadScript reads a string table and a table of short instructions
 * from a resource, and step runs one instruction by writing to static game state in GameCore,
 * TileMap and related classes. update drives step. In state 2 it keeps stepping until an
 * instruction suspends (state 4), starts a timed delay (state 1), ends the script (state 3) or
 * clears running. A suspended script goes on only after resume sets state 2 and update is called
 * again, and a delay is polled by update through checkTimeout. Check opcodes fill the single flag
 * register that the branch opcodes test, and jumps write pc directly.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class ScriptRunner {

    /**
     * Interpreter mode read by update: 1 waits on a timed delay, 2 runs instructions, 3 marks a
     * script that ended or was halted, and 4 means suspended until resume sets it back to 2.
     */
    public byte state;
    /**
     * Wall-clock time in milliseconds when startDelay began the current delay; checkTimeout
     * measures from it.
     */
    public long startTime;
    /**
     * Only opcode 0 writes this, resetting it to zero, and nothing in this class reads it.
     */
    public long elapsed;
    /**
     * Length of the current delay in milliseconds; the delay ends only once strictly more time
     * than this has passed.
     */
    public int delayMillis;

    /**
     * String table loaded from the script; string operands are indexes into it, not text.
     */
    String[] strings;
    /**
     * One row per instruction. Element 0 is the opcode and the rest are operands, so
     * operandShort(1) is the first operand.
     */
    short[][] code;

    /**
     * Index of the instruction being run. It starts at -1 because step increments before reading,
     * so the first step runs instruction 0; jumps store a value that the next step increments
     * again.
     */
    short pc;
    /**
     * Cleared to stop the loop in update; while it is false update does nothing, whatever state
     * holds.
     */
    boolean running = false;
    /**
     * Single condition register: set by opcodes 0x2B, 0x3A, 0x54 and 0xCF and tested by the
     * branches 0x64 and 0x65.
     */
    int flag;

    /**
     * Reads a resource laid out as a short string count, that many readUTF strings, then a short
     * instruction count and, per instruction, a one-byte length followed by that many shorts. Any
     * exception, including a missing resource, is only printed; strings and code keep whatever was
     * assigned before the failure.
     */
    void loadScript(String path) {

        try {

            // Reset before reading so that the next step starts at instruction 0 of the new
            // script.
            pc = -1;
            InputStream in = this.getClass().getResourceAsStream(path);
            DataInputStream din = new DataInputStream(in);

            // readShort is signed, so a count above 32767 reads as negative and the allocation
            // throws into the catch below.
            strings = new String[din.readShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = din.readUTF();
            }

            code = new short[din.readShort()][];
            for (int i = 0; i < code.length; i++) {
                // The length byte counts the opcode as well as the operands and is signed, so an
                // instruction holds at most 127 shorts; a length of 3 means an opcode and two
                // operands.
                short c = din.readByte();
                code[i] = new short[c];
                for (int j = 0; j < code[i].length; j++) {
                    code[i][j] = din.readShort();
                }
            }

            din.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Operand accessors
    short operandShort(int i) {
        // Reads slot i of the instruction at pc; index 0 would return the opcode itself.
        return code[pc][i];
    }

    byte operandByte(int i) {
        // Keeps only the low 8 bits, with sign, so a stored 200 comes back as -56 and 255 as -1;
        // byte operands such as tile coordinates and ids must fit in -128..127.
        return (byte) code[pc][i];
    }

    String operandString(int i) {
        // The operand is an index into strings, so a script string can be shared by many
        // instructions.
        return strings[code[pc][i]];
    }

    public short currentOpcode() {
        // Valid only once step has moved pc onto an instruction; at pc -1, before the first step,
        // the array access throws.
        return code[pc][0];
    }

    void halt() {
        // Leaves the same end state as running past the last instruction, without the log call.
        running = false;
        state = 3;
    }

    // --- Script execution ---
    boolean step() {

        // Advancing first is why pc starts at -1 and why a jump to index n goes on at instruction
        // n+1.
        pc++;

        // End of script
        if (pc >= code.length) {
            // Past the last instruction: log, stop and mark the script finished; pc stays past the
            // end.
            TileMap.log("执行完毕");
            running = false;
            state = 3;
            return false;
        }

        // Every opcode except the dialogue opcode (6) clears the pending choice
        if (code[pc][0] != 0x06) {
            // The reset happens before dispatch, so every opcode but 0x06 runs with pendingChoice
            // already at -1.
            GameCore.pendingChoice = -1;
        }

        // Every path through this switch returns false, so callers tell a waiting instruction from
        // a finished one by state and running, not by the return value.
        switch (code[pc][0]) {

            // End script, reset
            case 0: {
                // Clearing running first makes the loop in update stop after this call, whatever
                // state ends as.
                running = false;
                elapsed = 0;
                GameCore.instance.menuDirection = 0;
                // The world is reset and reinitialised before the new scene is prepared; overlays,
                // background and input fields are cleared only afterwards.
                GameCore.gameState = GameCore.STATE_LOADING;
                GameCore.instance.init();
                GameCore.resetWorld();
                try {
                    // The spawn position, facing and continueFlag are set before prepareScene
                    // is called.
                    GameCore.instance.savedX = operandByte(2);
                    GameCore.instance.savedY = operandByte(3);
                    GameCore.instance.savedDir = operandByte(4);
                    GameCore.instance.continueFlag = true;
                    GameCore.instance.prepareScene(operandByte(1));
                } catch (Exception ex) {
                    // An exception from prepareScene only sets game state 15; the cleanup below
                    // still runs.
                    GameCore.gameState = GameCore.STATE_ERROR;
                }
                // An overlay or background switched on by 0x3F or 0x3D is dropped here so that it
                // does not carry into the new scene.
                if (TileMap.hasOverlay > 0) {
                    TileMap.hasOverlay = 0;
                    TileMap.overlayImage = null;
                    ImageLoader.releaseAnim("yun");
                }
                if (TileMap.hasBackground > 0) {
                    TileMap.hasBackground = 0;
                    TileMap.backgroundImage = null;
                    ImageLoader.removeImageByName("/png0.png");
                }
                // scriptWait is the field the walk opcodes 0x04, 0x42 and 0x51 set to 2; it is
                // cleared here, as in 0x22.
                GameCore.scriptWait = 0;
                GameCore.lastKey = -1000;
                // running is already false, so resume alone does not restart this script: update
                // returns at once until start loads one again.
                suspend();
                return false;
            }

            // Set variable
            case 0x02: {
                // The flag index is a full short but the value is narrowed to a byte, so values
                // outside -128..127 wrap.
                GameCore.flagTable[operandShort(1)] = operandByte(2);
                break;
            }

            // Move player to tile
            case 0x04: {
                // Tile coordinates become pixels by a left shift of 4, i.e. times 16: tile (3, 5)
                // gives a target of (48, 80).
                GameCore.walkTargetX = operandByte(1) << 4;
                GameCore.walkTargetY = operandByte(2) << 4;
                System.out.println("----------------------");
                System.out.println(GameCore.walkTargetX);
                System.out.println(GameCore.walkTargetY);
                // The same walk settings as 0x42, 0x51 and 0xCE; unlike 0xCE this one suspends
                // until resume.
                GameCore.autoMove = 1;
                GameCore.scriptWait = 2;
                suspend();
                return false;
            }

            // Scroll map to position
            case 0x05: {
                // An odd camera coordinate is raised to the next even value, e.g. 33 becomes 34.
                // The targets below are the raw operands, not shifted to pixels as in 0x04.
                if (TileMap.cameraX % 2 != 0) {
                    TileMap.cameraX++;
                }
                if (TileMap.cameraY % 2 != 0) {
                    TileMap.cameraY++;
                }
                GameCore.walkTargetX = operandByte(1);
                GameCore.walkTargetY = operandByte(2);
                // Sets cameraLocked to 1, the same field 0x1C sets from an operand, then suspends.
                GameCore.cameraLocked = 1;
                suspend();
                return false;
            }

            // Show dialogue
            case 0x06: {
                // Operand 4 holds the text. Anything before the first fullwidth colon becomes the
                // speaker name and is removed from the shown text; without a colon there is no
                // speaker and the whole string is shown.
                String dialogueText = operandString(4);
                int colonIndex = dialogueText.indexOf(0xFF1A); // fullwidth colon
                if (colonIndex != -1) {
                    GameCore.speakerName = dialogueText.substring(0, colonIndex);
                    dialogueText = dialogueText.substring(colonIndex + 1, dialogueText.length());
                } else {
                    GameCore.speakerName = null;
                }
                // "/" followed by a digit sets the code used from the next character on
                StringBuffer textBuffer = new StringBuffer(dialogueText);
                // len and colorCodes keep the text length from before any slash is removed.
                int len = textBuffer.length();
                int[] colorCodes = new int[len];
                // Walks backwards so that deleting characters never shifts positions not yet
                // visited. colorCodes is indexed by original positions: -2 marks a removed
                // character, -1 means no code, and other values are codes.
                for (int i = len - 1; i >= 0; i--) {
                    colorCodes[i] = -1;
                    if (textBuffer.charAt(i) == '/') {
                        textBuffer.deleteCharAt(i);
                        colorCodes[i] = -2;
                        if (i + 1 < len) {
                            colorCodes[i + 1] = -2;
                            // The code is stored two slots past the "/", on the first character
                            // after the digit ('3' - 48 = 3); a code at the very end colours nothing.
                            if (i + 2 < len) {
                                colorCodes[i + 2] = textBuffer.charAt(i) - 48;
                            }
                            textBuffer.deleteCharAt(i);
                        }
                    }
                }
                // Collects in order the codes of the characters that were not removed. For "a/2bc"
                // (len 5) the backward pass leaves "abc" and codes [-1, -2, -2, 2, -1], so the
                // kept list is [-1, 2, -1].
                Vector keptCodes = new Vector();
                for (int i = 0; i < len; i++) {
                    if (colorCodes[i] != -2) {
                        keptCodes.addElement(new Integer(colorCodes[i]));
                    }
                }
                GameCore.charColors = new byte[keptCodes.size()];
                // Codes carry forward: a -1 takes the last code seen, and characters before any
                // code get 0, so [-1, 2, -1] becomes [0, 2, 2].
                byte lastCode = 0;
                for (int i = 0, j = GameCore.charColors.length - 1; i < GameCore.charColors.length; i++, j--) {
                    GameCore.charColors[i] = ((Integer) keptCodes.elementAt(i)).byteValue();
                    if (GameCore.charColors[i] != -1) {
                        lastCode = GameCore.charColors[i];
                    } else {
                        GameCore.charColors[i] = lastCode;
                    }
                }
                GameCore.captionChars = textBuffer.toString().toCharArray();
                GameCore.charCount = GameCore.captionChars.length;
                // Ceiling division: 25 characters at 12 per line give 2 full lines plus 1 for the
                // remainder, so 3.
                GameCore.lineCount = (byte) (GameCore.captionChars.length / GameCore.charsPerLine);
                if (GameCore.captionChars.length % GameCore.charsPerLine != 0) {
                    GameCore.lineCount++;
                }
                // One progress byte per line, all starting at 0, with paging state and the frame
                // counter reset below.
                GameCore.lineProgress = new byte[GameCore.lineCount];
                GameCore.firstLine = 0;
                GameCore.extraLines = 1;
                GameCore.pageFull = 0;
                GameCore.textFinished = 0;
                GameCore.frameCounter = 0;
                GameCore.maps[0].pendingX = 0;
                GameCore.maps[0].pendingY = 0;
                // An operand 1 of zero leaves scroll speed and delay at 0; any other value sets
                // both to 2.
                if (operandByte(1) == 0) {
                    GameCore.maps[0].scrollSpeed = 0;
                    GameCore.maps[0].scrollDelay = 0;
                } else {
                    GameCore.maps[0].scrollSpeed = 2;
                    GameCore.maps[0].scrollDelay = 2;
                }
                // Line metrics come from the current font: the width of one fixed character plus 1
                // pixel per character, and font height plus 5 per line.
                GameCore.charWidth = (byte) (GameCore.font.charWidth('\u4e2d') + 1);
                GameCore.lineSpacing = (byte) (GameCore.font.getHeight() + 5);
                // No further instruction runs until resume.
                suspend();
                return false;
            }

            // Show message
            case 0x07: {
                // frameCounter is reset whenever a message is set, here and in 0x08, 0x2B, 0x2C,
                // 0x35, 0x52, 0x53 and 0xD0, before suspending.
                GameCore.frameCounter = 0;
                GameCore.errorMessage = operandString(1);
                suspend();
                return false;
            }

            // Show message
            case 0x08: {
                // Identical in effect to 0x07.
                GameCore.frameCounter = 0;
                GameCore.errorMessage = operandString(1);
                suspend();
                return false;
            }

            // Set map tile state
            case 0x09: {
                // Indexes the row operand directly, not doubled as in 0x31 and 0x60, and replaces
                // the whole byte with operand 3.
                GameCore.maps[0].tiles[operandByte(1)][operandByte(2)] = operandByte(3);
                break;
            }

            // Add item
            case 0x0C: {
                // Adds a single item and shows no message; 0x35 adds a count and announces it.
                GameCore.itemInv.add(operandByte(1));
                break;
            }

            // Start a battle with a fixed enemy group
            case 0x0D: {
                byte[] enemyIds = new byte[3];
                switch (operandByte(1)) {
                    case 0x02:
                        enemyIds[0] = 3;
                        enemyIds[1] = 3;
                        enemyIds[2] = 3;
                        // Returns without suspending, so the stepping loop continues. Other
                        // operand values start nothing.
                        GameCore.instance.startBattleWith(enemyIds, (byte) 0, operandByte(1));
                        return false;
                    case 0x03:
                        enemyIds[0] = 0x0B;
                        enemyIds[1] = 0x0A;
                        enemyIds[2] = 0x0A;
                        GameCore.instance.startBattleWith(enemyIds, (byte) 0, operandByte(1));
                        return false;
                    default:
                        break;
                }
                break;
            }

            // Show shop screen
            case 0x0E: {
                // Operand 1 picks the same row from each of the three shop tables; the popup gets
                // a null first argument and the buy-or-sell labels.
                GameCore.confirmPopup.setContent(null, GameStrings.buyOrSellLabels);
                GameCore.shopEquipIds = ShopData.equips[operandByte(1)];
                GameCore.shopItemIds = ShopData.items[operandByte(1)];
                GameCore.shopOtherIds = ShopData.others[operandByte(1)];
                break;
            }

            // Set title text, split at "-"
            case 0x13: {
                // The part before the first "-" goes to bottomText and the rest to topText: "A-B"
                // gives bottomText "A" and topText "B".
                GameCore.currentText = operandString(1);
                int dashIndex = GameCore.currentText.indexOf("-");
                GameCore.bottomText = GameCore.currentText.substring(0, dashIndex);
                GameCore.topText = GameCore.currentText.substring(dashIndex + 1);
                break;
            }

            // Spend money
            case 0x16: {
                // Spends operand 1 narrowed to a byte, with none of the balance check, flag or
                // message of 0x2B.
                GameCore.spendMoney(operandByte(1));
                break;
            }

            // Start scene effect
            case 0x17: {
                // A positive operand 2 applies a value of -10 and waits. Zero or negative starts
                // the effect at once and continues.
                GameCore.startEffect(operandByte(1), (byte) (operandByte(2) > 0 ? -10 : 0));
                if (operandByte(2) > 0) {
                    suspend();
                    return false;
                }
                break;
            }

            // Start scene effect with a duration
            case 0x18: {
                // Like 0x17 but with -20 for a positive operand 2. It also sets actor HP and max
                // HP from operand 3 and looks up the effect by the id just passed to startEffect.
                GameCore.startEffect(operandByte(1), (byte) (operandByte(2) > 0 ? -20 : 0));
                GameCore.actorHp = operandByte(3);
                GameCore.actorMaxHp = operandByte(3);
                GameCore.currentActor = GameCore.findEffect(operandByte(1));
                if (operandByte(2) > 0) {
                    suspend();
                    return false;
                }
                break;
            }

            // Slide the top and bottom bars in or out
            case 0x19: {
                // Operands 1 and 2 are the two sizes that 0x20 fixes at 160. A positive operand 3
                // waits; zero or less lets the script go on at once.
                GameCore.maps[0].startTransition(operandShort(1), operandShort(2), operandByte(3), operandByte(4));
                if (operandByte(3) > 0) {
                    suspend();
                    return false;
                }
                break;
            }

            // Show caption
            case 0x1A: {
                // Suspends every time, whatever operands 2 and 3 hold.
                GameCore.maps[0].setWrappedText(operandString(1), operandByte(2), operandByte(3));
                suspend();
                return false;
            }

            // Wait
            case 0x1B: {
                // The count goes into TileMap.delayCounter and the script suspends. This differs
                // from the millisecond delay of 0x63, which uses state 1 and is polled by update.
                TileMap.delayCounter = operandByte(1);
                suspend();
                return false;
            }

            // Lock camera
            case 0x1C: {
                // Stores operand 1 as given, where 0x05 always stores 1.
                GameCore.cameraLocked = operandByte(1);
                break;
            }

            // Set screen shake
            case 0x1D: {
                GameCore.shakeTimer = operandByte(1);
                break;
            }

            // Set flash
            case 0x1E: {
                GameCore.flashTimer = operandByte(1);
                GameCore.darkness = operandByte(2);
                break;
            }

            // Set shake axis
            case 0x1F: {
                GameCore.shakeAxis = operandByte(1);
                break;
            }

            // Slide 160-pixel top and bottom bars in or out
            case 0x20: {
                GameCore.maps[0].startTransition((short) 160, (short) 160, operandByte(1),
                        operandByte(2));
                if (operandByte(1) > 0) {
                    suspend();
                    return false;
                }
                break;
            }

            // Center camera on tile
            case 0x21: {
                // The net result is ((x - 3) << 4, (y + 3) << 4): tile (5, 2) gives camera (32,
                // 80).
                TileMap.cameraX = operandByte(1) + 7;
                TileMap.cameraY = operandByte(2) + 10;
                TileMap.cameraX -= 10;
                TileMap.cameraY -= 7;
                TileMap.cameraX <<= 4;
                TileMap.cameraY <<= 4;
                break;
            }

            // Place player
            case 0x22: {
                // Sets the player's pixel position directly, with no walk, and clears scriptWait,
                // which the walk opcodes set to 2.
                TileMap.targetX = operandByte(1) << 4;
                TileMap.targetY = operandByte(2) << 4;
                GameCore.playerDir = operandByte(3);
                GameCore.scriptWait = 0;
                break;
            }

            // Remove scene effect
            case 0x23: {
                GameCore.removeEffect(operandByte(1));
                break;
            }

            // Join party member
            case 0x25: {
                GameCore.instance.joinHero(operandByte(1));
                break;
            }

            // Set music
            case 0x29: {
                GameCore.musicId = operandByte(1);
                break;
            }

            // Give/Take money
            case 0x2B: {
                // A non-negative operand, 0 included, gives money and leaves flag as it was. A
                // negative one spends its absolute value when hasMoney allows it (flag 0);
                // otherwise it spends nothing and sets flag 1 for 0x64 or 0x65 to test.
                int amount = Math.abs(operandShort(1));
                GameCore.frameCounter = 0;
                if (operandShort(1) >= 0) {
                    GameCore.errorMessage = "\u5f97\u5230" + amount + "\u94dc\u94b1";
                    GameCore.addMoney(amount);
                } else {
                    if (GameCore.hasMoney(amount)) {
                        GameCore.errorMessage = "\u5931\u53bb" + Math.abs(amount) + "\u94dc\u94b1";
                        GameCore.spendMoney(amount);
                        flag = 0;
                    } else {
                        GameCore.errorMessage = "\u8eab\u4e0a\u94dc\u94b1\u4e0d\u8db3" + Math.abs(amount);
                        flag = 1;
                    }
                }
                // The message stays up while suspended; break then reaches the common return
                // false.
                suspend();
                break;
            }

            // Add equipment
            case 0x2C: {
                // The short operand is narrowed to a byte before it indexes the equipment names,
                // so ids above 127 become negative.
                byte itemId = (byte) operandShort(1);
                GameCore.frameCounter = 0;
                GameCore.errorMessage = "\u5f97\u5230" + GameCore.equipData.names[itemId];
                GameCore.equipInv.add(itemId);
                suspend();
                break;
            }

            // Enable/disable exits
            case 0x2D: {
                // Any positive operand sets the field; zero or negative clears it.
                GameCore.instance.secondFlag = operandByte(1) > 0;
                break;
            }

            // Restore party HP and MP
            case 0x2F: {
                // Only the first partySize heroes are refilled, HP in stats slot 0 and MP in slot
                // 1.
                for (int i = 0; i < GameCore.partySize; i++) {
                    GameCore.heroes[i].stats[0] = GameCore.heroes[i].maxHp;
                    GameCore.heroes[i].stats[1] = GameCore.heroes[i].maxMp;
                }
                break;
            }

            // Show confirmation prompt while the "level" record is below 2
            case 0x30: {
                // When the record is 2 or more, the prompt is skipped and the script goes on
                // without waiting.
                if (GameCore.readRecordByte("level") < 2) {
                    GameCore.smsPage.configure(GameStrings.actionHintsB[6], 0xF7E8C9, (byte) 0,
                            (byte) 1, "\u786e\u8ba4", "\u53d6\u6d88", (byte) 6);
                    suspend();
                    return false;
                }
                break;
            }

            // Add NPC
            case 0x31: {
                // Tile flags are indexed [col][row << 1], so each tile uses two slots. Bit 7 (128)
                // marks the tile as occupied by an object.
                GameCore.maps[0].tiles[operandByte(3)][operandByte(4)
                        << 1] |= 128;
                // The tile is marked occupied before the NPC is built and added to the actor list.
                Npc npc = new Npc(operandByte(1), operandByte(2), operandByte(3),
                        operandByte(4), operandByte(5), operandString(6));
                GameCore.actors.addElement(npc);
                break;
            }

            // Show a look effect over an NPC
            case 0x32: {
                GameCore.findNpc(operandByte(1)).setLookEffect(operandByte(2), operandByte(3));
                break;
            }

            // Define contextual dialogue
            case 0x33: {
                // If a dialogue with this id exists, nothing changes, so repeating this adds it
                // only once; 0x57 updates it instead.
                if (Task.findById(operandByte(1)) == null) {
                    Task dialogue = new Task(operandByte(1), operandByte(2), operandString(3), operandString(4));
                    GameCore.dialogues.addElement(dialogue);
                }
                break;
            }

            // Add crate
            case 0x34: {
                // Operands 2 and 3 are the crate's tile, given the same occupied bit as in 0x31
                // before the crate is added.
                GameCore.maps[0].tiles[operandByte(2)][operandByte(3)
                        << 1] |= 128;
                Crate crate = new Crate(operandByte(1), operandByte(2), operandByte(3), operandByte(4));
                GameCore.actors.addElement(crate);
                break;
            }

            // Gain items
            case 0x35: {
                byte itemId = (byte) operandShort(1);
                byte itemCount = (byte) operandShort(2);
                GameCore.frameCounter = 0;
                // The message is built before the loop, so a count of zero or less is still
                // announced while nothing is added.
                GameCore.errorMessage = "\u5f97\u5230" + GameCore.itemData.names[itemId] + itemCount + "\u4e2a";
                for (int i = 0; i < itemCount; i++) {
                    GameCore.itemInv.add(itemId);
                }
                suspend();
                break;
            }

            // Add animated object
            case 0x36: {
                MovingSprite movingSprite = new MovingSprite(operandByte(1), operandByte(2),
                        operandByte(3), operandByte(4), operandByte(5), operandByte(6));
                GameCore.actors.addElement(movingSprite);
                // Waits only when operand 6 is 0 or 3; other values let the script go on at once.
                if (operandByte(6) == 0 || operandByte(6) == 3) {
                    suspend();
                }
                break;
            }

            // Move NPC
            case 0x37: {
                Npc npc = GameCore.findNpc(operandByte(1));
                // The NPC's current tile loses its occupied bit (-129 keeps every bit but 128)
                // before the destination tile gets it, so the mark moves ahead of the NPC.
                GameCore.maps[0].tiles[npc.tileX][npc.tileY
                        << 1] &= -129;
                switch (operandByte(2)) {
                    case 0x00:
                        // Subtraction binds tighter than <<, so this is (row - n) << 1. Only left
                        // and up moves are bounds-checked.
                        if (npc.tileY - operandByte(3) << 1 >= 0) {
                            GameCore.maps[0].tiles[npc.tileX][npc.tileY
                                    - operandByte(3) << 1] |= 128;
                        }
                        break;
                    case 0x01:
                        GameCore.maps[0].tiles[npc.tileX][npc.tileY
                                + operandByte(3) << 1] |= 128;
                        break;
                    case 0x02:
                        if (npc.tileX - operandByte(3) >= 0) {
                            GameCore.maps[0].tiles[npc.tileX
                                    - operandByte(3)][npc.tileY << 1] |= 128;
                        }
                        break;
                    case 0x03:
                        GameCore.maps[0].tiles[npc.tileX
                                + operandByte(3)][npc.tileY << 1] |= 128;
                        break;
                    default:
                        break;
                }
                // step is called for every direction value, including values outside 0-3 that
                // marked no destination; an operand 4 of 0 makes the script wait.
                npc.step(operandByte(2), operandByte(3), operandByte(4));
                if (operandByte(4) == 0) {
                    suspend();
                }
                break;
            }

            // NPC show/hide
            case 0x38: {
                Npc npc = GameCore.findNpc(operandByte(1));
                // An operand 2 of 0 marks the NPC's tile occupied and any other value clears it,
                // in both cases only when the column and doubled row are not negative.
                npc.setVisibility(operandByte(2));
                if (operandByte(2) == 0) {
                    if (npc.tileX >= 0 && npc.tileY << 1 >= 0) {
                        GameCore.maps[0].tiles[npc.tileX][npc.tileY
                                << 1] |= 128;
                    }
                } else if (npc.tileX >= 0 && npc.tileY << 1 >= 0) {
                    GameCore.maps[0].tiles[npc.tileX][npc.tileY
                            << 1] &= -129;
                }
                break;
            }

            // Teleport NPC
            case 0x39: {
                Npc npc = GameCore.findNpc(operandByte(1));
                // Order matters: the old tile is freed using the position before placeAt, and the
                // new one marked using the position after it.
                GameCore.maps[0].tiles[npc.tileX][npc.tileY
                        << 1] &= -129;
                npc.placeAt(operandByte(2), operandByte(3), operandByte(4));
                GameCore.maps[0].tiles[npc.tileX][npc.tileY
                        << 1] |= 128;
                break;
            }

            // Check variable
            case 0x3A: {
                // Copies the stored byte into flag so that the next 0x64 or 0x65 can branch on it.
                flag = GameCore.flagTable[operandShort(1)];
                break;
            }

            // Show indicator over the player
            case 0x3B: {
                GameCore.hero.setIndicator(operandByte(1), operandByte(2));
                break;
            }

            // Delete animated object
            case 0x3C: {
                MovingSprite movingSprite = GameCore.findObject(operandByte(1));
                GameCore.actors.removeElement(movingSprite);
                break;
            }

            // Set background image
            case 0x3D: {
                TileMap.hasBackground = 1;
                // The file name is built from the number: operand 3 loads "/png3.png".
                TileMap.backgroundImage = ImageLoader
                        .getImageByName("/png" + operandByte(1) + ".png");
                break;
            }

            // Remove background image
            case 0x3E: {
                TileMap.hasBackground = 0;
                TileMap.backgroundImage = null;
                // Releases the image whose name is built the same way as in 0x3D.
                ImageLoader.removeImageByName("/png" + operandByte(1) + ".png");
                break;
            }

            // Show clouds
            case 0x3F: {
                TileMap.hasOverlay = 1;
                // The overlay starts at x 0 and at the y given by operand 1.
                TileMap.overlayImage = ImageLoader.getImageByName("/yun.png");
                TileMap.overlayX = 0;
                TileMap.overlayY = operandByte(1);
                break;
            }

            // Hide clouds
            case 0x40: {
                TileMap.hasOverlay = 0;
                TileMap.overlayImage = null;
                ImageLoader.removeImageByName("/yun.png");
                break;
            }

            // Open world map
            case 0x41: {
                // Clearing running ends the loop in update while state stays 2; update runs this
                // script again only after start sets running.
                running = false;
                GameCore.changingMap = true;
                MapScreen.enterMap(operandByte(1));
                break;
            }

            // Move player forward
            case 0x42: {
                // Starts from the player's current pixel position. Facing 0 lowers Y, 2 raises it,
                // 4 lowers X and 6 raises it, by 16 pixels per tile; any other facing leaves the
                // target where the player stands. Facing 6 at x 64 with operand 2 gives x 96.
                GameCore.walkTargetX = TileMap.targetX;
                GameCore.walkTargetY = TileMap.targetY;
                switch (GameCore.playerDir) {
                    case 0:
                        GameCore.walkTargetY -= operandByte(1) << 4;
                        break;
                    case 2:
                        GameCore.walkTargetY += operandByte(1) << 4;
                        break;
                    case 4:
                        GameCore.walkTargetX -= operandByte(1) << 4;
                        break;
                    case 6:
                        GameCore.walkTargetX += operandByte(1) << 4;
                        break;
                    default:
                        break;
                }
                GameCore.autoMove = 1;
                GameCore.scriptWait = 2;
                suspend();
                break;
            }

            // Set weather overlay
            case 0x43: {
                GameCore.weatherMode = operandByte(1);
                // Only mode 1 loads the image; every other mode clears and releases it.
                if (GameCore.weatherMode == 1) {
                    GameCore.weatherImage = ImageLoader.getImageByName("/night.png");
                } else {
                    GameCore.weatherImage = null;
                    ImageLoader.removeImageByName("/night.png");
                }
                break;
            }

            // Set foreground image
            case 0x44: {
                TileMap.hasForeground = 1;
                TileMap.foregroundImage = ImageLoader.getImageByName("/png" + operandByte(1) + ".png");
                break;
            }

            // Remove foreground image
            case 0x45: {
                TileMap.hasForeground = 0;
                TileMap.foregroundImage = null;
                ImageLoader.removeImageByName("/png" + operandByte(1) + ".png");
                break;
            }

            // Show timed caption
            case 0x46: {
                // Suspends every time; operand 2 is passed on as a short.
                GameCore.maps[0].setCaptionText(operandString(1), operandShort(2));
                suspend();
                break;
            }

            // Move sprite
            case 0x47: {
                // An operand 4 of 0 makes the script wait, as in 0x37.
                GameCore.findObject(operandByte(1)).moveTo(operandByte(2), operandByte(3),
                        operandByte(4));
                if (operandByte(4) == 0) {
                    suspend();
                }
                break;
            }

            // Play sprite motion
            case 0x48: {
                GameCore.findObject(operandByte(1)).setAnimation(
                        operandByte(2), operandByte(3));
                // Waits for operand 3 values 0 and 3, the same pair that 0x36 tests on its operand
                // 6.
                if (operandByte(3) == 0 || operandByte(3) == 3) {
                    suspend();
                }
                break;
            }

            // Spawn a sprite above another one
            case 0x49: {
                // The new sprite is placed 8 pixels right of and 32 pixels above the found sprite
                // and takes that sprite's tile row as its target Y.
                MovingSprite movingSprite = GameCore.findObject(operandByte(1));
                MovingSprite movingSprite2 = new MovingSprite(operandByte(2), operandByte(3),
                        operandByte(4));
                movingSprite2.setPosition(movingSprite.sprite
                        .x + 8, movingSprite.sprite.y - 32);
                movingSprite2.setTargetY(movingSprite.tileY);
                GameCore.actors.addElement(movingSprite2);
                if (operandByte(4) == 0) {
                    suspend();
                }
                break;
            }

            // Set object visibility
            case 0x4A: {
                GameCore.findObject(operandByte(1)).hidden = operandByte(2);
                break;
            }

            // Place object
            case 0x4B: {
                GameCore.findObject(operandByte(1)).teleport(operandByte(2),
                        operandByte(3));
                break;
            }

            // Hide or show the player
            case 0x4C: {
                GameCore.playerHidden = operandByte(1);
                break;
            }

            // Show highlight area
            case 0x4D: {
                // highlight is 1 while the area is shown and -1 after 0x4E; the four shorts are
                // stored as x, y, width and height.
                GameCore.highlight = 1;
                GameCore.highlightX = operandShort(1);
                GameCore.highlightY = operandShort(2);
                GameCore.highlightWidth = operandShort(3);
                GameCore.highlightHeight = operandShort(4);
                break;
            }

            // Hide highlight area
            case 0x4E: {
                GameCore.highlight = -1;
                break;
            }

            // Set object speed
            case 0x4F: {
                GameCore.findObject(operandByte(1)).setSpeed(operandByte(2));
                break;
            }

            // Set NPC facing
            case 0x50: {
                GameCore.findNpc(operandByte(1)).setFacing(operandByte(2));
                break;
            }

            // Move player backward
            case 0x51: {
                // Mirror of 0x42: each facing moves the other way, e.g. facing 0 with operand 2
                // adds 32 to Y.
                GameCore.walkTargetX = TileMap.targetX;
                GameCore.walkTargetY = TileMap.targetY;
                switch (GameCore.playerDir) {
                    case 0:
                        GameCore.walkTargetY += operandByte(1) << 4;
                        break;
                    case 2:
                        GameCore.walkTargetY -= operandByte(1) << 4;
                        break;
                    case 4:
                        GameCore.walkTargetX += operandByte(1) << 4;
                        break;
                    case 6:
                        GameCore.walkTargetX -= operandByte(1) << 4;
                        break;
                    default:
                        break;
                }
                GameCore.autoMove = 1;
                GameCore.scriptWait = 2;
                suspend();
                break;
            }

            // Gain other items
            case 0x52: {
                byte itemId = (byte) operandShort(1);
                byte itemCount = (byte) operandShort(2);
                GameCore.frameCounter = 0;
                // Counts above 127 wrap when narrowed to a byte, and a count of zero or less adds
                // nothing but still sets the message.
                GameCore.errorMessage = "\u5f97\u5230" + GameCore.otherData.names[itemId]
                        + itemCount + "\u4e2a";
                for (int i = 0; i < itemCount; i++) {
                    GameCore.otherInv.add(itemId);
                }
                suspend();
                break;
            }

            // Lose an item
            case 0x53: {
                byte itemId = (byte) operandShort(1);
                GameCore.frameCounter = 0;
                GameCore.errorMessage = "\u5931\u53bb"
                        + GameCore.otherData.names[itemId];
                GameCore.otherInv
                        .remove(itemId);
                suspend();
                break;
            }

            // Check if player holds an item with the given ID
            case 0x54: {
                // Linear scan of the first count slots of the other-items inventory; flag becomes
                // 1 at the first match, else 0.
                boolean hasItem = false;
                byte itemID = (byte) operandShort(1);
                for (int i = 0; i < GameCore.otherInv.count; i++) {
                    System.out.println("RPGCanvas.game_other.slotIds[" + i + "] = "
                            + GameCore.otherInv.slotIds[i]);
                    if (GameCore.otherInv.slotIds[i] == itemID) {
                        hasItem = true;
                        break;
                    }
                }
                flag = hasItem ? 1 : 0;
                break;
            }

            // Show choices
            case 0x55: {
                // Exactly two choices, operands 2 and 3, with operand 1 as the popup's first
                // argument; waitingSelection is set before suspending.
                String[] choices = new String[2];
                choices[0] = operandString(2);
                choices[1] = operandString(3);
                GameCore.confirmPopup.setContent(operandString(1), choices);
                GameCore.waitingSelection = true;
                suspend();
                break;
            }

            // Learn formation
            case 0x56: {
                GameCore.formation.markLearned(operandByte(1));
                break;
            }

            // Set or modify contextual dialogue
            case 0x57: {
                // A new id creates the dialogue with a zero second argument; an existing one has
                // both strings passed to update. Unlike 0x33 it never skips.
                Task dialogue = Task.findById(operandByte(1));
                if (dialogue == null) {
                    dialogue = new Task(operandByte(1), (byte) 0, operandString(2), operandString(3));
                    GameCore.dialogues.addElement(dialogue);
                } else {
                    dialogue.update(operandString(2), operandString(3));
                }
                break;
            }

            // Disable contextual dialogue
            case 0x58: {
                // If no dialogue has the id, the lookup gives null and removeElement finds nothing
                // to remove.
                Task dialogue = Task.findById(operandByte(1));
                GameCore.dialogues.removeElement(dialogue);
                break;
            }

            // Set NPC speed
            case 0x59: {
                GameCore.findNpc(operandByte(1)).setSpeed(operandByte(2));
                break;
            }

            // Add party member
            case 0x5A: {
                // partySize grows on every call. memberCount grows, and a hero is reset, only
                // while it is below 3: an operand 1 of 1 or 2 resets that hero to level 10 with
                // zero experience and three fixed skills, and other values change only the counts.
                GameCore.partySize++;
                if (GameCore.memberCount < 3) {
                    GameCore.memberCount++;
                    if (operandByte(1) == 1) {
                        GameCore.heroes[1].clearSkills();
                        GameCore.heroes[1].clearSlots();
                        GameCore.heroes[1].exp = 0;
                        GameCore.heroes[1].setLevel((byte) 10);
                        GameCore.heroes[1].addSkill((byte) 16);
                        GameCore.heroes[1].addSkill((byte) 6);
                        GameCore.heroes[1].addSkill((byte) 20);
                    } else if (operandByte(1) == 2) {
                        GameCore.heroes[2].clearSkills();
                        GameCore.heroes[2].clearSlots();
                        GameCore.heroes[2].exp = 0;
                        GameCore.heroes[2].setLevel((byte) 10);
                        GameCore.heroes[2].addSkill((byte) 16);
                        GameCore.heroes[2].addSkill((byte) 11);
                        GameCore.heroes[2].addSkill((byte) 12);
                    }
                }
                break;
            }

            // Teach a skill to the first party member
            case 0x5B: {
                GameCore.heroes[0].addSkill(operandByte(1));
                break;
            }

            // Restore party HP and MP
            case 0x5C: {
                // Same loop as 0x2F.
                for (int i = 0; i < GameCore.partySize; i++) {
                    GameCore.heroes[i].stats[0] = GameCore.heroes[i].maxHp;
                    GameCore.heroes[i].stats[1] = GameCore.heroes[i].maxMp;
                }
                break;
            }

            // Remove party member
            case 0x5D: {
                // Only partySize drops; memberCount and hero data stay as they were.
                GameCore.partySize--;
                break;
            }

            // Enable/disable doors / connections
            case 0x5E: {
                // Operand 3 becomes bit 7 (1 sets it, 0 clears it); the other bits stay. Entries
                // take three bytes from index 1, so entry 2 starts at 7.
                TileMap.layerSprites[operandByte(1)][1 + (operandByte(2) * 3)] = (byte) (TileMap.layerSprites[operandByte(1)][1 + (operandByte(2) * 3)]
                        & 0x7F | operandByte(3) << 7);
                break;
            }

            // Set tile code below
            case 0x5F: {
                // Writes the byte right after the one 0x5E edits: for entry 2, index 8.
                TileMap.layerSprites[operandByte(1)][1 + (operandByte(2) * 3) + 1] = operandByte(3);
                break;
            }

            // Set tile code
            case 0x60: {
                // The same as 0x5E on the tile flag byte: operand 3 becomes the blocked bit 7.
                GameCore.maps[0].tiles[operandByte(1)][operandByte(2)
                        << 1] = (byte) (GameCore.maps[0].tiles[operandByte(1)][operandByte(2)
                        << 1] & 0x7F | operandByte(3) << 7);
                break;
            }

            // Show text in an area of the given height
            case 0x61: {
                short areaHeight = operandShort(2);
                // -1 selects the default height of 120.
                if (areaHeight == -1) {
                    areaHeight = 120;
                }
                GameCore.maps[0].setWrappedTextArea(operandString(1), areaHeight,
                        operandByte(3));
                suspend();
                break;
            }

            // Equip item on a party member
            case 0x62: {
                // The item goes into the equipment inventory before the hero equips it; operand 1
                // indexes heroes directly.
                GameCore.equipInv.add(operandByte(2));
                GameCore.heroes[operandByte(1)].equip(operandByte(2));
                break;
            }

            // Delay
            case 0x63: {
                // Enters state 1, which ends the loop in update. A later update polls
                // checkTimeout, and stepping resumes on the update after the delay has passed.
                startDelay(operandShort(1));
                break;
            }

            // if (flag != value) goto label
            case 0x64: {
                // Branches when flag differs from operand 1. The target goes into pc and the next
                // step increments it, so target 9 goes on at instruction 10.
                if (flag == operandShort(1)) {
                    break;
                }
                pc = operandShort(2);
                break;
            }

            // if (flag == value) goto label
            case 0x65: {
                // The opposite test to 0x64, with the same target rule.
                if (flag != operandShort(1)) {
                    break;
                }
                pc = operandShort(2);
                break;
            }

            // Jump to label
            case 0x6A: {
                // Unconditional; as with the branches, the instruction after the target index runs
                // next.
                pc = operandShort(1);
                break;
            }

            // Set sprite frame
            case 0x6C: {
                GameCore.findObject(operandByte(1)).setFrame(operandByte(2),
                        operandByte(3));
                break;
            }

            // Set object speed
            case 0xC7: {
                GameCore.findObject(operandByte(1)).setSpeed(operandByte(2));
                break;
            }

            // Flash the screen
            case 0xC8: {
                GameCore.flashFrames = operandShort(1);
                GameCore.flashColorA = operandByte(2);
                GameCore.flashColorB = operandByte(3);
                suspend();
                break;
            }

            // Lock the player's standing pose
            case 0xC9: {
                GameCore.combatLock = operandByte(1);
                break;
            }

            // Show screen transition
            case 0xCA: {
                // The new screen comes from SceneFactory with operand 1 and the short operand 2;
                // the script then waits.
                GameCore.sceneHolder.setScreen(SceneFactory.create(operandByte(1), operandShort(2)));
                suspend();
                break;
            }

            // Set NPC route
            case 0xCB: {
                Npc npc = GameCore.findNpc(operandByte(1));
                // Frees the NPC's current tile before the patrol is set; no tile is marked for the
                // route here.
                GameCore.maps[0].tiles[npc.tileX][npc.tileY
                        << 1] &= -129;
                npc.setPatrol(operandByte(2), operandByte(3), operandByte(4),
                        operandByte(5));
                break;
            }

            // Play action
            case 0xCC: {
                GameCore.findNpc(operandByte(1)).startAction(operandByte(2));
                break;
            }

            // Change map music
            case 0xCD: {
                byte songId = operandByte(1);
                // Asking for the song already playing does nothing; otherwise it plays and becomes
                // defaultSong.
                if (songId != GameCore.currentSong) {
                    GameCore.playMusic(songId);
                    GameCore.defaultSong = songId;
                }
                break;
            }

            // Walk player without waiting
            case 0xCE: {
                // Same targets as 0x04 plus walking, but it returns with state still 2, so update
                // steps to the next instruction at once while the player walks.
                GameCore.walkTargetX = operandByte(1) << 4;
                GameCore.walkTargetY = operandByte(2) << 4;
                GameCore.autoMove = 1;
                GameCore.scriptWait = 2;
                GameCore.walking = true;
                return false;
            }

            // Check if player holds an item with the given ID
            case 0xCF: {
                boolean hasItem = false;
                byte itemID = (byte) operandShort(1);
                // Same scan as 0x54, over the regular item inventory.
                for (int i = 0; i < GameCore.itemInv.count; i++) {
                    System.out.println("RPGCanvas.game_item.slotIds[" + i + "] = "
                            + GameCore.itemInv.slotIds[i]);
                    if (GameCore.itemInv.slotIds[i] == itemID) {
                        hasItem = true;
                        break;
                    }
                }
                flag = hasItem ? 1 : 0;
                break;
            }

            // Remove item
            case 0xD0: {
                byte itemID = (byte) operandShort(1);
                GameCore.frameCounter = 0;
                GameCore.errorMessage = "\u5931\u53bb\u4e00\u4e2a"
                        + GameCore.itemData.names[itemID];
                GameCore.itemInv.remove(itemID);
                suspend();
                break;
            }

            // End the game, back to the main menu
            case 0xD1: {
                // This case clears neither running nor state itself.
                GameCore.menuState = 0;
                GameCore.instance.showMainMenu();
                break;
            }
        }

        // Reached by every opcode that breaks; an opcode with no case does nothing and the loop
        // moves on.
        return false;
    }

    // --- Start running a script ---
    void start(String scrfile) {
        // Loading resets pc to -1. running and state 2 are set afterwards, and update then runs
        // instructions in this call until the first one that waits or ends the script.
        loadScript(scrfile);
        running = true;
        state = 2;
        update();
    }

    public void update() {

        // State 4 is the suspended state; update returns here until resume changes it.
        if (!running || state == 4) {
            return;
        }

        switch (state) {

            case 2: // running
                // Runs as many instructions as possible in one call; only a step that suspends,
                // starts a delay, ends the script or clears running stops it.
                while (running && (state == 2)) {
                    step();
                }
                break;

            case 1: // waiting for a delay
                // A finished delay only switches to state 2; instructions run again on the next
                // update.
                checkTimeout();
                break;
        }
    }

    public void checkTimeout() {
        long currentTime = System.currentTimeMillis();
        long waited = currentTime - startTime;

        // Strictly greater: with delayMillis 500 the wait ends once 501 ms or more have passed.
        if (waited > delayMillis) {
            state = 2;
        }
    }

    public void startDelay(int delay) {
        // Called from opcode 0x63 inside step; state 1 makes the loop in update stop once that
        // step returns.
        state = 1;
        startTime = System.currentTimeMillis();
        delayMillis = delay;
    }

    public void resume() {
        // Does not restart a script whose running flag is false, and nothing runs until update is
        // called.
        state = 2;
    }

    public void suspend() {
        // State 4 stops the loop in update once the current step returns, and update ignores the
        // script until resume.
        state = 4;
    }
}
