/**
 * runTask hands a fresh ByteResult to the subclass's execute and returns it, even when a
 * BarcodeException ends execute early.
 */
public abstract class TaskRunner
{
	
	public final ByteResult runTask(final GrayImage grayImage)
	{
		ByteResult result = new ByteResult();
		try {
			execute(grayImage,result);
		}
		catch (final BarcodeException re) {}
		return result;
	}

	public abstract void execute(GrayImage grayImage,  ByteResult result) throws FormatException, OverflowException;
}
