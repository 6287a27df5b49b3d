/*
 * Loads and positions one animated sprite from a numbered pair of resource files, sharing parsed
 * animation data across instances for five type numbers. load() first checks the static slot for
 * types 1, 2, 8, 9 and 20. On a miss it reads "/a<type>.png" and "/a<type>.anim", builds an
 * AnimPlayer and fills that type's slot. It then places the sprite in 1/16 units and sets its
 * action from direction. release() drops the sprite, and clearCache() empties all five slots so
 * the next load of each type re-reads its files.
 */
import javax.microedition.lcdui.Image;

public class AnimationPlayer {
   /**
    * Shared AnimData for type 1; B holds type 2, C type 8, D type 9 and E type 20, each filled by
    * the first load of that type.
    */
   static AnimData cachedAnimA;
   static AnimData cachedAnimB;
   static AnimData cachedAnimC;
   static AnimData cachedAnimD;
   static AnimData cachedAnimE;
   byte kind;
   int x;
   int y;
   /**
    * Picks the resource names "/a<type>.png" and "/a<type>.anim" and, for 1, 2, 8, 9 and 20, the
    * shared slot.
    */
   byte type;
   /**
    * Passed to setAction as the action to play once the sprite is built.
    */
   byte direction;
   byte frame;
   AnimData anim;
   AnimPlayer sprite;
   /**
    * One-image array used only while parsing the .anim file.
    */
   Image[] frames;

   AnimationPlayer() {
   }

   void load() {
      try {
         boolean cached = false;
         if (this.type == 8) {
            System.out.println(this.type);
         }

         // A cache hit wraps the shared AnimData in a new AnimPlayer without reading any resource.
         if (this.type == 2) {
            if (cachedAnimB != null) {
               this.sprite = new AnimPlayer(cachedAnimB);
               cached = true;
            }
         } else if (this.type == 1) {
            if (cachedAnimA != null) {
               this.sprite = new AnimPlayer(cachedAnimA);
               cached = true;
            }
         } else if (this.type == 8) {
            if (cachedAnimC != null) {
               this.sprite = new AnimPlayer(cachedAnimC);
               cached = true;
            }
         } else if (this.type == 9) {
            if (cachedAnimD != null) {
               this.sprite = new AnimPlayer(cachedAnimD);
               cached = true;
            }
         } else if (this.type == 20 && cachedAnimE != null) {
            this.sprite = new AnimPlayer(cachedAnimE);
            cached = true;
         }

         // Runs for every uncached type and for the first load of a cached one; a missing file
         // throws into the catch, skipping the rest of load.
         if (!cached) {
            this.frames = new Image[1];
            this.anim = new AnimData();
            this.frames[0] = Image.createImage("/a" + this.type + ".png");
            this.anim.loadAnim("/a" + this.type + ".anim", this.frames);
            this.sprite = new AnimPlayer(this.anim);
            // Stores the freshly parsed data so later loads of the same type reuse it; any other
            // type is parsed again on every load.
            if (this.type == 2) {
               cachedAnimB = this.anim;
            } else if (this.type == 8) {
               cachedAnimC = this.anim;
            } else if (this.type == 20) {
               cachedAnimE = this.anim;
            } else if (this.type == 1) {
               cachedAnimA = this.anim;
            } else if (this.type == 9) {
               cachedAnimD = this.anim;
            }
         }

         // positions are kept in 1/16 fixed point
         this.sprite.x = this.x << 4;
         this.sprite.y = this.y << 4;
         this.sprite.setAction(this.direction, false, true);
         // Drops this instance's reference to the image array; on a cache hit this call never set
         // it.
         this.frames = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   void release() {
      // The shared types' AnimData stays whole for the other players that use it.
      if (this.anim != null && this.type != 1 && this.type != 2 && this.type != 8 && this.type != 9 && this.type != 20) {
         // For an uncached type the AnimData was built by this instance alone, so its frames can
         // be dropped.
         this.anim.frames = null;
         this.anim = null;
      }

      this.sprite = null;
      this.frames = null;
   }

   /**
    * Only the static references are cleared; AnimPlayers already built keep their data.
    */
   static void clearCache() {
      cachedAnimA = null;
      cachedAnimB = null;
      cachedAnimC = null;
      cachedAnimD = null;
      cachedAnimE = null;
   }
}
