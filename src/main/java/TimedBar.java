/*
 * Draws barCount black bars that shrink by one pixel per elapsed second. The scene hides once
 * seconds passes the limit plus one, using firstLimit in mode 0 and secondLimit in any other mode.
 */
import javax.microedition.lcdui.Graphics;

public class TimedBar extends Scene
{
	public void setBarCount(int n)
	{
		barCount = n;
	}

	public void configure(int width, int height, int mode)
	{
		firstLimit = width;
		secondLimit = height;
		this.mode = mode;
	}

	public void setTickStep(int n)
	{
		// Since seconds is elapsed/1000, an n of 0 advances seven seconds per tick.
		tickStep = n+7000;
	}

	public void tick()
	{
		elapsed += tickStep;
		seconds = (elapsed/1000);
		if (mode == 0)
		{
			if (seconds > (firstLimit+1))
			{
				SceneHolder.hideScreen();
			}
		}
		else
		{
			if (seconds > (secondLimit+1))
			{
				SceneHolder.hideScreen();
			}
		}
	}

	public void draw(Graphics g)
	{
		g.setClip(0,0,320,240);
		g.setColor(0);
		for (int i = 0; i < barCount; i++)
		{
			// Bar i starts at i*firstLimit. For example, with firstLimit 40, a bar is 30 pixels
			// wide after 10 seconds.
			g.fillRect(i*firstLimit,0,firstLimit-seconds,secondLimit);
		}
	}

	protected int barCount;
	protected int firstLimit;
	protected int secondLimit;
	protected int tickStep;
	protected int elapsed;
	protected int seconds;
	protected int mode;
}
