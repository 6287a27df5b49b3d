/**
 * A map chest at a tile position whose opened flag lives in Game.openedBoxes at its index, so a
 * new box for the same index starts in that state. The constructor places the box anim at tile*16
 * plus (8, 16), so tile (3, 2) gives (56, 48), and shows frame 1 if already opened. interact, when
 * the box is unopened and canOpen passes, stores stageId as pendingStage, loads the /box.s script,
 * marks the box opened and switches to frame 1, so it fires once. width and height hold the tile
 * coordinates.
 */
public class TreasureBox extends Sprite {

	byte index;
	byte stageId;

	TreasureBox(byte stageId, byte x, byte y, byte index) {
		this.layer = 5;
		this.index = index;
		this.stageId = stageId;
		this.width = x;
		this.height = y;
		this.drawable = ImageLoader.getAnim("box", "/box.png");
		this.drawable.x = (this.width << 4) + 8;
		this.drawable.y = (this.height << 4) + 16;
		if (Game.openedBoxes[this.index] == 0) {
			this.drawable.setFrame(0);
		} else {
			this.drawable.setFrame(1);
		}

	}

	void interact() {
		if (!( Game.openedBoxes[index] != 0)) {
			if (this.canOpen()) {
				Game.stageLoader.pendingStage = this.stageId;
				Game.stageLoader.loadScript("/box.s");
				Game.openedBoxes[this.index] = 1;
				drawable.setFrame(1);
			}
		}
	}

	/**
	 * True when the action key was pressed on one of the four orthogonal neighbours with the given
	 * facing, or on any diagonal neighbour.
	 */
	boolean canOpen() {
		if (Game.isAtPos((byte) this.width, (byte) (this.height - 1), (byte) 2)) {
			return true;
		} else if (Game.isAtPos((byte) this.width, (byte) (this.height + 1), (byte) 0)) {
			return true;
		} else if (Game.isAtPos((byte) (this.width - 1), (byte) this.height, (byte) 6)) {
			return true;
		} else if (Game.isAtPos((byte) (this.width + 1), (byte) this.height, (byte) 4)) {
			return true;
		} else if (Game.isAtPosXY((byte) (this.width + 1), (byte) (this.height + 1))) {
			return true;
		} else if (Game.isAtPosXY((byte) (this.width + 1), (byte) (this.height - 1))) {
			return true;
		} else if (Game.isAtPosXY((byte) (this.width - 1), (byte) (this.height + 1))) {
			return true;
		} else if (Game.isAtPosXY((byte) (this.width - 1), (byte) (this.height - 1))) {
			return true;
		} else {
			return false;
		}
	}
}
