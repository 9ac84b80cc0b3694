/**
 * A widget, hidden when created, whose text is stored by setText and wrapped into lines by
 * updateLayout at the painter's preferred width less four paddings. When the widget is dirty,
 * lines that overflow offsetY are cut and name is appended to the last kept line.
 */
public final class WrappedText extends Widget
{

	public String text = null;
	public String lines[] = null; // array of lines
	public int indent = 0;
	public int lineSpacing = 0;

	public WrappedText()
	{
		text = null;
		lines = null;
		indent = 0;
		lineSpacing = 0;
		setVisible(false);
		this.layout = Graphics.painterFactory.createTextPainter();
	}

	// Wraps the text into lines and trims them to the available height
	public final void updateLayout()
	{
		if ( layout != null )
		{
			width = layout.getPreferredWidth(this) - ( padding << 2 );
			if (width > 0)
			{
				lines = Graphics.wrapText(text, (short) width, (short) indent, true);
			}

			heightValue = layout.getPreferredHeight(this);
			if ( dirty && lines != null )
			{
				final int lineHeight = lineSpacing + Graphics.fontHeight(getFontIndex());
				final int totalHeight = lineHeight * lines.length + (padding << 1) ;
				
				if (totalHeight > offsetY)
				{
					final int lastRowsHeight = offsetY - (padding << 1) ;
					final int myLastLine = lastRowsHeight / lineHeight;
					
					// When the cut would drop only the final line, or keep none, the full list
					// stays.
					if (myLastLine > 0 && myLastLine < lines.length - 1)
					{
						final String m_lines[] = new String[ myLastLine ];
						for (int i = 0; i<m_lines.length -1; i++)
						{
							m_lines[i] = lines[i];
						}
						// Shorten the last line so the suffix fits
						final int freeSpace = offsetX - Graphics.stringWidth(name, getFontIndex());
						final String mIncompleteLines[] = Graphics.wrapText(lines[ m_lines.length - 1 ], (short) freeSpace, (short)indent, true);
						m_lines[ m_lines.length - 1] = mIncompleteLines[0].concat(name);
						lines = m_lines;
					}
				}
			}
		}
	}
	
	/**
	 * Only stores the values; updateLayout must run afterward to rewrap the text.
	 */
	public final void setText(String text, int lineSpacing, int indent)
	{
		this.text = text;
		this.indent = indent;
		this.lineSpacing = lineSpacing;
	}
}
