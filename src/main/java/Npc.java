/*
 * Drives one map character whose pixel position follows a tile position, where a tile is 16 pixels
 * (tile 5 is pixel 80). tick() runs the behaviour chosen by state: a scripted step set up by
 * step(), a patrol between two tiles set up by setPatrol(), or a random idle animation set up by
 * startAction(). paint() draws the sprite and an optional overhead effect and advances both
 * animations. interact() starts the character's script when the player stands next to it.
 */
import javax.microedition.lcdui.Graphics;

public class Npc extends Actor
{
  /**
   * Behaviour code read by tick(): 1 walks toward the tile target, 2 patrols and 4 plays random
   * actions; 0, 3 and any other value leave the character still.
   */
  byte state;
  AnimPlayer effect;
  String label;
  byte npcId;
  byte facing;
  byte speed;
  /**
   * Only 0 lets paint() draw the character and its effect; any other value hides both.
   */
  byte visibility;
  /**
   * When 0, arriving at a step target resumes the waiting script.
   */
  byte notify;
  byte action;
  byte homeX;
  byte homeY;
  byte patrolX;
  byte patrolY;
  /**
   * True while heading for the patrol tile and false while returning home; it flips on each
   * arrival.
   */
  boolean towardFirst = true;
  boolean effectOnce;

  Npc(byte npcId, byte id, byte tileX, byte tileY, byte facing, String label)
  {
    this.kind = 3;

    this.npcId = npcId;

    // The sprite name is "a" plus id and the path is "/a" plus id plus ".png", so id 7 uses "a7"
    // and "/a7.png".
    this.sprite = ImageLoader.getAnim(new StringBuffer().append("a").append(id).toString(), new StringBuffer().append("/a").append(id).append(".png").toString());

    this.tileX = tileX;
    this.tileY = tileY;

    this.sprite.x = (tileX << 4);
    this.sprite.y = (tileY << 4);

    this.speed = 1;
    this.visibility = 0;
    this.label = label;

    // The facing argument only picks the starting sprite action; the facing field keeps its
    // default 0 until step(), setFacing() or placeAt() sets it.
    this.sprite.setAction(facing);
  }

  void setSpeed(byte speed) {
    this.speed = speed;
  }

  void tick() {
    if (this.state == 1) {
      // Arrival is checked before moving, so the tick that finds the target moves nothing, and the
      // sprite shows the standing action equal to facing.
      if ((this.tileX << 4 == this.sprite.x) && (this.tileY << 4 == this.sprite.y)) {
        this.state = 0;
        this.sprite.setAction(this.facing);
        // On arrival with notify 0, the waiting script resumes.
        if (this.notify == 0) GameCore.resumeScript(0, true);

      }

      // Each axis moves by speed pixels per tick on its own, so a 2-tile step at speed 1 takes 32
      // ticks.
      if (this.tileX << 4 < this.sprite.x) this.sprite.x -= this.speed;
      else if (this.tileX << 4 > this.sprite.x) this.sprite.x += this.speed;

      if (this.tileY << 4 < this.sprite.y) this.sprite.y -= this.speed;
      else if (this.tileY << 4 > this.sprite.y) this.sprite.y += this.speed;
    }
    else if (this.state == 2) {
      walkPatrol();
    }
    else if (this.state != 3) {
      if (this.state == 4) {
        // An adjacent player triggers look effect 11, played once; whether or not that happens, a
        // new random action starts only when the current one has finished.
        if (isBlockedAround()) {
          setLookEffect((byte)11, (byte)1);
        }

        if (this.sprite.isFinished())
          this.sprite.setAction(BattleManager.randomBelow(this.action));
      }
    }
  }

  void startAction(byte actions)
  {
    this.action = actions;
    this.state = 4;

    this.sprite.setAction(BattleManager.randomBelow(this.action));
  }

