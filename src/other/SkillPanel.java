/*
 * Runs the skill list for one party member, shared as a lazily created single instance, in two
 * modes chosen by the inherited busy flag. In busy mode it animates two header images and, once
 * focus moves to the list, spends power and hands the chosen skill to BattleController. Otherwise
 * it accepts skills whose useScope is 0, spends power and opens member selection, remembering
 * member and skill in static fields. The list shows four rows: state is the highlighted skill (-1
 * for none) and scrollIndex the first visible one.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SkillPanel extends GameScreen {
   static SkillPanel instance;
   public static Image icon;
   public static byte iconWidth;
   public static byte iconHeight;
   /**
    * Set once a skill outside busy mode is paid for and member selection opens; savedPage and
    * savedSlot then hold the member and skill index.
    */
   public static boolean skillPending = false;
   public static byte savedPage;
   public static byte savedSlot;
   /**
    * Describes backImage as a grid of 16x16 cells, two per row, which drawCell indexes into.
    */
   public int columns = 2;
   public int cellWidth2 = 16;
   public int cellHeight2 = 16;

   static SkillPanel getInstance() {
      if (instance == null) {
         instance = new SkillPanel();
      }

      return instance;
   }

   private SkillPanel() {
      this.itemCount = 2;
      this.selected = 41;
   }

   /**
    * pendingValue must already name the party member, since segmentCount, the number of list
    * entries, comes from its skillCount.
    */
   void init() {
      GameScreen.loadImages();
      if (this.busy) {
         this.itemCount = 2;
      }

      this.backImage = ImageLoader.getImage(17);
      icon = ImageLoader.getImage(29);
      // Width and height are cast to byte, so they wrap for an image wider or taller than 127
      // pixels.
      iconWidth = (byte)icon.getWidth();
      iconHeight = (byte)icon.getHeight();
      this.state = -1;
      this.scrollIndex = 0;
      this.segmentCount = GameState.party[this.pendingValue].skillCount();
   }

   void paintContent(Graphics g) {
      if (this.busy) {
         // While input is enabled, bounceOffset climbs to 3 before bounceStep does, and on the way
         // down falls to 0 first; with input off both stay pinned at offset 0, step 3.
         this.baseX = (byte)(39 + 0);
         if (!this.inputEnabled) {
            this.bounceOffset = 0;
            this.bounceStep = 3;
         } else if (this.animatingUp) {
            if (this.bounceOffset >= 3) {
               if (this.bounceStep >= 3) {
                  this.animatingUp = false;
               } else {
                  ++this.bounceStep;
               }
            } else {
               ++this.bounceOffset;
            }
         } else if (this.bounceOffset <= 0) {
            if (this.bounceStep <= 0) {
               this.animatingUp = true;
            } else {
               --this.bounceStep;
            }
         } else {
            --this.bounceOffset;
         }

         // rowOffset 13 shifts the first cell image up one 13-pixel row; it is put back to 0
         // before the second icon is drawn.
         this.rowOffset = 13;
         g.drawImage(this.tileImage, this.baseX + this.originX + 0, 69 - this.bounceOffset, 20);
         // Limits the first icon to a 25x13 window that moves with bounceStep, while its tile
         // moves with bounceOffset.
         g.setClip(this.baseX + this.originX, 63 - this.bounceStep, 25, 13);
         g.drawImage(this.cellImage, this.baseX + this.originX - 25, 63 - this.bounceStep - this.rowOffset, 20);
         clipToFrame(g);
         this.rowOffset = 0;
         g.drawImage(this.tileImage, this.baseX + this.originX + 29, 69, 20);
         this.drawImageRegion(g, this.cellImage, 1, this.originX + 29, 63, 25, 13, 20);
      } else {
         this.paintItems(g);
      }

      drawOutline(g, 36, 84, 167, 105);
      drawOutline(g, 36, 193, 167, 50);
      // The scroll bar appears only when a skill is highlighted and there are more than four
      // entries.
      if (this.state >= 0 && this.segmentCount > 4) {
         drawScrollBar(g, 203 - (this.tickRate + 4), 99, 75, this.state);
      }

      byte[] skillIds = GameState.party[this.pendingValue].skillIds;

      // row + scrollIndex maps the four visible rows to skill indices, so skillIds must hold at
      // least scrollIndex + 4 entries.
      for(byte row = 0; row < 4; ++row) {
         if (this.state == row + this.scrollIndex) {
            g.setColor(0);
            g.fillRect(77, 93 + 23 * row + 23 - iconHeight - 1, iconWidth - 7, 3);
            g.drawRegion(icon, 0, 0, iconWidth, iconHeight, 2, 75, 93 + 23 * row + 23 - 3, 36);
            StringBuffer buffer = new StringBuffer();
            // Id 100 is skipped here and by the key handler, and only ids below 100 are drawn in
            // the list.
            if (skillIds[this.state] >= 0 && skillIds[this.state] != 100) {
               buffer.append(GameState.skillTable.descriptions[skillIds[this.state]]);
               buffer.append("^消耗内力值：" + GameState.skillTable.powerCosts[skillIds[this.state]]);
               GameState.drawWrappedText(g, buffer.toString(), 48, 201, 0, 0, 16777215, 147, 35);
            }
         }

         if (skillIds[row + this.scrollIndex] < 100) {
            this.drawCell(g, GameState.skillTable.iconIds[skillIds[row + this.scrollIndex]], 56, 95 + 23 * row);
            g.setColor(0);
            GameState.drawText(g, GameState.skillTable.names[skillIds[row + this.scrollIndex]], 79, 93 + 23 * row + 14, 68, 0, 16777215);
         }
      }

   }

   void onKey(int key) {
      // Keys 5 and 2 close the panel, send command 1 and re-enable input; the switch below then
      // finds no case for either key.
      if (this.busy && (key == 5 || key == 2)) {
         this.onClose();
         this.selected = 1;
         this.inputEnabled = true;
         BattleController.selectCommand(this.selected);
      }

      // With input enabled in busy mode the keys act on the header: -7 returns BattleController to
      // state 3, and the select keys move focus into the list at its first skill if there is one.
      if (this.inputEnabled && this.busy) {
         switch(key) {
         case -7:
            if (this.busy) {
               this.onClose();
               this.releaseImages();
               BattleController.setState(3, -1);
            }
            break;
         case -6:
         case 6:
         case 8:
            if (this.segmentCount > 0) {
               this.disableInput();
               this.scrollIndex = 0;
               this.state = 0;
            }
         }
      } else {
         // Reached outside busy mode, or in busy mode after disableInput has moved focus to the
         // list.
         switch(key) {
         case -7:
            this.reset();
            break;
         case -6:
         case 8:
            if (this.busy) {
               byte skill = GameState.party[this.pendingValue].skillIds[this.state];
               if (skill == 100) {
                  return;
               }

               // usePower runs before the target type is checked; when it returns false a message
               // is shown and the handler returns.
               if (!GameState.party[this.pendingValue].usePower(GameState.skillTable.powerCosts[skill])) {
                  GameState.showMessage("内力值不够");
                  return;
               }

               // targetTypes picks the battle state, each with 4 as second argument: 0 gives 1, 1
               // gives 8, 3 gives 9; type 2 sets targetSide 1 and casts at once on index 0 for a
               // single member, otherwise state 2.
               if (GameState.skillTable.targetTypes[skill] == 0) {
                  BattleController.skillId = skill;
                  BattleController.setState(1, 4);
               } else if (GameState.skillTable.targetTypes[skill] == 1) {
                  BattleController.skillId = skill;
                  BattleController.setState(8, 4);
               } else if (GameState.skillTable.targetTypes[skill] == 2) {
                  BattleController.targetSide = 1;
                  if (GameState.memberCount == 1) {
                     BattleController.skillId = skill;
                     BattleController.castSkill((byte)0, BattleController.currentActor);
                  } else {
                     BattleController.skillId = skill;
                     BattleController.setState(2, 4);
                  }
               } else if (GameState.skillTable.targetTypes[skill] == 3) {
                  BattleController.skillId = skill;
                  BattleController.setState(9, 4);
               }
               break;
            }

            // Outside busy mode only skills with useScope 0 are accepted; the rest show a message.
            if (GameState.skillTable.useScope[GameState.party[this.pendingValue].skillIds[this.state]] == 0) {
               if (GameState.party[this.pendingValue].usePower(GameState.skillTable.powerCosts[GameState.party[this.pendingValue].skillIds[this.state]])) {
                  // Selection and state are kept in savedSelection, defaultValue and the static
                  // fields before both reset to 0 for the member picker.
                  this.savedSelection = this.selected;
                  this.defaultValue = this.state;
                  skillPending = true;
                  savedPage = this.pendingValue;
                  savedSlot = this.state;
                  this.state = 0;
                  this.selected = 0;
                  GameState.openMemberSelect(this.selected);
               } else {
                  GameState.showMessage("内力值不足");
               }
            } else {
               GameState.showMessage("此技能无法这里使用");
            }
            break;
         case 1:
            // When the highlight is on the top visible row, scrollIndex moves up with it; at skill
            // 0, or with nothing highlighted, the key resets the panel instead.
            if (this.state > 0) {
               if (this.state == this.scrollIndex) {
                  --this.scrollIndex;
               }

               --this.state;
            } else {
               this.reset();
            }
            break;
         case 6:
            System.out.println("HEIGHT_NUM = " + this.segmentCount);
            // At the last skill the highlight wraps to the first; with 6 skills, scrollIndex 0 and
            // state 3, the bottom row is reached, so scrollIndex becomes 1 and state 4.
            if (this.state < this.segmentCount - 1) {
               if (this.state == this.scrollIndex + 4 - 1) {
                  ++this.scrollIndex;
               }

               ++this.state;
            } else {
               this.state = 0;
               this.scrollIndex = 0;
            }
         }
      }

   }

   void drawCell(Graphics g, byte index, int x, int y) {
      // Clips to one cell and offsets backImage so that icon lands there: index 5 is column 1, row
      // 2, so the image is drawn 16 left and 32 up. A one-pixel frame follows, then the clip
      // resets to 240x320.
      g.setClip(x, y, this.cellWidth2, this.cellHeight2);
      g.drawImage(this.backImage, x - index % this.columns * this.cellWidth2, y - index / this.columns * this.cellHeight2, 20);
      g.setClip(x - 1, y - 1, this.cellWidth2 + 2, this.cellHeight2 + 2);
      g.setColor(5908992);
      g.drawRect(x - 1, y - 1, this.cellWidth2 + 1, this.cellHeight2 + 1);
      g.setClip(0, 0, 240, 320);
   }

   /**
    * Releases images 17 and 29 fetched in init; init must run again before the panel paints.
    */
   void onClose() {
      this.backImage = null;
      icon = null;
      ImageLoader.removeImage(17);
      ImageLoader.removeImage(29);
   }
}
