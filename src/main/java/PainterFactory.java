/**
 * Supplies the screen handlers.
 */
public final class PainterFactory extends PainterFactoryBase {

    /** {@inheritDoc} */
    public final ScreenHandler createLabelPainter() {
        // Each call builds a new handler and does not reuse an old one, so a caller that wants one
        // shared instance must keep the result.
        return new LabelRenderer();
    }
    
    /** {@inheritDoc} */
    public final ScreenHandler createCheckBoxPainter() {
        return new CheckBoxPainter();
    }

    /** {@inheritDoc} */
    public final ScreenHandler createListPainter() {
        return new ListRenderer();
    }

    /** {@inheritDoc} */
    public final ScreenHandler createScrollBarPainter() {
        // Scroll bars get a SliderPainter here; the base class would return null.
        return new SliderPainter();
    }

    /** {@inheritDoc} */
    public final ScreenHandler createEditorPainter() {
        // Editors get a TextRenderer, which is a different class from the TextPainter that wrapped
        // text gets below.
        return new TextRenderer();
    }

    /** {@inheritDoc} */
    public final ScreenHandler createTextPainter() {
        return new TextPainter();
    }

    /** {@inheritDoc} */
    public final ScreenHandler createContainerPainter() {
        // Containers get a ShapePainter, so this factory returns a handler for every item kind the
        // base class offers.
        return new ShapePainter();
    }
}
