/**
 * Box object. Once triggered it runs box.s, marks its entry in
 * {@link GameCore#crateState} and switches the sprite.
 */
public class Crate extends Actor {

	/** index into GameCore.crateState; non-zero once the box was used */
	byte slotIndex;
	/** value handed to the script runner before box.s runs */
	byte targetScreen;

	Crate(byte screen, byte cellX, byte cellY, byte slot) {
		kind = 5;
		slotIndex = slot;
		targetScreen = screen;
		tileX = cellX;
		tileY = cellY;
		sprite = ImageLoader.getAnim("box", "/box.png");
		// Cells are 16 px: x gets the cell's x centre and y its bottom edge, so cell (2, 3)
		// gives 40 and 64.
		sprite.x = (cellX << 4) + 8;
		sprite.y = (cellY << 4) + 16;
		// The frame is restored from crateState, so a box that was already used shows as used when
		// it is rebuilt.
		if (GameCore.crateState[slotIndex] == 0) {
			sprite.setAction(0);
		} else {
			sprite.setAction(1);
		}
	}

	/** push the block if it's movable; run box.s on success (ignored if already pushed) */
	void interact() {
		// A used box ignores further pushes, so box.s runs at most once per crateState entry.
		if (GameCore.crateState[slotIndex] != 0) {
			return;
		}
		if (canPush()) {
			// targetScreen must be set before start, because the runner reads it while box.s
			// runs.
			GameCore.scriptRunner.flag = targetScreen;
			GameCore.scriptRunner.start("/box.s");
			GameCore.crateState[slotIndex] = 1;
			sprite.setAction(1);
		}
	}

	/** checks the four neighbouring cells and the four diagonal cells */
	boolean canPush() {
		// The checks stop at the first hit. Coordinates are cast to byte, so x - 1 at column 0
		// passes -1.
		if (GameCore.isAt((byte) tileX, (byte) (tileY - 1), (byte) 2)) {
			return true;
		}
		if (GameCore.isAt((byte) tileX, (byte) (tileY + 1), (byte) 0)) {
			return true;
		}
		if (GameCore.isAt((byte) (tileX - 1), (byte) tileY, (byte) 6)) {
			return true;
		}
		if (GameCore.isAt((byte) (tileX + 1), (byte) tileY, (byte) 4)) {
			return true;
		}
		if (GameCore.isAtCell((byte) (tileX + 1), (byte) (tileY + 1))) {
			return true;
		}
		if (GameCore.isAtCell((byte) (tileX + 1), (byte) (tileY - 1))) {
			return true;
		}
		if (GameCore.isAtCell((byte) (tileX - 1), (byte) (tileY + 1))) {
			return true;
		}
		if (GameCore.isAtCell((byte) (tileX - 1), (byte) (tileY - 1))) {
			return true;
		}
		return false;
	}

}
