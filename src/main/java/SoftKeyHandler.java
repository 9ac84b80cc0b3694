/**
 * Acts only on event 4, by widget tag: 0 just redisplays screen 10, 1 removes the selected recent
 * entry and 2 clears all entries. Each handled tag then redisplays screen 10 and returns true;
 * anything else returns false.
 */
public final class SoftKeyHandler implements EventHandler
{

	public final boolean handleEvent(Widget source, int event)
	{
		if (event == 4)
		{
			boolean handled = false;

			switch (source.tag)
			{
			case 0:
				Graphics.showScreen(10);
				handled =  true;
				break;
			case 1:
				int id = Graphics.getSelectedIndex();
				if (id >= 0)
				{
					RecentEntries.remove(id);
				}
				handled =  true;
				break;
			case 2:
				RecentEntries.clear();
				handled =  true;
				break;
			default:
				break;
			}

			if (handled)
			{ // Refresh the screen
				Graphics.showScreen(10);
				return true;
			}
		}
		return false;
	}
}
