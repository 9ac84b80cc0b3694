final class RingIndexer
{

	int arr[];

	int idx = 0;
	
	public RingIndexer(int arr[], int idx)
	{
		this.arr = arr;
		this.idx = idx;
	}
	
	

	// Walks the ring until two following non-zero entries are below the starting one; -1 when
	// no start has such entries
	public final int findLocalMinimum()
	{
		for (int step = 0; step < arr.length; step++)
		{
			int basePos = idx;
			if (!advance())
			{
				return -1;
			}
			else
			{
				if (arr[idx] < arr[basePos])
				{
					int nextPos = idx;
					if (!advance())
					{
						return -1;
					}
					else
					{
						if (arr[idx] < arr[basePos])
						{
							idx = basePos;
							retreat();
							int idm = this.idx;
							idx = nextPos;
							return idm;
						}
					}
				}
			}
		}
		return -1;
	}

	// Moves to the next non-zero entry, wrapping around
	boolean advance()
	{
		int walkerIndex = idx;
		do
		{
			walkerIndex++;
			if (walkerIndex == arr.length)
			{
				walkerIndex = 0;
			}
			if (walkerIndex == idx)
			{
				return false;
			}
		}
		while (arr[walkerIndex] == 0);
		idx = walkerIndex;
		return true;
	}

	// Moves to the previous non-zero entry, wrapping around
	boolean retreat()
	{
		int walkerIndex = idx;
		do
		{
			if (--walkerIndex == -1)
			{
				walkerIndex = arr.length - 1;
			}
			if (walkerIndex == idx)
			{
				return false;
			}
		}
		while (arr[walkerIndex] == 0);
		idx = walkerIndex;
		return true;
	}

}
