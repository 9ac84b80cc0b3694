public final class ToolbarStyle
{
	public static int listFontSizeIndex;
	private static boolean isSpecialMode = false;
	public static int normalTextColor = -1;
	public static int selectedTextColor = -1;
	public static int listBackgroundColor = -1;
	public static int focusedTextColor = -1;

	private static boolean alwaysSystemFont;
	private static char CHARS_Hidden[] = { };

	public static boolean isSpecialMode()
	{
		return isSpecialMode;
	}

	public static final void loadSystemFontSetting()
	{
		String alwaysSystemFontString = Graphics.readProperty("AlwaysSystemFont");
		if (alwaysSystemFontString == null)
		{
			alwaysSystemFontString = "false";
		}
		alwaysSystemFont = alwaysSystemFontString.trim().toLowerCase().equals("true");
	}

	private static final int quadColor( int index, int colorR, int colorG )
	{
		short oldColorId = Graphics.fontHeight( index );
		Graphics.setColor( index, colorR, colorG );
		return Graphics.packColor( oldColorId, Graphics.defaultColor );
	}

	public static final void applyFont(String text)
	{
		Graphics.setColor(normalTextColor, 1, 1);
		normalTextColor = Graphics.allocColor(1, 1);

		if (LanguageTable.isLanguageEnabled(text) || alwaysSystemFont)
		{
			normalTextColor = quadColor(normalTextColor, 1, 1);
		}

		Graphics.selectColor((byte) normalTextColor);
	}

	public static final void applyStyle(String text)
	{
		final boolean fontChange = alwaysSystemFont ? 
				false
				: LanguageTable.isLanguageEnabled(text) != Graphics.isColorSet(normalTextColor);
	
		if ( fontChange )
		{
			applyFont( text );
		}

		if ( selectedTextColor == -1 || fontChange )
		{
			Graphics.setColor( selectedTextColor, 2, 6 );
			selectedTextColor = Graphics.allocColor( 2, 6 );
			final short oldColorId = Graphics.fontHeight( selectedTextColor );

			if ( alwaysSystemFont || LanguageTable.isLanguageEnabled( text ) )
			{
				selectedTextColor = quadColor( selectedTextColor, 2, 6 );
			}

			if ( listBackgroundColor == -1 )
			{
				if ( !LanguageTable.isLanguageEnabled( text ) )
				{
					listBackgroundColor = Graphics.lookupColor( listFontSizeIndex, 6, 2, CHARS_Hidden, Graphics.toColor(0xff0000) );
				}
				else
				{
					listBackgroundColor = Graphics.packColor( Graphics.fontHeight( selectedTextColor ), 0x0000ff0000 );
				}
			}

			Graphics.setColor( focusedTextColor, 0, 0 );
			focusedTextColor = Graphics.packColor( oldColorId, Graphics.defaultColor );
			
			Graphics.selectColor( (byte) selectedTextColor );
		}

		if ( LanguageTable.isLanguageEnabled( text ) )
		{
			isSpecialMode = true;
		}
		else
		{
			isSpecialMode = false;
		}
		
		Graphics.selectColor( (byte) selectedTextColor );
	}

}
