/**
 * A selectable list of strings with two modes. Outside scroll mode, topIndex follows the
 * selection, so the top row is the selected item. Scroll mode lays out visibleCount rows that
 * keys, taps, character search and drags move through. onKey toggles scroll mode on codes 4 or 0,
 * and setFocus(false) closes an open scroll and restores the selection saved when it opened.
 * setItems must run before any method that reads items, and visibleCount must be non-zero before
 * entering scroll mode because setScrollMode divides by it.
 */
public final class ItemList extends Widget {
	private String[] items;

	private int pageSize;

	private int visibleCount;

	/**
	 * Pixel offset added to the row origin in onTap; setItems sets it to 1.
	 */
	private int startIndex;
	
	private int selected;

	/**
	 * Index of the first visible row, kept by computeTopIndex and dragTo.
	 */
	private int topIndex;

	private boolean scrollMode;
	
	private int minIndex = 1;

	/**
	 * Selection at the last forward character search; a backward search restarts from it.
	 */
	private int savedIndex = selected;

	/**
	 * Selection when scroll mode was last toggled, restored if focus is lost while scrolling.
	 */
	private int savedSelected;

	private int rowHeight;

	/**
	 * Set by a tap and cleared by every key; while it is set, computeTopIndex keeps topIndex as it
	 * stands.
	 */
	private boolean userScrolled = false;

	public ItemList(){
		items = null;
		pageSize = 0;
		startIndex = 0;
		selected = 0;
		savedIndex = 0;
		savedSelected = 0;
		scrollMode = false;
		minIndex = 1;
		super.style = (byte) 20;
		layout = Graphics.painterFactory.createListPainter();
	}

	public final boolean onKey(int keyCode, char ch) {
		userScrolled = false;
		boolean consumed = false;
		// Keys 4 and 0 toggle scroll mode and save the selection for setFocus to restore.
		if(keyCode == 4 || keyCode == 0) {
			savedSelected = selected;
			setScrollMode(scrollMode == true ? false : true);
			consumed = true;
		} else {
			if (scrollMode) {
				switch (keyCode) {
				// Keys 7 and 8 move the selection up or down, only in scroll mode, and stop at the
				// ends without wrapping.
				case 7:
					if (selected > 0) {
						selected--;
						setFocused(true);
					}
					consumed = true;
					break;
				case 8:
					if (selected < items.length - 1) {
						selected++;
						setFocused(true);
					}
					consumed = true;
					break;
				}
			}
			if (consumed) {
				consumed = true;
			} else if (keyCode == 2) {
				selectByChar(ch, false);
				consumed = true;
			} else if (keyCode == 3) {
				selectByChar(ch, true);
				consumed = true;
			}
		}
		if (consumed) {
			// Only consumed keys recompute topIndex and reach the superclass handler.
			computeTopIndex();
			super.onKey(keyCode, ch);
		}
		return consumed;
	}

	public final boolean setFocus(boolean focus, int flags, int touchId) {
		Graphics.setInputInactive(!focus);		
		if (focus) {
			Graphics.setFlag(7, true);
		} else {
			if (scrollMode) {
				selected = savedSelected;
				setScrollMode(false);
				setFocused(true);
			}
		}
		return super.setFocus(focus, flags, touchId);
	}

	public final void onTap(int x, int y) {
		if (scrollMode) {		
			int hitRow = -1;
			// Rows are hit-tested top-down from the widget's screen Y plus padding and startIndex.
			// A tap outside every visible row leaves the selection unchanged but still sets
			// userScrolled.
			int rowTop = getScreenY() + padding + startIndex;
			for (int row = topIndex; row < topIndex + visibleCount; row++) {
				if (y >= rowTop && y < rowTop + rowHeight) {
					hitRow = row;
					break;
				}
				rowTop += rowHeight;
			}
			if (hitRow >= 0) {
				selected = hitRow;
			}
			userScrolled = true;
			setFocused(true);
		}
	}

	/**
	 * Moves the selection to the next item whose trimmed text starts with ch, ignoring case,
	 * searching indices from minIndex to the end. If nothing matches, the selection stays put.
	 * Every item must have non-blank text. For example, with items "*", "Apple", "Banana",
	 * "Avocado", minIndex 1, selection 1 and ch 'a', the result is 3, and repeating from 3 wraps
	 * to 1.
	 */
	private void selectByChar(char ch, boolean backward){
		// A backward call first returns to the selection saved by the last forward call and then
		// searches forward from there.
		if(backward){
			selected = savedIndex;
		}else{
			savedIndex = selected;
		}
		items[selected].trim().charAt(0);
		ch = Character.toUpperCase(ch);
		int index = selected;
		// The search starts after the selection, or at minIndex when the selection is the last
		// item or lies below minIndex.
		int next = selected >= minIndex && selected != items.length - 1
				? selected + 1
				: minIndex;
		int found = selected;
		// Search forward for the next item starting with the character, wrapping around to minIndex
		while (next != index) {
			if (ch == Character.toUpperCase(items[next].trim().charAt(0))){
				found = next;
				break;
			}
			if(next < items.length - 1){
				next++;
				continue;
			}
			// At the end of the list, the search wraps to minIndex only if it started inside that
			// range. Otherwise it stops, so a search from below minIndex covers minIndex to the
			// end once.
			if (index >= minIndex) {
				next = minIndex;
			}else{
				next = index;
			}
		}
		selected = found;
		setFocused(true);
	}

