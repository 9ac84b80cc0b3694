public final class Container extends Widget {

	/**
	 * The items contained by this container.
	 */
	private Widget[] items = null;
	private int[] growWeights = null;
	/**
	 * Fixed gap in pixels before item i. Slot itemCount holds the gap after the last item, so
	 * these arrays need one more slot than items. offsetsY holds the grow weight of the same gap.
	 */
	private int[] offsetsX = null;
	private int[] offsetsY = null;
	private byte[] alignments = null;
	/**
	 * Only the first itemCount entries of the arrays are used. The rest is spare capacity.
	 */
	private int itemCount = 0;

	/**
	 * The index of the selected item, or -1 for no item selected.
	 */
	private int selectedIndex = 0;

	/**
	 * When true, focus will cycle from the last item to the first item and from
	 * the first item to the last item when trying to navigate past the
	 * beginning or end of the list items.
	 */
	private boolean cycleWrap;

	/**
	 * The orientation. 1 for horizontal, 2 for vertical.
	 */
	private byte orientation;
	/**
	 * Shift of the content along the main axis only. The cross axis never scrolls.
	 */
	private int scrollOffset = 0;
	private int contentHeight = 0;
	private int contentWidth = 0;
	private int background;
	private boolean fixedSize;
	private ScrollBar scrollBar;

	public Container(byte orientation, boolean fixedSize, int background) {
		this();
		this.orientation = orientation;
		this.fixedSize = fixedSize;
		this.setBackground(background);
	}

	public Container() {
		this.width = 1;
		this.heightValue = 1;
		this.selectedIndex = -1;
		this.setVisible(false);
		this.orientation = 2;
		this.cycleWrap = false;
		this.fixedSize = false;
		this.style = 5;
		this.setBackground(0xFFFFFFFF);
		this.scrollBar = new ScrollBar();
		this.scrollBar.container = this;

		this.extraHeight = 0;
		this.extraWidth = 0;
		this.layout = Graphics.painterFactory.createContainerPainter();
	}

	// このアイテムリスト内の項目のいずれかが、スワイプによる、Scroll可能であるか否か
	public final boolean isScrollable() {
		boolean ret = false;
		for (int i = 0; i < itemCount; i++) {
			if (this.items[i].isScrollable()) {
				ret = true;
			}
		}
		return ret;
	}

	/** @see Widget */
	public final void paint() {
		int contentWidth = this.contentWidth;
		int contentHeight = this.contentHeight;
		int x = (orientation == 1) ? Graphics.alignX(this,
				contentWidth) : this.x + this.padding;
		int y = (orientation == 2) ? Graphics.alignY(this,
				contentHeight) : this.y + this.padding;
		int width = getInnerWidth();
		int height = getInnerHeight();
		// Translating by origin minus scroll offset lets items paint in content coordinates. The
		// closing translate must be the exact inverse of this one.
		int tx = (orientation == 1) ? scrollOffset : 0;
		int ty = (orientation == 2) ? scrollOffset : 0;

		// コンテナのOriginを変更する。
		Graphics.translate(x - tx, y - ty);

		// クリッピング矩形を設定する。
		Graphics.saveClip();
		// The clip starts at the scroll offset, so it covers the visible window in content
		// coordinates.
		Graphics.clipRect(tx, ty, width, height);

		// アイテムの描画（選択されたアイテムは最後）
		for (int i = 0; i < itemCount; i++) {
			// The selected item is skipped here and painted last, so it draws on top of its
			// neighbours.
			if (i != selectedIndex) {
				items[i].repaint();
			}
		}
		if (selectedIndex >= 0) {
			items[selectedIndex].repaint();
		}

		// クリッピング矩形を戻す。
		Graphics.restoreClip();

		// スクロールVIewの描画
		if (scrollBar != null && isContentOverflowing()) {
			// The scroll bar is painted after the clip is popped but inside the translation.
			// setScrollOffset moves it by the same offset, so it stays fixed on screen.
			scrollBar.repaint();
		}
		// コンテナのOriginを元に戻す。
		Graphics.translate(tx - x, ty - y);
	}

	/** @see Widget */
	public final boolean onKey(int keyCode, char keyChar) {
		// The order is: super first, then the selected child, then list navigation, which runs
		// only if neither handled the key.
		boolean handled = false;
		// super() event first.
		if (super.onKey(keyCode, keyChar)) {
			return true;
		}
		if (selectedIndex >= 0) {
			handled = items[selectedIndex].onKey(keyCode, keyChar);
		}
		if (!handled) {
			int direction = 0;
			switch (keyCode) {
			// Key 5 falls through after unfocusing the current item and shares the direction test
			// below. Key 6 does the same further down.
			case 5:
				if (selectedIndex >= 0 && items[selectedIndex] != null) {
					items[selectedIndex].setFocus(false, 0, 0);
				}
			case 7:
			case 10:
				if (orientation == 1 && keyCode != 7
						|| orientation == 2 && keyCode != 10) {
					direction = -1;
				}
				break;

			case 6:
				if (selectedIndex >= 0 && items[selectedIndex] != null) {
					items[selectedIndex].setFocus(false, 0, 0);
				}
			case 8:
			case 9:
				if (orientation == 1 && keyCode != 8
						|| orientation == 2 && keyCode != 9) {
					direction = 1;
					if (selectedIndex < 0) {
						selectedIndex = -1;
					}
				}
				break;
			}
			// Focus moves only to active items. With no selection, index stays -1 unless cycle
			// wrap finds one.
			if (direction != 0) {
				// KEY NAVIGATION
				int index = -1;
				if (selectedIndex >= 0) {
					for (int i = selectedIndex + direction; i >= 0 && i < itemCount; i += direction) {
						if (items[i].isActive()) {
							index = i;
							break;
						}
					}
				}

				// SCROLL IF NECESSARY
				boolean scrolled = false;
				// A press that still needs scrolling scrolls by one step and returns before focus
				// moves. Focus moves on a later press, once the target is close enough to the
				// viewport.
				if (orientation == 2) {
					if (scrollVerticallyIfNeeded(index, direction)) {
						scrolled = true;
					}
				} else {
					// Horizontal
					if (scrollHorizontallyIfNeeded(index, direction)) {
						scrolled = true;
					}
				}
				if (scrolled) {
					return true;
				}

				// CYCLE AROUND IF NEEDED
				if (cycleWrap && index < 0) {
					for (int i = direction == 1 ? 0 : itemCount - 1; i >= 0
							&& i < itemCount; i += direction) {
						if (items[i].isActive()) {
							index = i;
							break;
						}
					}
					// The key code is rewritten to 5 or 6 so the switch below treats the wrap as a
					// jump to the far end.
					keyCode = direction == 1 ? 6 : 5;
				}

				// SET NEW SELECTED INDEX IF ANY
				if (index >= 0) {
					if (selectedIndex >= 0) {
						items[selectedIndex].setFocus(false, 0, 0);
					}

					// Hacky stuff...
					int tx = 0;
					int ty = 0;
					// Cases 5 and 6 scroll to the end or the start and flip direction. Case 5
					// falls through with keyCode still 5, so only the tx and ty lines of case 6
					// run for it.
					switch (keyCode) {
					case 5:
						setScrollOffset((contentHeight > heightValue) ? contentHeight
								- heightValue : 0);
						direction = +1;
					case 6:
						if (keyCode == 6) {
							setScrollOffset(0);
							direction = -1;
						}
						// The focus point lies a whole content size beyond the new item. For
						// example, with item y 40, contentHeight 300 and direction -1, ty is -260.
						tx = items[index].x + direction * contentWidth;
						ty = items[index].y + direction * contentHeight;
						break;
					default:
						// This is reached only with selectedIndex >= 0: without a selection, index
						// is found only through wrap, which sets keyCode to 5 or 6.
						tx = items[selectedIndex].getCenterX();
						ty = items[selectedIndex].getCenterY();
					}

					scrolled = false;
					items[index].setFocus(true, tx, ty);
					selectedIndex = index;
					scrolled = true;
					if (scrolled) {
						// direction may have been flipped by the switch above. Top or left
						// alignment applies when moving back, bottom or right alignment when
						// moving forward.
						if (orientation == 2) {
							int height = getInnerHeight();
							if (direction == -1
									&& items[selectedIndex].y < scrollOffset) {
								// At top of screen.
								int top = items[selectedIndex].y;
								// Align the top only when the item fits in the viewport.
								if (items[selectedIndex].getBottom() <= top
										+ height
										|| items[selectedIndex].getHeight() < height) {
									setScrollOffset(top);
								}
							} else if (direction == 1
									&& items[selectedIndex].getBottom() > scrollOffset
											+ height) {
								int bottom = items[selectedIndex].getBottom() - height;
								if (items[selectedIndex].y >= bottom
										|| items[selectedIndex].getHeight() < height) {
									setScrollOffset(bottom);
								}
							}
						} else {
							int width = getInnerWidth();
							int x = items[selectedIndex].x;
							if (direction == -1 && x < scrollOffset) {
								// At left of screen.
								int left = items[selectedIndex].x;
								if (x + items[selectedIndex].getWidth() <= left
										+ width
										|| x + items[selectedIndex].getWidth() < width) {
									this.setScrollOffset(left);
								}
							} else if (direction == 1
									&& x + items[selectedIndex].getWidth() > scrollOffset
											+ width) {
								int right = x
										+ items[selectedIndex].getWidth()
										- width;
								if (items[selectedIndex].x >= right
										|| x + items[selectedIndex].getWidth() < width) {
									setScrollOffset(right);
								}
							}
						}
						handled = true;
					}
				}
			}
		}
		return handled;
	}

	/** @see Widget */
	public final void updateLayout() {
		// Keep selection within range.
		if (selectedIndex >= itemCount) {
			// With no items this sets the selection to -1.
			selectedIndex = itemCount - 1;
		}

		// Take the size from the layout.
		width = layout.getPreferredWidth(this);
		heightValue = layout.getPreferredHeight(this);
		if (orientation == 2) {
			scrollBar.setOffset(0, heightValue);
		} else if (orientation == 1) {
			scrollBar.setOffset(width, 0);
		}
		scrollBar.updateLayout();

		// 子供のレイアウトアウトハントし、SubMenuabilityを設定する。
		boolean isSubMenuable = false;
		// Children are laid out before arranging, because arrangeItems reads their sizes.
		for (int i = 0; i < itemCount; i++) {
			Widget child = items[i];
			// 子供のレイアウトを実施する。
			child.updateLayout();

			// すべて非表示なら、この項目も非表示
			isSubMenuable |= child.isActive();
		}
		// The list is hidden when no child is active. It is shown again below if the content
		// overflows.
		this.setVisible(isSubMenuable);

		// 子供の位置や幅を決める。
		arrangeItems(false);

		// コンテンツのサイズを取得する。
		updateContentSize();

		// If content is larger than ItemList, need to scale.
		boolean scaled = fitToContent();

		// Need to refresh positions and size.
		if (scaled) {
			// fitToContent may change the list or item sizes, so cross-axis alignment and extents
			// are recomputed before the stretch pass.
			updateContentSize();
		}

		// Arrange with stretch, if needed.
		arrangeItems(true);

		// CHECK IF HEIGHT AND SCROLLABLE OFFSET ARE STILL VALID
		if (selectedIndex > 0) {
			// Index 0 and no selection both reset to the start instead of scrolling.
			scrollToSelected();
		} else {
			// Reset top.
			setScrollOffset(0);
		}

		// Check if need to set height or width.
		if (!fixedSize || dirty) {
			int scrollHeight = 0, scrollWidth = 0;
			// スクロールバーを右端または下端に置く。
			if (orientation == 2) {
				// The scroll bar sits at the right edge for vertical lists and at the bottom edge
				// for horizontal ones, inside the margins.
				scrollWidth = width - scrollBar.getWidth() - (padding << 1);
				scrollBar.setX(scrollWidth);
			} else if (orientation == 1) {
				scrollHeight = heightValue - scrollBar.getHeight() - (padding << 1);
				scrollBar.setY(scrollHeight);
			}
			if (isContentOverflowing()) {
				setVisible(true);
			}
		}

		// Marks this list dirty after every layout.
		markDirty(true);
	}

	/**
	 * Clamps the item sizes or grows this list when the content does not fit.
	 * 
	 * @return true if a size was changed
	 */
	private boolean fitToContent() {
		// When dirty, items are shrunk to fit. Otherwise the list grows to the content. Only one
		// axis changes per call, because the height check runs only if the width branch did not
		// return.
		if (contentWidth > getInnerWidth()) {
			if (dirty) {
				return clampItemSizes(true);
			}
			if (orientation != 1 || fixedSize) {
				int offset = padding << 1;
				if (orientation == 2 && !fixedSize
						&& scrollBar != null && contentHeight > heightValue) {
					offset += scrollBar.getWidth();
				}
				// Example: contentWidth 100 and padding 4 give width 108, plus the scroll bar width
				// when a vertical list also overflows vertically.
				super.width = contentWidth + offset;
				return true;
			}
		}
		if (contentHeight > getInnerHeight()) {
			if (dirty) {
				return clampItemSizes(false);
			}
			if (orientation != 2 || fixedSize) {
				int offset = padding << 1;
				if (orientation == 1 && !fixedSize
						&& scrollBar != null && contentWidth > width) {
					offset += scrollBar.getHeight();
				}
				heightValue = contentHeight + offset;
				return true;
			}
		}
		return false;
	}

	/** @see Widget */
	public final boolean setFocus(boolean focused, int px, int py) {
		boolean ret = false;
		if (!focused) {
			if (selectedIndex >= 0 && selectedIndex < itemCount) {
				ret = items[selectedIndex].setFocus(false, 0, 0);
			}
			selectedIndex = -1;
		} else {
			// Picks the active item, other than the current selection, whose centre is nearest to
			// the point (px, py). The centres are taken in screen coordinates, including the
			// scroll shift.
			long bestDist = Long.MAX_VALUE;
			int bestIndex = -1;
			int tx = orientation == 1 ? scrollOffset : 0;
			int ty = orientation == 2 ? scrollOffset : 0;
			for (int i = 0; i < itemCount; i++) {
				if (i != selectedIndex && items[i].isActive()) {
					// 今のItemと他のItem、それぞれのCenterに位置する二点間の距離を求める。
					long dist = Graphics.distance(this.x + items[i].x
							+ (items[i].width >> 1) - tx, this.y + items[i].y
							+ (items[i].heightValue >> 1) - ty, px, py);
					// 距離が短いなら、記憶していく。
					if (dist < bestDist) {
						bestDist = dist;
						bestIndex = i;
					}
				}
			}
			// If no item takes focus, a point at or past this list's centre on both axes scrolls
			// to the end. Any other point scrolls to the start.
			if (bestIndex >= 0 && items[bestIndex].setFocus(focused, px, py)) {
				selectedIndex = bestIndex;
				this.scrollToSelected();
			} else if (px >= this.getCenterX() && py >= this.getCenterY()) {
				if (orientation == 2) {
					int height = getInnerHeight();
					setScrollOffset(contentHeight > height ? contentHeight - height : 0);
				} else if (orientation == 1) {
					int width = getInnerWidth();
					setScrollOffset(contentWidth > width ? contentWidth - width : 0);
				}
			} else {
				setScrollOffset(0);
			}
			// Gaining focus always reports true, even when no child took focus.
			ret = true;
		}
		this.focused = focused;
		return ret;
	}

	public final boolean selectItem(Widget item, int px, int py) {

		if (items == null) {
			return false;
		}

		int newIndex = -1;
		// The scan does not stop at a match, so the last equal item wins.
		for (int i = 0; i < itemCount; i++) {
			if (items[i] != null) {
				if (items[i].equals(item)) {
					newIndex = i;
				}
			} else {
				String str = "item: " + i + " is null";
			}
		}
		if (newIndex >= 0) {
			// selectしたItemが現状のFocusと異なるなら、
			// 前選択されていたItemからフォーカスを外し、
			// 新しく渡されたItemにFocusをあてる。（このItemは、必ず Activeであるべきだ。）
			if (newIndex != selectedIndex) {
				if (selectedIndex >= 0) {
					items[selectedIndex].setFocus(false, 0, 0);
				}
				selectedIndex = newIndex;
				items[selectedIndex].setFocus(true, 0, 0);
				scrollToSelected();
			} else {
				// Focusは変わらず新選択もしないが、タップをonTapで通知する。
				items[selectedIndex].onTap(px, py);
			}
		} else {
			// Item未選択。
			selectedIndex = -1;
		}
		// Returns true only when the item is in the list.
		if (newIndex >= 0) {
			return true;
		}
		return false;
	}

	/** @see Widget */
	public final int getCenterX() {
		if (selectedIndex >= 0) {
			// The child centre is in content coordinates. Only the main-axis scroll is removed.
			int tx = orientation == 1 ? scrollOffset : 0;
			return (this.x + items[selectedIndex].getCenterX()) - tx;
		}
		return super.getCenterX();
	}

	/** @see Widget */
	public final int getCenterY() {
		if (selectedIndex >= 0) {
			int ty = orientation == 2 ? scrollOffset : 0;
			return (this.y + items[selectedIndex].getCenterY()) - ty;
		}
		return super.getCenterY();
	}

	/** @see Widget */
	public final int toContentX(int x) {
		return getScreenX() + x - ((orientation == 1) ? scrollOffset
				: 0);
	}

	/** @see Widget */
	public final int toContentY(int y) {
		return getScreenY() + y - ((orientation == 2) ? scrollOffset
				: 0);
	}

	public final void addItem(Widget item, int grow, byte align) {
		// Ensure capacity.
		if (items == null) {
			// Capacity starts at 5 and grows in steps of 5.
			items = new Widget[5];
			growWeights = new int[5];
			alignments = new byte[5];
		} else if (items.length <= itemCount) {
			Widget[] grownItems = new Widget[items.length + 5];
			int[] grownGrowWeights = new int[items.length + 5];
			byte[] grownAlignments = new byte[items.length + 5];

			System.arraycopy(items, 0, grownItems, 0, items.length);
			System.arraycopy(growWeights, 0, grownGrowWeights, 0,
					growWeights.length);
			System.arraycopy(alignments, 0, grownAlignments, 0,
					alignments.length);
			items = grownItems;
			growWeights = grownGrowWeights;
			alignments = grownAlignments;
		}
		// Called with zeros only to make sure offset slot itemCount exists before the item is
		// added.
		adjustOffsets(0, 0);

		// Add in item.
		alignments[itemCount] = align;
		growWeights[itemCount] = grow;
		item.container = this;
		items[itemCount++] = item;
	}

	/**
	 * Increments the accumulated offsets of grow algorithm area.
	 */
	public final void adjustOffsets(int offsetX, int offsetY) {
		// Ensure capacity.
		if (offsetsX == null) {
			// clearItems nulls offsetsX, so both offset arrays are rebuilt here on the next add or
			// layout.
			offsetsX = new int[5];
			offsetsY = new int[5];
		} else if (offsetsX.length <= itemCount + 1) {
			int[] grownXOffsets = new int[items.length + 5];
			int[] grownOffsetsY = new int[items.length + 5];
			System.arraycopy(offsetsX, 0, grownXOffsets, 0, offsetsX.length);
			System.arraycopy(offsetsY, 0, grownOffsetsY, 0, offsetsY.length);
			offsetsX = grownXOffsets;
			offsetsY = grownOffsetsY;
		}
		// Adds to the gap after the current last item, which becomes the gap before the next item
		// added.
		offsetsX[itemCount] += offsetX;
		offsetsY[itemCount] += offsetY;
	}

	public final void clearItems(boolean hard) {
		for (int i = 0; i < itemCount; i++) {
			Widget item = items[i];
			Graphics.release(item);
		}
		// With items and offsetsX null, the next addItem rebuilds all five arrays from scratch (a
		// layout before it rebuilds the two offset arrays).
		items = null;
		offsetsX = null;
		itemCount = 0;
		selectedIndex = -1;
		setScrollOffset(0);
		contentHeight = 0;
		contentWidth = 0;
		this.setVisible(false);
		Graphics.invalidate(true);
	}

	/**
	 * Arranges all the items by possibly stretching and aligning them along all
	 * axes, depending on the alignment and grow weight of each item.
	 * 
	 * @param stretch
	 *            true to allow growing items to stretch along the main axis
	 */
	private void arrangeItems(boolean stretch) {
		int available = 0;
		int totalGrowWeight = 0;
		// A list with no items yet, or just cleared, gets its gap arrays here.
		if (offsetsX == null) {
			adjustOffsets(0, 0);
		}

		// Collect some information necessary to allow items to grow
		// along the main axis.
		if (stretch) {
			// Free space is the inner main-axis size minus item sizes and positive fixed gaps,
			// clamped to 0.
			int availableExcludingGrowAreas = 0;
			if (orientation == 1) {
				// Total width allowed.
				availableExcludingGrowAreas = getInnerWidth();
			} else if (orientation == 2) {
				// Total height allowed.
				availableExcludingGrowAreas = getInnerHeight();
			}

			// Subtract out the sizes of the items with static sizes (ie. those
			// whose grow weight is zero) from the available space
			for (int i = 0; i < itemCount; i++) {
				if (orientation == 1) {
					// Width of items along this axis.
					availableExcludingGrowAreas -= items[i].getWidth();
				} else if (orientation == 2) {
					// Height of items along this axis.
					availableExcludingGrowAreas -= items[i].getHeight();
				}
				// Append offsets.
				if (offsetsX[i] > 0) {
					availableExcludingGrowAreas -= offsetsX[i];
				}
			}
			if (availableExcludingGrowAreas < 0) {
				availableExcludingGrowAreas = 0;
			}
			available = availableExcludingGrowAreas;

			// Total up the grow weights of all of the items
			// and add in the size of each grow area.
			int totalUsed = 0;
			for (int i = 0; i < itemCount; i++) {
				totalUsed += offsetsY[i] + growWeights[i];
			}
			totalUsed += offsetsY[itemCount];
			// A total of at least 1 avoids division by zero below.
			if (totalUsed == 0) {
				totalUsed = 1;
			}
			totalGrowWeight = totalUsed;
			// If there's nothing to grow, then don't bother.
			if (available <= 0) {
				// With no free space, the method returns before positions are set, leaving those
				// from the non-stretch pass.
				return;
			}
		}

		// Layout and possibly stretch the items.
		if (orientation == 2) {
			contentHeight = 0;
		} else if (orientation == 1) {
			contentWidth = 0;
		}
		int pos = 0;
		for (int i = 0; i < itemCount; i++) {
			Widget item = items[i];
			int offset = offsetsX[i];

			// Stretch.
			if (stretch) {
				// Free space is split by weight with integer division. Example: 60 px shared by an
				// item weight of 1 and a gap weight of 2 gives 20 and 40, and any remainder is
				// left unused.
				int offseth = (offsetsY[i] * available) / totalGrowWeight;
				int weight = (growWeights[i] * available) / totalGrowWeight;
				if (weight > 0) {
					int w = item.getWidth();
					int h = item.getHeight();
					if (orientation == 1) {
						w += weight;
					} else if (orientation == 2) {
						h += weight;
					}
					item.layoutAt(w, h);
				}
				offset += offseth;
			}

			// Align along operative axis.
			switch (orientation) {
			case 2:
				int x = item.x;
				if (item.enabled) {
					item.setPosition(x, pos + offset);
				} else {
					// A disabled item is placed to end at pos, so it takes no space along the
					// axis.
					item.setPosition(x, pos - item.heightValue);
				}
				pos = item.getBottom();
				break;
			case 1:
				int y = item.y;
				if (item.enabled) {
					item.setPosition(pos + offset, y);
				} else {
					item.setPosition(pos - item.width, y);
				}
				pos = item.x + item.getWidth();
				break;
			}
		}
		if (orientation == 2) {
			// Content size includes the trailing gap in slot itemCount.
			contentHeight = pos + offsetsX[itemCount];
		} else if (orientation == 1) {
			contentWidth = pos + offsetsX[itemCount];
		}
	}

	/**
	 * Aligns the items along the cross axis and sets the content size along
	 * that axis to the greatest item extent.
	 */
	private void updateContentSize() {
		int width = getInnerWidth();
		int height = getInnerHeight();

		int size = 0;

		for (int i = 0; i < itemCount; i++) {
			Widget item = items[i];

			switch (orientation) {
			case 2: {
				int x = 0;
				switch (alignments[i]) {
				case 2: // right
					x = width - item.width;
					break;
				case 16: // center
					// Example: inner width 100 and a centred item 40 wide give x 30 and an extent
					// of 70. Any other alignment value means left, at x 0.
					x = (width - item.width) >> 1;
					break;
				}
				item.setPosition(x, item.y);
				int s = item.getWidth();
				x = x > 0 ? x : 0;
				s += x;
				// Negative offsets are counted as 0, so the content extent is never less than the
				// item size.
				size = size > s ? size : s;
			}
			break;

			case 1: {
				int y = 0;
				switch (alignments[i]) {
				case 8: // bottom
					y = height - item.heightValue;
					break;
				case 16: // middle
					y = (height - item.heightValue) >> 1;
					break;
				}
				item.setPosition(item.x, y);
				int s = item.getHeight();
				y = item.y > 0 ? item.y : 0;
				s += y;
				size = size > s ? size : s;
			}
			break;
			}
		}

		if (orientation == 2) {
			contentWidth = size;
		} else if (orientation == 1) {
			contentHeight = size;
		}
	}

	/**
	 * Clamps the sizes of the items to the maximum main axis size of the list.
	 * 
	 * @param horizontal
	 *            true if the clipped axis is X
	 * @return true if an item's size was clipped
	 */

	private boolean clampItemSizes(boolean horizontal) {
		int width = getInnerWidth();
		int height = getInnerHeight();
		boolean scaled = false;

		for (int i = 0; i < itemCount; i++) {
			Widget item = items[i];

			int iw = item.getOffsetX();
			int ih = item.getOffsetY();
			boolean setOffset = false;

			// Only the requested axis is capped to the inner size.
			if (horizontal && iw > width) {
				iw = width;
				setOffset = true;
			} else if (!horizontal && ih > height) {
				ih = height;
				setOffset = true;
			}

			if (setOffset) {
				item.setOffset(iw, ih);
				item.updateLayout();
				scaled = true;
			}
		}

		// Positions are redone after a resize, without stretch.
		if (scaled) {
			arrangeItems(false);
		}

		return scaled;
	}

	/**
	 * Scrolls the content so that the current focused item visible.
	 */
	private void scrollToSelected() {
		// Requires selectedIndex to be in range when content overflows.
		if (!isContentOverflowing()) {
			setScrollOffset(0);
			return;
		}

		// CHECK SCROLL
		if (orientation == 2) {
			// If the maximum height of the content exceeds the height
			// allowed by the ItemList, then it must scroll vertically
			// to show the selected item.
			int height = getInnerHeight();
			int top = items[selectedIndex].y;
			int bottom = items[selectedIndex].getBottom();
			if (top < scrollOffset) {
				// Above the screen.
				setScrollOffset(0);
				if (bottom > scrollOffset + height) {
					setScrollOffset(bottom - height);
					// For an item taller than the viewport, the top wins over the bottom.
					if (top < scrollOffset) {
						setScrollOffset(top);
					}
				}
			} else if (bottom > scrollOffset + height) {
				// Below the screen.
				setScrollOffset(bottom - height);
				if (top < scrollOffset) {
					setScrollOffset(top);
				}
			} else if (contentHeight < scrollOffset + height) {
				// Content may have shrunk below the window's end, so the offset is pulled back to
				// align the end.
				setScrollOffset(contentHeight - height);
			}
		} else {
			// If the maximum width of the content exceeds the width
			// allowed by the ItemList, then it must scroll horizontally
			// to show the selected item.
			int width = getInnerWidth();
			int x = items[selectedIndex].x;
			int right = x + items[selectedIndex].getWidth();

			if (x < scrollOffset) {
				// Left of screen.
				setScrollOffset(0);
				if (right > scrollOffset + width) {
					setScrollOffset(right - width);
					if (x < scrollOffset) {
						setScrollOffset(x);
					}
				}
			} else if (right > scrollOffset + width) {
				// Right of screen.
				setScrollOffset(right - width);
				if (x < scrollOffset) {
					setScrollOffset(x);
				}
			} else if (contentWidth < scrollOffset + width) {
				setScrollOffset(contentWidth - width);
			}
		}
	}

	/**
	 * Scrolls a vertical list by one step when the next item in the given
	 * direction is not yet far enough into view.
	 * 
	 * @return true if the list scrolled
	 */
	private boolean scrollVerticallyIfNeeded(int index, int direction) {
		int height = getInnerHeight();
		if (contentHeight > height) {
			// The threshold is 5 px, or half the item size if that is smaller and positive. For
			// example, an item 8 px high gives 4.
			int threshold = 5;
			if (index >= 0 && items[index].heightValue > 0
					&& 5 > items[index].heightValue >> 1) {
				threshold = items[index].heightValue >> 1;
			}
			boolean needed = false;
			// With no target item, the list scrolls while there is more content in the given
			// direction.
			if (index >= 0) {
				if (direction == 1) {
					needed = items[index].y >= scrollOffset + height - threshold;
				} else if (direction == -1) {
					needed = items[index].getBottom() <= scrollOffset + threshold;
				}
			} else if (direction == 1) {
				needed = contentHeight > scrollOffset + height;
			} else if (direction == -1) {
				needed = scrollOffset > 0;
			}
			if (needed) {
				// Each step is 20 px, clamped by scrollBy.
				scrollBy(direction * 20);
				return true;
			}
		}
		return false;
	}

	/**
	 * Scrolls a horizontal list by one step when the next item in the given
	 * direction is not yet far enough into view.
	 * 
	 * @return true if the list scrolled
	 */
	private boolean scrollHorizontallyIfNeeded(int index, int direction) {
		int width = getInnerWidth();
		if (contentWidth > width) {
			int threshold = 5;
			if (index >= 0 && items[index].width > 1
					&& 5 > items[index].width >> 1) {
				threshold = items[index].width >> 1;
			}
			boolean needed = false;
			if (index >= 0) {
				int x = items[index].x;
				if (direction == 1) {
					needed = x >= scrollOffset + width - threshold;
				} else if (direction == -1) {
					needed = x + items[index].getWidth() <= scrollOffset + threshold;
				}
			} else if (direction == 1) {
				needed = contentWidth > scrollOffset + width;
			} else if (direction == -1) {
				needed = scrollOffset > 0;
			}
			if (needed) {
				scrollBy(direction * 20);
				return true;
			}
		}
		return false;
	}

	/**
	 * Requests scroll by a relative diff.
	 * 
	 * @param by
	 *            difference relative to the current scroll offset
	 */
	private void scrollBy(int by) {
		// Add the difference to the scrollable offset.
		setScrollOffset(scrollOffset + by);

		// Clamp the scrollable offset so it doesn't exceed the
		// maximum allowable.
		if (scrollOffset < 0) {
			setScrollOffset(0);
			return;
		}

		int height = getInnerHeight();
		// The offset is kept within 0 and content size minus inner size.
		if (orientation == 2) {
			// If we're displaying the vertical scroll bar, then need to
			// clamp the offset to the maximum content height.
			if (scrollOffset > contentHeight - height) {
				setScrollOffset(contentHeight - height);
			}
		} else {
			int width = getInnerWidth();
			if (scrollOffset > contentWidth - width) {
				// Need to clamp the offset to the maximum content width.
				setScrollOffset(contentWidth - width);
			}
		}
	}

	/**
	 * Updates the transform to the specified scroll offset.
	 * 
	 * @param offset
	 *            new scrollable offset (in pixels)
	 */
	private void setScrollOffset(int offset) {
		// Unchanged offsets are ignored, so repeated calls do not mark the list dirty.
		if (scrollOffset != offset) {
			scrollOffset = offset;
			markDirty(true);

			if (orientation == 2) {
				scrollBar.setScroll(scrollOffset, getInnerHeight(), contentHeight);
				// The bar moves with the offset to cancel paint's translation.
				scrollBar.setPosition(scrollBar.getX(), scrollOffset);
			} else if (orientation == 1) {
				scrollBar.setScroll(scrollOffset, getInnerWidth(), contentWidth);
				scrollBar.setPosition(scrollOffset, scrollBar.getY());
			}

		}
	}

	private boolean isContentOverflowing() {
		boolean ret = false;
		if (orientation == 2) {
			int height = getInnerHeight();
			if (contentHeight > height) {
				ret = true;
			}
		} else if (orientation == 1) {
			int width = getInnerWidth();
			if (contentWidth > width) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * @return 1 for horizontal, 2 for vertical.
	 */
	public final int getOrientation() {
		return orientation;
	}

	public final boolean isFixedSize() {
		return fixedSize;
	}

	public final int getItemCount() {
		return itemCount;
	}

	public final Widget getItem(int index) {
		if (index >= 0 && index < itemCount) {
			return items[index];
		}
		return null;
	}

	public final int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * The height of the content before clipping.
	 */
	public final int getContentHeight() {
		return contentHeight;
	}

	/**
	 * The width of the content before clipping.
	 */
	public final int getContentWidth() {
		return contentWidth;
	}

	private int getInnerWidth() {
		// Example: width 120, padding 4 and a scroll bar 6 wide give 106. The bar is subtracted
		// only for a vertical list that is not fixed size and whose content is taller than
		// heightValue.
		int width = this.width - (padding << 1);
		if (orientation == 2 && !fixedSize && scrollBar != null
				&& contentHeight > heightValue) {
			width -= scrollBar.getWidth();
		}
		return width;
	}

	/**
	 * Gets the height of the viewport into which the items of the list are
	 * painted, excluding margin.
	 * 
	 * @see #getHeight()
	 */
	private int getInnerHeight() {
		int height = heightValue - (padding << 1);
		if (orientation == 1 && !fixedSize && scrollBar != null
				&& contentWidth > width) {
			height -= scrollBar.getHeight();
		}
		return height;
	}

	public final int getBackground() {
		return background;
	}

	private void setBackground(int background) {
		String str = "BG set to " + background;
		this.background = background;
	}

	public final void setCycleWrap(boolean cycle) {
		this.cycleWrap = cycle;
	}

	public final ScrollBar getScrollBar() {
		return scrollBar;
	}

	public final void pressAt(int x, int y) {
		if (isContentOverflowing()) {
			// Records the last pointer position for dragTo when the content can scroll. Otherwise
			// the event is passed to the listener.
			this.extraWidth = x;
			this.extraHeight = y;
		} else {
			if (this.getContainer() != null) {
				this.getContainer().pressAt(x, y);
			}
		}
	}

	public final void dragTo(int x, int y) {
		// Only vertical lists scroll here. Example: a last y of 200 and a new y of 215 give diff
		// 15, moving the offset from 40 to 25, clamped at 0. Moving up is clamped at the end of
		// the content.
		int diff = y - this.extraHeight;
		if (isContentOverflowing()) {
			if (orientation == 2) {
				if (diff > 0) {
					if (this.scrollOffset - diff > 0) {
						this.setScrollOffset(this.scrollOffset - diff);
					} else {
						this.setScrollOffset(0);
					}
				} else {
					if (this.scrollOffset + this.getInnerHeight() + (-diff) < this.contentHeight) {
						this.setScrollOffset(this.scrollOffset + (-diff));
					} else {
						this.setScrollOffset(this.contentHeight
								- this.getInnerHeight());
					}
				}
			}
		} else {
			if (this.getContainer() != null) {
				this.getContainer().dragTo(x, y);
			}
		}
		// Stores this point so the next press measures from it.
		pressAt(x, y);
	}

}
