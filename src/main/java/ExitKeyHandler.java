/**
 * Opens the screen stored in the item's tag when key 4 is pressed.
 */
public final class ExitKeyHandler implements EventHandler {

    /** {@inheritDoc} */
    public final boolean handleEvent(Widget item, int key) {
        boolean wastrans;
        
        if (key == 4) {
            // The top bit of the tag requests a state reset
            wastrans = (item.tag & Integer.MIN_VALUE) == Integer.MIN_VALUE;
            
            // The reset needs both native keys and the top tag bit. Without native keys the bit is
            // ignored.
            if (Config.useNativeKeys && wastrans) {
                    Graphics.resetState();
            }
            // Clearing the flag bit keeps the screen index from being negative.
            Graphics.selectScreen(item.tag & ~Integer.MIN_VALUE);
            
            return true;
        }

        return false;
    }
}
