import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point: startApp starts the app via Graphics when no game exists yet and resumes it
 * otherwise, while pause and destroy pass straight to Graphics.
 */
public class GameMidlet
  extends MIDlet
{
  public void startApp()
  {
    if (Graphics.currentGame == null)
    {
      Graphics.start(this);
    }
    else
    {
      Graphics.resume(true);
    }
  }

  public void pauseApp()
  {
    Graphics.pause(true);
  }

  public void destroyApp(boolean unconditional)
  {
    Graphics.shutdown();
  }
}
