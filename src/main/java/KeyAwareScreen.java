// Screen with a key listener

public final class KeyAwareScreen extends TextEditor
{

	/**
	 * Key 4 goes to the listener if one is set; every other case goes to the editor.
	 */
	public final boolean onKey(int key, char repeat)
	{
		if (keyListener != null && key == 4)
		{
			return keyListener.handleEvent( this, key );
		}
		return super.onKey(key, repeat);
	}

	/**
	 * Input is marked inactive exactly while focus is lost.
	 */
	public final boolean setFocus( boolean focus, int index, int count )
	{
		Graphics.setInputInactive( !focus );
		return super.setFocus( focus, index, count );
	}
}
