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
		x = cellX;
		y = cellY;
		sprite = ResourceLoader.loadSprite("box", "/box.png");
		// Cells are 16 px: type gets the cell's x centre and posY its bottom edge, so cell (2, 3)
		// gives 40 and 64.
		sprite.type = (cellX << 4) + 8;
		sprite.posY = (cellY << 4) + 16;
		// The frame is restored from crateState, so a box that was already used shows as used when
		// it is rebuilt.
		if (GameCore.crateState[slotIndex] == 0) {
			sprite.setTargetY(0);
		} else {
			sprite.setTargetY(1);
		}
	}

	/** push the block if it's movable; run box.s on success (ignored if already pushed) */
	void tryPush() {
		// A used box ignores further pushes, so box.s runs at most once per crateState entry.
		if (GameCore.crateState[slotIndex] != 0) {
			return;
		}
		if (canPush()) {
			// targetScreen must be set before runScript, because the runner reads it while box.s
			// runs.
			GameCore.scriptRunner.targetScreen = targetScreen;
			GameCore.scriptRunner.runScript("/box.s");
			GameCore.crateState[slotIndex] = 1;
			sprite.setTargetY(1);
		}
	}

	/** checks the four neighbouring cells and the four diagonal cells */
	boolean canPush() {
		// The checks stop at the first hit. Coordinates are cast to byte, so x - 1 at column 0
		// passes -1.
		if (GameCore.hasWall((byte) x, (byte) (y - 1), (byte) 2)) {
			return true;
		}
		if (GameCore.hasWall((byte) x, (byte) (y + 1), (byte) 0)) {
			return true;
		}
		if (GameCore.hasWall((byte) (x - 1), (byte) y, (byte) 6)) {
			return true;
		}
		if (GameCore.hasWall((byte) (x + 1), (byte) y, (byte) 4)) {
			return true;
		}
		if (GameCore.hasCornerWall((byte) (x + 1), (byte) (y + 1))) {
			return true;
		}
		if (GameCore.hasCornerWall((byte) (x + 1), (byte) (y - 1))) {
			return true;
		}
		if (GameCore.hasCornerWall((byte) (x - 1), (byte) (y + 1))) {
			return true;
		}
		if (GameCore.hasCornerWall((byte) (x - 1), (byte) (y - 1))) {
			return true;
		}
		return false;
	}

}
