/*
 * Loads a compiled script from a resource and interprets it one instruction at a time. The script
 * is a string table plus rows of shorts, each row holding an opcode in slot 0 and its operands
 * after it. Most opcodes write straight into static game state on RPGCanvas, Scene and the objects
 * found through them. Whenever an instruction has to wait for the game, it hands control back by
 * setting state to PAUSE (left only through resume), SLEEP (timed by startWait and checkWait) or
 * by clearing running. start loads a file and then runs it. update is called again and again and
 * either checks the sleep timer or calls step in a loop while state stays RUN. Test opcodes write
 * the condition register, and the conditional jumps 100 and 101 read it.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// 脚本播放器

public class ScriptPlayer {
    /**
     * Execution modes kept in state. update runs instructions only in RUN, turns SLEEP into RUN
     * once the delay is over, and does nothing in PAUSE or STOP.
     */
    public static final byte STATE_SLEEP = 1;
    public static final byte STATE_RUN   = 2;
    public static final byte STATE_STOP  = 3;
    public static final byte STATE_PAUSE = 4;

    public byte state;
    /**
     * Set by dialogue opcode 6 from its operands 2 and 3. roleMode is only updated when roleIndex
     * is not negative.
     */
    byte roleIndex, roleMode;
    /**
     * One row per instruction. Row[0] is the opcode and the rest are operands, and rows may differ
     * in length.
     */
    short[][] code;
    /**
     * String table. Operands read through getString are indexes into it.
     */
    String[] strings;
    /**
     * While false, update does nothing. It is cleared by stop, by running past the last
     * instruction, and by opcodes 0 and 65; only start sets it true again.
     */
    boolean running = false;
    /**
     * Index of the instruction now executing. step increments it before reading, so after a jump
     * that stores t, the next instruction run is t+1.
     */
    short pc;
    /**
     * Sleep length in milliseconds, measured from waitStart by checkWait.
     */
    public int waitDuration;
    public long waitStart;
    /**
     * Result register for conditional jumps. Opcode 43 writes 0 when paid or 1 when money is
     * short, 58 copies a variable, and 84 and 207 write 1 if the item is held, else 0.
     */
    int condition;
    /**
     * Only reset to zero here, by the map-loading opcode 0.
     */
    public long scriptTime;
    /** The number of the overlay image opcode 61 loaded, dropped again on a map change. */
    static byte overlayNumber;

    /**
     * Stream layout: a short count of strings, each read with readUTF, then a short count of
     * instructions, each a one-byte length followed by that many shorts. Any exception is printed
     * and swallowed, leaving strings and code as far as they had been filled.
     */
    void load(String scriptFile) {
        try {
            // Starts one before the first instruction because step pre-increments, so the first
            // step runs instruction 0.
            pc = -1;
            InputStream is = getClass().getResourceAsStream(scriptFile);
            DataInputStream dis = new DataInputStream(is);
            short stringLen = (short) dis.readShort();
            strings = new String[stringLen];
            for (int i = 0; i < strings.length; i++)
                strings[i] = dis.readUTF();
            short codeLen = (short) dis.readShort();
            code = new short[codeLen][];
            for (int i = 0; i < code.length; i++) {
                // readByte is signed. A length byte above 127 comes out negative, the array
                // allocation throws, and the catch below ends the load.
                short instLen = (short) dis.readByte();
                code[i] = new short[instLen];
                for (int j = 0; j < code[i].length; j++)
                    code[i][j] = (short) dis.readShort();
            }
            // Reached only when every read succeeded.
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Operand of the current instruction. Index 0 would return the opcode itself.
     */
    short getShort(int index) { return code[pc][index]; }
    /**
     * Keeps the low 8 bits and makes them signed, so operand 200 reads as -56 and 0x1FF reads as
     * -1. Byte operands therefore range from -128 to 127.
     */
    byte getByte(int index) { return (byte) (code[pc][index] & 0xff); }
    /**
     * The operand is an index into the string table, not a character offset.
     */
    String getString(int index) { return strings[code[pc][index]]; }
    /**
     * Both fields are needed: clearing running stops the update loop, and STOP records why.
     */
    void stop() { running = false; state = STATE_STOP; }
    
    /**
     * Runs exactly one instruction and always returns false. Its effect on the update loop comes
     * only through state and running, so pause() followed by break acts the same as pause()
     * followed by return false. Instructions that need the game to act first pause or sleep; all
     * others let the loop go straight on to the next instruction.
     */
    boolean step() {
        pc++;
        // Running past the last row ends the script for good until start is called again.
        if (pc >= code.length) {
            Scene.log("执行完毕");
            running = false;
            state = STATE_STOP;
            return false; 
        }
        // Any instruction other than dialogue forgets the last speaker. Two dialogues in a row
        // from the same role keep the portrait still (portraitSlide 0), while anything between
        // them makes the next one slide in with 40.
        if (code[pc][0] != 6) RPGCanvas.lastSpeaker = -1;

        switch (code[pc][0]) {
            // Operands: map id, entry column, entry row and entry direction. The script stops
            // entirely, because the scripts of the new map take over.
            case 0: { // 加载地图
                // With running false, update will not step this player again; the pause() below
                // also leaves state at PAUSE.
                running = false;
                scriptTime = 0L;
                RPGCanvas.instance.screenMode = 0;
                RPGCanvas.gameState = 14;
                RPGCanvas.resetScene();
                RPGCanvas.freeScene();

                try {
                    byte mapID = getByte(1);
                    RPGCanvas.instance.entryX = getByte(2);
                    RPGCanvas.instance.entryY = getByte(3);
                    RPGCanvas.instance.entryDirection = getByte(4);
                    RPGCanvas.instance.enteringMap = true;
                    // If loadMap throws IOException, gameState is set to 15 instead of keeping 14.
                    RPGCanvas.instance.loadMap(mapID);
                } catch (IOException e) {
                    RPGCanvas.gameState = 15;
                }

                // Clouds and overlay belong to the map being left, so their images are released.
                // The overlay file name is rebuilt from overlayNumber, which opcode 61 stored,
                // because this instruction carries no operand for it.
                if (Scene.cloudOn > 0) {
                    Scene.cloudOn = 0;
                    Scene.cloudImage = null;
                    ResourceLoader.unloadNamed("yun");
                }
                if (Scene.overlayOn > 0) {
                    Scene.overlayOn = 0;
                    Scene.overlayImage = null;
                    ResourceLoader.unloadImage(new StringBuffer().append("/png").append(overlayNumber).append(".png").toString());
                }
                // Clears any pathfinding state before the new map starts.
                RPGCanvas.pathState = 0;
                RPGCanvas.transitionTimer = -1000;
                pause();
                return false;
            }

            case 2: // 设置变量
                // Variable index comes from a short operand, while the stored value is only a
                // signed byte.
                RPGCanvas.variables[getShort(1)] = getByte(2);
                break;

            case 4: { // 寻路移动
                // Tile to pixel by multiplying by 16: tile (3, 5) becomes target (48, 80).
                RPGCanvas.targetX = getByte(1) << 4;
                RPGCanvas.targetY = getByte(2) << 4;
                System.out.println("----------------------");
                System.out.println(RPGCanvas.targetX);
                System.out.println(RPGCanvas.targetY);

                // Starts pathfinding to the target and pauses the script, so the next instruction
                // runs only after resume.
                RPGCanvas.autoMove = 1;
                RPGCanvas.pathState = 2;
                pause();
                return false;
            }

            case 5: { // 设置玩家位置
                // Odd view offsets are rounded up to even, for example viewX 33 becomes 34. Unlike
                // opcodes 4 and 206, the target here is set from the operands without the 16×
                // scale.
                if (Scene.viewX % 2 != 0) 
                    Scene.viewX = Scene.viewX + 1;
                if (Scene.viewY % 2 != 0) 
                    Scene.viewY = Scene.viewY + 1;
                RPGCanvas.targetX = getByte(1) ;
                RPGCanvas.targetY = getByte(2);
                RPGCanvas.jumpToTarget = 1;
                pause();
                return false;
            }

            // Operands: 1 picks the side (0 gives alignment 0, anything else 2), 2 is the role
            // index (negative means no portrait), 3 is the role mode, and 4 is the text string
            // index.
            case 6: { // 显示对话
                String text = getString(4);
                // Text before the first character with code 65306 becomes the speaker name.
                // Without that character the speaker name is cleared.
                int colonIndex = text.indexOf(65306);
                if (colonIndex != -1) {
                    RPGCanvas.speakerName = text.substring(0, colonIndex);
                    text = text.substring(colonIndex + 1, text.length());
                } else {
                    RPGCanvas.speakerName = null;
                }
                // '/' 后跟一位数字，表示其后文字的颜色
                StringBuffer buffer = new StringBuffer(text);
                int length = buffer.length();
                // Indexed by positions in the text before deletion. -1 means keep the previous
                // colour, -2 marks a removed slash or digit, and 0 or more starts a new colour.
                int[] colors = new int[length];
                // Walking backwards means deleting at i never shifts the buffer positions below i
                // that are still to be visited.
                for (int i = length - 1; i >= 0; i--) {
                    colors[i] = -1;
                    if (buffer.charAt(i) == '/') {
                        buffer.deleteCharAt(i);
                        colors[i] = -2;
                        if (i + 1 < length) {
                            colors[i + 1] = -2;
                            // After the slash is deleted, charAt(i) is the digit. Its value ('0'
                            // is 48) is stored on the character two places after the slash, which
                            // is the first coloured one. That entry was already set to -1 earlier
                            // in the backward pass. A digit that ends the text colours nothing.
                            if (i + 2 < length) {
                                colors[i + 2] = buffer.charAt(i) - 48;
                            }
                            buffer.deleteCharAt(i);
                        }
                    }
                }
                // Keeps one entry per surviving character, in text order. Example: "ab/3cd" yields
                // colors [-1,-1,-2,-2,3,-1], the buffer becomes "abcd", and the kept entries are
                // [-1,-1,3,-1].
                Vector vector = new Vector<>();
                for (int i = 0; i < length; i++) {
                    if (colors[i] != -2) {
                        vector.addElement(new Integer(colors[i]));
                    }
                }
                // The forward fill turns each -1 into the last colour seen, starting from 0. In
                // the example, [-1,-1,3,-1] becomes [0,0,3,3], so "c" and "d" take colour 3.
                RPGCanvas.charColors = new byte[vector.size()];
                byte lastColor = 0;
                int i = 0;
                int reverseIndex = RPGCanvas.charColors.length - 1;
                while (i < RPGCanvas.charColors.length) {
                    RPGCanvas.charColors[i] = ((Integer) vector.elementAt(i)).byteValue();
                    if (RPGCanvas.charColors[i] != -1) {
                        lastColor = RPGCanvas.charColors[i];
                    } else {
                        RPGCanvas.charColors[i] = lastColor;
                    }
                    i++;
                    reverseIndex--;
                }
                RPGCanvas.dialogueChars = buffer.toString().toCharArray();
                RPGCanvas.dialogueLength = RPGCanvas.dialogueChars.length;
                // Page count is the ceiling of the character count over charsPerPage. For example,
                // 25 characters at 12 per page gives 2 with remainder 1, so 3 pages.
                RPGCanvas.pageCount = (byte) (RPGCanvas.dialogueChars.length / RPGCanvas.charsPerPage);
                if (RPGCanvas.dialogueChars.length % RPGCanvas.charsPerPage != 0) {
                    RPGCanvas.pageCount++;
                }
                // One mark per page, and the page and scroll counters restart so the dialogue
                // plays from its start.
                RPGCanvas.pageMarks = new byte[RPGCanvas.pageCount];
                RPGCanvas.currentPage = 0;
                RPGCanvas.visibleLines = 1;
                RPGCanvas.scrollOffset = 0;
                RPGCanvas.charIndex = 0;
                RPGCanvas.messageTick = 0;
                RPGCanvas.scenes[0].scrollX = 0;
                RPGCanvas.scenes[0].scrollY = 0;
                if (getByte(1) == 0) {
                    RPGCanvas.scenes[0].boxAlign = 0;
                    RPGCanvas.scenes[0].portraitAlign = 0;
                } else {
                    RPGCanvas.scenes[0].boxAlign = 2;
                    RPGCanvas.scenes[0].portraitAlign = 2;
                }
                roleIndex = getByte(2);
                RPGCanvas.portraitMode = 1;
                // A negative role shows no portrait, leaves lastSpeaker at -1 as set above, and
                // keeps portraitMode at 1.
                if (roleIndex >= 0) {
                    if (RPGCanvas.lastSpeaker == roleIndex) {
                        RPGCanvas.portraitSlide = 0;
                    } else {
                        RPGCanvas.portraitSlide = 40;
                    }
                    RPGCanvas.lastSpeaker = roleIndex;
                    // Roles 0, 1, 2, 4, 6 and 7 get portraitMode 0, and every other role gets 1.
                    if (roleIndex != 0 && roleIndex != 1 && roleIndex != 2 && roleIndex != 4 && roleIndex != 6
                            && roleIndex != 7) {
                        RPGCanvas.portraitMode = 1;
                    } else {
                        RPGCanvas.portraitMode = 0;
                    }
                    // Head images are cached in headImages on first use, loaded under the key
                    // "role_head" plus the index from the matching .png.
                    if (RPGCanvas.headImages[roleIndex] == null) {
                        RPGCanvas.headImages[roleIndex] = ResourceLoader.loadNamedImage(
                                new StringBuffer().append("role_head").append(roleIndex).toString(),
                                new StringBuffer().append("/role_head").append(roleIndex).append(".png").toString());
                    }
                    roleMode = getByte(3);
                }
                // Measured from the current font each time: width of the character '中' plus 1, and
                // height plus 5.
                RPGCanvas.charWidth = (byte) (RPGCanvas.font.charWidth('中') + 1);
                RPGCanvas.lineHeight = (byte) (RPGCanvas.font.getHeight() + 5);
                pause();
                return false;
            }

            // Opcodes 7 and 8 are handled alike: show the string, restart the message tick and
            // pause.
            case 7:
            case 8: { // 显示提示文字
                RPGCanvas.messageTick = 0;
                RPGCanvas.message = getString(1);
                pause();
                return false;
            }

            case 9: // 设置图层块
                // Operands are row, column and value. The column is used as given here, while the
                // blocking opcodes double it.
                RPGCanvas.scenes[0].tiles[getByte(1)][getByte(2)] = getByte(3);
                break;

            case 12: // 得到物品
                RPGCanvas.gameItem.add(getByte(1));
                break;

            case 13: { // 战斗
                // Operand 1 picks one of eight fixed groups of three monster ids, with -1 marking
                // an empty slot, and is also passed to startBattle. Values outside 1 to 8 start no
                // battle, and the script goes on without pausing.
                byte[] monsters = new byte[3];
                switch (getByte(1)) {
                    case 1:
                        monsters[0] = 29;
                        monsters[1] = -1;
                        monsters[2] = -1;
                        RPGCanvas.instance.startBattle(monsters, (byte) 0, getByte(1));
                        break;
                    case 2:
                        monsters[0] = 5;
                        monsters[1] = 4;
                        monsters[2] = 3;
                        RPGCanvas.instance.startBattle(monsters, (byte) 0, getByte(1));
                        break;
                    case 3:
                        monsters[0] = 12;
                        monsters[1] = -1;
                        monsters[2] = -1;
                        RPGCanvas.instance.startBattle(monsters, (byte) 0, getByte(1));
                        break;
                    case 4:
                        monsters[0] = 16;
                        monsters[1] = 8;
                        monsters[2] = 8;
                        RPGCanvas.instance.startBattle(monsters, (byte) 0, getByte(1));
                        break;
                    case 5:
                        monsters[0] = 19;
                        monsters[1] = 10;
                        monsters[2] = 10;
                        RPGCanvas.instance.startBattle(monsters, (byte) 0, getByte(1));
                        break;
                    case 6:
                        monsters[0] = 23;
                        monsters[1] = 23;
                        monsters[2] = 23;
                        RPGCanvas.instance.startBattle(monsters, (byte) 0, getByte(1));
                        break;
                    case 7:
                        monsters[0] = 27;
                        monsters[1] = 26;
                        monsters[2] = 26;
                        RPGCanvas.instance.startBattle(monsters, (byte) 0, getByte(1));
                        break;
                    case 8:
                        monsters[0] = 28;
                        monsters[1] = 27;
                        monsters[2] = 27;
                        RPGCanvas.instance.startBattle(monsters, (byte) 0, getByte(1));
                        break;
                    default:
                        break;
                }
                break;
            }

            case 14: { // 商店
                // Opens the trade menu, then takes goods, prices and kinds from the shop tables at
                // index operand 1.
                RPGCanvas.choiceMenu.open(null, GameTexts.TRADE_ACTIONS);
                RPGCanvas.shopGoods = ShopData.goods[getByte(1)];
                RPGCanvas.shopPrices = ShopData.prices[getByte(1)];
                RPGCanvas.shopKinds = ShopData.kinds[getByte(1)];
                break;
            }

            case 19: { // 以 "-" 分隔的标题文本
                RPGCanvas.titleText = getString(1);
                // The title must contain "-". Without it splitIndex is -1 and substring throws.
                int splitIndex = RPGCanvas.titleText.indexOf("-");
                RPGCanvas.titleLeft = RPGCanvas.titleText.substring(0, splitIndex);
                RPGCanvas.titleRight = RPGCanvas.titleText.substring(splitIndex + 1);
                break;
            }

            case 22: {
                RPGCanvas.loseMoney(getByte(1));
                break;
            }

            case 23: { 
                // Operand 2 above zero passes -10 as the second argument and pauses the script;
                // otherwise it passes 0 and the script continues.
                RPGCanvas.startFade(getByte(1), (byte) (getByte(2) > 0 ? -10 : 0));
                if (getByte(2) > 0) {
                    pause();
                    return false;
                }
                break;
            }

            case 24: {
                // Same as 23 but with -20, plus a duration and counter from operand 3 and the
                // colour that colorOf gives for operand 1.
                RPGCanvas.startFade(getByte(1), (byte) (getByte(2) > 0 ? -20 : 0));
                RPGCanvas.fadeDuration = getByte(3);
                RPGCanvas.fadeCounter = getByte(3);
                RPGCanvas.fadeColor = RPGCanvas.colorOf(getByte(1));
                if (getByte(2) > 0) {
                    pause();
                    return false;
                }
                break;
            }

            case 25: {
                // Pauses only when operand 3 is above zero; otherwise the effect runs while the
                // script goes on.
                RPGCanvas.scenes[0].startEffect(getShort(1), getShort(2), getByte(3), getByte(4));
                if (getByte(3) > 0) {
                    pause();
                    return false;
                }
                break;
            }

            case 26: {
                RPGCanvas.scenes[0].showBubble(getString(1), getByte(2), getByte(3));
                pause();
                return false;
            }

            case 27: { 
                Scene.shakeLevel = getByte(1); 
                pause();
                return false;
            }

            case 28:
                RPGCanvas.jumpToTarget = getByte(1);
                break;

            case 29:
                RPGCanvas.attackMode = getByte(1);
                break;

            case 30:
                RPGCanvas.pickupMode = getByte(1);
                RPGCanvas.pickupTarget = getByte(2);
                break;
            case 31:
                RPGCanvas.backgroundMode = getByte(1);
                break;

            case 32: { 
                // Same as opcode 25 but with both position operands fixed at 160.
                RPGCanvas.scenes[0].startEffect((short) 160, (short) 160, getByte(1), getByte(2));
                if (getByte(1) > 0) {
                    pause();
                    return false;
                }
                break;
            }
            case 33: {
                // Camera position in pixels from tile operands, 16 pixels per tile.
                Scene.viewX = getByte(1) << 4;
                Scene.viewY = getByte(2) << 4;
                break;
            }
            case 34: {
                // Places the hero on a tile and faces it, and resets pathState to 0 as opcode 0
                // does.
                Scene.heroX = getByte(1) << 4;
                Scene.heroY = getByte(2) << 4;
                RPGCanvas.heroDirection = getByte(3);
                RPGCanvas.pathState = 0;
                break;
            }
            case 35: {
                RPGCanvas.triggerEffect(getByte(1));
                break;
            }
            case 37:
                RPGCanvas.instance.selectHero(getByte(1)); 
                break;

            case 41:
                RPGCanvas.joystickMode = getByte(1);
                break;

            case 43: { // 钱
                // The sign of operand 1 picks gain or spend. Example -50: when hasMoney(50) is
                // true, 50 is taken and condition becomes 0; otherwise nothing is taken and
                // condition becomes 1.
                int money = (int) Math.abs(getShort(1));
                RPGCanvas.messageTick = 0;
                if (getShort(1) >= 0) {
                    RPGCanvas.message = new StringBuffer().append("得到").append(money).append("铜钱").toString();
                    RPGCanvas.addMoney(money);
                } else {
                    if (RPGCanvas.hasMoney(money)) {
                        RPGCanvas.message = new StringBuffer().append("失去").append(Math.abs(money)).append("铜钱").toString();
                        RPGCanvas.loseMoney(money);
                        condition = 0;
                    } else {
                        RPGCanvas.message = new StringBuffer().append("身上铜钱不足").append(Math.abs(money)).toString();
                        condition = 1; 
                    }
                }
                pause();
                break;
            }

            case 44: { // 得到装备
                // The equipment id is cut to a byte before it indexes the names table and goes
                // into the bag.
                byte itemId = (byte) getShort(1);
                RPGCanvas.messageTick = 0;
                RPGCanvas.message = new StringBuffer().append("得到").append(RPGCanvas.equipInfo.names[itemId]).toString();
                RPGCanvas.equipBag.add(itemId);
                pause();
                break;
            }
            case 45: {
                RPGCanvas.eventMode = getByte(1) > 0;
                break;
            }

            case 47: { // 记录队伍位置
                // Copies posX and posY into savedPosition for the first partyCount members. Opcode
                // 92 does exactly the same.
                for (int i = 0; i < RPGCanvas.partyCount; i++) {
                    RPGCanvas.party[i].savedPosition[0] = RPGCanvas.party[i].posX;
                    RPGCanvas.party[i].savedPosition[1] = RPGCanvas.party[i].posY;
                }
                break;
            }
            case 48:
                // Once the stored record "level" is 2 or more, the confirmation box is skipped and
                // the script simply continues.
                if (RPGCanvas.readRecord("level") >= 2)
                    break;
                RPGCanvas.confirmBox.open(GameTexts.STORY_HINTS_PAID[6], 16246985, (byte) 0, (byte) 1, "确认", "取消", (byte) 6);
                pause();
                return false;

            case 49: { // 添加地图对象
                // Operands 3 and 4 are the row and column. The tiles array uses twice the column,
                // and bit 0x80 of that cell is the flag that opcodes 52, 55, 56, 57, 96 and 203
                // also set or clear for blocking.
                int bz = getByte(3);
                int bx = getByte(4) << 1;
                RPGCanvas.scenes[0].tiles[bz][bx] |= 0x80;   
                MapObject event = new MapObject(getByte(1), getByte(2), getByte(3), getByte(4), getByte(5), getString(6));
                RPGCanvas.sprites.addElement(event);
                break;
            }
            case 50:
                RPGCanvas.findObject(getByte(1)).setFrame(getByte(2), getByte(3));
                break;
            case 51: { // 添加提示
                // Adds the prompt only if none with that id exists yet; a duplicate id is ignored.
                if (Prompt.find(getByte(1)) == null) {
                    Prompt dialogue = new Prompt(getByte(1), getByte(2), getString(3), getString(4));
                    RPGCanvas.prompts.addElement(dialogue);
                }
                break;
            }
            case 52: { // 添加障碍物
                int bz = getByte(2);
                // Here the row and column are operands 2 and 3, unlike opcode 49.
                int bx = getByte(3) << 1;
                RPGCanvas.scenes[0].tiles[bz][bx] |= 0x80;
                Obstacle obstacle = new Obstacle(getByte(1), getByte(2), getByte(3), getByte(4));
                RPGCanvas.sprites.addElement(obstacle);
                break;
            }
            case 53: { // 得到物品若干
                byte itemId = (byte) getShort(1);
                byte count = (byte) getShort(2);
                RPGCanvas.messageTick = 0;
                RPGCanvas.message = new StringBuffer().append("得到").append(RPGCanvas.itemInfo.names[itemId]).append(count).append("个").toString();
                for (int i = 0; i < count; i++) {
                    RPGCanvas.gameItem.add(itemId);
                }
                pause();
                break;
            }
            case 54: { // 添加精灵
                Npc npc = new Npc(getByte(1), getByte(2), getByte(3), getByte(4), getByte(5), getByte(6));
                RPGCanvas.sprites.addElement(npc);
                if (getByte(6) != 0 && getByte(6) != 3) {
                    break;
                }
                pause();
                break;
            }
            case 55: { // 移动地图对象，并阻挡目标格
                MapObject event = RPGCanvas.findObject(getByte(1));
                // Clears the flag on the old cell and sets it on the cell the object will end in.
                // Direction 0 lowers the column, 1 raises it, 2 lowers the row and 3 raises it.
                // Subtraction binds tighter than the shift, so column 5 moved 2 down gives cell
                // index (5-2)<<1 = 6. Only the lowering directions are bounds-checked.
                RPGCanvas.scenes[0].tiles[event.row][event.col << 1] &= 0x7f;
                switch (getByte(2)) {
                    case 0:
                        if (event.col - getByte(3) << 1 >= 0)
                            RPGCanvas.scenes[0].tiles[event.row][event.col - getByte(3) << 1] |= 0x80;
                        break;
                    case 1:
                        RPGCanvas.scenes[0].tiles[event.row][event.col + getByte(3) << 1] |= 0x80;
                        break;
                    case 2:
                        if (event.row - getByte(3) >= 0)
                            RPGCanvas.scenes[0].tiles[event.row - getByte(3)][event.col << 1] |= 0x80;
                        break;
                    case 3:
                        RPGCanvas.scenes[0].tiles[event.row + getByte(3)][event.col << 1] |= 0x80;
                        break;
                    default:
                        break;
                }
                event.move(getByte(2), getByte(3), getByte(4));
                // Operand 4 equal to 0 pauses the script during the move; any other value lets it
                // go on.
                if (getByte(4) == 0)
                    pause();
                break;
            }

            case 56: { // 隐藏或显示地图对象
                MapObject event = RPGCanvas.findObject(getByte(1));
                // Operand 2 equal to 0 sets the cell flag; any other value clears it. The flag is
                // only touched when row and doubled column are not negative.
                event.setHidden(getByte(2));
                if (getByte(2) == 0) {
                    int bz = event.row;
                    int bx = event.col << 1;
                    if (bz >= 0 && bx >= 0)
                        RPGCanvas.scenes[0].tiles[bz][bx] |= 0x80;
                } else {
                    int bz = event.row;
                    int bx = event.col << 1;
                    if (bz >= 0 && bx >= 0)
                        RPGCanvas.scenes[0].tiles[bz][bx] &= 0x7f;
                }
                break;
            }
            case 57: {
                MapObject event = RPGCanvas.findObject(getByte(1));
                // The flag is cleared before moveTo and set afterwards, so the second access uses
                // the row and column after the move.
                RPGCanvas.scenes[0].tiles[event.row][event.col << 1] &= 0x7f;
                event.moveTo(getByte(2), getByte(3), getByte(4));
                RPGCanvas.scenes[0].tiles[event.row][event.col << 1] |= 0x80;
                break;
            }
            case 58: // 读取变量
                condition = RPGCanvas.variables[getShort(1)];
                break;
            case 59:
                RPGCanvas.switches.set(getByte(1), getByte(2));
                break;
            case 60: { // 删除精灵
                Npc npc = RPGCanvas.findNpc(getByte(1));
                // Removes the first occurrence of the found NPC from the sprite list.
                RPGCanvas.sprites.removeElement(npc);
                break;
            }
            case 61:
                Scene.overlayOn = 1;
                // Remembered so that opcode 0 can unload this overlay on a map change.
                overlayNumber = getByte(1);
                Scene.overlayImage = ResourceLoader.loadImage(new StringBuffer().append("/png").append(getByte(1)).append(".png").toString());
                break;
            case 62:
                Scene.overlayOn = 0;
                Scene.overlayImage = null;
                // Unloads the file named by this instruction's own operand, not by overlayNumber.
                ResourceLoader.unloadImage(new StringBuffer().append("/png").append(getByte(1)).append(".png").toString());
                break;
            case 63:
                Scene.cloudOn = 1;
                Scene.cloudImage = ResourceLoader.loadImage("/yun.png");
                Scene.cloudOffset = 0;
                // Restarts the cloud scroll at offset 0 with the speed from operand 1.
                Scene.cloudSpeed = (short) getByte(1);
                break;
            case 64:
                Scene.cloudOn = 0;
                Scene.cloudImage = null;
                ResourceLoader.unloadImage("/yun.png");
                break;

            case 65: // 进入世界地图
                // Leaves the script for the world map; with running false, nothing more runs here.
                running = false;
                RPGCanvas.worldMapMode = true;
                WorldMap.enter(getByte(1));
                break;

            case 66: {
                // The target is the hero position moved forward by operand 1 tiles. Direction 0
                // lowers y, 2 raises y, 4 lowers x and 6 raises x; any other direction leaves the
                // target on the hero. Example: hero at (64, 64) facing 6 with operand 3 gives
                // target (112, 64).
                RPGCanvas.targetX = Scene.heroX;
                RPGCanvas.targetY = Scene.heroY;
                switch (RPGCanvas.heroDirection) {
                    case 0: RPGCanvas.targetY -= getByte(1) << 4; break;
                    case 2: RPGCanvas.targetY += getByte(1) << 4; break;
                    case 4: RPGCanvas.targetX -= getByte(1) << 4; break;
                    case 6: RPGCanvas.targetX += getByte(1) << 4; break;
                    default: break;
                }
                RPGCanvas.autoMove = 1;
                RPGCanvas.pathState = 2;
                pause();
                break;
            }

            case 67: { // 夜晚效果
                // Mode 1 loads the night image; any other value releases it.
                RPGCanvas.nightMode = getByte(1);
                if (RPGCanvas.nightMode == 1) {
                    RPGCanvas.nightImage = ResourceLoader.loadImage("/night.png");
                } else {
                    RPGCanvas.nightImage = null;
                    ResourceLoader.unloadImage("/night.png");
                }
                break;
            }

            case 68: {
                Scene.foregroundOn = 1;
                // The foreground uses the same "/png" plus number naming as the overlay of opcode
                // 61.
                Scene.foregroundImage = ResourceLoader.loadImage(new StringBuffer().append("/png").append(getByte(1)).append(".png").toString());
                break;
            }

            case 69: {
                Scene.foregroundOn = 0;
                Scene.foregroundImage = null;
                ResourceLoader.unloadImage(new StringBuffer().append("/png").append(getByte(1)).append(".png").toString());
                break;
            }

            case 70: {
                RPGCanvas.scenes[0].showCaption(getString(1), getShort(2));
                pause();
                break;
            }

            case 71: {
                // Operand 4 equal to 0 pauses until resume; other values let the script go on
                // while the NPC walks.
                RPGCanvas.findNpc(getByte(1)).walk(getByte(2), getByte(3), getByte(4));
                if (getByte(4) == 0) {
                    pause();
                }
                break;
            }

            case 72: {
                RPGCanvas.findNpc(getByte(1)).playAction(getByte(2), getByte(3));
                // Pauses only for operand 3 equal to 0 or 3, the same rule opcode 54 applies to
                // its operand 6.
                if (getByte(3) != 0 && getByte(3) != 3) {
                    break;
                }
                pause();
                break;
            }

            case 73: { // 克隆精灵
                Npc sourceSprite = RPGCanvas.findNpc(getByte(1));
                // The clone is placed 8 pixels right of and 32 above its source and copies its
                // look. It pauses only when operand 4 is 0.
                Npc clonedSprite = new Npc(getByte(2), getByte(3), getByte(4));
                clonedSprite.setPosition(sourceSprite.position.x + 8, sourceSprite.position.y - 32);
                clonedSprite.setLook(sourceSprite.look);
                RPGCanvas.sprites.addElement(clonedSprite);
                if (getByte(4) == 0) {
                    pause();
                }
                break;
            }

            case 74: { // 精灵显示层
                RPGCanvas.findNpc(getByte(1)).layer = getByte(2);
                break;
            }

            case 75:
                RPGCanvas.findNpc(getByte(1)).turn(getByte(2), getByte(3));
                break;

            case 76:
                RPGCanvas.specialMode = getByte(1);
                break;

            case 77: { // 限制可用区域
                // Bounds are stored as raw short operands. areaLimited is 1 while the area is
                // limited and -1 after opcode 78.
                RPGCanvas.areaLimited = 1;
                RPGCanvas.areaLeft = getShort(1);
                RPGCanvas.areaTop = getShort(2);
                RPGCanvas.areaRight = getShort(3);
                RPGCanvas.areaBottom = getShort(4);
                break;
            }

            case 78: // 取消区域限制
                RPGCanvas.areaLimited = -1;
                break;

            case 79:
                RPGCanvas.findNpc(getByte(1)).setState(getByte(2));
                break;

            case 80:
                RPGCanvas.findObject(getByte(1)).setDirection(getByte(2));
                break;

            case 81: {
                RPGCanvas.targetX = Scene.heroX;
                RPGCanvas.targetY = Scene.heroY;
                // Mirror of opcode 66: the target is moved backwards against the hero's facing by
                // operand 1 tiles.
                switch (RPGCanvas.heroDirection) {
                    case 0: RPGCanvas.targetY += getByte(1) << 4; break;
                    case 2: RPGCanvas.targetY -= getByte(1) << 4; break;
                    case 4: RPGCanvas.targetX += getByte(1) << 4; break;
                    case 6: RPGCanvas.targetX -= getByte(1) << 4; break;
                    default: break;
                }
                RPGCanvas.autoMove = 1;
                RPGCanvas.pathState = 2;
                pause();
                break;
            }

            case 82: { // 得到其他物品若干
                byte itemId = (byte) getShort(1);
                byte count = (byte) getShort(2);
                RPGCanvas.messageTick = 0;
                RPGCanvas.message = new StringBuffer().append("得到").append(RPGCanvas.otherInfo.names[itemId]).append(count).append("个").toString();
                // The count is a signed byte. A count of zero or below adds nothing, but the
                // message still shows it.
                for (int i = 0; i < count; i++) {
                    RPGCanvas.gameOther.add(itemId);
                }
                pause();
                break;
            }
            case 83: { // 失去其他物品
                byte itemId = (byte) getShort(1);
                RPGCanvas.messageTick = 0;
                RPGCanvas.message = new StringBuffer().append("失去").append(RPGCanvas.otherInfo.names[itemId]).toString();
                RPGCanvas.gameOther.remove(itemId);
                pause();
                break;
            }
            case 84: { // 身上有无此物品
                int hasItem = 0;
                byte targetId = (byte) getShort(1);
                // Linear scan over the first count entries of inId. The first match sets 1; no
                // match leaves 0.
                for (int i = 0; i < RPGCanvas.gameOther.count; i++) {
                    System.out.println(new StringBuffer().append("RPGCanvas.game_other.inId[").append(i).append("] = ")
                            .append(RPGCanvas.gameOther.inId[i]).toString());
                    if (RPGCanvas.gameOther.inId[i] == targetId) {
                        hasItem = 1;
                        break;
                    }
                }
                condition = hasItem;
                break;
            }
            case 85: { // 指令菜单
                // Always exactly two choices, with the title from operand 1.
                String[] choices = {getString(2), getString(3)};
                RPGCanvas.choiceMenu.open(getString(1), choices);
                RPGCanvas.choiceOpen = true;
                pause();
                break;
            }

            case 86:
                RPGCanvas.effects.play(getByte(1));
                break;
            case 87: { // 添加或更新提示
                // An existing prompt only gets its texts replaced; a new one is created with 0 as
                // its second argument.
                Prompt dialogue = Prompt.find(getByte(1));
                if (dialogue == null) {
                    dialogue = new Prompt(getByte(1), (byte) 0, getString(2), getString(3));
                    RPGCanvas.prompts.addElement(dialogue);
                    break;
                } 
                dialogue.setText(getString(2), getString(3));
                break;
            }

            case 88: { // 删除提示
                Prompt dialogue = Prompt.find(getByte(1));
                RPGCanvas.prompts.removeElement(dialogue);
                break;
            }
            case 89: {
                MapObject event = RPGCanvas.findObject(getByte(1));
                event.setAction(getByte(2));
                break;
            }

            case 90: { // 伙伴加入
                // partyCount grows even when partyJoined is already 3. Only partners 1 and 2 get a
                // fixed level and skill set; other ids only change the counts.
                RPGCanvas.partyCount++;
                if (RPGCanvas.partyJoined < 3) {
                    RPGCanvas.partyJoined = RPGCanvas.partyJoined + 1;
                    int partnerId = getByte(1);
                    
                    if (partnerId == 1) {
                        RPGCanvas.party[1].resetLevel();
                        RPGCanvas.party[1].restoreStatus();
                        RPGCanvas.party[1].experience = 0;
                        RPGCanvas.party[1].setLevel((byte) 0x000c);
                        RPGCanvas.party[1].learnSkill((byte) 0x0010);
                        RPGCanvas.party[1].learnSkill((byte) 0x0006);
                        RPGCanvas.party[1].learnSkill((byte) 0x0014);
                        RPGCanvas.party[1].learnSkill((byte) 0x0015);
                    }
                    else if (partnerId == 2) {
                        RPGCanvas.party[2].resetLevel();
                        RPGCanvas.party[2].restoreStatus();
                        RPGCanvas.party[2].experience = 0;
                        RPGCanvas.party[2].setLevel((byte) 0x0012);
                        RPGCanvas.party[2].learnSkill((byte) 0x0010);
                        RPGCanvas.party[2].learnSkill((byte) 0x000b);
                        RPGCanvas.party[2].learnSkill((byte) 0x000c);
                        RPGCanvas.party[2].learnSkill((byte) 0x0015);
                        RPGCanvas.party[2].learnSkill((byte) 0x0016);
                    }
                }
                break;
            }

            case 91:
                RPGCanvas.party[0].learnSkill(getByte(1));
                break;
            case 92: { // 记录队伍位置
                for (int i = 0; i < RPGCanvas.partyCount; i++) {
                    RPGCanvas.party[i].savedPosition[0] = RPGCanvas.party[i].posX;
                    RPGCanvas.party[i].savedPosition[1] = RPGCanvas.party[i].posY;
                }
                break;
            }

            case 93: { // 伙伴离开
                // Only the count drops; party slots are not cleared.
                RPGCanvas.partyCount--;
                break;
            }
            case 94: // 技能
                // Row operand 1 holds groups of three bytes after slot 0, and group k starts at
                // 1+3k. Bit 7 of the group's first byte is set from operand 3 while the low 7 bits
                // are kept; for example, operand 2 equal to 2 writes index 7.
                Scene.skillTable[getByte(1)][1 + getByte(2) * 3] = (byte) (Scene.skillTable[getByte(1)][1 + getByte(2) * 3] & 0x7f | getByte(3) << 7);
                break;

            case 95: // 技能
                // The byte after the flag byte of group k, for example index 8 when k is 2.
                Scene.skillTable[getByte(1)][1 + getByte(2) * 3 + 1] = getByte(3);
                break;
            case 96: { // 阻挡
                // Sets bit 7 of the cell at row operand 1 and doubled column operand 2 from
                // operand 3, keeping the low 7 bits.
                RPGCanvas.scenes[0].tiles[getByte(1)][getByte(2) << 1] = (byte) (RPGCanvas.scenes[0].tiles[getByte(1)][getByte(2) << 1] & 0x7f | getByte(3) << 7);
                break;
            }
            case 97: {
                short startX = getShort(2);
                // -1 stands for the default start position 160.
                if (startX == -1) {
                    startX = 160;
                }
                RPGCanvas.scenes[0].showBubble(getString(1), startX, getByte(3));
                pause();
                break;
            }

            case 98: {
                // The piece is put into the bag before the party member given by operand 1 equips
                // it.
                RPGCanvas.equipBag.add(getByte(2));
                RPGCanvas.party[getByte(1)].equip(getByte(2));
                break;
            }

            case 99: { // 延迟
                // Switches to SLEEP, so the update loop stops until checkWait sees the delay has
                // passed.
                startWait(getShort(1));
                break;
            }

            case 100: // 条件不等时跳转
                // Because step pre-increments pc, a jump storing t resumes at instruction t+1. For
                // example, operand 2 equal to 9 runs instruction 10 next.
                if (condition == getShort(1))
                    break;
                pc = getShort(2);
                break;

            case 101: // 条件相等时跳转
                if (condition != getShort(1))
                    break;
                pc = getShort(2);
                break;

            case 106: // 跳转
                // Same rule as the conditional jumps: execution continues at operand 1 plus one.
                pc = getShort(1);
                break;

            case 108:
                RPGCanvas.findNpc(getByte(1)).setPosition(getByte(2), getByte(3));
                break;

            case 199:
                RPGCanvas.findNpc(getByte(1)).setState(getByte(2));
                break;

            case 200: {
                // Stores the countdown time, mode and event, then pauses.
                RPGCanvas.countdownTime = getShort(1);
                RPGCanvas.countdownMode = getByte(2);
                RPGCanvas.countdownEvent = getByte(3);
                pause();
                break;
            }

            case 201: {
                RPGCanvas.hudMode = getByte(1);
                break;
            }

            case 202: {
                RPGCanvas.rewards.add(Reward.create(getByte(1), getShort(2)));
                pause();
                break;
            }

            case 203: {
                MapObject event = RPGCanvas.findObject(getByte(1));
                // Clears the flag on the object's cell, and no cell is flagged for the path.
                RPGCanvas.scenes[0].tiles[event.row][event.col << 1] &= 0x7f;
                event.followPath(getByte(2), getByte(3), getByte(4), getByte(5));
                break;
            }

            case 204:
                RPGCanvas.findObject(getByte(1)).setSpeed(getByte(2));
                break;

            case 205: {
                // Values above 1 fall back to 0, for example 5 becomes 0; negative values pass
                // unchanged. The style is applied and recorded only when it differs from the
                // current one.
                int state = getByte(1);
                if (state > 1) state = 0;
                if (state != RPGCanvas.sceneStyle) {
                    RPGCanvas.setSceneStyle(state);
                    RPGCanvas.pendingStyle = (byte) state;
                }
                break;
            }

            case 206: { // 设置寻路目标，不暂停脚本
                RPGCanvas.targetX = getByte(1) << 4;
                RPGCanvas.targetY = getByte(2) << 4;
                RPGCanvas.autoMove = 1;
                RPGCanvas.pathState = 2;
                // State stays RUN, so the loop goes straight on to the next instruction while the
                // hero walks; waitForArrival is the only record of the pending move.
                RPGCanvas.waitForArrival = true; 
                return false;
            }

            case 207: { // 身上有无此物品
                int hasItem = 0;
                byte targetId = (byte) getShort(1);
                for (int i = 0; i < RPGCanvas.gameItem.count; i++) {
                    System.out.println(new StringBuffer().append("RPGCanvas.game_item.inId[").append(i).append("] = ").append(RPGCanvas.gameItem.inId[i]).toString());
                    if (RPGCanvas.gameItem.inId[i] == targetId) {
                        hasItem = 1;
                        break;
                    }
                }
                condition = hasItem;
                break;
            }

            case 208: { // 失去道具
                byte itemId = (byte) getShort(1);
                RPGCanvas.messageTick = 0;
                // Removes one item with that id from the inventory, using the same names table as
                // opcode 53.
                RPGCanvas.message = new StringBuffer().append("失去一个").append(RPGCanvas.itemInfo.names[itemId]).toString();
                RPGCanvas.gameItem.remove(itemId);
                pause();
                break;
            }

            case 209:
                // Resets the ending's tick, line and alpha before startEnding runs. The script
                // keeps running afterwards.
                RPGCanvas.endingTick = 0;
                RPGCanvas.endingShown = true;
                RPGCanvas.endingAlpha = 125;
                RPGCanvas.endingLine = 0;
                RPGCanvas.instance.startEnding();
                break;

            default:
                break;
        }
        return false;
    }


    /**
     * load resets pc to -1. Then update runs instructions in this same call until one pauses,
     * sleeps or stops.
     */
    public void start(String scriptFile) {
        load(scriptFile);
        running = true;
        state = STATE_RUN;
        update();
    }

    /**
     * In SLEEP this call only checks the timer. Even if the timer has expired, the next
     * instruction runs only on the following update call.
     */
    public void update() {
        if (running && state != STATE_PAUSE) {
            switch (state) {
                case STATE_SLEEP:
                    checkWait();
                    break;
                case STATE_RUN:
                    // Runs synchronously. A backward jump loop with no pausing instruction never
                    // returns from here.
                    while (running && state == STATE_RUN) {
                        step();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public void checkWait() {
        long currentTime = System.currentTimeMillis();
        // Strictly greater: with waitDuration 100, the script wakes on the first check at least
        // 101 ms after startWait.
        if (currentTime - waitStart > waitDuration) {
            state = STATE_RUN;
        }
    }

    public void startWait(int durationMs) {
        state = STATE_SLEEP;
        waitStart = System.currentTimeMillis();
        waitDuration = durationMs;
    }

    /**
     * In the shown code this is the only way out of PAUSE, so any pausing opcode needs the game to
     * call it.
     */
    public void resume() {
        state = STATE_RUN;
    }

    public void pause() {
        state = STATE_PAUSE;
    }

    /**
     * Valid only after the first step. While pc is -1, indexing code fails.
     */
    public short currentOpcode() {
        return code[pc][0];
    }
}
