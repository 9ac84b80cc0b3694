/**
 * Opens the menu screen for the item's tag when key 4 is pressed.
 */
public final class MenuKeyHandler implements EventHandler {
    
    /** {@inheritDoc} */
    public final boolean handleEvent(Widget item, int key) {

        if (key == 4) {
       
            // Only the top bit is cleared from the tag. The menu item and active state are set
            // before screen 14 opens.
            Graphics.setMenuItem(item.tag & 0x7fffffff);
            Graphics.setActive(10);
            Graphics.selectScreen(14);
            return true;
        }
        return false;
    }
}
