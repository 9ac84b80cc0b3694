/**
 * Holds an integer state starting at 0 and four boolean flags cleared to false.
 */
final class GridCell
{

	public int state = 0;
	public boolean[] flags = new boolean[4];

	public GridCell(final int length)
	{
		for (int i = 0; i < 4; i++)
		{
			flags[i] = false;
		}

	}
}
