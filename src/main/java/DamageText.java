/*
 * Shows one floating battle number over a hero or enemy. The constructor fixes the text, a frame
 * budget and a screen anchor taken from BattleManager's position arrays. Each draw call paints by
 * mode, spends one frame of the budget, and removes the popup from BattleManager.popups when the
 * budget runs out. Modes -1 and 0 show a plus value in blue or green, and mode 1 shows damage, a
 * miss or a critical hit.
 */
import javax.microedition.lcdui.Graphics;

public class DamageText
{
	byte target;
	int value;
	byte mode;
	/**
	 * Each popup keeps its own critical flag, so a newer popup does not change one still showing.
	 */
	boolean critical;
	int frames;
	int lifetime;
	byte index;
	byte delay;
	int posX;
	int posY;
	private char[] digits;
	private int digitCount;
	private int cursor = 0;
	private int[] digitValues;
	private boolean[] digitVisible;

	DamageText(byte target, int value, byte mode, byte delay, boolean critical)
	{
		this.target = target;
		this.value = value;
		this.mode = mode;
		this.critical = critical;
		this.frames = 0;
		this.digits = String.valueOf(this.value).toCharArray();
		this.digitCount = digits.length;
		// The budget grows with the length of the decimal text: 125 has 3 digits, giving 3*4+3+8 =
		// 23 draw calls, while a miss value of -1 counts its sign too and gives 19.
		this.lifetime = digitCount * 4 + 3 + 8;
		this.delay = delay;
		this.index = 0;
		this.digitValues = new int[digitCount];
		this.digitVisible = new boolean[digitCount];
		for (int i = 0; i < digitCount; i++) 
		{
			this.digitValues[i] = 0;
			this.digitVisible[i] = false;
		}
		this.digitVisible[0] = true;
		
		// Targets 0-2 sit 40 px above their HP bar. Targets 3 and up sit above unit target-3 by its
		// body height.
		if(this.target <3){
			
			this.posX=BattleManager.heroX[this.target];
			this.posY=BattleManager.heroY[this.target]-40;
		}else{
			
			this.posX=BattleManager.enemyX[this.target-3];
			this.posY=BattleManager.enemyY[this.target-3]-BattleManager.units[this.target-3].sprite.height;
		}
	}

	void setPosY(int i) {
		this.posY = i;
	}

	void draw(Graphics g) {
		switch (mode) {
		case -1:
			drawBonus(g, posX, posY);
			break;

		case 0:
			drawGain(g, posX, posY);
			break;

		case 1:
			if(value > -2)
			{
				if(value == -1)
				{
					GameCore.drawOutlinedText(g,"失误", posX + 23 ,posY, 24, 0, 0xff0000);
				}
				else if(critical)
				{
					// A critical hit draws the plain damage text on its first draw call and the
					// critical label on every later one, because frames only ever goes from 0 to
					// 1.
					if(frames > 0)
					{
						drawCritical(g, posX , posY );
					} else
					{
						frames++;
						drawDamage(g, posX , posY );
					}
				} else
				{
					drawDamage(g, posX , posY );
				}
			}
			break;
		}
		// The clip is reset and the budget spent even when nothing was drawn, so mode 1 values
		// below -1 still expire.
		g.setClip(0, 0, 320, 240);
		lifetime--;
		if (lifetime <= 0)
			BattleManager.popups.removeElement(this);
	}

	void drawDamage(Graphics g, int x, int y) {
		 GameCore.drawOutlinedText(g,"- "+ value, x, y, (Graphics.BOTTOM | Graphics.HCENTER), 0, 0xff0000);
	}

	void drawCritical(Graphics g, int x, int y) {
		GameCore.drawOutlinedText(g,"暴击  - "+ value, x, y, (Graphics.BOTTOM | Graphics.HCENTER), 16764462, 0xff0000);
	}

	void drawGain(Graphics g, int x, int y) {
		 GameCore.drawOutlinedText(g,"+ "+ value, x, y, (Graphics.BOTTOM | Graphics.HCENTER), 0, 0x00ff00);
	}

	void drawBonus(Graphics g, int x, int y) {
		 GameCore.drawOutlinedText(g,"+ "+ value, x, y, (Graphics.BOTTOM | Graphics.HCENTER), 0, 0x0000ff);
	}
}
