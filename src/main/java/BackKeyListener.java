/**
 * Requests exit on keys 2, 3 or 4 while the list is not in scroll mode.
 */
public final class BackKeyListener implements EventHandler {
    
    /** {@inheritDoc} */
    public final boolean handleEvent(Widget item, int key) {

        final ItemList menu = (ItemList) item;

        if (!menu.isScrollMode() && 
                (key == 4 
                        || key == 2 
                        || key == 3) 
                    && Graphics.canExit()) {
            
            Graphics.exitRequested = true;
            Graphics.pushTask(new StartupTask(), 9);
        }

        // Returns false even after an exit request, so the key stays unconsumed. Scroll mode
        // suppresses the exit.
        return false;
    }
}
