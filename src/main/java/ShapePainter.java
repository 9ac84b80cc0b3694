/**
 * Paints a container's background and then the container. A non-negative background is an image
 * id. Any other negative value except -1 fills the bounds with the negated colour, and on that
 * fill tag 100 adds a two-pixel frame while tag 101 adds 20 inset shadow rings.
 */
public final class ShapePainter extends ItemLayoutPolicy 
{

	public final void paint(Widget lcs)
	{

		Container itemList2 = (Container)lcs;
		int startX = itemList2.getX() ;
		int top = itemList2.getY();
		int width = itemList2.getWidth();
		int height = itemList2.getHeight();

		int backgroundFill = itemList2.getBackground();

		if (backgroundFill >= 0) {
			Graphics.drawImage(itemList2.getBackground(), itemList2.getX(), itemList2.getY() , Graphics.TOP_LEFT, 0);
		} else if (backgroundFill != -1){
			Graphics.setColor(-backgroundFill);
			Graphics.fillRect(itemList2.getX(), itemList2.getY(), itemList2.getWidth(), itemList2.getHeight());
			if(itemList2.tag == 100)
			{
				Graphics.setColor(Graphics.frameColor);
				Graphics.drawRect(startX,top,width-1,height-1);
				Graphics.drawRect(startX+1,top+1,width-3,height-3);
			}
			else if(itemList2.tag == 101)
			{
				Graphics.setColor(Graphics.shadowColor);
				// Each ring sits one pixel further in on every side, so width and height shrink by
				// 2 per ring.
				for(int i = 0; i < 20; i++){
					Graphics.drawRect(startX+i+1,top+i+1,width-(3+i*2),height-(3+i*2));
				}									
			}
		}

		// The container's own paint runs last, over the background.
		itemList2.paint();
	}
}
