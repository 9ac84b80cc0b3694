/**
 * Worker whose execute and cancel calls go straight to the matching static Graphics handlers.
 */
public final class ServiceHandler extends WorkerBase
{
  @Override
  public final void execute()
  {
    Graphics.handleExecute();
  }
  
  @Override
  public final void cancel()
  {
    Graphics.handleCancel();
  }
}
