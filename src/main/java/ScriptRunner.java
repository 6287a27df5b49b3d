import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Interprets a compiled script of short-encoded instructions. state is 2 while stepping, 1 while
 * waiting on a delay, 4 while suspended until resume(), and 3 when finished.
 */
public class ScriptRunner {

    public byte state;
    public long startTime;
    public long elapsed;
    public int delayMillis;

    String[] strings;
    short[][] code;

    short pc;
    boolean running = false;
    int flag;

    void loadScript(String path) {

        try {

            // Starts one before the first instruction because step() increments pc before reading
            // it.
            pc = -1;
            InputStream in = this.getClass().getResourceAsStream(path);
            DataInputStream din = new DataInputStream(in);

            // File layout: a short string count, then that many modified-UTF-8 strings, then a
            // short instruction count.
            strings = new String[din.readShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = din.readUTF();
            }

            code = new short[din.readShort()][];
            for (int i = 0; i < code.length; i++) {
                // Each instruction begins with a signed byte giving its length in shorts, then
                // that many shorts. Element 0 is the opcode and the rest are operands.
                short c = (short) din.readByte();
                code[i] = new short[c];
                for (int j = 0; j < code[i].length; j++) {
                    code[i][j] = din.readShort();
                }
            }

            din.close();

        } catch (Exception e) {
            // Any failure, including a missing resource, is only printed. strings and code may
            // then be partly filled, and running is still set by start().
            e.printStackTrace();
        }
    }

    // Operand accessors
    short operandShort(int i) {
        return code[pc][i];
    }

    byte operandByte(int i) {
        // Keeps only the low 8 bits as a signed value, e.g. a stored 200 reads as -56.
        return (byte) code[pc][i];
    }

    String operandString(int i) {
        // The operand is an index into the string table read by loadScript.
        return strings[code[pc][i]];
    }

    public short currentOpcode() {
        return code[pc][0];
    }

    /**
     * Same stop as reaching the end of the code, without the log line.
     */
    void halt() {
        running = false;
        state = 3;
    }

