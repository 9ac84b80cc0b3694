/**
 * Base class for reusable screen elements.
 */
public abstract class Widget {

    protected int x;
    protected int y;
    protected int width;
    protected int heightValue;

    /**
     * Available size that layout policies read through getOffsetX and getOffsetY; ItemLayoutPolicy
     * starts its preferred width and height from these values.
     */
    protected int offsetX;
    protected int offsetY;

    /**
     * Holds the last argument given to setFocused, so a repaint request goes out only when the
     * value changes from false to true.
     */
    private boolean wasActive;
    protected ScreenHandler layout;

    public String name;

    public boolean enabled;
    public boolean focused;

    public int tag;
    public int padding;

    /**
     * A dirty widget keeps its offset size in ItemLayoutPolicy instead of growing to fit its
     * content.
     */
    protected boolean dirty;


    public int alignment;

    private int fontIndex;

    /**
     * When set, screen coordinates are converted through it and pointer presses and drags are
     * forwarded to it; pressAt and dragTo need it to be non-null.
     */
    protected Container container = null;

    protected int extraWidth;
    protected int extraHeight;

    /**
     * Style bits: 1 left, 2 right, 4 top, 8 bottom, 16 centred; 16 by default.
     */
    public byte style;
    /**
     * Together with enabled, this decides isActive; hiding the widget also clears focused.
     */
    private boolean visible;

    public EventHandler keyListener;


    public Widget() {


        this.x = 0;
        this.y = 0;
        this.width = 0;
        this.heightValue = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.wasActive = false;
        this.layout = null;
        this.keyListener = null;
        this.tag = 0;
        this.padding = 0;
        this.dirty = false;

        this.alignment = 7;

        this.name = "..";
        fontIndex = -1;
        fontIndex = -1;
        alignment = 7;
        style = 16;
        focused = false;
        visible = true;
        enabled = true;
    }


    /**
     * A value of -1 means the widget has no font of its own, so the default from Graphics is
     * returned instead.
     */
    public final int getFontIndex() {
        if( fontIndex == -1 ) {
            return Graphics.getDefaultFontIndex();
        }
        return fontIndex;
    }

    public final void setFontIndex(
        final int fontIndex ) {
        (new StringBuffer()).append("setFontIndex >> ")
                .append(fontIndex).toString();
        this.fontIndex = fontIndex; 
    }   

    /**
     * Only keyChar is passed on to the listener; the method returns true when the listener
     * consumes the key, as BackKeyHandler does for key 4.
     */
    public boolean onKey(
        final int keyChar, final char keyCode ) {


        if( this.keyListener != null
                && this.keyListener.handleEvent(this, keyChar) ) {
            return true;
        } else {       
            return false;
        }
    }

    /**
     * Skips widgets that are disabled, widgets without a layout policy and, unless the screen asks
     * for a full repaint, widgets outside the clip. The setFocused(false) call after painting
     * resets wasActive, so the next setFocused(true) requests a repaint again.
     */
    public final void repaint() {
        if( !this.enabled ) {
            return;
        }

        if( this.layout == null ) {
            return;
        }

        if( !Graphics.getScreen().isFullRepaint()
            && !Graphics.isInClip(
                    this.getScreenX(), this.getScreenY(),
                    this.width, this.heightValue) ) {

            return;
        }

        this.layout.paint(this);
        this.setFocused(false);
    }

    /**
     * Width is computed before height because ItemLayoutPolicy reads getWidth while computing the
     * height. The following setFocused(true) requests a repaint of the new bounds if wasActive was
     * false.
     */
    public void updateLayout() {
        if( this.layout != null ) {
            this.width = this.layout.getPreferredWidth(this);
            this.heightValue = this.layout.getPreferredHeight(this);
        }

        this.setFocused(true);
    }

    public void onTap(
        final int x, final int y ) {
    }

    /**
     * Runs one layout pass against a temporary available size, then restores the previous offsets,
     * so only the computed width and height remain changed.
     */
    protected final void layoutAt(
        final int offsetX, final int offsetY ) {

        int oldOffsetX = this.offsetX, oldOffsetY = this.offsetY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.updateLayout();
        this.offsetX = oldOffsetX;
        this.offsetY = oldOffsetY;
    }

    public final void setOffset(
        final int offsetX, final int offsetY ) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void setPosition(
        final int x, final int y ) {
        this.x = x;
        this.y = y;
    }

    public final void setX(
        final int x ) {
        this.x = x;
    }

    public final void setY(
        final int y ) {
        this.y = y;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.heightValue;
    }

    public final int getOffsetY() {
        return this.offsetY;
    }

    public final int getOffsetX() {
        return this.offsetX;
    }

    public final int getBottom() {
        return this.y + this.heightValue;
    }

    public int getCenterX() {
        return this.x + (this.width >> 1);
    }

    public int getCenterY() {
        return this.y + (this.heightValue >> 1);
    }

    /**
     * Converts the local position through the container; a widget without a container uses its
     * local position as its screen position.
     */
    public final int getScreenX() {
        if( this.container != null ) {
            return container.toContentX(this.x);
        } else {
            return this.x;
        }
    }

    public final int getScreenY() {
        if( this.container != null ) {
            return container.toContentY(this.y);
        } else {
            return this.y;
        }
    }

    public final boolean isActive() {
        if( !this.visible || !this.enabled ) {
            return false;
        } else {
            return true;
        }
    }

    public final void setVisible(
        final boolean visible ) {
        this.visible = visible;
        if( !visible ) {
            focused = false;
        }
    }

    public final ScreenHandler getLayout() {
        return this.layout;
    }

    public final Container getContainer() {
        return this.container;
    }


    /**
     * Repeated calls with true request nothing more until repaint or a call with false resets
     * wasActive.
     */
    public final void setFocused(
        final boolean active ) {
        if( !this.wasActive
            && active ) {

            Graphics.requestRepaint(this.getScreenX(), this.getScreenY(),
                    this.width, this.heightValue);
        }

        this.wasActive = active;
    }

    public boolean isScrollable() {
        return false;
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void markDirty(
        final boolean b ) {
        this.dirty = true;
    }


    /**
     * The comparisons are strict and exclude the edges: with screen x 10 and width 20, only x
     * values 11 through 29 count as inside.
     */
    public final boolean contains(
        final int pressedX, final int pressedY ) {

        if( pressedX > this.getScreenX()
            && pressedX < this.getScreenX() + this.width
            && pressedY > this.getScreenY()
            && pressedY < this.getScreenY() + this.heightValue ) {

            return true;
        } else {
            return false;
        }
    }


    public void pressAt(
        final int pointerX, final int pointerY ) {

        this.container.pressAt(pointerX, pointerY);
    }


    public void dragTo(
        final int pointerX, final int pointerY ) {

        this.container.dragTo(pointerX, pointerY);
    }


    /**
     * Gaining focus is refused for a hidden or disabled widget, but losing focus is allowed in
     * every state. Returns true only when focused actually changes, and in that case also requests
     * a repaint through setFocused.
     */
    public boolean setFocus(
        final boolean value, final int direction, final int xLimit ) {

        if( !this.isActive() && value ) {
            return false;
        }

        if( value != this.focused ) {
            this.focused = value;
            this.setFocused(true);

            return true;
        } else {
            return false;
        }
    }

}
