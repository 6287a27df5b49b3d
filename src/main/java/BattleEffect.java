import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One effect of a battle script: the animation "/a<p1>.anim" over "/a<p1>.png", playing sequence
 * p3 (mirrored in x when p4 is not 0) for p2 frames. Commands 9 to 13 place it at a point and
 * time their own pause; command 14 makes an overlay at the screen centre, and the script stays
 * paused until the overlay's last frame calls BattleManager.startUpdate. An effect that has run
 * its frames is no longer drawn, and stays in BattleManager.effects until command 21 removes it.
 */
public class BattleEffect {
   short id;
   byte type;
   byte length;
   byte action;
   byte flip;
   int x;
   int y;
   boolean overlay;
   int frame;
   AnimData anim;
   AnimPlayer sprite;
   Image[] frames;

   BattleEffect(short id, byte p1, byte p2, byte p3, byte p4, int x, int y) {
      this.id = id;
      this.type = p1;
      this.length = p2;
      this.action = p3;
      this.flip = p4;
      this.x = x;
      this.y = y;
      this.overlay = false;
      this.frame = 0;
      this.load();
   }

   BattleEffect(short id, byte p1, byte p2, byte p3, byte p4) {
      this(id, p1, p2, p3, p4, 160, 120);
      this.overlay = true;
   }

   /**
    * A load failure is printed and leaves sprite null, so the effect draws nothing; an overlay
    * still counts its frames and resumes the script.
    */
   void load() {
      try {
         this.frames = new Image[1];
         this.anim = new AnimData();
         this.frames[0] = Image.createImage("/a" + this.type + ".png");
         this.anim.loadAnim("/a" + this.type + ".anim", this.frames);
         this.sprite = new AnimPlayer(this.anim);
         this.sprite.x = this.x;
         this.sprite.y = this.y;
         this.sprite.setAction(this.action, true, false);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   void draw(Graphics g) {
      if (this.frame >= this.length) {
         return;
      }
      if (this.sprite != null) {
         this.sprite.draw(g, this.x, this.y, this.flip != 0, false);
         this.sprite.nextFrame();
      }
      this.frame++;
      if (this.overlay && this.frame >= this.length) {
         BattleManager.startUpdate();
      }
   }
}
