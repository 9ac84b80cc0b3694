/**
 * The scroll bar of a Container, painted by SliderPainter. percent is the scroll position, 0 at
 * the start of the content and 100 at its end.
 */
public final class ScrollBar extends Widget {
	public int percent;

	public ScrollBar() {
		this.layout = Graphics.painterFactory.createScrollBarPainter();
	}

	/**
	 * Content that fits in the view gives 0. Example: offset 50, view 100 and content 200 give 50.
	 */
	public final void setScroll(int offset, int view, int content) {
		percent = content > view ? offset * 100 / (content - view) : 0;
	}
}
