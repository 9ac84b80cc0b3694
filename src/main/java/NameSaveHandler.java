/**
 * On event code 4, takes the editor's text, or CodeState.name if the text is null or blank, stores
 * it in CodeState.value and RecentEntries, and flushes the display.
 */
public final class NameSaveHandler implements EventHandler {
    public final boolean handleEvent(final Widget widget, final int eventCode) {
        if (eventCode == 4) {
            final TextEditor textEditor = (TextEditor)widget;
            String name = textEditor.getText();
            if (name == null || name.trim().length() <= 0) {
                name = CodeState.name;
            }
            CodeState.value = name;
            RecentEntries.setValue(CodeState.id, CodeState.value);
            Graphics.flush(10);
            return true;
        }
        return false;
    }
}
