import javax.microedition.lcdui.Graphics;

/**
 * Shows up to four buff icons above the sprite. buffIds[0..buffCount) lists active ids in order.
 * buffTimers runs parallel to buffIds by slot, while buffAnims and buffRising are indexed by the
 * buff id itself.
 */
public class BuffManager extends RoleLoader
{
   public BuffManager()
    {
        buffIds = new byte[4];
        buffPending = new boolean[4];
        buffTimers = new byte[4];
        buffCount = 0;
        buffAnims = new AnimPlayer[4];
        buffRising = new boolean[4];
    }

    void reset()
    {
        for(int i = 0; i < 4; i++)
        {
            // 10 marks an empty slot. Real ids must be 0..3 because they index the per-id arrays.
            buffIds[i] = 10;
            buffPending[i] = false;
            buffTimers[i] = 0;
            buffAnims[i] = ImageLoader.getAnim("buff", "/buff.png");
            // Action i of the "buff" animation is the icon for buff id i.
            buffAnims[i].setAction(i);
            buffRising[i] = false;
        }

        buffCount = 0;
    }

    boolean hasStatus(byte buff_id)
    {
        boolean has=false;
        for(byte i = 0; i < buffCount; i++)
            if(buffIds[i] == buff_id)
            {
                has=true;
                break;
            }

        return has;
    }

    void endTurn()
    {
        for(int i = 0; i < buffCount; i++)
        {
            // A buff added with duration n is removed on the n-th tick after it was added.
            buffTimers[i]--;
            if(buffTimers[i] == 0)
                removeBuff(buffIds[i--]);
        }

    }

    void draw(Graphics g)
    {
        sprite.paint(g);

        // New icons start 40 px above the sprite and rise 10 px per frame until they settle 60 px
        // above it. For example, they pass through y-50 and reach y-60, and rising clears on the
        // third frame.
        if(buffCount == 0)
            return;
        if(buffCount == 1)
        {
            buffAnims[buffIds[0]].x = sprite.x;
            if(buffRising[buffIds[0]])
            {
                if(buffAnims[buffIds[0]].y > sprite.y - 60)
                    buffAnims[buffIds[0]].y -= 10;
                else
                {
                    buffAnims[buffIds[0]].y = sprite.y - 60;
                    buffRising[buffIds[0]] = false;
                }
            } else
            {
                buffAnims[buffIds[0]].y = sprite.y - 60;
            }
            buffAnims[buffIds[0]].paint(g);
            buffAnims[buffIds[0]].nextFrame();
        } else
        {
            int i;
            // Icons are 16 px apart and centred on sprite.x. Two icons sit at x-8 and x+8; three
            // sit at x-16, x and x+16.
            if(buffCount % 2 == 0)
                i = sprite.x - buffCount * 16 / 2 + 8;
            else
                i = sprite.x - (buffCount - 1) * 16 / 2;
            for(int j = 0; j < buffCount; j++)
            {
                buffAnims[buffIds[j]].x = i + j * 16;
                if(buffRising[buffIds[j]])
                {
                    if(buffAnims[buffIds[j]].y > sprite.y - 60)
                            buffAnims[buffIds[j]].y -= 10;
                    else
                    {
                        buffAnims[buffIds[j]].y = sprite.y - 60;
                        buffRising[buffIds[j]] = false;
                    }
                } else
                {
                    buffAnims[buffIds[j]].y = sprite.y - 60;
                }
                buffAnims[buffIds[j]].paint(g);
                buffAnims[buffIds[j]].nextFrame();
            }

        }
    }

    void update()
    {
        for(int i = 0; i < buffCount; i++)
            buffAnims[buffIds[i]].nextFrame();

    }

    void queueBuff(byte buffid)
    {
        buffPending[buffid] = true;
    }

    /**
     * Does nothing unless queueBuff ran first for this id. An id that is already active only gets
     * its timer reset and its rise replayed.
     */
    void addBuff(byte buff_id, byte duration)
    {
        if(buffPending[buff_id])
        {
            boolean flag = false;
            for(int i = 0; i < buffCount; i++)
            {
                if(buffIds[i] != buff_id)
                    continue;
                flag = true;
                buffAnims[buffIds[i]].x = sprite.x;
                buffAnims[buffIds[i]].y = sprite.y - 40;
                buffTimers[i] = duration;
                buffRising[buffIds[i]] = true;
                break;
            }

            if(!flag)
            {
                buffIds[buffCount] = buff_id;
                buffTimers[buffCount] = duration;
                System.out.println((new StringBuffer()).append("buff_id = ").append(buff_id).toString());
                buffAnims[buffIds[buffCount]].x = sprite.x;
                buffAnims[buffIds[buffCount]].y = sprite.y - 40;
                buffRising[buffIds[buffCount]] = true;
                buffCount++;
            }
            buffPending[buff_id] = false;
        }
    }

    /**
     * Later slots shift left to keep the active ids contiguous. The last slot is then reset to the
     * empty marker.
     */
    void removeBuff(byte buffid)
    {
        for(int i = 0; i < 4; i++)
            if(buffIds[i] == buffid)
            {
                buffCount--;
                for(int j = i; j < 3; j++)
                {
                    buffIds[j] = buffIds[j + 1];
                    buffTimers[j] = buffTimers[j + 1];
                }

            }

        buffIds[3] = 10;
        buffTimers[3] = 10;
    }

    /**
     * Integer result truncated to short. For example, agility 100 and percent 20 give
     * 100*120*22/1000 = 264.
     */
    short atbSpeed(int percent)
    {
        stats.atbStep = (short)(stats.agility * (100 + percent) * 22 / 1000);
        return stats.atbStep;
    }

    /**
     * Enemy sheets are the anims "e<id>" over "/e<id>.png"; the body height is the sheet's height.
     * Type 0 is the only type BattleManager passes.
     */
    void loadSprite(byte type, byte id)
    {
        sprite = ImageLoader.getAnim("e" + id, "/e" + id + ".png");
        sprite.height = sprite.anim.sheet.getHeight();
    }

    void releaseSprite(byte type, byte id)
    {
        sprite = null;
        ImageLoader.releaseAnim("e" + id);
    }

    UnitRecord stats;
    /**
     * 0 active, -1 gone or empty, -2 flying off after defeat. startBattle counts recoverTimer down
     * for a positive status and makes the unit active again when it reaches 0.
     */
    byte status;
    byte recoverTimer;
    byte templateId;
    byte lastBuffId;
    byte buffIds[];
    boolean buffPending[];
    byte buffTimers[];
    byte buffCount;
    AnimPlayer buffAnims[];
    boolean buffRising[];
}
