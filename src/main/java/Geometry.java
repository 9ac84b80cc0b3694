/**
 * Integer geometry helpers that take each line as two points. intersect translates both lines so
 * the first point is the origin, solves the crossing with long cross products and writes it into
 * vResult. projectPointOnLine builds a second line through lineEnd and reuses intersect to find
 * where it meets the line through point and lineStart. angleMeasure turns two directions into a
 * ratio score capped at limit.
 */
public final class Geometry {

	private static int limit = 1024;

	/**
	 * The four inputs are copied into new vectors, so only vResult is written. On parallel lines
	 * vResult is set to (0,0) and false is returned.
	 */
	public static boolean intersect(Vec2i vPoint1, Vec2i vDirection1,
			Vec2i vPoint2, Vec2i vDirection2, Vec2i vResult) {
		Vec2i v0 = new Vec2i(vPoint1.x, vPoint1.y);
		Vec2i v1 = new Vec2i(vDirection1.x, vDirection1.y);
		Vec2i v2 = new Vec2i(vPoint2.x, vPoint2.y);
		Vec2i v3 = new Vec2i(vDirection2.x, vDirection2.y);

		v1.x -= v0.x;
		v1.y -= v0.y;

		v2.x -= v0.x;
		v2.y -= v0.y;

		v3.x -= v0.x;
		v3.y -= v0.y;
		
		// (dx, dy) is the second line's direction. Its cross product with v1 is zero exactly when
		// the lines are parallel, and the long casts give the products room.
		int dx = v3.x - v2.x;
		int dy = v3.y - v2.y;
		// Parallel lines have no intersection
		if ((long) v1.x * dy - (long) v1.y * dx == 0) {
			vResult.x = 0;
			vResult.y = 0;
			return false;
		}
		if (v1.x == 0)
			vResult.x = 0;
		else {
			long divisor = (long) dy * v1.x - (long) dx * v1.y;
			long dividend = (long) v2.x * dy - (long) v2.y * dx;
			// Each coordinate is solved on its own and truncated by integer division. For example,
			// lines (0,0)-(2,0) and (1,-1)-(1,1) give dy 2, dx 0, divisor 4 and dividend 2, so x
			// is 2*2/4 = 1, and y is 0 because v1.y is 0.
			vResult.x = (int) (dividend * v1.x / divisor);
		}
		if (v1.y == 0)
			vResult.y = 0;
		else {
			long divisor = (long) dx * v1.y - (long) dy * v1.x;
			long dividend = (long) v2.y * dx - (long) v2.x * dy;
			vResult.y = (int) (dividend * v1.y / divisor);
		}
		vResult.x += v0.x;
		vResult.y += v0.y;

		return true;
	}

	public static int angleMeasure(Vec2i vPoint1, Vec2i vDirection1,
			Vec2i vPoint2, Vec2i vDirection2) {
		Vec2i v1 = new Vec2i(vDirection1.x, vDirection1.y);
		Vec2i v2 = new Vec2i(vDirection2.x, vDirection2.y);
		v1.subtract(vPoint1);
		v2.subtract(vPoint2);
		int dot = v1.x * v2.x + v1.y * v2.y;
		// A zero dot product returns limit at once, which also keeps the divisions below from
		// dividing by zero.
		if (dot == 0)
			return limit;
		int ratio1 = v1.squaredLength();
		int ratio2 = v2.squaredLength();
		ratio1 /= dot;
		ratio2 /= dot;			
		// If either quotient exceeds limit, the score is capped at limit; otherwise it is the
		// product of the two quotients.
		if ((ratio1 > limit || ratio2 > limit))
			return limit;
		
		return ratio1*ratio2;
	}

	public static int projectPointOnLine(Vec2i point, Vec2i lineStart,
			Vec2i lineEnd) {
		Vec2i result = new Vec2i();
		if (!intersect(point, lineStart, lineEnd,
				Vec2i.sum(lineEnd, Vec2i.difference(point, lineStart).rotate()), result)) {
			// -1 marks that the two constructed lines are parallel. Otherwise the result is the
			// squared distance from lineEnd to the crossing.
			return -1;
		}
		return Vec2i.squaredDistance(lineEnd, result);
	}
}