	public final int getSelected() {
		return selected;
	}

	/**
	 * Values outside 0 to length - 1 are ignored.
	 */
	public final void setSelected(int newSelected) {
		if (newSelected >= 0 && newSelected < items.length)
			selected = newSelected;
	}

	public final boolean isScrollMode() {
		return scrollMode;
	}

	/**
	 * A mode change changes the preferred height, so the height is asked of the layout painter
	 * again and the screen is relaid out if the list has a container. On entering scroll mode,
	 * rowHeight splits the inner height evenly: height 110, padding 5 and 5 rows give 20.
	 */
	private void setScrollMode(boolean mode) {
		if(scrollMode){
			setFocused(true);
		}
		scrollMode = mode;
		heightValue = layout.getPreferredHeight(this);
		if(container != null){
			Graphics.getScreen().relayout();
		}
		if(scrollMode){
			setFocused(true);
			rowHeight = (getHeight() - padding * 2) / visibleCount;
		}
	}

	public final String[] getItems() {
		return items;
	}

	/**
	 * The selection resets to 0, which setSelected skips for an empty array; pageSize becomes 10
	 * and startIndex 1.
	 */
	public final void setItems(String[] newItems, int width, int visibleCount) { 
		items = newItems;
		setSelected(0);
		pageSize = 10;
		startIndex = 1;
	}

	public final int getPageSize() {
		return pageSize;
	}

	public final int getVisibleCount() {
		return visibleCount;
	}

	public final void setVisibleCount(int newVisibleCount) {
		visibleCount = newVisibleCount;
	} 

	public final int getStartIndex() {
		return startIndex;
	}

	public final void setMinIndex(int index) {
		minIndex = index;
	}

	/**
	 * In scroll mode, centres the selection in the window and clamps at both ends. For 20 items
	 * and 5 visible, selection 10 gives 8, selection 1 gives 0 and selection 19 gives 15.
	 */
	public final int computeTopIndex() {
		if (scrollMode) {
			if (userScrolled)
				return topIndex;
			if (selected - (visibleCount >> 1) < 0) {
				topIndex = 0;
			} else if (selected - (visibleCount >> 1) < items.length - visibleCount) {
				topIndex = selected - (visibleCount >> 1);
			} else {
				topIndex = items.length - visibleCount >= 0 ? items.length
						- visibleCount : 0;
			}
		} else {
			topIndex = selected;
		}
		return topIndex;
	}

	/**
	 * When there are more items than rows in scroll mode, the press position is stored in
	 * extraWidth and extraHeight as the drag anchor; otherwise the container handles the press.
	 */
	public final void pressAt(int dx, int dy) {
		if (scrollMode && visibleCount < items.length) {
			extraWidth = dx;
			extraHeight = dy;
		} else {
			getContainer().pressAt(dx, dy);
		}
	}

	public final void dragTo(int x, int y) {
		// trailingPageSize is the largest topIndex that still fills the window.
		int trailingPageSize = items.length - visibleCount;
		boolean hasScrollableContent = scrollMode && trailingPageSize > 0;
		// While scrollable, drags outside the widget are ignored.
		if (!contains(x, y) && hasScrollableContent) 
			return;
		if (hasScrollableContent) {
			int delta = y - extraHeight;
			// Scrolls by whole rows and shifts the anchor by the same distance, clamped to 0
			// through trailingPageSize. Movement must exceed one rowHeight before anything
			// scrolls. With rowHeight 20 and anchor 100, dragging to 145 gives delta 45 and 2
			// rows, so topIndex drops by 2 and the anchor becomes 140.
			int rows = Math.abs(delta) / rowHeight;
			if (delta > rowHeight && topIndex > 0) {
				if (topIndex - rows >= 0) {
					topIndex -= rows;
					extraHeight += rows * rowHeight;
				} else {
					extraHeight += topIndex * rowHeight;
					topIndex = 0;
				}
			} else if (-delta > rowHeight && topIndex < trailingPageSize) {
				if (topIndex + rows <= trailingPageSize) {
				topIndex += rows;
				extraHeight -= rows * rowHeight;
				} else {
					extraHeight -= (trailingPageSize - topIndex) * rowHeight;
					topIndex = trailingPageSize;
				}
			}
		} else {
			getContainer().dragTo(x, y);
		}
	}
}
