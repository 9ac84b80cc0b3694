public abstract class ScreenHandler {
    public abstract void paint(final Widget widget);

    /**
     * Whether what lies under the widget shows through it. By default it does not.
     */
    public boolean isTransparent(final Widget widget) {
        return false;
    }

    public abstract int getPreferredWidth(final Widget widget);

    public abstract int getPreferredHeight(final Widget widget);
}
