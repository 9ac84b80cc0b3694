/**
 * Supplies screen handlers; every handler is absent by default.
 */
public abstract class SceneFactoryBase {

    /**
     * Creates the main menu handler.
     * @return null by default
     */
    public ScreenHandler createMainMenu() {
        // Every method here returns null until a subclass overrides it, so callers must handle a
        // missing handler for any screen that is not overridden.
        return null;
    }

    /**
     * Creates the options handler.
     * @return null by default
     */
    public ScreenHandler createOptions() {
        return null;
    }

    /**
     * Creates the help handler.
     * @return null by default
     */
    public ScreenHandler createHelp() {
        return null;
    }

    /**
     * Creates the scores handler.
     * @return null by default
     */
    public ScreenHandler createScores() {
        return null;
    }

    /**
     * Creates the about handler.
     * @return null by default
     */
    public ScreenHandler createAbout() {
        return null;
    }
    
    /**
     * Creates the game handler.
     * @return null by default
     */
    public ScreenHandler createGame() {
        return null;
    }

    /**
     * Creates the levels handler.
     * @return null by default
     */
    public ScreenHandler createLevels() {
        return null;
    }
}
