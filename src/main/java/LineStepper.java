/**
 * Interpolates points on the segment from a start to a target in length steps. length is the
 * larger axis distance, divided by speed with rounding when speed is not 1. pointAt(t) scales both
 * deltas by t/length in integer arithmetic, so t equal to length lands on the target.
 */
public final class LineStepper 
{
	public int startX;
	
	public int startY;

	public int deltaX;
	
	public int deltaY;

	public int length;
	
	public LineStepper(Vec2i vec2iStart, Vec2i vec2iPos, int speed) 
	{
		startX = vec2iStart.x;
		startY = vec2iStart.y;
		deltaX = vec2iPos.x - vec2iStart.x;
		deltaY = vec2iPos.y - vec2iStart.y;
		int absdeltaX = Math.abs(deltaX);
		int absdeltaY = Math.abs(deltaY);
		if(absdeltaX > absdeltaY)
		{
			// Example: deltas (10,3) at speed 4 give length roundDivide(10,4) = 3.
			length = speed == 1 ? absdeltaX : MathUtil.roundDivide(absdeltaX, speed);
		}
		else
		{
			length = speed == 1 ? absdeltaY : MathUtil.roundDivide(absdeltaY, speed);
		}	
	}
	
  public final Vec2i pointAt(int t)
  {
	  return new Vec2i(startX + deltaX * t / length, startY + deltaY * t / length);
  }
}
