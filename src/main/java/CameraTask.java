/**
 * Worker whose execute calls Graphics.turnOn and whose cancel calls Graphics.turnOff.
 */
public final class CameraTask extends WorkerBase
{
	public final void execute()
	{
		Graphics.turnOn();
	}

	public final void cancel()
	{
		Graphics.turnOff();
	}
}
