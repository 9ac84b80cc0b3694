/**
 * An Action that stores a starting x and y in package-visible fields for subclasses.
 */
public abstract class PositionedItem extends Action {
	int originX;

	int originY;

	public PositionedItem(int startX, int startY) {
		originX = startX;
		originY = startY;
	}
}
