/**
 * Rasterizes the integer segment between two endpoints with Bresenham's algorithm. It fills xs and
 * ys with one point per step along the longer axis, and both endpoints are included. Each
 * constructor copies the endpoints and calls computePoints once, so the public arrays are complete
 * as soon as construction returns. The x0 and y0 fields are advanced in place and finish equal to
 * the end point.
 */
public final class BresenhamLine {
	private int x0;

	private int y0;

	private int x1;

	private int y1;

	public int[] xs;

	public int[] ys;

	public BresenhamLine(Vec2i vecStart, Vec2i vecFinal) {
		x0 = vecStart.x;
		y0 = vecStart.y;
		x1 = vecFinal.x;
		y1 = vecFinal.y;
		computePoints();
	}

	public BresenhamLine(int startX, int startY, int finalX, int finalY) {
		x0 = startX;
		y0 = startY;
		x1 = finalX;
		y1 = finalY;
		computePoints();
	}

	private void computePoints() 
	{
		int absDeltaY = y1 - y0;
		int absDeltaX = x1 - x0;
		int deltaY;
		int deltaX;
		
		if (absDeltaY < 0) {
			deltaY = -1;
			absDeltaY = -absDeltaY;
		} else {
			deltaY = 1;
		}
		
		if (absDeltaX < 0) {
			deltaX = -1;
			absDeltaX = -absDeltaX;
		} else {
			deltaX = 1;
		}

		// One point per unit of the longer axis plus the start. For example, (0,0) to (5,2) gives
		// distance 5 and six points: (0,0), (1,0), (2,1), (3,1), (4,2), (5,2).
		int distance = Math.max(absDeltaX, absDeltaY);
		xs = new int[distance + 1];
		ys = new int[distance + 1];
		
		xs[0] = x0;
		ys[0] = y0;
		int pointIndex = 0;
		int absDeltaY2 = absDeltaY << 1;
		int absDeltaX2 = absDeltaX << 1;
		// When |dx| equals |dy|, the y-major branch below runs, and its remainder stays
		// non-negative, so x steps on every iteration.
		if (absDeltaX2 > absDeltaY2) {
			// The decision value starts at 2|dy| - |dx|. When it is non-negative, y steps and the
			// value drops by 2|dx|, and every step adds 2|dy|. For (0,0) to (5,2) it runs -1, 3,
			// -3, 1, -5, -1.
			int quotient = absDeltaY2 - (absDeltaX2 >> 1);
			// This loop returns directly, so the y-major loop below never runs for an x-major
			// line.
			while (true) {
				if (x0 == x1)
					return;
				if (quotient >= 0) {
					y0 += deltaY;
					quotient -= absDeltaX2;
				}
				x0 += deltaX;
				quotient += absDeltaY2;
				pointIndex++;
				xs[pointIndex] = x0;
				ys[pointIndex] = y0;
			}
		}
		int remainder = absDeltaX2 - (absDeltaY2 >> 1);
		do {
			if (y0 == y1)
				break;
			if (remainder >= 0) {
				x0 += deltaX;
				remainder -= absDeltaY2;
			}
			y0 += deltaY;
			remainder += absDeltaX2;
			pointIndex++;
			xs[pointIndex] = x0;
			ys[pointIndex] = y0;
		} while (true);
	}
}
