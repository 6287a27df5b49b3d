/**
 * Builds a new transition scene for a numbered scene type on each call, with nothing cached. Type
 * 1 yields a TimedBar of 16 bars, type 2 a LetterboxOverlay of 11 bars, and types 3 to 10
 * single-bar ScreenWipe objects. Each object gets three configure values, the difficulty as its
 * tick step and a bar count, and a ScreenWipe also gets its mode, before it is returned to the
 * caller. For the wipes the first two configure values are 320 or 330 and 240 or 250.
 */
public class SceneFactory {

	/**
	 * Scene types 1 to 10 give configured screens, and any other type returns null, so callers
	 * must check. Every type passes difficulty to setTickStep.
	 */
	public static Scene create(int sceneType, int difficulty) {

		if (sceneType == 1) {
			TimedBar bar = new TimedBar();
			bar.configure(16, 240, 0);
			bar.setTickStep(difficulty);
			bar.setBarCount(16);
			return bar;
		}
		if (sceneType == 2) {
			LetterboxOverlay painter = new LetterboxOverlay();
			painter.configure(320, 16, 0);
			painter.setTickStep(difficulty);
			painter.setBarCount(11);
			return painter;
		}
		// Types 3 to 10 come in pairs of ScreenWipe: odd types use mode 0 and even types mode 1. The
		// third configure argument runs 1, 1, 0, 0, 2, 2, 3, 3.
		if (sceneType == 3) {
			ScreenWipe scene = new ScreenWipe();
			scene.configure(320, 240, 1);
			scene.setTickStep(difficulty);
			scene.setBarCount(1);
			scene.setMode(0);
			return scene;
		}
		if (sceneType == 4) {
			ScreenWipe scene = new ScreenWipe();
			scene.configure(320, 250, 1);
			scene.setTickStep(difficulty);
			scene.setBarCount(1);
			scene.setMode(1);
			return scene;
		}
		if (sceneType == 5) {
			ScreenWipe scene = new ScreenWipe();
			scene.configure(320, 240, 0);
			scene.setTickStep(difficulty);
			scene.setBarCount(1);
			scene.setMode(0);
			return scene;
		}
		if (sceneType == 6) {
			ScreenWipe scene = new ScreenWipe();
			scene.configure(330, 240, 0);
			scene.setTickStep(difficulty);
			scene.setBarCount(1);
			scene.setMode(1);
			return scene;
		}
		if (sceneType == 7) {
			ScreenWipe scene = new ScreenWipe();
			scene.configure(320, 240, 2);
			scene.setTickStep(difficulty);
			scene.setBarCount(1);
			scene.setMode(0);
			return scene;
		}
		if (sceneType == 8) {
			ScreenWipe scene = new ScreenWipe();
			scene.configure(330, 240, 2);
			scene.setTickStep(difficulty);
			scene.setBarCount(1);
			scene.setMode(1);
			return scene;
		}
		if (sceneType == 9) {
			ScreenWipe scene = new ScreenWipe();
			scene.configure(330, 240, 3);
			scene.setTickStep(difficulty);
			scene.setBarCount(1);
			scene.setMode(0);
			return scene;
		}
		if (sceneType == 10) {
			ScreenWipe scene = new ScreenWipe();
			scene.configure(330, 240, 3);
			scene.setTickStep(difficulty);
			scene.setBarCount(1);
			scene.setMode(1);
			return scene;
		}
		return null;
	}
}
