public abstract class TaskRunner
{
	
	public final ByteResult runTask(final GrayImage grayImage)
	{
		ByteResult blackMatrix = new ByteResult();
		try {
			execute(grayImage,blackMatrix);
		}
		catch (final BarcodeException re) {}
		return blackMatrix;
	}

	public abstract void execute(GrayImage grayImage,  ByteResult result) throws FormatException, OverflowException;
}