    // --- Script execution ---
    boolean step() {

        // pc is incremented first, which is why loadScript starts it at -1 and why jump targets
        // land one past their label.
        pc++;

        // End of script
        if (pc >= code.length) {
            TileMap.log("执行完毕");
            running = false;
            state = 3;
            return false;
        }

        // Every opcode except the dialogue opcode (6) clears the pending choice
        if (code[pc][0] != 0x06) {
            // A pending choice therefore survives only across consecutive dialogue instructions.
            GameCore.pendingChoice = -1;
        }

        // Opcodes with no matching case have no effect, and execution continues with the next
        // instruction.
        switch (code[pc][0]) {

            // End script, reset
            case 0: {
                running = false;
                elapsed = 0;
                GameCore.instance.idleTicks = 0;
                GameCore.gameState = 14;
                GameCore.instance.resetView();
                GameCore.clearEvents();
                try {
                    // The spawn position, facing and spawnPending are set before loadMap is
                    // called.
                    GameCore.instance.spawnX = operandByte(2);
                    GameCore.instance.spawnY = operandByte(3);
                    GameCore.instance.spawnFacing = operandByte(4);
                    GameCore.instance.spawnPending = true;
                    GameCore.instance.loadMap(operandByte(1));
                } catch (IOException ex) {
                    // An IOException from loadMap only sets game state 15; the cleanup below still
                    // runs.
                    GameCore.gameState = 15;
                }
                if (TileMap.hasOverlay > 0) {
                    TileMap.hasOverlay = 0;
                    TileMap.overlayImage = null;
                    ResourceLoader.releaseGroup("yun");
                }
                if (TileMap.hasBackground > 0) {
                    TileMap.hasBackground = 0;
                    TileMap.backgroundImage = null;
                    ResourceLoader.releaseImage("/png0.png");
                }
                GameCore.moveState = 0;
                GameCore.triggerDelay = -1000;
                suspend();
                return false;
            }

            // Set variable
            case 0x02: {
                GameCore.instance.variables[operandShort(1)] = operandByte(2);
                break;
            }

            // Move player to tile
            case 0x04: {
                // Tile coordinates are converted to pixels with 16-pixel tiles: tile 5 becomes 80.
                // Negative operands give negative pixels.
                GameCore.instance.targetX = operandByte(1) << 4;
                GameCore.instance.targetY = operandByte(2) << 4;
                System.out.println("----------------------");
                System.out.println(GameCore.instance.targetX);
                System.out.println(GameCore.instance.targetY);
                GameCore.instance.autoMove = 1;
                GameCore.instance.moveState = 2;
                suspend();
                return false;
            }

            // Scroll map to position
            case 0x05: {
                // Odd camera coordinates are rounded up to the next even value, e.g. 7 becomes 8
                // and -3 becomes -2.
                if (TileMap.cameraX % 2 != 0) {
                    TileMap.cameraX++;
                }
                if (TileMap.cameraY % 2 != 0) {
                    TileMap.cameraY++;
                }
                GameCore.instance.targetX = operandByte(1);
                GameCore.instance.targetY = operandByte(2);
                GameCore.instance.cameraMode = 1;
                suspend();
                return false;
            }

            // Show dialogue
            case 0x06: {
                String dialogueText = operandString(4);
                // Text before the first fullwidth colon becomes the speaker name. Without a colon
                // the speaker is cleared and the whole string is shown.
                int colonIndex = dialogueText.indexOf(0xFF1A); // fullwidth colon
                if (colonIndex != -1) {
                    GameCore.speakerName = dialogueText.substring(0, colonIndex);
                    dialogueText = dialogueText.substring(colonIndex + 1, dialogueText.length());
                } else {
                    GameCore.speakerName = null;
                }
                // "/" followed by a digit sets the code used from the next character on
                StringBuffer textBuffer = new StringBuffer(dialogueText);
                int len = textBuffer.length();
                int[] localDir = new int[len];
                // Walks backwards so that deleting characters never shifts positions not yet
                // visited. localDir is indexed by original positions: -2 marks a removed
                // character, -1 means no code, and other values are codes.
                for (int i = len - 1; i >= 0; i--) {
                    localDir[i] = -1;
                    if (textBuffer.charAt(i) == '/') {
                        textBuffer.deleteCharAt(i);
                        localDir[i] = -2;
                        if (i + 1 < len) {
                            localDir[i + 1] = -2;
                            // The code is stored two slots past the "/", on the first character
                            // after the digit ('3' - 48 = 3).
                            localDir[i + 2] = textBuffer.charAt(i) - 48;
                            textBuffer.deleteCharAt(i);
                        }
                    }
                }
                Vector tempDir = new Vector();
                for (int i = 0; i < len; i++) {
                    if (localDir[i] != -2) {
                        tempDir.addElement(new Integer(localDir[i]));
                    }
                }
                GameCore.charColors = new byte[tempDir.size()];
                byte lastDir = 0;
                // Characters without a code inherit the last code seen, starting from 0. Example:
                // "ab/1cd" becomes text "abcd" with codes [0, 0, 1, 1].
                for (int i = 0, j = GameCore.charColors.length - 1; i < GameCore.charColors.length; i++, j--) {
                    GameCore.charColors[i] = ((Integer) tempDir.elementAt(i)).byteValue();
                    if (GameCore.charColors[i] != -1) {
                        lastDir = GameCore.charColors[i];
                    } else {
                        GameCore.charColors[i] = lastDir;
                    }
                }
                GameCore.dialogueChars = textBuffer.toString().toCharArray();
                GameCore.dialogueLength = GameCore.dialogueChars.length;
                // Page count is rounded up: 25 characters at 12 per page gives 2, plus 1 for the
                // remainder, which is 3. The result is cast to byte.
                GameCore.pageCount = (byte) (GameCore.dialogueChars.length / GameCore.charsPerPage);
                if (GameCore.dialogueChars.length % GameCore.charsPerPage != 0) {
                    GameCore.pageCount++;
                }
                GameCore.pageMarks = new byte[GameCore.pageCount];
                GameCore.pageIndex = 0;
                GameCore.textStep = 1;
                GameCore.textScroll = 0;
                GameCore.textCursor = 0;
                GameCore.instance.messageTimer = 0;
                GameCore.instance.maps[0].boxX = 0;
                GameCore.instance.maps[0].boxY = 0;
                // Operand 1 equal to 0 selects box alignment and anchor 0; any other value selects
                // 2.
                if (operandByte(1) == 0) {
                    GameCore.instance.maps[0].boxAlign = 0;
                    GameCore.instance.maps[0].boxAnchor = 0;
                } else {
                    GameCore.instance.maps[0].boxAlign = 2;
                    GameCore.instance.maps[0].boxAnchor = 2;
                }
                // Character width is measured on a CJK character, plus one pixel of spacing.
                GameCore.charWidth = (byte) (GameCore.font.charWidth('\u4e2d') + 1);
                GameCore.lineHeight = (byte) (GameCore.font.getHeight() + 5);
                suspend();
                return false;
            }

            // Show message
            case 0x07: {
                GameCore.instance.messageTimer = 0;
                GameCore.message = operandString(1);
                suspend();
                return false;
            }

            // Show message
            case 0x08: {
                GameCore.instance.messageTimer = 0;
                GameCore.message = operandString(1);
                suspend();
                return false;
            }

            // Set map tile state
            case 0x09: {
                GameCore.instance.maps[0].tileFlags[operandByte(1)][operandByte(2)] = operandByte(3);
                break;
            }

            // Add item
            case 0x0C: {
                GameCore.gameItem.add(operandByte(1));
                break;
            }

            // Open equipment screen
            case 0x0D: {
                byte[] equipColors = new byte[3];
                switch (operandByte(1)) {
                    case 0x02:
                        equipColors[0] = 3;
                        equipColors[1] = 3;
                        equipColors[2] = 3;
                        // Returns without suspending, so the stepping loop continues. Other
                        // operand values open nothing.
                        GameCore.instance.openEquipScreen(equipColors, (byte) 0, operandByte(1));
                        return false;
                    case 0x03:
                        equipColors[0] = 0x0B;
                        equipColors[1] = 0x0A;
                        equipColors[2] = 0x0A;
                        GameCore.instance.openEquipScreen(equipColors, (byte) 0, operandByte(1));
                        return false;
                    default:
                        break;
                }
                break;
            }

            // Show shop screen
            case 0x0E: {
                GameCore.choiceMenu.open(null, GameStrings.buyOrSellLabels);
                GameCore.shopItems = ShopData.items[operandByte(1)];
                GameCore.shopPrices = ShopData.prices[operandByte(1)];
                GameCore.shopStock = ShopData.stock[operandByte(1)];
                break;
            }

            // Set title text, split at "-"
            case 0x13: {
                GameCore.titleText = operandString(1);
                int dashIndex = GameCore.titleText.indexOf("-");
                // The title must contain "-". The prefix is the text before the first "-" and the
                // suffix everything after it.
                GameCore.titlePrefix = GameCore.titleText.substring(0, dashIndex);
                GameCore.titleSuffix = GameCore.titleText.substring(dashIndex + 1);
                break;
            }

            // Spend money
            case 0x16: {
                GameCore.spendMoney(operandByte(1));
                break;
            }

            // Show actor
            case 0x17: {
                // A positive operand 2 applies an offset of -10 and waits. Zero or negative shows
                // the actor at once and continues.
                GameCore.showActor(operandByte(1), (byte) (operandByte(2) > 0 ? -10 : 0));
                if (operandByte(2) > 0) {
                    suspend();
                    return false;
                }
                break;
            }

            // Show actor and set its HP
            case 0x18: {
                GameCore.showActor(operandByte(1), (byte) (operandByte(2) > 0 ? -20 : 0));
                GameCore.actorHp = operandByte(3);
                GameCore.actorMaxHp = operandByte(3);
                GameCore.currentActor = GameCore.findActor(operandByte(1));
                if (operandByte(2) > 0) {
                    suspend();
                    return false;
                }
                break;
            }

            // Scroll map
            case 0x19: {
                GameCore.instance.maps[0].scrollTo(operandShort(1), operandShort(2), operandByte(3), operandByte(4));
                if (operandByte(3) > 0) {
                    suspend();
                    return false;
                }
                break;
            }

            // Show caption
            case 0x1A: {
                GameCore.instance.maps[0].showCaption(operandString(1), operandByte(2), operandByte(3));
                suspend();
                return false;
            }

            // Wait
            case 0x1B: {
                TileMap.pauseTicks = operandByte(1);
                suspend();
                return false;
            }

            // Set camera mode
            case 0x1C: {
                GameCore.cameraMode = operandByte(1);
                break;
            }

            // Set weather
            case 0x1D: {
                GameCore.weather = operandByte(1);
                break;
            }

            // Set flash
            case 0x1E: {
                GameCore.flashColor = operandByte(1);
                GameCore.flashTime = operandByte(2);
                break;
            }

            // Set fade mode
            case 0x1F: {
                GameCore.fadeMode = operandByte(1);
                break;
            }

            // Scroll to fixed position
            case 0x20: {
                GameCore.instance.maps[0].scrollTo((short) 160, (short) 160, operandByte(1),
                        operandByte(2));
                if (operandByte(1) > 0) {
                    suspend();
                    return false;
                }
                break;
            }

            // Center camera on tile
            case 0x21: {
                // The net result is cameraX = (x - 3) * 16 and cameraY = (y + 3) * 16. For
                // example, tile (10, 4) gives 112, 112.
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
                TileMap.playerX = operandByte(1) << 4;
                TileMap.playerY = operandByte(2) << 4;
                GameCore.playerFacing = operandByte(3);
                GameCore.moveState = 0;
                break;
            }

            // Unlock map area
            case 0x23: {
                GameCore.unlockArea(operandByte(1));
                break;
            }

            // Lock door
            case 0x25: {
                GameCore.instance.lockDoor(operandByte(1));
                break;
            }

            // Set music
            case 0x29: {
                GameCore.musicId = operandByte(1);
                break;
            }

            // Give/Take money
            case 0x2B: {
                // Operand 1 is a signed amount. A positive amount is added. A negative amount is
                // spent only if affordable: flag becomes 0 on success and 1 if money is short.
                // Adding leaves flag unchanged.
                int amount = Math.abs(operandShort(1));
                GameCore.instance.messageTimer = 0;
                if (operandShort(1) >= 0) {
                    GameCore.message = "\u5f97\u5230" + amount + "\u94dc\u94b1";
                    GameCore.addMoney(amount);
                } else {
                    if (GameCore.hasMoney(amount)) {
                        GameCore.message = "\u5931\u53bb" + Math.abs(amount) + "\u94dc\u94b1";
                        GameCore.spendMoney(amount);
                        flag = 0;
                    } else {
                        GameCore.message = "\u8eab\u4e0a\u94dc\u94b1\u4e0d\u8db3" + Math.abs(amount);
                        flag = 1;
                    }
                }
                suspend();
                break;
            }

            // Add equipment
            case 0x2C: {
                // The id is truncated to a byte before it is used as a name index and added.
                byte itemId = (byte) operandShort(1);
                GameCore.instance.messageTimer = 0;
                GameCore.message = "\u5f97\u5230" + GameCore.equipData.names[itemId];
                GameCore.gameEquip.add(itemId);
                suspend();
                break;
            }

            // Enable/disable exits
            case 0x2D: {
                GameCore.instance.exitsEnabled = operandByte(1) > 0;
                break;
            }

            // Reset party positions
            case 0x2F: {
                for (int i = 0; i < GameCore.partySize; i++) {
                    GameCore.instance.party[i].position[0] = GameCore.instance.party[i].homeX;
                    GameCore.instance.party[i].position[1] = GameCore.instance.party[i].homeY;
                }
                break;
            }

            // Show confirmation prompt while the "level" record is below 2
            case 0x30: {
                if (GameCore.instance.readRecord("level") < 2) {
                    GameCore.instance.confirmBox.open(GameStrings.actionHintsB[6], 0xF7E8C9, (byte) 0,
                            (byte) 1, "\u786e\u8ba4", "\u53d6\u6d88", (byte) 6);
                    suspend();
                    return false;
                }
                break;
            }

            // Add NPC
            case 0x31: {
                // Tile flags are indexed [row][col << 1], so each tile uses two slots. Bit 7 (128)
                // marks the tile as occupied by an object.
                GameCore.instance.maps[0].tileFlags[operandByte(3)][operandByte(4)
                        << 1] |= 128;
                Npc npc = new Npc(operandByte(1), operandByte(2), operandByte(3),
                        operandByte(4), operandByte(5), operandString(6));
                GameCore.sprites.addElement(npc);
                break;
            }

            // Set NPC direction
            case 0x32: {
                GameCore.findNpc(operandByte(1)).turnTo(operandByte(2), operandByte(3));
                break;
            }

            // Define contextual dialogue
            case 0x33: {
                if (Dialogue.find(operandByte(1)) == null) {
                    Dialogue dialogue = new Dialogue(operandByte(1), operandByte(2), operandString(3), operandString(4));
                    GameCore.dialogues.addElement(dialogue);
                }
                break;
            }

            // Add crate
            case 0x34: {
                GameCore.instance.maps[0].tileFlags[operandByte(2)][operandByte(3)
                        << 1] |= 128;
                Crate crate = new Crate(operandByte(1), operandByte(2), operandByte(3), operandByte(4));
                GameCore.sprites.addElement(crate);
                break;
            }

            // Gain items
            case 0x35: {
                byte itemId = (byte) operandShort(1);
                byte itemCount = (byte) operandShort(2);
                GameCore.messageTimer = 0;
                GameCore.message = "\u5f97\u5230" + GameCore.itemData.names[itemId] + itemCount + "\u4e2a";
                // A count of zero or less adds nothing, but the message is still shown.
                for (int i = 0; i < itemCount; i++) {
                    GameCore.gameItem.add(itemId);
                }
                suspend();
                break;
            }

            // Add animated object
            case 0x36: {
                MovingSprite movingSprite = new MovingSprite(operandByte(1), operandByte(2),
                        operandByte(3), operandByte(4), operandByte(5), operandByte(6));
                GameCore.sprites.addElement(movingSprite);
                if (operandByte(6) == 0 || operandByte(6) == 3) {
                    suspend();
                }
                break;
            }

            // Move NPC
            case 0x37: {
                Npc npc = GameCore.findNpc(operandByte(1));
                // -129 is ~128, so this clears only the occupied bit on the NPC's old tile before
                // it moves.
                GameCore.instance.maps[0].tileFlags[npc.row][npc.col
                        << 1] &= -129;
                switch (operandByte(2)) {
                    case 0x00:
                        // Subtraction binds tighter than <<, so this is (col - n) << 1. Only left
                        // and up moves are bounds-checked.
                        if (npc.col - operandByte(3) << 1 >= 0) {
                            GameCore.instance.maps[0].tileFlags[npc.row][npc.col
                                    - operandByte(3) << 1] |= 128;
                        }
                        break;
                    case 0x01:
                        GameCore.instance.maps[0].tileFlags[npc.row][npc.col
                                + operandByte(3) << 1] |= 128;
                        break;
                    case 0x02:
                        if (npc.row - operandByte(3) >= 0) {
                            GameCore.instance.maps[0].tileFlags[npc.row
                                    - operandByte(3)][npc.col << 1] |= 128;
                        }
                        break;
                    case 0x03:
                        GameCore.instance.maps[0].tileFlags[npc.row
                                + operandByte(3)][npc.col << 1] |= 128;
                        break;
                    default:
                        break;
                }
                npc.step(operandByte(2), operandByte(3), operandByte(4));
                if (operandByte(4) == 0) {
                    suspend();
                }
                break;
            }

            // NPC show/hide
            case 0x38: {
                Npc npc = GameCore.findNpc(operandByte(1));
                npc.setVisibility(operandByte(2));
                // Visibility 0 sets the occupied bit and any other value clears it. Both branches
                // skip negative coordinates.
                if (operandByte(2) == 0) {
                    if (npc.row >= 0 && npc.col << 1 >= 0) {
                        GameCore.instance.maps[0].tileFlags[npc.row][npc.col
                                << 1] |= 128;
                    }
                } else if (npc.row >= 0 && npc.col << 1 >= 0) {
                    GameCore.instance.maps[0].tileFlags[npc.row][npc.col
                            << 1] &= -129;
                }
                break;
            }

            // Teleport NPC
            case 0x39: {
                Npc npc = GameCore.findNpc(operandByte(1));
                GameCore.instance.maps[0].tileFlags[npc.row][npc.col
                        << 1] &= -129;
                npc.placeAt(operandByte(2), operandByte(3), operandByte(4));
                GameCore.instance.maps[0].tileFlags[npc.row][npc.col
                        << 1] |= 128;
                break;
            }

            // Check variable
            case 0x3A: {
                // Copies a byte stored by opcode 0x02 into flag for the conditional jumps.
                flag = GameCore.instance.variables[operandShort(1)];
                break;
            }

            // Set map flag
            case 0x3B: {
                GameCore.worldFlags.set(operandByte(1), operandByte(2));
                break;
            }

            // Delete animated object
            case 0x3C: {
                MovingSprite movingSprite = GameCore.findSprite(operandByte(1));
                GameCore.sprites.removeElement(movingSprite);
                break;
            }

            // Set background image
            case 0x3D: {
                TileMap.hasBackground = 1;
                TileMap.backgroundImage = ResourceLoader
                        .loadImage("/png" + operandByte(1) + ".png");
                break;
            }

            // Remove background image
            case 0x3E: {
                TileMap.hasBackground = 0;
                TileMap.backgroundImage = null;
                ResourceLoader.releaseImage("/png" + operandByte(1) + ".png");
                break;
            }

            // Show clouds
            case 0x3F: {
                TileMap.hasOverlay = 1;
                TileMap.overlayImage = ResourceLoader.loadImage("/yun.png");
                TileMap.overlayX = 0;
                TileMap.overlayY = (short) operandByte(1);
                break;
            }

            // Hide clouds
            case 0x40: {
                TileMap.hasOverlay = 0;
                TileMap.overlayImage = null;
                ResourceLoader.releaseImage("/yun.png");
                break;
            }

            // Go to room
            case 0x41: {
                // Clearing running stops the stepping loop; state is left unchanged.
                running = false;
                GameCore.changingMap = true;
                MapScreen.enterMap(operandByte(1));
                break;
            }

            // Move player forward
            case 0x42: {
                GameCore.instance.targetX = TileMap.playerX;
                GameCore.instance.targetY = TileMap.playerY;
                switch (GameCore.playerFacing) {
                    case 0:
                        // Facing 0 and 2 move along y, and 4 and 6 along x. Any other facing
                        // leaves the target at the player's current position.
                        GameCore.instance.targetY -= operandByte(1) << 4;
                        break;
                    case 2:
                        GameCore.instance.targetY += operandByte(1) << 4;
                        break;
                    case 4:
                        GameCore.instance.targetX -= operandByte(1) << 4;
                        break;
                    case 6:
                        GameCore.instance.targetX += operandByte(1) << 4;
                        break;
                    default:
                        break;
                }
                GameCore.instance.autoMove = 1;
                GameCore.instance.moveState = 2;
                suspend();
                break;
            }

            // Set day/night mode
            case 0x43: {
                GameCore.nightMode = operandByte(1);
                if (GameCore.nightMode == 1) {
                    GameCore.nightImage = ResourceLoader.loadImage("/night.png");
                } else {
                    GameCore.nightImage = null;
                    ResourceLoader.releaseImage("/night.png");
                }
                break;
            }

            // Set foreground image
            case 0x44: {
                TileMap.hasForeground = 1;
                TileMap.foregroundImage = ResourceLoader.loadImage("/png" + operandByte(1) + ".png");
                break;
            }

            // Remove foreground image
            case 0x45: {
                TileMap.hasForeground = 0;
                TileMap.foregroundImage = null;
                ResourceLoader.releaseImage("/png" + operandByte(1) + ".png");
                break;
            }

            // Show timed caption
            case 0x46: {
                GameCore.instance.maps[0].showTimedCaption(operandString(1), operandShort(2));
                suspend();
                break;
            }

            // Move sprite
            case 0x47: {
                GameCore.findSprite(operandByte(1)).moveBy(operandByte(2), operandByte(3),
                        operandByte(4));
                if (operandByte(4) == 0) {
                    suspend();
                }
                break;
            }

            // Play sprite motion
            case 0x48: {
                GameCore.findSprite(operandByte(1)).playMotion(
                        operandByte(2), operandByte(3));
                if (operandByte(3) == 0 || operandByte(3) == 3) {
                    suspend();
                }
                break;
            }

            // Spawn a sprite above another one
            case 0x49: {
                MovingSprite movingSprite = GameCore.findSprite(operandByte(1));
                MovingSprite movingSprite2 = new MovingSprite(operandByte(2), operandByte(3),
                        operandByte(4));
                movingSprite2.setPosition(movingSprite.position
                        .x + 8, movingSprite.position.y - 32);
                movingSprite2.setTargetY(movingSprite.baseY);
                GameCore.sprites.addElement(movingSprite2);
                if (operandByte(4) == 0) {
                    suspend();
                }
                break;
            }

            // Set object visibility
            case 0x4A: {
                GameCore.findSprite(operandByte(1)).hidden = operandByte(2);
                break;
            }

            // Place object
            case 0x4B: {
                GameCore.findSprite(operandByte(1)).teleport(operandByte(2),
                        operandByte(3));
                break;
            }

            // Set player sprite
            case 0x4C: {
                GameCore.playerSprite = operandByte(1);
                break;
            }

            // Show highlight area
            case 0x4D: {
                GameCore.highlightMode = 1;
                GameCore.highlightX = operandShort(1);
                GameCore.highlightY = operandShort(2);
                GameCore.highlightWidth = operandShort(3);
                GameCore.highlightHeight = operandShort(4);
                break;
            }

            // Hide highlight area
            case 0x4E: {
                GameCore.highlightMode = -1;
                break;
            }

            // Set object speed
            case 0x4F: {
                GameCore.findSprite(operandByte(1)).setSpeed(operandByte(2));
                break;
            }

            // Set NPC facing
            case 0x50: {
                GameCore.findNpc(operandByte(1)).setFacing(operandByte(2));
                break;
            }

            // Move player backward
            case 0x51: {
                GameCore.instance.targetX = TileMap.playerX;
                GameCore.instance.targetY = TileMap.playerY;
                switch (GameCore.playerFacing) {
                    case 0:
                        GameCore.instance.targetY += operandByte(1) << 4;
                        break;
                    case 2:
                        GameCore.instance.targetY -= operandByte(1) << 4;
                        break;
                    case 4:
                        GameCore.instance.targetX += operandByte(1) << 4;
                        break;
                    case 6:
                        GameCore.instance.targetX -= operandByte(1) << 4;
                        break;
                    default:
                        break;
                }
                GameCore.instance.autoMove = 1;
                GameCore.instance.moveState = 2;
                suspend();
                break;
            }

            // Gain other items
            case 0x52: {
                byte itemId = (byte) operandShort(1);
                byte itemCount = (byte) operandShort(2);
                GameCore.messageTimer = 0;
                GameCore.message = "\u5f97\u5230" + GameCore.otherData.names[itemId]
                        + itemCount + "\u4e2a";
                for (int i = 0; i < itemCount; i++) {
                    GameCore.gameOther.add(itemId);
                }
                suspend();
                break;
            }

            // Lose an item
            case 0x53: {
                byte itemId = (byte) operandShort(1);
                GameCore.messageTimer = 0;
                GameCore.message = "\u5931\u53bb"
                        + GameCore.otherData.names[itemId];
                GameCore.gameOther
                        .remove(itemId);
                suspend();
                break;
            }

            // Check if player holds an item with the given ID
            case 0x54: {
                boolean hasItem = false;
                byte itemID = (byte) operandShort(1);
                for (int i = 0; i < GameCore.gameOther.count; i++) {
                    System.out.println("RPGCanvas.game_other.inId[" + i + "] = "
                            + GameCore.gameOther.inId[i]);
                    if (GameCore.gameOther.inId[i] == itemID) {
                        hasItem = true;
                        break;
                    }
                }
                flag = hasItem ? 1 : 0;
                break;
            }

            // Show choices
            case 0x55: {
                String[] choices = new String[2];
                choices[0] = operandString(2);
                choices[1] = operandString(3);
                GameCore.choiceMenu.open(operandString(1), choices);
                GameCore.choiceOpen = true;
                suspend();
                break;
            }

            // Auto-save
            case 0x56: {
                GameCore.saveData.write(operandByte(1));
                break;
            }

            // Set or modify contextual dialogue
            case 0x57: {
                Dialogue dialogue = Dialogue.find(operandByte(1));
                if (dialogue == null) {
                    dialogue = new Dialogue(operandByte(1), (byte) 0, operandString(2), operandString(3));
                    GameCore.dialogues.addElement(dialogue);
                } else {
                    dialogue.setText(operandString(2), operandString(3));
                }
                break;
            }

            // Disable contextual dialogue
            case 0x58: {
                Dialogue dialogue = Dialogue.find(operandByte(1));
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
                // partySize always grows, but memberCount stops at 3. Members 1 and 2 are reset to
                // level 10 with fixed skills; other operand values only change the counts.
                GameCore.partySize++;
                if (GameCore.memberCount < 3) {
                    GameCore.memberCount++;
                    if (operandByte(1) == 1) {
                        GameCore.party[1].resetStats();
                        GameCore.party[1].clearSkills();
                        GameCore.party[1].exp = 0;
                        GameCore.party[1].setLevel((byte) 10);
                        GameCore.party[1].learnSkill((byte) 16);
                        GameCore.party[1].learnSkill((byte) 6);
                        GameCore.party[1].learnSkill((byte) 20);
                    } else if (operandByte(1) == 2) {
                        GameCore.party[2].resetStats();
                        GameCore.party[2].clearSkills();
                        GameCore.party[2].exp = 0;
                        GameCore.party[2].setLevel((byte) 10);
                        GameCore.party[2].learnSkill((byte) 16);
                        GameCore.party[2].learnSkill((byte) 11);
                        GameCore.party[2].learnSkill((byte) 12);
                    }
                }
                break;
            }

            // Teach a skill to the first party member
            case 0x5B: {
                GameCore.party[0].learnSkill(operandByte(1));
                break;
            }

            // Reset party positions
            case 0x5C: {
                for (int i = 0; i < GameCore.partySize; i++) {
                    GameCore.party[i].position[0] = GameCore.party[i].homeX;
                    GameCore.party[i].position[1] = GameCore.party[i].homeY;
                }
                break;
            }

            // Remove party member
            case 0x5D: {
                GameCore.partySize--;
                break;
            }

            // Enable/disable doors / connections
            case 0x5E: {
                // The mask is operand 3 << 7: a value of 1 keeps only bit 7 (128), and 0 clears
                // the byte. Entries take three bytes from index 1, so entry 2 starts at 7.
                TileMap.layerSprites[operandByte(1)][1 + (operandByte(2) * 3)] = (byte) (TileMap.layerSprites[operandByte(1)][1 + (operandByte(2) * 3)]
                        & ((short) (operandByte(3) << 7)));
                break;
            }

            // Set tile code below
            case 0x5F: {
                // Writes the second byte of the entry, e.g. index 8 for entry 2.
                TileMap.layerSprites[operandByte(1)][1 + (operandByte(2) * 3) + 1] = operandByte(3);
                break;
            }

            // Set tile code
            case 0x60: {
                // The same masking as 0x5E on the tile flag byte: operand 3 = 1 keeps only bit 7,
                // and 0 zeroes the byte.
                GameCore.instance.maps[0].tileFlags[operandByte(1)][operandByte(2)
                        << 1] = (byte) (GameCore.instance.maps[0].tileFlags[operandByte(1)][operandByte(2)
                        << 1] & ((short) (operandByte(3) << 7)));
                break;
            }

            // Display dialogue at specific position
            case 0x61: {
                short posX = operandShort(2);
                // -1 selects the default x position of 120.
                if (posX == -1) {
                    posX = 120;
                }
                GameCore.instance.maps[0].showCaption(operandString(1), posX,
                        operandByte(3));
                suspend();
                break;
            }

            // Equip item on a party member
            case 0x62: {
                GameCore.gameEquip.add(operandByte(2));
                GameCore.instance.party[operandByte(1)].equip(operandByte(2));
                break;
            }

            // Delay
            case 0x63: {
                // Sets state 1, which ends the stepping loop in update() without suspending;
                // checkTimeout() later switches back to state 2.
                startDelay(operandShort(1));
                break;
            }

            // if (flag != value) goto label
            case 0x64: {
                // Jumps when flag differs from operand 1. flag is written only by 0x2B, 0x3A, 0x54
                // and 0xCF; it otherwise keeps its last value.
                if (flag == operandShort(1)) {
                    break;
                }
                // pc is set to the label and step() increments it before decoding, so a jump to n
                // resumes at instruction n+1. A label must name the instruction just before the
                // target; -1 restarts at the first instruction.
                pc = operandShort(2);
                break;
            }

            // if (flag == value) goto label
            case 0x65: {
                // Jumps when flag equals operand 1; see 0x64 for the label rule.
                if (flag != operandShort(1)) {
                    break;
                }
                pc = operandShort(2);
                break;
            }

            // Jump to label
            case 0x6A: {
                // As with the conditional jumps, execution continues at operand + 1 because step()
                // pre-increments pc.
                pc = operandShort(1);
                break;
            }

            // Set sprite frame
            case 0x6C: {
                GameCore.findSprite(operandByte(1)).setFrame(operandByte(2),
                        operandByte(3));
                break;
            }

            // Set object speed
            case 0xC7: {
                GameCore.findSprite(operandByte(1)).setSpeed(operandByte(2));
                break;
            }

            // Start battle
            case 0xC8: {
                GameCore.battleGroup = operandShort(1);
                GameCore.battleBackground = operandByte(2);
                GameCore.battleMusic = operandByte(3);
                suspend();
                break;
            }

            // Play cutscene
            case 0xC9: {
                GameCore.cutsceneId = operandByte(1);
                break;
            }

            // Push scene
            case 0xCA: {
                GameCore.sceneStack.push(SceneFactory.create(operandByte(1), operandShort(2)));
                suspend();
                break;
            }

            // Set NPC route
            case 0xCB: {
                Npc npc = GameCore.findNpc(operandByte(1));
                GameCore.instance.maps[0].tileFlags[npc.row][npc.col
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

            // Change room
            case 0xCD: {
                byte roomId = operandByte(1);
                if (roomId != GameCore.currentRoom) {
                    GameCore.changeRoom(roomId);
                    GameCore.roomTarget = roomId;
                }
                break;
            }

            // Teleport player + disable popup
            case 0xCE: {
                GameCore.instance.targetX = operandByte(1) << 4;
                GameCore.instance.targetY = operandByte(2) << 4;
                GameCore.instance.autoMove = 1;
                GameCore.instance.moveState = 2;
                GameCore.popupDisabled = true;
                // Unlike 0x04, this does not suspend, so update() goes straight on to the next
                // instruction in the same call.
                return false;
            }

            // Check if player holds an item with the given ID
            case 0xCF: {
                boolean hasItem = false;
                byte itemID = (byte) operandShort(1);
                for (int i = 0; i < GameCore.gameItem.count; i++) {
                    System.out.println("RPGCanvas.game_item.inId[" + i + "] = "
                            + GameCore.gameItem.inId[i]);
                    if (GameCore.gameItem.inId[i] == itemID) {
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
                GameCore.messageTimer = 0;
                GameCore.message = "\u5931\u53bb\u4e00\u4e2a"
                        + GameCore.itemData.names[itemID];
                GameCore.gameItem.remove(itemID);
                suspend();
                break;
            }

            // Close menu
            case 0xD1: {
                GameCore.menuState = 0;
                GameCore.instance.closeMenu();
                break;
            }
        }

        return false;
    }

    // --- Start running a script ---
    void start(String scrfile) {
        // Loads and then immediately runs instructions until the first suspend, delay or end of
        // script.
        loadScript(scrfile);
        running = true;
        state = 2;
        update();
    }

    public void update() {

        // While suspended (state 4), update() does nothing until resume() is called from outside
        // the script.
        if (!running || state == 4) {
            return;
        }

        switch (state) {

            case 2: // running
                // Steps run back to back in one call until an instruction suspends (state 4),
                // starts a delay (state 1), or clears running. Instructions that only break keep
                // the loop going, and step()'s return value is ignored.
                while (running && (state == 2)) {
                    step();
                }
                break;

            case 1: // waiting for a delay
                checkTimeout();
                break;
        }
    }

    public void checkTimeout() {
        long currentTime = System.currentTimeMillis();
        long waited = currentTime - startTime;

        // Strictly greater, so even a zero delay needs at least one millisecond to pass. Reaching
        // the timeout only sets state 2; stepping resumes on the following update().
        if (waited > delayMillis) {
            state = 2;
        }
    }

    public void startDelay(int delay) {
        state = 1;
        startTime = System.currentTimeMillis();
        delayMillis = delay;
    }

    public void resume() {
        // Only sets the state; no instruction runs until the next update() call.
        state = 2;
    }

    public void suspend() {
        state = 4;
    }
}
