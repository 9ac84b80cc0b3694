/**
 * Draws command-queue slots as frames. drawIndicator reads the key and screen position of entry
 * index from CommandQueue and picks one of three frame images by queue state. drawSlot always uses
 * frame 11 at a position the caller gives.
 */
public final class IndicatorPainter {

	private static int lastIndicator = -1;

	public static void drawIndicator(int index) {
		int indicatorIndex = 0;

		int key = CommandQueue.getKey(index);
		int slotPosition = CommandQueue.getSlotPosition(index);
		int slotY = CommandQueue.getSlotY(index);

		int frameImageId;
		// Current-and-paused wins over selected-and-unlocked, and any other state gets frame 11,
		// the same frame drawSlot uses.
		if (CommandQueue.isCurrent(index) && CommandQueue.isPaused()) {
			frameImageId = 10;
		} else if (CommandQueue.isSelected(index) && !CommandQueue.isLocked()) {
			frameImageId = 9;
		} else {
			frameImageId = 11;
		}

		Graphics.drawFrame(frameImageId, key,
				slotPosition, slotY, Graphics.TOP_CENTER, indicatorIndex);
	}

	public static void drawSlot(int index, int x, int y) {
		Graphics.drawFrame(11,
				CommandQueue.getKey(index), x, y, Graphics.TOP_CENTER, 0);
	}

}
