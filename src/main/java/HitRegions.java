/**
 * Static table of rectangles for hit testing, filled by addRegion at index count. hitTest returns
 * the first region that contains a point and checks a separate back area only after all regions.
 * The arrays must be allocated before addRegion, which writes at count without a bounds check.
 */
public final class HitRegions {
    static int[] xs;
    static int[] ys;
    static int[] widths;
    static int[] heights;
    static int backX;
    static int backY;
    static int backWidth;
    static int backHeight;
    static int count;

    public static void addRegion(int x, int y, int width, int height) {
        xs[count] = x;
        ys[count] = y;
        widths[count] = width;
        heights[count] = height;
        count++;
    }

    // returns the region index, -100 for the back area, or -1 when nothing was hit
    public static int hitTest(int x, int y) {
        for (int i = 0; i < count; i++) {
            // Edges are exclusive: a region at x 10 with width 20 hits only x from 11 to 29.
            if (x > xs[i] && x < xs[i] + widths[i] && y > ys[i] && y < ys[i] + heights[i]) {
                return i;
            }
        }
        if (x > backX && x < backX + backWidth && y > backY && y < backY + backHeight) {
            return -100;
        }
        return -1;
    }
}
