/*
 * Draws a panel of GameState.rowCount stacked rows, each with two proportional bars, numbers and
 * images, and moves a row highlight in response to key codes. init loads the images into static
 * fields, paintContent reads them together with GameState.entries, and onClose releases the same
 * cache ids, so init must run before painting. onKey either picks a row and opens screen 40 with
 * it, or, while an ItemMenu or SkillPanel pending flag is set, applies that pending action to the
 * highlighted row and clears the flag once the action completes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Cursor extends GameScreen {
    public static Image cursorImage;
    public static byte cursorWidth;
    public static byte cursorHeight;
    public static Image[] slotImages = new Image[3];
    public static Image[] valueImages = new Image[3];
    public static Image[] iconImages = new Image[4];
    static Cursor instance;

    /**
     * Lazily creates the single shared instance; the constructor is private, so every caller gets
     * the same object and its state.
     */
    static Cursor getInstance() {
        if(instance == null) {
            instance = new Cursor();
        }
        return instance;
    }
    private Cursor() {
        itemCount = 4;
        selected = 0;
    }
    void init() {
        super.loadImages();
        // A state of -1 highlights no row; the first press of key 6 moves it to row 0, and key 1
        // from here resets unless a pending action is active.
        state = -1;//cursor state.
        transitioning = false; //not transitioning in
        // While busy is set, inputEnabled is left as it was.
        if(!busy) {
        	inputEnabled = true; //we are ready for input.
        }
        badgeImage = ImageCache.getImage(164);
        cursorImage = ImageCache.getImage(29);
        cursorWidth = (byte)cursorImage.getWidth();
        cursorHeight = (byte)cursorImage.getHeight();
        slotImages = new Image[3];
        valueImages = new Image[3];
        iconImages = new Image[4];
        slotImages[0] = ImageCache.getImage((int)ImageCache.byteIds2[0]);slotImages[1] = ImageCache.getImage((int)ImageCache.byteIds2[1]);slotImages[2] = ImageCache.getImage((int)ImageCache.byteIds2[2]);
        valueImages[0] = ImageCache.getImage((int)ImageCache.byteIds3[0]);valueImages[1] = ImageCache.getImage((int)ImageCache.byteIds3[1]);valueImages[2] = ImageCache.getImage((int)ImageCache.byteIds3[2]);
        iconImages[0] = ImageCache.getImage(ImageCache.shortIds1[0]);iconImages[1] = ImageCache.getImage(ImageCache.shortIds1[1]);iconImages[2] = ImageCache.getImage(ImageCache.shortIds1[2]);iconImages[3] = ImageCache.getImage(ImageCache.shortIds1[3]);
        
        System.out.println("selectedid = " + defaultValue);
    }
    void paintContent(javax.microedition.lcdui.Graphics g) {
        
        
    	paintCounter(g);
        if(!ItemMenu.equipPending && ! ItemMenu.upgradePending && !SkillPanel.skillPending)
        	paintItems(g);
        int barWidth = 1;
        for(int pi = 0; pi < GameState.rowCount; ++pi) {
        	
            g.setClip(32, 58, 176, 204);
            // Only the row whose index equals state gets a filled box; all other rows get just an
            // outline.
            if(state == pi) {
                drawBox(g, 36, 84 +54*pi, 167, 51);
            } else {
                drawOutline(g, 36, 84 +54*pi, 167, 51);
            }
            for(int sub = 0; sub < 2; ++sub) {
                if(sub < 2) {
                    if(sub == 0) {
                        // Fixed point with 24 fraction bits: 0x38000000 is 56 shifted left by 24,
                        // so the result is 56 scaled by current over max. For max 100 and current
                        // 50: 939524096 / 100 = 9395240, times 50 is 469762000, and shifted right
                        // by 24 gives 28 pixels.
                        barWidth = (int)((0x38000000 / (GameState.entries[pi].maxFirst) * (GameState.entries[pi].currentValues[0]))>>24);
                        // Truncation can fall one short on a full bar: for max 3, 939524096 / 3 *
                        // 3 = 939524094, which shifts to 55, so equality forces 56.
                        if(GameState.entries[pi].maxFirst == (GameState.entries[pi].currentValues[0])) {
                            barWidth = 56;
                        }
                        // A value of zero would still show a 1-pixel sliver.
                        if(barWidth <= 0) barWidth = 1;
                        g.setColor(0x00E50B03);
                    } else if(sub == 1) {
                        barWidth = (int)((0x38000000 / (GameState.entries[pi].maxSecond) * (GameState.entries[pi].currentValues[1]))>>24);
                        if(GameState.entries[pi].maxSecond == (GameState.entries[pi].currentValues[1])) {
                            barWidth = 56;
                        }
                        if(barWidth <= 0) barWidth = 1;
                        g.setColor(0x0000A8FF);
                    }
                    // The clip width is barWidth, so the rectangle below, always cursorWidth - 7
                    // wide, is cut down to the bar's proportional length.
                    g.setClip(203 - 10 - cursorWidth, 113 + pi*54 + sub*15, barWidth, 3);
                    g.fillRect(203 - 10 - cursorWidth, 113 + pi*54 + sub*15, cursorWidth - 7, 3);
                    clipToFrame(g);
                    g.drawImage(cursorImage, 188, 111 + pi*54 + sub*15, 24);
                    GameState.drawNumber(g, GameState.entries[pi].currentValues[0], GameState.entries[pi].maxFirst, 183, 113 + pi*54);
                    GameState.drawNumber(g, GameState.entries[pi].currentValues[1], GameState.entries[pi].maxSecond, 183, 113 + pi*54 + 15);
                    paintItem(g, pi);
                    g.drawImage(iconImages[sub + 1], 102, 105 + 54*pi + sub*15, 20);
                }
            }
            
        }
        
    } 
    void paintItem(Graphics g, int index) {
    	g.setClip(32, 58, 176, 204);
    	g.drawImage(slotImages[index], 36, 87 + 54*index, 20);
    	g.setClip(0,0,240,320);
    	g.drawImage(valueImages[index], 91, 89 + 54*index, 20);
    	g.drawImage(iconImages[0], 161, 101 + 54*index, 40);
        // Rows are 54 pixels apart, so every y coordinate here and in paintContent adds 54 times
        // the row index.
        GameState.drawNumber(g, (int)GameState.entries[index].value, 176, 99 + 54*index);
    }
    void onKey(int key) {
        switch (key) {
        case 6:
            // Moves down and wraps from the last row back to row 0.
            if(state < GameState.rowCount -1) {
                ++state;
            } else {
                state = 0;
            }
            break;
        case 1:
            if(state > 0) {
                --state;
            } else {
            	// At the top row with no pending action, key 1 leaves through reset; with one
            	// pending, it wraps to the last row instead.
            	if(!ItemMenu.equipPending && !ItemMenu.upgradePending && !SkillPanel.skillPending) {
            		reset();
            		break;
            	}
                state = (byte)(GameState.rowCount - 1);
            }
            break;
        case -7:
        	// Cancels whichever pending action is active, clearing all three flags; with none
        	// active it calls reset.
        	if(ItemMenu.equipPending || ItemMenu.upgradePending || SkillPanel.skillPending) {
            	swapSelection();
            	ItemMenu.equipPending = false;
            	ItemMenu.upgradePending = false;
            	SkillPanel.skillPending = false;
        	} else {
        		reset();
        	}
            break;
        case -6:
        case 8:
        	if(ItemMenu.equipPending) {
        		GameState.equip(state, ItemMenu.selectedItem);
        		// The equip mode is kept while GameState.pending is set after the call.
        		if(!GameState.pending) {
	            	swapSelection();
	            	ItemMenu.equipPending = false;
        		}
        	} else if (ItemMenu.upgradePending) {
        		// When exactly one of the item is left, the trade finishes the upgrade mode; with
        		// more, the mode stays so the item can be applied again.
        		if(GameState.inventory.counts[ItemMenu.selectedItem] == 1) {
	        		GameState.gameInstance.trade(state,ItemMenu.selectedItem);
	        		if(!GameState.pending) {
		        		GameState.showMessage(GameState.itemNames.names[ItemMenu.selectedItem] + "\u5df2\u6d88\u5931");
		        		swapSelection();
		        		ItemMenu.upgradePending = false; // we are done
	        		}
        		} else {
        			// otherwise trade and stay in upgrade mode
            		GameState.gameInstance.trade(state,ItemMenu.selectedItem);
        		}
        	} else if (SkillPanel.skillPending) {
        		// On success the skill mode stays set here; only the failing branch shows a
        		// message and clears it.
        		if(GameState.entries[SkillPanel.savedPage].canEquip(GameState.itemTable.extras[GameState.entries[SkillPanel.savedPage].levels[SkillPanel.savedSlot]])) {
                    GameState.gameInstance.applyLevel(SkillPanel.savedPage, state, GameState.entries[SkillPanel.savedPage].levels[SkillPanel.savedSlot]);
        		} else {
        			GameState.showMessage("内力值不足");
                	swapSelection();
                	SkillPanel.skillPending = false;
        		}
        	} else {
	            // With no pending action, the chosen row is stored in defaultValue and
	            // pendingValue before screen 40 opens.
	            savedSelection = selected;
	            defaultValue = state;
	            pendingValue = defaultValue;
	            
	            reset();
	            selected = 40;
	            GameState.openScreen(selected);
        	}
            break;
        }
    }
    void onClose() {
    	ImageCache.removeImage(29);
    	// The loop releases all three ids of byteIds2 and byteIds3 but only the first three of
    	// shortIds1, so its fourth is removed after the loop.
    	for(int i = 0; i < 3; ++i) {
    		ImageCache.removeImage(ImageCache.byteIds2[i]);
    		ImageCache.removeImage(ImageCache.byteIds3[i]);
    		ImageCache.removeImage(ImageCache.shortIds1[i]);
    	}
    	ImageCache.removeImage(ImageCache.shortIds1[3]);
    	cursorImage = null;
    	slotImages = null;
    	valueImages = null;
    	iconImages = null;
    }
}
