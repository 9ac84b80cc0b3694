/**
 * Lets a listener receive a widget and its event code and report whether it handled the event.
 */
public interface EventHandler
{
  boolean handleEvent( Widget sender, int event );
}
