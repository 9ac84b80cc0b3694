/**
 * Paints a vertical ScrollBar as a track image drawn in top and bottom parts, plus a knob image
 * placed by percent. The track is the widget height minus Layout.margin at both ends. The
 * preferred width is the knob image's width and the preferred height is the container's height.
 */
public final class SliderPainter extends ScreenHandler 
{

  public final void paint(Widget lcs)
  {
	  ScrollBar progressstate = (ScrollBar)lcs;
	  int circleHeight = Graphics.heights[14];
	  int top = progressstate.getY();
	  int left = progressstate.getX() ;
	  int sliderWidth = progressstate.getWidth() ;
	  int sliderHeight = progressstate.getHeight() ;
	  int innerHeight = sliderHeight-2*Layout.margin ;
	  int sliderTop = top+Layout.margin ;
	  int sliderLeftEdge = left;

	  Graphics.saveClip();

	//Draw up slider part
	  Graphics.setClip(sliderLeftEdge, sliderTop, sliderWidth, innerHeight);

	  // The first clip spans the whole track, with image 13 anchored at the track top.
	  Graphics.drawImage(13, sliderLeftEdge+(sliderWidth >> 1), sliderTop, Graphics.TOP_CENTER, 0);

	//Draw down slider part
	  Graphics.setClip(sliderLeftEdge, sliderTop+innerHeight/2, sliderWidth, innerHeight);
	  // The second clip starts halfway down, so this copy, anchored at the track bottom, covers
	  // the lower half.
	  Graphics.drawImage(13, sliderLeftEdge+(sliderWidth >> 1), sliderTop+innerHeight, Graphics.BOTTOM_CENTER, 0);

	  Graphics.restoreClip();
	  // Drawn after the clip is restored. The knob moves from the track top at 0 to innerHeight
	  // minus knob height at 100: a 200 track, 20 knob and 50 percent put it 90 below the top.
	  Graphics.drawImage(14, sliderLeftEdge+(sliderWidth >> 1), sliderTop + (innerHeight-circleHeight) * progressstate.percent/100, Graphics.TOP_CENTER, 0);  
  }

  public final int getPreferredWidth(Widget lcs)
  {
    return Graphics.widths[14];
  }

  public final int getPreferredHeight(Widget lcs)
  {
	  int i = lcs.getContainer().getHeight();
	  return i;
  }

}
