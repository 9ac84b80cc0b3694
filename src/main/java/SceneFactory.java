/**
 * Supplies the screen handlers.
 */
public final class SceneFactory extends SceneFactoryBase {

    /** {@inheritDoc} */
    public final ScreenHandler createMainMenu() {
        // Each method builds a new handler on every call. All seven screens of the base class are
        // overridden here, so none returns null.
        return new LabelRenderer();
    }
    
    /** {@inheritDoc} */
    public final ScreenHandler createOptions() {
        return new CheckBoxPainter();
    }

    /** {@inheritDoc} */
    public final ScreenHandler createHelp() {
        return new ListRenderer();
    }

    /** {@inheritDoc} */
    public final ScreenHandler createGame() {
        return new SliderPainter();
    }

    /** {@inheritDoc} */
    public final ScreenHandler createLevels() {
        return new TextRenderer();
    }

    /** {@inheritDoc} */
    public final ScreenHandler createScores() {
        return new TextPainter();
    }

    /** {@inheritDoc} */
    public final ScreenHandler createAbout() {
        return new ShapePainter();
    }
}
