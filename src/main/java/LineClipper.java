/**
 * Clips a segment in place to the rectangle 0 to maxX by 0 to maxY with the Cohen–Sutherland
 * method. Each endpoint gets an outcode. A pair sharing an outside bit is rejected; otherwise
 * outside endpoints are moved onto one border at a time until both codes are zero. clipLine
 * returns false when nothing is visible, and true with both argument vectors rewritten.
 */
public final class LineClipper {
	private int outcode;

	private int maxX;

	private int count;

	private int maxY;

	public LineClipper(int maxX, int maxY) {
		outcode = 0;
		this.maxX = maxX;
		this.count = 0;
		this.maxY = maxY;
	}

	// Outcode bits: 8 left, 4 right, 2 above, 1 below
	private int computeOutcode(Vec2i vPoint) {
		return (vPoint.x >= 0 ? 0 : 8) | (vPoint.x <= maxX ? 0 : 4)
				| (vPoint.y >= 0 ? 0 : 2) | (vPoint.y <= maxY ? 0 : 1);
	}

	public final boolean clipLine(Vec2i vPoint0, Vec2i vPoint1) {
		int code0 = computeOutcode(vPoint0);
		int code1 = computeOutcode(vPoint1);
		// Both ends beyond the same edge means the segment misses the rectangle.
		if ((code0 & code1) != 0) {
			return false;
		}
		while ((code0 | code1) != 0) {
			if ((code0 & code1) != 0) {
				return false;
			}
			int dx = vPoint1.x - vPoint0.x;
			int dy = vPoint1.y - vPoint0.y;
			// Endpoint 0 is fixed first. Each pass moves one endpoint to one edge and recomputes
			// its code, so a corner endpoint can take two passes.
			if (code0 != 0) {
				if ((code0 & 8) == 8) {
					// Rejecting pairs that share a bit keeps dx non-zero for left and right edges
					// and dy non-zero for top and bottom. Division truncates: (-10,0) to (10,5)
					// meets x=0 at y = 10*5/20 = 2.
					vPoint0.y += (0 - vPoint0.x) * dy / dx;
					vPoint0.x = 0;
				} else if ((code0 & 4) == 4) {
					vPoint0.y += (maxX - vPoint0.x) * dy / dx;
					vPoint0.x = maxX;
				} else if ((code0 & 2) == 2) {
					vPoint0.x += (0 - vPoint0.y) * dx / dy;
					vPoint0.y = 0;
				} else if ((code0 & 1) == 1) {
					vPoint0.x += (maxY - vPoint0.y) * dx / dy;
					vPoint0.y = maxY;
				}
				code0 = computeOutcode(vPoint0);
			} else if (code1 != 0) {
				if ((code1 & 8) == 8) {
					vPoint1.y += (0 - vPoint1.x) * dy / dx;
					vPoint1.x = 0;
				} else if ((code1 & 4) == 4) {
					vPoint1.y += (maxX - vPoint1.x) * dy / dx;
					vPoint1.x = maxX;
				} else if ((code1 & 2) == 2) {
					vPoint1.x += (0 - vPoint1.y) * dx / dy;
					vPoint1.y = 0;
				} else if ((code1 & 1) == 1) {
					vPoint1.x += (maxY - vPoint1.y) * dx / dy;
					vPoint1.y = maxY;
				}
				code1 = computeOutcode(vPoint1);
			}
		}

		return true;
	}
}
