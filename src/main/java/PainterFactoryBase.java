/**
 * Supplies screen handlers; every handler is absent by default.
 */
public abstract class PainterFactoryBase {

    /**
     * Creates the handler of a NamedItem.
     * @return null by default
     */
    public ScreenHandler createLabelPainter() {
        // Every method here returns null until a subclass overrides it, so callers must handle a
        // missing handler for any screen that is not overridden.
        return null;
    }

    /**
     * Creates the handler of a CheckableMenuItem.
     * @return null by default
     */
    public ScreenHandler createCheckBoxPainter() {
        return null;
    }

    /**
     * Creates the handler of an ItemList.
     * @return null by default
     */
    public ScreenHandler createListPainter() {
        return null;
    }

    /**
     * Creates the handler of a WrappedText.
     * @return null by default
     */
    public ScreenHandler createTextPainter() {
        return null;
    }

    /**
     * Creates the handler of a Container.
     * @return null by default
     */
    public ScreenHandler createContainerPainter() {
        return null;
    }
    
    /**
     * Creates the handler of a ScrollBar.
     * @return null by default
     */
    public ScreenHandler createScrollBarPainter() {
        return null;
    }

    /**
     * Creates the handler of a TextEditor.
     * @return null by default
     */
    public ScreenHandler createEditorPainter() {
        return null;
    }
}
