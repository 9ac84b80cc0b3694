/**
 * Background painting and size computation for Container.
 */
public class ItemLayoutPolicy extends ScreenHandler
{    
    /**
     * Fills the background before calling list.paint, so anything list.paint draws lands on top;
     * background -1 skips the fill entirely.
     */
    public void paint(
            Widget widget)
    {
        // Background is an image index (>= 0), a negated colour, or -1 for none.
        Container list;
        int background;
        if( (background = (list = (Container) widget).getBackground()) >= 0 ) {

            Graphics.drawImage(list.getBackground(), 
                    list.getX(), list.getY(), Graphics.TOP_LEFT, 0);

        } else if( background != -1 ) {            
            // Negating restores a colour that was stored as a negative number, e.g. background
            // -255 paints colour 255.
            Graphics.setColor(-background);
            Graphics.fillRect(list.getX(), list.getY(),
                    list.getWidth(), 
                    list.getHeight());
        }     

        list.paint();

    }

    /**
     * Reports transparency only for background -1; an image index or a stored colour counts as
     * opaque.
     */
    public final boolean isTransparent(
            Widget widget)
    {
        final Container list = (Container) widget;

        int id = list.getBackground();
        if( id == -1 ) {


            return true;
        } else { 
            return false;
        }
    }

    public final  int getPreferredWidth(
            Widget component)
    {

        final Container list = (Container) component;
        final boolean fitScreen = list.isFixedSize();
        final int orientation = list.getOrientation();     
        final int screenWidth = list.getOffsetX();
        final int contentWidth = list.getContentWidth();
        final int inset = list.padding;
        final Widget scrollBar = list.getScrollBar();

        // Starts from the available width held in offsetX, which Widget.layoutAt sets for the
        // length of one updateLayout pass.
        int nextWidth = screenWidth;

        // Grows to the content plus padding on both sides when the content does not fit, unless
        // orientation is 1 on a list that is not fixed-size, or the list is dirty; e.g. offsetX
        // 100, padding 4, content 120 gives 128.
        if( contentWidth > screenWidth - (inset << 1) && 
                ((orientation != 1)  || fitScreen)
                && !list.isDirty() ) {
            nextWidth = contentWidth + (inset << 1);

            final int contentHeight = list.getContentHeight();
            final int scrollerHeight = list.getHeight();

            // Room for the scroll bar is added only for orientation 2 on a list that is not
            // fixed-size and whose content is taller than its current height; e.g. 128 plus a bar
            // 6 wide gives 134.
            if( scrollBar != null && 
                    !fitScreen && orientation == 2
                            && contentHeight > scrollerHeight ) {

                nextWidth += scrollBar.getWidth();
            }

        }

        return nextWidth;     
    }

    /**
     * Mirror of getPreferredWidth with orientations 1 and 2 swapped. menu.getWidth() is the width just
     * computed.
     */
    public final  int getPreferredHeight(
            Widget component)
    {

        final Container menu = (Container) component;
        final boolean fitScreen = menu.isFixedSize();
        final int orientation = menu.getOrientation();
        final int menuHeight = menu.getOffsetY();
        final int contentHeight = menu.getContentHeight();
        final int inset = menu.padding;
        final Widget scrollBar = menu.getScrollBar();

        // Same rule as the width: e.g. offsetY 80, padding 2, content 100 gives 104, plus the bar
        // height when orientation 1 content is wider than the width.
        int nextHeight = menuHeight;

        if( contentHeight > menuHeight - (inset << 1) && 
                ((orientation != 2) || fitScreen)
                && !menu.isDirty() ) {
            nextHeight = contentHeight + (inset << 1);
            final int contentWidth = menu.getContentWidth();
            final int menuWidth = menu.getWidth();

            if( scrollBar != null && 
                    !fitScreen && orientation == 1 && 
                            contentWidth > menuWidth ) {

                nextHeight += scrollBar.getHeight();
            }

        }

        return nextHeight;
    }
}
