/*
 * Holds one Scene and forwards work to it: setScreen raises both static flags, update ticks only
 * while shown and ready are both true, and paint needs only shown. Each of the two static reset
 * calls resumes script 0 before clearing its flag.
 */
import javax.microedition.lcdui.Graphics;

public class SceneHolder {
  //持有当前场景，并转发更新与绘制
  private Scene screen;
  static boolean shown = false;
  static boolean ready = false;

  static public void hideScreen() {//隐藏当前屏幕（设置shown为false）
    GameCore.resumeScript(0, true);
    shown = false;
  }

  static public void resetReady() {
    GameCore.resumeScript(0, true);
    ready = false;
  }

  public void setScreen(Scene scene) {
    screen = scene;
    shown = true;//标记屏幕已显示
    ready = true;//标记屏幕已准备就绪
  }

  public void update() {
    if (!shown) {
      return;
    }
    if (!ready) {
      return;
    }
    screen.tick();
  }

  public void paint(Graphics g) {
    if (!shown) {
      return;
    }
    screen.draw(g);
  }

}
