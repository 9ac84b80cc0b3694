/**
 * A screen pushed by Graphics.pushScreen: a PositionedItem whose origin holds the states it
 * continues to.
 */
public abstract class AbstractScreen extends PositionedItem {
	public AbstractScreen(int originX, int originY) {
		super(originX, originY);
	}
}
