/**
 * Keeps the handles for the bar, body-text, error and system-text fonts, and moves a font to a
 * system font of the same height when the text's language is enabled or the AlwaysSystemFont
 * property is true. Both applyFont and applyStyle read the flag that loadSystemFontSetting sets,
 * so it should run first. applyStyle reallocates fonts only on first use or when the
 * language-driven choice no longer matches the bar font, and it always ends by selecting the text
 * font.
 */
public final class Fonts
{
	public static int listFontSizeIndex;
	private static boolean isSpecialMode = false;
	public static int barFont = -1;
	public static int textFont = -1;
	public static int errorFont = -1;
	public static int systemTextFont = -1;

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
		// A missing property or any value other than "true", after trimming and lowercasing,
		// leaves the flag false.
		alwaysSystemFont = alwaysSystemFontString.trim().toLowerCase().equals("true");
	}

	private static final int toSystemFont( int index, int size, int style )
	{
		// The height is read before the handle is released; the returned system-font handle
		// replaces index, so callers must store it.
		short height = Graphics.fontHeight( index );
		Graphics.releaseFont( index, size, style );
		return Graphics.allocSystemFont( height, Graphics.defaultColor );
	}

	public static final void applyFont(String text)
	{
		Graphics.releaseFont(barFont, 1, 1);
		barFont = Graphics.allocFont(1, 1);

		if (LanguageTable.isLanguageEnabled(text) || alwaysSystemFont)
		{
			barFont = toSystemFont(barFont, 1, 1);
		}

		Graphics.selectFont((byte) barFont);
	}

	public static final void applyStyle(String text)
	{
		// With alwaysSystemFont set, fontChange stays false, so fonts are reallocated only while
		// textFont is still -1.
		final boolean fontChange = alwaysSystemFont ? 
				false
				: LanguageTable.isLanguageEnabled(text) != Graphics.isSystemFont(barFont);
	
		if ( fontChange )
		{
			applyFont( text );
		}

		if ( textFont == -1 || fontChange )
		{
			Graphics.releaseFont( textFont, 2, 6 );
			textFont = Graphics.allocFont( 2, 6 );
			// This height is taken before any swap to a system font and is reused below for
			// systemTextFont.
			final short height = Graphics.fontHeight( textFont );

			if ( alwaysSystemFont || LanguageTable.isLanguageEnabled( text ) )
			{
				textFont = toSystemFont( textFont, 2, 6 );
			}

			// The error font is allocated only once, so later language changes keep the first
			// choice.
			if ( errorFont == -1 )
			{
				if ( !LanguageTable.isLanguageEnabled( text ) )
				{
					errorFont = Graphics.allocImageFont( listFontSizeIndex, 6, 2, CHARS_Hidden, Graphics.toColor(0xff0000) );
				}
				else
				{
					errorFont = Graphics.allocSystemFont( Graphics.fontHeight( textFont ), 0x0000ff0000 );
				}
			}

			Graphics.releaseFont( systemTextFont, 0, 0 );
			systemTextFont = Graphics.allocSystemFont( height, Graphics.defaultColor );
			
			Graphics.selectFont( (byte) textFont );
		}

		if ( LanguageTable.isLanguageEnabled( text ) )
		{
			isSpecialMode = true;
		}
		else
		{
			isSpecialMode = false;
		}
		
		Graphics.selectFont( (byte) textFont );
	}

}