  void walkPatrol() {
    byte targetX = this.patrolX;
    byte targetY = this.patrolY;

    if (!this.towardFirst) {
      targetX = this.homeX;
      targetY = this.homeY;
    }

    // Reaching the target only flips direction; movement resumes on the next tick.
    if ((this.sprite.x == targetX << 4) && (this.sprite.y == targetY << 4)) {
      this.towardFirst = (!this.towardFirst);
    }
    else
    {
      // The x gap is closed before y, moving on one axis per tick, with walk action and facing set
      // per direction: 3 right, 2 left, 1 down, 0 up.
      if (this.sprite.x < targetX << 4) {
        this.sprite.setAction(7, true);
        this.sprite.x += this.speed;
        this.facing = 3;
      } else if (this.sprite.x > targetX << 4) {
        this.sprite.setAction(6, true);
        this.sprite.x -= this.speed;
        this.facing = 2;
      }
      else if (this.sprite.y < targetY << 4) {
        this.sprite.setAction(5, true);
        this.sprite.y += this.speed;
        this.facing = 1;
      } else if (this.sprite.y > targetY << 4) {
        this.sprite.setAction(4, true);
        this.sprite.y -= this.speed;
        this.facing = 0;
      }

      // isBlockedAround() also rewrites tileX and tileY from the current pixel position.
      if (isBlockedAround())
        setLookEffect((byte)11, (byte)1);
    }
  }

  void setPatrol(byte homeX, byte homeY, byte patrolX, byte patrolY)
  {
    this.homeX = homeX;
    this.homeY = homeY;
    this.patrolX = patrolX;
    this.patrolY = patrolY;

    // towardFirst is not reset here, so a patrol starts toward whichever end the flag last pointed
    // at.
    this.state = 2;
  }

  void interact() {
    // Nothing happens unless the player is on one of the eight surrounding tiles and a script
    // label is set.
    if ((!isNearTrigger()) || (this.label.equals(""))) return;
    // A patrolling character turns to the player and stops patrolling; the patrol is not resumed
    // here.
    if (this.state == 2) {
      turnTowardPlayer();
      this.state = 0;
    }

    GameCore.scriptRunner.start(this.label);
  }

  void turnTowardPlayer() {
    // The character takes standing action 2 or 3 and the hero action 7 or 5, depending on whether
    // TileMap.targetX lies left of the sprite.
    if (TileMap.targetX < this.sprite.x) {
      this.sprite.setAction(2);
      GameCore.hero.sprite.setAction(7, true, true);
    }
    else {
      this.sprite.setAction(3);
      GameCore.hero.sprite.setAction(5, true, true);
    }
  }

  boolean isNearTrigger() {
    // Each orthogonal neighbour is tested with its own third argument (above 2, below 0, left 6,
    // right 4); the four diagonal tiles use isAtCell() without one.
    if (GameCore.isAt((byte)this.tileX, (byte)(this.tileY - 1), (byte)2)) return true;
    if (GameCore.isAt((byte)this.tileX, (byte)(this.tileY + 1), (byte)0)) return true;
    if (GameCore.isAt((byte)(this.tileX - 1), (byte)this.tileY, (byte)6)) return true;
    if (GameCore.isAt((byte)(this.tileX + 1), (byte)this.tileY, (byte)4)) return true;
    if (GameCore.isAtCell((byte)(this.tileX + 1), (byte)(this.tileY + 1))) return true;
    if (GameCore.isAtCell((byte)(this.tileX + 1), (byte)(this.tileY - 1))) return true;
    if (GameCore.isAtCell((byte)(this.tileX - 1), (byte)(this.tileY + 1))) return true;
    if (GameCore.isAtCell((byte)(this.tileX - 1), (byte)(this.tileY - 1))) return true;

    return false;
  }

