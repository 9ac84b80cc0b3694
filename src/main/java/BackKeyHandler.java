/**
 * Handles key code 4 from a CheckableMenuItem: tag 2 calls Graphics.goBack, and the key is
 * consumed whatever the tag; other keys return false.
 */
public final class BackKeyHandler implements EventHandler {

    public final boolean handleEvent( Widget sender, int keyCode ) {
        if( keyCode == 4 ) {

            CheckableMenuItem item = (CheckableMenuItem) sender;
            if( item.tag == 2 ) {
                Graphics.goBack();
            }
            return true;
        }

        return false;
    }
}
