final class BoolFlags
{

	public int state = 0;
	public boolean[] flags = new boolean[4];

	public BoolFlags(final int length)
	{
		for (int i = 0; i < 4; i++)
		{
			flags[i] = false;
		}

	}
}
