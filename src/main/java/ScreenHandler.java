public abstract class ScreenHandler {
    public abstract void handle(final Widget widget);

    /**
     * By default the back action is not consumed. Subclasses override this to handle it.
     */
    public boolean handleBack(final Widget widget) {
        return false;
    }

    public abstract int getNextScreen(final Widget widget);

    public abstract int getPreviousScreen(final Widget widget);
}
