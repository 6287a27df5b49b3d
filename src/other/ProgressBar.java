/*
 * Draws segments black bars that shrink as progress grows. It hides the overlay content once
 * progress passes the width, or the height when direction is nonzero, by more than one.
 */
import javax.microedition.lcdui.Graphics;

public class ProgressBar extends GameScreen2
{
  protected int segments;
  protected int width;
  protected int height;
  protected int step;
  protected int elapsed;
  protected int progress;
  protected int direction;

  public void setSegments( int i ){
    this.segments = i;
  }

  public void configure( int i , int j , int k )
  {
    this.width = i;
    this.height = j;
    this.direction = k;
  }

  public void setIncrement( int i )
  {
    // update adds step each call, and progress is elapsed/1000, so setIncrement(0) advances 7
    // pixels per call.
    this.step = ( i + 7000 );
  }

  //累加进度，超过宽度（或高度）后隐藏
  public void update()
  {    
    elapsed += step;
    progress = elapsed / 1000;
    if ( direction == 0 )
    {
      if ( progress > width + 1 ){
        ContentOverlay.hideContent();
      }
    }
    else{
      if ( progress > height + 1 ){
        ContentOverlay.hideContent();
      }
    }
  }

  public void paint( Graphics graphics )
  {
    graphics.setClip( 0, 0, 240, 320 );
    graphics.setColor( 0 );
    for ( int i = 0; i < segments; i++ ){
      // Each bar starts at i*width and narrows by progress pixels; for example, width 20 and
      // progress 7 draw 13 pixels.
      graphics.fillRect( i * width, 0, width - progress, height );
    }
  }
}
