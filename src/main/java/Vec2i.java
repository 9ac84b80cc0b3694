// 2D vector with integer coordinates

public final class Vec2i
{

	public int x = 0;
	public int y = 0;


	public Vec2i()
	{
	}

	public Vec2i( int x, int y )
	{
		this.x = x;
		this.y = y;
	}

	public Vec2i( Vec2i a )
	{
		x = a.x;
		y = a.y;
	}

	// this = a
	public final Vec2i set( Vec2i a )
	{
		x = a.x;
		y = a.y;
		return this;
	}

	// Negations
	public final Vec2i negate()
	{
		x = -x;
		y = -y;
		return this;
	}

	public static Vec2i negated( Vec2i v )
	{
		return new Vec2i( -v.x, -v.y );
	}

	// Additions
	public final Vec2i add( Vec2i a )
	{
		x += a.x;
		y += a.y;
		return this;
	}
	
	public static Vec2i sum( Vec2i a, Vec2i b )
	{
		return new Vec2i( a.x + b.x, a.y + b.y );
	}

	// Subtractions
	public final Vec2i subtract( Vec2i a )
	{
		x -= a.x;
		y -= a.y;
		return this;
	}

	public static Vec2i difference( Vec2i a, Vec2i b )
	{
		return new Vec2i( a.x - b.x, a.y - b.y );
	}
	
	public final Vec2i averageWith(Vec2i rhs)
	{
		// Integer division truncates toward zero: (1,-1) averaged with (2,-2) gives (1,-1).
		this.x = (x + rhs.x)/2;
		this.y = (y + rhs.y)/2;
		return this;
	}
	
	public static Vec2i average( Vec2i a, Vec2i b )
	{
		return new Vec2i( (a.x + b.x)/2, (a.y + b.y)/2 );
	}

	// Rotations by 90 degrees
	public final Vec2i rotate()
	{
		// Turns (x, y) into (y, -x), the same map as rotatedCw, so (1,0) becomes (0,-1).
		final int t = x;
		x = y;
		y = -t;
		return this;
	}

	public static final Vec2i rotatedCw( Vec2i v )
	{
		return new Vec2i( v.y, -v.x );
	}

	public static final Vec2i rotatedCcw( Vec2i v )
	{
		return new Vec2i( -v.y, v.x );
	}

	// Length
	public final int squaredLength()
	{
		// Computed in int, so large coordinates can overflow; length widens to long instead.
		return x * x + y * y;
	}

	public static int squaredDistance( Vec2i a, Vec2i b )
	{
		final int dx = b.x - a.x;
		final int dy = b.y - a.y;
		return dx * dx + dy * dy;
	}

	// Scaling
	public final Vec2i scale( int k )
	{
		x *= k;
		y *= k;
		return this;
	}

	public static Vec2i scaled( Vec2i v, int k )
	{
		return new Vec2i( v.x * k, v.y * k );
	}

	// Division
	public final Vec2i divide( int k )
	{
		x /= k;
		y /= k;
		return this;
	}

	public static Vec2i divided( Vec2i v, int k )
	{
		return new Vec2i( v.x / k, v.y / k );
	}
	
	public final void shiftRound(int shift)
	{
		// Shift 0 must return early, since 1 << (shift - 1) would become 1 << -1, which Java
		// treats as 1 << 31.
		if (shift == 0) {
			return;
		}
		// Rounds the magnitude half away from zero: with shift 5, 48 gives 2, -48 gives -2 and 15
		// gives 0.
		if(x >= 0) {
			x += (1<<(shift-1));
			x = x>>shift;
		} else {
			x = -x;
			x = -((x + (1<<(shift-1)))>>shift);
		}
		if(y >= 0) {
			y += (1<<(shift-1));
			y = y>>shift;
		} else {
			y = -y;
			y = -((y + (1<<(shift-1)))>>shift);
		}
	}

	public static Vec2i roundedDown( Vec2i v ) {
		Vec2i res = new Vec2i(v);
		// Divides by 32 with rounding, so (48,-15) becomes (2,0).
		res.shiftRound(5);
		return res;
	}

	// Integer square root of the squared length (Newton's iteration)
	public final int length()
	{
		final long sq = (long) x * x + (long) y * y;
		long r = sq;
		long l = sq;
		if( sq <= 0 )
			return 0;

		while( true )
		{
			final long a = sq / r + r;
			r = ( a >> 1 ) + ( a & 1 );
			if( l <= r )
				break;
			l = r;
		}
		// Corrects the rounded-up result when sq equals l*(l-1): for (1,1), sq 2 converges to 2
		// and is lowered to 1, while (3,4) gives 5.
		if( sq/l == l-1 && sq%l == 0)  {
			l--;
		}
		return (int) l;
	}

	public final Vec2i normalize(int len)
	{
		int l = length();
		// Scaling before dividing keeps precision: (3,4).normalize(10) gives (30,40) and then
		// (6,8), and a zero vector stays zero.
		scale( len );
		if( l != 0 )
			divide( l );
		return this;
	}

	public static Vec2i normalized( Vec2i v, int len )
	{
		return new Vec2i( v ).normalize( len );
	}

}
