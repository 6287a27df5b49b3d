public class SceneFactory {

	/**
	 * Scene types 1 to 10 give configured screens, and any other type returns null, so callers
	 * must check. Every type passes difficulty to setIncrement.
	 */
	public static GameScreen2 create(int sceneType, int difficulty) {

		if (sceneType == 1) {
			ProgressBar bar = new ProgressBar();
			bar.configure(16, 320, 0);
			bar.setIncrement(difficulty);
			bar.setSegments(16);
			return bar;
		}
		if (sceneType == 2) {
			LetterboxPainter painter = new LetterboxPainter();
			painter.configure(240, 16, 0);
			painter.setIncrement(difficulty);
			painter.setSegments(11);
			return painter;
		}
		// Types 3 to 10 come in pairs of MapScene: odd types use mode 0 and even types mode 1. The
		// third configure argument runs 1, 1, 0, 0, 2, 2, 3, 3.
		if (sceneType == 3) {
			MapScene scene = new MapScene();
			scene.configure(240, 320, 1);
			scene.setIncrement(difficulty);
			scene.setSegments(1);
			scene.setMode(0);
			return scene;
		}
		if (sceneType == 4) {
			MapScene scene = new MapScene();
			scene.configure(240, 330, 1);
			scene.setIncrement(difficulty);
			scene.setSegments(1);
			scene.setMode(1);
			return scene;
		}
		if (sceneType == 5) {
			MapScene scene = new MapScene();
			scene.configure(240, 320, 0);
			scene.setIncrement(difficulty);
			scene.setSegments(1);
			scene.setMode(0);
			return scene;
		}
		if (sceneType == 6) {
			MapScene scene = new MapScene();
			scene.configure(250, 320, 0);
			scene.setIncrement(difficulty);
			scene.setSegments(1);
			scene.setMode(1);
			return scene;
		}
		if (sceneType == 7) {
			MapScene scene = new MapScene();
			scene.configure(240, 320, 2);
			scene.setIncrement(difficulty);
			scene.setSegments(1);
			scene.setMode(0);
			return scene;
		}
		if (sceneType == 8) {
			MapScene scene = new MapScene();
			scene.configure(250, 320, 2);
			scene.setIncrement(difficulty);
			scene.setSegments(1);
			scene.setMode(1);
			return scene;
		}
		if (sceneType == 9) {
			MapScene scene = new MapScene();
			scene.configure(250, 320, 3);
			scene.setIncrement(difficulty);
			scene.setSegments(1);
			scene.setMode(0);
			return scene;
		}
		if (sceneType == 10) {
			MapScene scene = new MapScene();
			scene.configure(250, 320, 3);
			scene.setIncrement(difficulty);
			scene.setSegments(1);
			scene.setMode(1);
			return scene;
		}
		return null;
	}
}
