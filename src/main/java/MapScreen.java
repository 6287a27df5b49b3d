/*
 * Runs the world-map travel screen. enterMap switches the game state, loads the four images, puts
 * the flag cursor on the start node and rebuilds the unlock table. It must run before drawMap,
 * which uses those images. handleKey moves the flag in 8 px steps and snaps currentNode to an
 * unlocked node under it. Confirm hands currentNode to the script runner and starts /world.s.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapScreen {
   static Image mapImage;
   static Image markerImage;
   static Image blockImage;
   static Image flagImage;
   static int markerX;
   static int markerY;
   /**
    * Holds x,y pairs for nine nodes: node n is at [2n] and [2n+1].
    */
   public static final int[] nodeCoords = new int[]{105, 43 ,157, 103 ,177, 220 ,151, 278 ,206, 53 ,48, 91 ,85, 148 ,101, 235 ,188, 169};
   
   /**
    * The empty strings belong to nodes 0, 2 and 6, which findNodeAt never marks for a label.
    */
   public static final String[] nodeLevelRanges = new String[]{
			"", "1-15级", "", "20-30级", "30-40级", "40-50级", "", "30-50级", "10-20级"
	};
   
   /**
    * Has one entry per node, nine in all, and 1 means the node is drawn and can be selected.
    */
   public static final byte[] nodeUnlocked = new byte[nodeLevelRanges.length];
   static byte currentNode;
   static byte bobFrame;
   /**
    * findNodeAt sets this to 1 when the snapped node has a level range, and drawNodeLabel reads
    * it.
    */
   static byte showLevelLabel = 0;

   /**
    * All unlocks are cleared and rebuilt from the story flags in flagTable, so they follow those
    * flags each time the map opens. startNode must be 0..8.
    */
   static void enterMap(byte startNode) {
      currentNode = startNode;
      GameCore.gameState = GameCore.STATE_TELEPORT;
      mapImage = ImageLoader.getImageByName("/map.png");
      markerImage = ImageLoader.getImageByName("/icon1.png");
      blockImage = ImageLoader.getImageByName("/icon2.png");
      flagImage = ImageLoader.getImageByName("/icon3.png");
      markerX = nodeCoords[currentNode * 2];
      markerY = nodeCoords[currentNode * 2 + 1];

      for(int i = 0; i < nodeUnlocked.length; ++i) {
         nodeUnlocked[i] = 0;
      }

      nodeUnlocked[0] = 1;
      nodeUnlocked[1] = 1;
      if (GameCore.flagTable[18] >= 1) {
         nodeUnlocked[2] = 1;
         nodeUnlocked[8] = 1;
      }

      if (GameCore.flagTable[8] >= 1) {
         nodeUnlocked[3] = 1;
         nodeUnlocked[4] = 1;
      }

      if (GameCore.flagTable[14] >= 3) {
         nodeUnlocked[5] = 1;
         nodeUnlocked[6] = 1;
         // Node 7 is open only while flagTable[14] is exactly 3. A higher value locks it again.
         if (GameCore.flagTable[14] > 3) {
            nodeUnlocked[7] = 0;
         } else {
            nodeUnlocked[7] = 1;
         }
      }

   }

   static void drawPlayerMarker(Graphics g, int x, int y) {
      g.drawImage(markerImage, x, y, 33);
      // Makes a four-frame bob: frame 0 draws three stacked copies, frames 1 and 3 draw two, and
      // frame 2 draws one.
      bobFrame = (byte)(GameCore.frameCounter % 4);
      if (bobFrame == 0 || bobFrame == 1 || bobFrame == 3) {
         g.drawImage(markerImage, x, y - 6, 33);
      }

      if (bobFrame == 0) {
         g.drawImage(markerImage, x, y - 6 - 6, 33);
      }

   }

   static void drawUnlockedNode(Graphics g, int x, int y) {
      // Each unlocked node is a fixed stack of three copies, 6 px apart, anchored at bottom
      // centre.
      g.drawImage(blockImage, x, y, 33);
      g.drawImage(blockImage, x, y - 6, 33);
      g.drawImage(blockImage, x, y - 6 - 6, 33);
   }

   static void drawMap(Graphics g) {
      g.drawImage(mapImage, 0, 0, 20);

      for(int i = 0; i < nodeUnlocked.length; ++i) {
         if (nodeUnlocked[i] == 1) {
            drawUnlockedNode(g, nodeCoords[i * 2], nodeCoords[i * 2 + 1]);
         }
      }

      drawPlayerMarker(g, nodeCoords[currentNode * 2], nodeCoords[currentNode * 2 + 1]);
      // The flag is drawn top-left at the free cursor position, which may sit between nodes.
      g.drawImage(flagImage, markerX, markerY, 20);
      drawNodeLabel(g, currentNode);
   }

   static void handleKey(int keyCode) {
      switch(keyCode) {
      case -6:
      case 8:
         openWorldScene();
         break;
      case 1:
         // Each step is undone if it would leave the range x 0..295, y 0..215.
         markerY -= 8;
         if (markerY < 0) {
            markerY += 8;
         }
         break;
      case 2:
         markerX -= 8;
         if (markerX < 0) {
            markerX += 8;
         }
         break;
      case 5:
         markerX += 8;
         if (markerX > 295) {
            markerX -= 8;
         }
         break;
      case 6:
         markerY += 8;
         if (markerY > 215) {
            markerY -= 8;
         }
      }

      // This runs after every key, including confirm, which has already started the script with
      // the old node.
      currentNode = findNodeAt(markerX, markerY, currentNode);
   }

   static byte findNodeAt(int x, int y, byte defaultNode) {
      showLevelLabel = 0;
      byte result = 0;

      while(true) {
         if (result < nodeUnlocked.length) {
            // A node matches only if it is unlocked and the cursor is strictly within 25 px on
            // both axes. For example, node 1 at (157,103) matches the cursor (150,110). The lowest
            // matching index wins.
            if (nodeUnlocked[result] != 1 || nodeCoords[result * 2] - 25 >= x || nodeCoords[result * 2] + 25 <= x || nodeCoords[result * 2 + 1] - 25 >= y || nodeCoords[result * 2 + 1] + 25 <= y) {
               ++result;
               continue;
            }

            // Nodes 0, 2 and 6 have empty range strings, so no banner is shown for them.
            if (result != 0 && result != 2 && result != 6) {
               showLevelLabel = 1;
            }
            break;
         }

         // When no node matches, the caller's current node is kept and showLevelLabel stays 0.
         return defaultNode;
      }

      defaultNode = result;
      return defaultNode;
   }

   static void drawNodeLabel(Graphics g, byte nodeIndex) {
      if (showLevelLabel == 1) {
         GameCore.drawBanner(g, nodeLevelRanges[nodeIndex]);
      }

   }

   static void openWorldScene() {
      // The script reads the destination node from flag, so flag is set before start.
      GameCore.scriptRunner.flag = currentNode;
      GameCore.scriptRunner.start("/world.s");
   }
}
