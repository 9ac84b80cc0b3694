/**
 * Up to 50 finder patterns that passed both the row and the column test. Centres and spreads are in
 * 1/32 pixel.
 */
final class ConfirmedCandidates
{
    GrayImage image;
    PatternResult result;
    int count;
    boolean[] inverted;
    int[] centersX;
    int[] centersY;
    int[] spreads;
    int[] thresholds;
    
    public ConfirmedCandidates(final GrayImage image, final PatternResult result) {
        this.image = image;
        this.result = result;
        this.inverted = new boolean[50];
        this.centersX = new int[50];
        this.centersY = new int[50];
        this.spreads = new int[50];
        this.thresholds = new int[50];
    }
    
    /**
     * Same polarity, and neither spread more than twice the other.
     */
    public final boolean isCompatible(final int a, final int b) {
        return this.inverted[a] == this.inverted[b] && Math.min(this.spreads[a], this.spreads[b]) << 1 >= Math.max(this.spreads[a], this.spreads[b]);
    }
    
    /**
     * Accepts c as the top-left pattern when the arms to s and o meet at nearly a right angle and
     * differ in length by less than half. The sign of their cross product tells which is the
     * top-right and which the bottom-left pattern. Sets the image's polarity and threshold, then
     * fills result from walks along the two axes of each pattern to its outer edge.
     */
    public final boolean isTriple(final int ci, final Vec2i c, int si, Vec2i s, int oi, Vec2i o) {
        // Image y points down, so a positive cross product turns from the top-right to the
        // bottom-left pattern.
        if ((long) (s.x - c.x) * (o.y - c.y) - (long) (s.y - c.y) * (o.x - c.x) < 0) {
            final int index = si;
            si = oi;
            oi = index;
            final Vec2i point = s;
            s = o;
            o = point;
        }
        final Vec2i across = Vec2i.difference(s, c);
        final Vec2i down = Vec2i.difference(o, c);
        final long dot = (long) across.x * down.x + (long) across.y * down.y;
        final long acrossLength = across.squaredLength();
        final long downLength = down.squaredLength();
        // |cos| must stay below 1/4, and the squared lengths within 9/4 of each other.
        if (dot * dot * 16 >= acrossLength * downLength || acrossLength * 4 >= downLength * 9 || downLength * 4 >= acrossLength * 9) {
            return false;
        }
        this.image.setInvert(this.inverted[ci]);
        this.image.setThreshold((this.thresholds[ci] + this.thresholds[si] + this.thresholds[oi]) / 3);
        final Vec2i[] right = this.findCorners(ci, across, down);
        final Vec2i[] left = this.findCorners(si, across, down);
        final Vec2i[] bottom = this.findCorners(oi, across, down);
        if (right == null || left == null || bottom == null) {
            return false;
        }
        // Each array holds the centre, then corner modules (0,0), (0,6), (6,6) and (6,0) of its
        // pattern.
        this.result.rightCenter = right[0];
        this.result.leftCenter = left[0];
        this.result.bottomCenter = bottom[0];
        this.result.center = Vec2i.average(left[0], bottom[0]);
        this.result.rightPoints[0] = right[4];
        this.result.rightPoints[1] = right[1];
        this.result.rightPoints[2] = right[2];
        this.result.rightPoints[3] = right[3];
        this.result.leftPoints[0] = left[4];
        this.result.leftPoints[1] = left[1];
        this.result.leftPoints[2] = left[2];
        this.result.leftPoints[3] = left[3];
        this.result.bottomPoints[0] = bottom[1];
        this.result.bottomPoints[1] = bottom[2];
        this.result.bottomPoints[2] = bottom[3];
        this.result.bottomPoints[3] = bottom[4];
        return true;
    }
    
    /**
     * Centres pattern index between its outer edges along across and down, and returns that centre
     * followed by its corner modules (0,0), (0,6), (6,6) and (6,0), or null when an edge is not
     * found.
     */
    private Vec2i[] findCorners(final int index, final Vec2i across, final Vec2i down) {
        final Vec2i center = new Vec2i(this.centersX[index], this.centersY[index]);
        final int acrossLength = across.length();
        final int downLength = down.length();
        final int right = this.findEdge(center, across, acrossLength, this.spreads[index]);
        final int left = this.findEdge(center, Vec2i.negated(across), acrossLength, this.spreads[index]);
        final int lower = this.findEdge(center, down, downLength, this.spreads[index]);
        final int upper = this.findEdge(center, Vec2i.negated(down), downLength, this.spreads[index]);
        if (right < 0 || left < 0 || lower < 0 || upper < 0) {
            return null;
        }
        center.add(Vec2i.scaled(across, right - left).divide(acrossLength << 1));
        center.add(Vec2i.scaled(down, lower - upper).divide(downLength << 1));
        // The outer edges lie 3.5 modules out, the corner module centres 3.
        final Vec2i column = Vec2i.scaled(across, (right + left) * 3).divide(acrossLength * 7);
        final Vec2i row = Vec2i.scaled(down, (lower + upper) * 3).divide(downLength * 7);
        final Vec2i[] points = new Vec2i[5];
        points[0] = center;
        points[1] = Vec2i.difference(center, column).subtract(row);
        points[2] = Vec2i.sum(center, column).subtract(row);
        points[3] = Vec2i.sum(center, column).add(row);
        points[4] = Vec2i.difference(center, column).add(row);
        return points;
    }
    
    /**
     * Walks from the dark centre along direction (length pixels long) in steps of 1/8 pixel and
     * returns the distance, in 1/32 pixel, of the third change between dark and light: the outer
     * edge of the pattern. Returns -1 when the centre is light, or the walk passes limit or leaves
     * the image.
     */
    private int findEdge(final Vec2i center, final Vec2i direction, final int length, final int limit) {
        boolean dark = true;
        int changes = 0;
        int distance = 0;
        while (changes < 3) {
            final int x = center.x + direction.x * distance / length;
            final int y = center.y + direction.y * distance / length;
            if (distance > limit || !this.image.isInside(x, y)) {
                return -1;
            }
            if ((this.image.getInterpolatedPixel(x, y) > this.image.threshold ^ this.image.invert) != dark) {
                if (distance == 0) {
                    return -1;
                }
                dark = !dark;
                ++changes;
            }
            distance += 4;
        }
        // The change lies between the last two samples.
        return distance - 6;
    }
}
