/*
 * Lists the learned formations with their levels. The highlighted one's description and
 * proficiency progress scroll in the lower frame, and confirm makes it
 * GameCore.formation.selected. visibleIndices maps list positions to formation indices. With
 * inputLocked set, the screen shows two items and an animated tab pair. Left or right then opens
 * sub-screen 41 through BattleManager, and -7 while active returns through
 * BattleManager.onMenuSelect. One instance is created lazily, and onEnter must run before drawing
 * so that icon and visibleIndices are filled.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SkillListScreen extends Screen {
   static SkillListScreen instance;
   public static Image icon;
   public static byte iconWidth;
   public static byte iconHeight;
   /**
    * Holds up to four formation indices in list order. Only the first slotCount entries are valid.
    */
   static byte[] visibleIndices = new byte[4];
   public static byte visibleCount;

   static SkillListScreen getInstance() {
      if (instance == null) {
         instance = new SkillListScreen();
      }

      return instance;
   }

   private SkillListScreen() {
      screenId = 1;
   }

   void onEnter() {
      if (inputLocked) {
         // The locked mode shows two items in the top row instead of four.
         itemCount = 2;
      } else {
         itemCount = 4;
      }

      icon = ImageLoader.getImage(29);
      iconWidth = (byte)icon.getWidth();
      iconHeight = (byte)icon.getHeight();
      slotCount = 0;

      // Only learned formations are listed, in index order. visibleCount becomes min(3, slotCount).
      for(int i = 0; i < 4; ++i) {
         if (GameCore.formation.learned[i]) {
            visibleIndices[slotCount] = (byte)i;
            ++slotCount;
         }
      }

      visibleCount = 3;
      if (slotCount < visibleCount) {
         visibleCount = slotCount;
      }

      cursor = -1;
      scrollPos = 0;
   }

   void drawExtra(Graphics g) {
      drawFrame(g, 76, 44, 167, 78);
      drawFrame(g, 76, 126, 167, 77);
      if (slotCount > 0) {
         for(int i = 0; i < visibleCount; ++i) {
            if (cursor == i + scrollPos) {
               g.setColor(0);
               g.fillRect(93, 51 + 23 * i + 23 - iconHeight - 1, iconWidth - 7, 3);
               g.drawRegion(icon, 0, 0, iconWidth, iconHeight, 2, 91, 51 + 23 * i + 23 - 3, 36);
               // The progress line shows the current proficiency over the threshold for the
               // formation's current level, taken from expThresholds at index levels[i].
               GameCore.drawScrollingText(g,
            		   new StringBuffer().append(Formation.formationDescs[visibleIndices[scrollPos + i]])
                   .append("^熟练度：").append(Formation.progress[visibleIndices[scrollPos + i]]).append("/")
                   .append(Formation.expThresholds[Formation.levels[visibleIndices[scrollPos + i]]]).toString(), 88, 136, 0, 0, 16777215, 147, 55);
            }

            // The selected formation's name is drawn in a separate colour.
            if (visibleIndices[scrollPos + i] == GameCore.formation.selected) {
               GameCore.drawOutlinedText(g,
            		   new StringBuffer().append(Formation.formationNames[visibleIndices[scrollPos + i]]).append("(")
                   .append(Formation.levels[visibleIndices[scrollPos + i]]).append("级) ").toString(), 96, 53 + 23 * i + 12, 68, 3656191, 16777215);
            } else {
               GameCore.drawOutlinedText(g,
            		   new StringBuffer().append(Formation.formationNames[visibleIndices[scrollPos + i]]).append("(")
                   .append(Formation.levels[visibleIndices[scrollPos + i]]).append("级)").toString(), 96, 53 + 23 * i + 12, 68, 0, 16777215);
            }
         }
      }

      // The scrollbar appears only when something is highlighted and more formations are learned
      // than fit in three rows.
      if (cursor >= 0 && slotCount > visibleCount) {
         drawScrollbar(g, 243 - (scrollbarWidth + 4), 59, 48, cursor);
      }

      if (inputLocked) {
         columnOffset = (byte)(39 + 0);
         // While active, the pair steps once per frame: bounceX rises to 3, then bounceY rises to
         // 3, then bounceX falls to 0, then bounceY falls to 0, and the cycle repeats. While
         // inactive, it rests at (0,3).
         if (!active) {
            bounceX = 0;
            bounceY = 3;
         } else if (bounceUp) {
            if (bounceX >= 3) {
               if (bounceY >= 3) {
                  bounceUp = false;
               } else {
                  ++bounceY;
               }
            } else {
               ++bounceX;
            }
         } else if (bounceX <= 0) {
            if (bounceY <= 0) {
               bounceUp = true;
            } else {
               --bounceY;
            }
         } else {
            --bounceX;
         }

         labelOffset = 13;
         // The first tab is drawn through a 25x13 clip, with the image shifted left by 25 and up
         // by labelOffset, so only that region of tabImage shows. clipToPanel restores the clip
         // afterwards.
         g.drawImage(boxImage, columnOffset + originX + 0, 29, 20);
         g.setClip(columnOffset + originX, 23, 25, 13);
         g.drawImage(tabImage, columnOffset + originX - 25, 23 - labelOffset, 20);
         clipToPanel(g);
         // labelOffset shifts only the first tab image and is reset to 0 afterwards.
         labelOffset = 0;
         // The second box rises by bounceX and its tab by bounceY, which produces the animation.
         g.drawImage(boxImage, columnOffset + originX + 29, 29 - bounceX, 20);
         drawClippedImage(g, tabImage, 1, originX + 29, 23 - bounceY, 25, 13, 20);
      } else {
         drawItemRow(g);
      }

   }

   void handleKeyAction(int keyCode) {
      // In locked mode, left or right releases the icon, switches to sub-screen 41 and marks the
      // screen active. Keys 2 and 5 have no case in the active switch below, so nothing else
      // happens.
      if (inputLocked && (keyCode == 5 || keyCode == 2)) {
         onExit();
         screenId = 41;
         active = true;
         BattleManager.openSubScreen(screenId);
      }

      if (active) {
         switch(keyCode) {
         case -7:
            // Closing with -7 does anything only in locked mode, where the images are released and
            // the menu is told to go back.
            if (inputLocked) {
               onExit();
               releaseImages();
               BattleManager.onMenuSelect(3, -1);
            }
            break;
         case -6:
         case 6:
         case 8:
            // Leaving the active state puts the cursor on the first formation and resets the
            // bounce offsets.
            deactivate();
            cursor = 0;
            bounceX = 0;
            bounceY = 0;
            break;
         default:
            break;
         }
      } else {
         switch(keyCode) {
         case -7:
            activate();
            break;
         case -6:
         case 8:
            // Confirm stores the highlighted formation, which then draws in the selected colour.
            GameCore.formation.selected = visibleIndices[cursor];
            break;
         case 1:
            if (cursor > 0) {
               if (cursor == scrollPos) {
                  --scrollPos;
               }

               --cursor;
            } else {
               activate();
            }
            break;
         case 6:
            if (cursor < slotCount - 1) {
               ++cursor;
               // For example, with 4 formations, visibleCount 3 and scrollPos 0, moving the cursor
               // to 3 matches 0 + 4 - 1, so scrollPos becomes 1 and rows 1..3 show.
               if (cursor == scrollPos + slotCount - 1 && slotCount > visibleCount) {
                  ++scrollPos;
               }
            } else {
               // Down on the last formation wraps to the first and resets the window.
               cursor = 0;
               scrollPos = 0;
            }
         }
      }

   }

   /**
    * Releases icon 29, which onEnter loads again.
    */
   void onExit() {
      icon = null;
      ImageLoader.removeImage(29);
   }
}
