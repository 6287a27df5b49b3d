/*
 * Animates black bars that close over the screen or open from it, driven by the elapsed counter
 * inherited from TimedBar. setMode picks closing (wipeMode 0, counting up from zero) or opening
 * (wipeMode 1, counting down). tick moves elapsed by tickStep and calls SceneHolder once the
 * motion passes its end, and draw turns elapsed into bar offsets. mode picks side bars, top and
 * bottom bars, both at once, or bars from the top only.
 */
import javax.microedition.lcdui.Graphics;

public class ScreenWipe extends TimedBar {
    int wipeMode;
    /**
     * Gap in pixels between the mode 3 strips; it is static, so every instance shares it.
     */
    public static int barSpacing = 4;

    /**
     * In wipeMode 0 the wipe closes from zero. In wipeMode 1 it opens from the midpoint in
     * thousandths, e.g. a firstLimit of 320 starts at 160000. Mode 3 starts from its full
     * secondLimit.
     */
    public void setMode(int newMode) {
        this.wipeMode = newMode;
        if (this.wipeMode == 0) {
            this.elapsed = 0;
        } else if (this.wipeMode == 1) {
            if (this.mode == 0) {
                this.elapsed = this.firstLimit * 1000/2;
            } else if (this.mode == 1) {
                this.elapsed = this.secondLimit * 1000/2;
            } else if (this.mode == 2) {
                this.elapsed = this.secondLimit * 1000/2;
            } else if (this.mode == 3) {
                this.elapsed = this.secondLimit * 1000;
            }
        }
    }

    public void tick() {
        if (this.wipeMode == 0) { // 收缩动画
            this.elapsed += this.tickStep;
            this.seconds = this.elapsed / 1000;

            if (this.mode == 0) {  
                // Closing runs a little past the midpoint: with firstLimit 320, hideScreen fires
                // from elapsed 163000, when seconds exceeds 162, and again on every later tick.
                if (this.seconds > this.firstLimit/2 + 2) {
                    //调用黑色隐藏的处理函数
                    SceneHolder.hideScreen();
                }
            } else if (this.mode == 1) {
                if (this.seconds > this.secondLimit/2 + 2) {
                    //调用黑色隐藏的处理函数
                    SceneHolder.hideScreen();
                }
            } else if (this.mode == 2) {
                if (this.seconds > this.secondLimit/2+ 2) {
                    //调用黑色隐藏的处理函数
                    SceneHolder.hideScreen();
                }
            } else if (this.mode == 3 && this.seconds > this.secondLimit + 2) {
                SceneHolder.resetReady();
            }
        } else if (this.wipeMode == 1) { // 展开动画
            this.elapsed -= this.tickStep;
            this.seconds = this.elapsed / 1000;
            // Division truncates toward zero, so elapsed must reach -3000 before seconds drops
            // below -2, and hideScreen then fires on each later tick.
            if (this.seconds < -2) {
                //调用黑色隐藏的处理函数
                SceneHolder.hideScreen();
            }
        }
    }

    public void draw(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        if (this.mode == 0) {

            int pos = this.seconds;
            // Each side has a solid band pos pixels wide, then strips of 7 and 3 pixels after gaps
            // of 5 and 3. With pos 100 and firstLimit 320 the left fills 0-100, 105-112 and
            // 115-118, and the right mirrors this at 220-320, 208-215 and 202-205.
            g.fillRect(0, 0, pos, this.secondLimit);
            g.fillRect(pos + 5, 0, 7, this.secondLimit);
            g.fillRect(pos + 15, 0, 3, this.secondLimit);
            
            g.fillRect(this.firstLimit - pos - 12, 0, 7, this.secondLimit);
            g.fillRect(this.firstLimit - pos - 18, 0, 3, this.secondLimit);
            g.fillRect(this.firstLimit - pos , 0, pos, this.secondLimit);
        } else if (this.mode == 1) {
            int pos = this.seconds;
            g.fillRect(0, 0, this.firstLimit, pos);
            g.fillRect(0, pos + 5, this.firstLimit, 7);
            g.fillRect(0, pos + 15, this.firstLimit, 3);
            g.fillRect(0, this.secondLimit - pos - 12, this.firstLimit, 7);
            g.fillRect(0, this.secondLimit - pos - 18, this.firstLimit, 3);
            g.fillRect(0, this.secondLimit - pos , this.firstLimit, pos);
        }
		else if(this.mode == 2){
			// Mode 2 reads elapsed directly, and the side bars move 1.25 times as fast as the top
			// and bottom ones: elapsed 80000 gives x 100 and y 80.
			int x = this.elapsed / 800, y = this.elapsed / 1000;
            g.fillRect(0, 0, x, this.secondLimit);
            g.fillRect(x + 5, 0, 7, this.secondLimit);
            g.fillRect(x + 15, 0, 3, this.secondLimit);
			g.fillRect(this.firstLimit - x - 12, 0, 7, this.secondLimit);
            g.fillRect(this.firstLimit - x - 18, 0, 3, this.secondLimit);
            g.fillRect(this.firstLimit - x , 0, x, this.secondLimit);
            g.fillRect(0, 0, this.firstLimit, y);
            g.fillRect(0, y + 5, this.firstLimit, 7);
            g.fillRect(0, y + 15, this.firstLimit, 3);
			g.fillRect(0, this.secondLimit - y - 12, this.firstLimit, 7);
            g.fillRect(0, this.secondLimit - y - 18, this.firstLimit, 3);
            g.fillRect(0, this.secondLimit - y , this.firstLimit, y);
        }else if (this.mode == 3) { //竖向5条
			int pos = seconds;
            g.fillRect(0, 0, firstLimit, pos);
            // Strips of 10, 7, 5 and 3 pixels follow the solid band, each after a barSpacing gap;
            // with spacing 4 they start at pos+4, pos+18, pos+29 and pos+38.
            g.fillRect(0, pos + barSpacing, firstLimit, 10);
            g.fillRect(0, pos + barSpacing*2 + 10, firstLimit, 7);
            g.fillRect(0, pos + barSpacing*3 + 10+7, firstLimit, 5);
            g.fillRect(0, pos + barSpacing*4 + 10+7 + 5, firstLimit, 3);
        }
    }
}
