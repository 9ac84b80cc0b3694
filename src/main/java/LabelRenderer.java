/**
 * Draws a NamedItem as a row filled with a focus-dependent color, with its label centered
 * vertically, and reports the item's size. The label start shifts by style and is indented 4
 * unless tag is 100, and the label is truncated to the width minus 8. Width grows to fit the label
 * plus twice the padding unless the item is dirty; height is one text-font line.
 */
public final class LabelRenderer extends ScreenHandler
{

	public final void paint(Widget object)
	{
		final NamedItem component = (NamedItem) object;

		final int rowHeight = component.getHeight();

		final int width = component.getWidth();

		int startX = component.getX();
		final int paddingHalf = 4;
		final int startY = component.getY();
		final int backgroundColor = Graphics.focusedTextColor;

		if (component.focused)
		{
			Graphics.setColor(backgroundColor);
		}
		else
		{
			Graphics.setColor(Graphics.normalTextColor);
		}
		
		Graphics.fillRect(startX, startY, width, rowHeight);

		final String text = component.label;
		final int textWidth = Graphics.stringWidth(text, component.getFontIndex());

		switch (component.style)
		{
		case 2:
			startX += width - textWidth;
			break;
		case 16:
			// Shift binds looser than minus, so this adds (width - textWidth) >> 1: width 100 and
			// text 40 give 30, where style 2 would add 60.
			startX += width - textWidth >> 1;
			break;
		default:
			break;
		}

		int rightBorder = width - (paddingHalf << 1);
		if (component.tag != 100)
		{
			startX = startX + paddingHalf;
		}
		final int anchor = Graphics.anchorMiddle;
		final String cutText = Graphics.truncate(component.label, rightBorder, component.name, component.getFontIndex());

		Graphics.drawString(cutText, startX, startY + rowHeight / 2, anchor, false, component.getFontIndex());

	}

	public final int getPreferredWidth(Widget object)
	{
		final NamedItem component = (NamedItem) object;

		int groupWidth = component.getOffsetX();
		final int groupPadding = component.padding;
		final int textWidth = (groupPadding << 1) + Graphics.stringWidth(component.label, component.getFontIndex());

		int result = groupWidth;

		if ( textWidth > groupWidth )
		{
			result = textWidth;
		}
		// A dirty item keeps its offset X even when the label is wider.
		if ( component.isDirty() )
		{
			result = groupWidth;
		}

		return result;
	}

	public final int getPreferredHeight(Widget object)
	{
		final int percent = Graphics.fontHeight( Fonts.textFont ) * 100 / 100;

		return percent;
	}
}
