/**
 * Applies the language chosen in the list on keys 2, 3 or 4 while the list is not in scroll
 * mode and no change is under way.
 */
public final class LanguageKeyHandler implements EventHandler {
    
    /** {@inheritDoc} */
    public final boolean handleEvent(Widget item, int key) {

        final ItemList menu = (ItemList) item;

        if (!menu.isScrollMode() && 
                (key == 4 
                        || key == 2 
                        || key == 3) 
                    && Graphics.canChangeLanguage()) {
            
            Graphics.languageChanging = true;
            Graphics.pushTask(new ApplyLanguageTask(), 9);
        }

        // Returns false even after a change starts, so the key stays unconsumed. Scroll mode
        // suppresses the change.
        return false;
    }
}
