/*
 * Moves a map monster through four states on each tick. State 0 idles and either chases the player
 * or roams near home, 1 walks a roaming step, 2 walks a chasing step and picks the next one on
 * arrival, and 3 waits after touching the player. tileX/tileY jump a whole tile when a step is
 * chosen, while sprite.x/y (tile*16 pixels) follow toward targetX/targetY over later ticks. The
 * player is read as TileMap's camera tile, and sharing the monster's tile starts a random battle
 * through GameCore.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Monster extends Actor {
    byte state;
    boolean active;
    byte homeTileX;
    byte homeTileY;
    int targetX;
    int targetY;
    byte speedX;
    byte speedY;
    int timer;

    void load(DataInputStream is)
    {
        try
        {
            // The two bytes read next give the spawn tile, which is kept as home for the roaming
            // bounds and the timeout reset. If reading fails, the trace is printed and the fields
            // set so far remain.
            this.kind = 2;
            this.tileX = is.readByte();
            this.tileY = is.readByte();
            //怪物
            this.sprite = ImageLoader.getAnim("fnpc","/fnpc.png");

            this.sprite.x = tileX << 4;
            this.sprite.y = tileY << 4;
            homeTileX = tileX;
            homeTileY = tileY;
            tileX = homeTileX;
            tileY = homeTileY;
            active = true;
            this.sprite.setAction(0, false, true);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    //scrX,scrY 左上角的坐标
    void paint(Graphics g, int scrX, int scrY)
    {
        // Drawing and thinking happen only while subState is 0.
        if(GameCore.subState != 0) return;
        if(this.active)
        {
            // Map pixels become screen pixels by subtracting the view origin, and the animation
            // advances one frame per paint.
            this.sprite.draw(g, this.sprite.x - scrX, this.sprite.y - scrY, false, false);
            this.sprite.nextFrame();
        }
	}

    void tick()
    {
        if(GameCore.subState != 0)
        {
            return;
        }
        // States 0 and 1 do nothing while the monster is inactive; states 2 and 3 run regardless
        // of active.
        switch(this.state)
        {
        case 0:
             if(this.active)
                 wander();
            break;

        case 1:
             if(this.active)
                 walkToTarget();
            break;

        case 2:
             walkAndWander();
            break;

        case 3:
             resetAfterTimeout();
            break;
        }

        //如果主角遇到了怪物, 非战斗状态 怪物就touch主角
        if(TileMap.getCameraTileX() == this.sprite.x >> 4 && TileMap.getCameraTileY() == this.sprite.y >> 4 && this.active && !GameCore.pausedByHide)
        {
            // This runs on every tick while the tiles coincide and the game is not paused, so the
            // timer and alert restart each time.
            setState(3);
            timer = 0;
            GameCore.instance.startRandomBattle();
			GameCore.activeMonster = this; //设置当前关联的怪物
        }
    }

    public void wander()
    {
        // The chase range is a 9x9 tile box around the monster's current tile, not its home, so a
        // chase can lead it away from home. Out of range and more than one tile from home, nothing
        // happens, and a monster left in state 2 calls this again on every tick.
        if(TileMap.getCameraTileX() >= tileX - 4 && TileMap.getCameraTileX() <= tileX + 4 &&
           TileMap.getCameraTileY() >= tileY - 4 && TileMap.getCameraTileY() <= tileY + 4)
        {
            // Horizontal distance is closed first, and a vertical step is tried only when the
            // player shares the monster's column; a blocked tile means no step. Chase steps move 3
            // pixels per tick, so a 16-pixel tile takes 6 ticks, with the last move clamped to 1
            // pixel.
            if(TileMap.getCameraTileX() > tileX)
            {
                if(GameCore.maps[0].isWalkable(tileX + 1, tileY))
                {
                    this.sprite.setAction(7, true);
                     tileX++;
                    syncTargetToTile();
                     setSpeed(3, 3);
                     setState(2);
                }
            }else if(TileMap.getCameraTileX() < tileX)
            {
                if(GameCore.maps[0].isWalkable(tileX - 1, tileY))
                {
                    this.sprite.setAction(5, true);
                    tileX--;
                    syncTargetToTile();
                    setSpeed(3, 3);
                    setState(2);
                }
            } else
            if(TileMap.getCameraTileY() > tileY)
            {
                if(GameCore.maps[0].isWalkable(tileX, tileY + 1))
                {
                    this.sprite.setAction(4, true);
                     tileY++;
                    syncTargetToTile();
                     setSpeed(3, 3);
                     setState(2);
                }
            }else    
            if(TileMap.getCameraTileY() < tileY)
            {
                if(GameCore.maps[0].isWalkable(tileX, tileY - 1))
                {
                    this.sprite.setAction(6, true);
                     tileY--;
                    syncTargetToTile();
                     setSpeed(3, 3);
                     setState(2);
                }
            }
        }else if(tileX < homeTileX + 2 && tileX > homeTileX - 2 && tileY > homeTileY - 2 && tileY < homeTileY + 2)
        {
            // Outside chase range, and only within one tile of home, a roam is tried only when
            // RandomUtil.randomBetween returns 10 or less.
            if(RandomUtil.randomBetween(0, 100) > 10) return;
            // Cases 0 to 3 step down, left, up and right. Each one turns the sprite even when the
            // step is then refused.
            switch(RandomUtil.randomBetween(0, 3))
            {
            case 0:
                if(GameCore.maps[0].isWalkable(tileX, tileY + 1))
                {
                    this.sprite.setAction(4, true);
                    // This bound keeps roaming within one tile of home: with homeTileY 10 and
                    // tileY 11, tileY + 1 = 12 reaches 12 and the step is refused. Roaming moves 1
                    // pixel per tick, so a tile takes 16 ticks.
                    if(tileY + 1 >= homeTileY + 2) return;
                     tileY++;
                    syncTargetToTile();
                     setSpeed(1, 1);
                     setState(1);
                }
                break;

            case 1:
                if(GameCore.maps[0].isWalkable(tileX - 1, tileY))
                {
                    this.sprite.setAction(5, true);
                    if(tileX - 1 <= homeTileX - 2) return;
                     tileX--;
                    syncTargetToTile();
                     setSpeed(1, 1);
                     setState(1);
                }
                break;

            case 2:
                if(GameCore.maps[0].isWalkable(tileX, tileY - 1))
                {
                    this.sprite.setAction(6, true);
                    if(tileY - 1 <= homeTileY - 2) return;
                     tileY--;
                    syncTargetToTile();
                     setSpeed(1, 1);
                     setState(1);
                }
                break;

            case 3:
                if(GameCore.maps[0].isWalkable(tileX + 1, tileY))
                {
                    this.sprite.setAction(7, true);
                    if(tileX + 1 >= homeTileX + 2) return;
                     tileX++;
                    syncTargetToTile();
                     setSpeed(1, 1);
                     setState(1);
                }
                break;
            }
        }
    }

    public void setSpeed(int speedX, int speedY)
    {
        this.speedX = (byte) speedX;
        this.speedY = (byte) speedY;
    }

    public void setState(int newState)
    {
        this.state = (byte) newState;
    }
	
	// 这个就是按照地图上的xy坐标修正人物的X,Y坐标的
    public void syncTargetToTile()
    {
		// tileX << 4 相当于*16
        targetX = tileX << 4;
        targetY = tileY << 4;
    }

    public void walkToTarget()
    {
        // Arrival returns to state 0 before any move. Otherwise one axis moves per tick, x before
        // y, and the min/max clamp stops each move exactly on the target.
        if(this.sprite.x == targetX && this.sprite.y == targetY)
        {
             setState(0);
            return;
        }
        if(getX() > getTargetX())
        {
            setPosition(Math.max(getX() - getSpeedX(), getTargetX()), getY());
            return;
        }
        if(getX() < getTargetX())
        {
            setPosition(Math.min(getX() + getSpeedX(), getTargetX()), getY());
            return;
        }
        if(getY() < getTargetY())
            setPosition(getX(), Math.min(getY() + getSpeedY(), getTargetY()));
        else
        if(getY() > getTargetY())
            setPosition(getX(), Math.max(getY() - getSpeedY(), getTargetY()));
    }

    public void walkAndWander()
    {
        // On arrival, wander may set a new target and state, and the moves below start toward it
        // in the same tick. If wander picks nothing, the sprite is already on target and no move
        // follows.
        if(this.sprite.x == targetX && this.sprite.y == targetY) wander();
        if(getX() > getTargetX())
        {
            setPosition(Math.max(getX() - getSpeedX(), getTargetX()), getY());
            return;
        }
        if(getX() < getTargetX())
        {
            setPosition(Math.min(getX() + getSpeedX(), getTargetX()), getY());
            return;
        }
        if(getY() < getTargetY())
            setPosition(getX(), Math.min(getY() + getSpeedY(), getTargetY()));
        else
        if(getY() > getTargetY())
            setPosition(getX(), Math.max(getY() - getSpeedY(), getTargetY()));
    }

    public void resetAfterTimeout()
    {
        timer++;
        // The timer counts tick calls. After 10000 the monster jumps home, active and idle.
        if(timer > 10000)
        {
             active = true;
            tileX = homeTileX;
            tileY = homeTileY;
            // Tiles and sprite pixels are set together so the logical and drawn positions agree at
            // home; targetX/targetY keep their old values until wander picks a new step.
            setPosition(homeTileX << 4, homeTileY << 4);
            setState(0);
        }
    }

    int getX()
    {
        return this.sprite.x;
    }

    int getY()
    {
        return this.sprite.y;
    }

    int getTargetX()
    {
        return targetX;
    }

    int getTargetY()
    {
        return targetY;
    }

    public int getSpeedX()
    {
        return speedX;
    }

    public int getSpeedY()
    {
        return speedY;
    }

    void setPosition(int x, int y)
    {
        this.sprite.x = x;
        this.sprite.y = y;
    }

    byte getRow()
    {
        //实际地块
        return (byte)(this.sprite.y >> 4);
    }
}
