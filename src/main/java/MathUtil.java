/**
 * Integer rounding helpers: shiftRound divides by 2^steps rounding halves away from zero, and
 * roundDivide adds half the divisor before dividing.
 */
public final class MathUtil 
{	
	public static int shiftRound(int number, int steps) 
	{
		// shiftRound(5,1) is 3 and shiftRound(-5,1) is -3; steps must be at least 1.
		return number < 0 ? -(-number + (1 << steps - 1) >> steps) : number 
				+ (1 << steps - 1) >> steps;
	}

	/**
	 * roundDivide(10,4) is (10+2)/4 = 3, and roundDivide(10,3) is (10+1)/3 = 3.
	 */
	public static int roundDivide(int number, int divisor) 
	{
		return (number + (divisor >> 1)) / divisor;
	}
}