  boolean isBlockedAround() {
    // Tile position is rebuilt from pixels by dividing by 16, so pixel x 87 gives tile 5.
    this.tileX = (byte)(this.sprite.x >> 4);
    this.tileY = (byte)(this.sprite.y >> 4);

    if (GameCore.isPlayerAt((byte)this.tileX, (byte)(this.tileY - 1), (byte)2)) return true;
    if (GameCore.isPlayerAt((byte)this.tileX, (byte)(this.tileY + 1), (byte)0)) return true;
    if (GameCore.isPlayerAt((byte)(this.tileX - 1), (byte)this.tileY, (byte)6)) return true;
    if (GameCore.isPlayerAt((byte)(this.tileX + 1), (byte)this.tileY, (byte)4)) return true;

    // Of the diagonals, only the two lower ones are tested, each with the codes 4 and 0.
    if (GameCore.isPlayerAt((byte)(this.tileX + 1), (byte)(this.tileY + 1), (byte)4)) return true;
    if (GameCore.isPlayerAt((byte)(this.tileX + 1), (byte)(this.tileY + 1), (byte)0)) return true;
    if (GameCore.isPlayerAt((byte)(this.tileX - 1), (byte)(this.tileY + 1), (byte)4)) return true;
    if (GameCore.isPlayerAt((byte)(this.tileX - 1), (byte)(this.tileY + 1), (byte)0)) return true;

    return false;
  }

  void setLookEffect(byte effectId, byte once)
  {
    // -1 removes the effect; any other id loads the look animation and plays that action, and once
    // above 0 makes paint() drop it after it finishes.
    if (effectId == -1) {
      this.effect = null;
    }
    else {
      this.effect = ImageLoader.getAnim("look", "/look.png");
      this.effect.setAction(effectId);
      this.effectOnce = (once > 0);
    }
  }

  void paint(Graphics g, int screenX, int screenY)
  {
    if (this.visibility == 0) {
      if (this.effect != null) {
        // The effect is drawn 40 pixels above the sprite; npc id 126 shifts it a further 8 pixels
        // right.
        if (this.npcId == 126) {
          this.effect.draw(g, this.sprite.x + 8 + 8 - screenX, this.sprite.y + 16 - screenY - 40, false, false);
        }
 		else {
          this.effect.draw(g, this.sprite.x + 8 - screenX, this.sprite.y + 16 - screenY - 40, false, false);
        }
        // Both animations advance one frame per paint() call, so their speed follows the paint
        // rate.
        this.effect.nextFrame();
        if ((this.effectOnce) && (this.effect.isFinished())) {
          this.effect = null;
          this.effectOnce = false;
        }
      }
      this.sprite.draw(g, this.sprite.x - screenX, this.sprite.y - screenY, false, false);
      this.sprite.nextFrame();
    }
  }

  /**
   * The target tile changes at once and tick() walks the pixels toward it. Walk frames are 4..7
   * and standing frames are 0..3.
   */
  void step(byte facing, byte distance, byte notify) {
    this.state = 1;
    this.facing = facing;
    this.notify = notify;
    // A facing outside 0..3 leaves the target unchanged, so if the sprite already sits on its tile
    // the next tick reports arrival at once.
    switch (this.facing) {
    case 0:
      this.sprite.setAction(4);
      this.tileY -= distance;
      break;
    case 1:
      this.sprite.setAction(5);
      this.tileY += distance;
      break;
    case 2:
      this.sprite.setAction(6);
      this.tileX -= distance;
      break;
    case 3:
      this.sprite.setAction(7);
      this.tileX += distance;
    }
  }

  void setFacing(byte facing)
  {
    this.facing = facing;
    // Standing action equals facing; other values store facing but keep the current action.
    switch (this.facing) {
    case 0:
      this.sprite.setAction(0);
      break;
    case 1:
      this.sprite.setAction(1);
      break;
    case 2:
      this.sprite.setAction(2);
      break;
    case 3:
      this.sprite.setAction(3);
    }
  }

  void setVisibility(byte visibility)
  {
    this.visibility = visibility;
  }

  /**
   * Moves instantly without touching state; if a step is under way, it ends on the next tick
   * because the sprite already sits on the new target.
   */
  void placeAt(byte tileX, byte tileY, byte facing) {
    this.tileX = tileX;
    this.tileY = tileY;
    this.sprite.x = (tileX << 4);
    this.sprite.y = (tileY << 4);
    this.facing = facing;
    this.sprite.setAction(this.facing);
  }

  byte getRow() {
    // Row of the sprite's pixel y, so y 95 gives row 5.
    return (byte)(this.sprite.y >> 4);
  }
}
