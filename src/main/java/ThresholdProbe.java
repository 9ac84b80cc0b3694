/**
 * Estimates a gray threshold for a segment from two short probe lines through the points one fifth
 * and four fifths along it. Each line yields the midpoint of its darkest and lightest in-image
 * pixels, and the probes that touched the image are averaged.
 */
public final class ThresholdProbe
{
    /**
     * Points are fixed point, scaled by grayImage.shift; returns -1 only when neither probe
     * touches the image.
     */
    static int findThreshold( final GrayImage grayImage, final Vec2i start, final Vec2i end )
    {
        final Vec2i delta = Vec2i.difference(end, start);
        final Vec2i fifth = Vec2i.divided(delta, 5);
        final Vec2i nearPoint = Vec2i.sum(start, fifth);
        final Vec2i farPoint = Vec2i.difference(end, fifth);
        final Vec2i normal = new Vec2i(delta).rotate();
        // Seven pixels in fixed-point units, so each probe spans from 7 pixels on one side of its
        // point to 7 on the other.
        normal.normalize(7 << grayImage.shift);
        final Vec2i nearPlus = Vec2i.sum(nearPoint, normal);
        final Vec2i nearMinus = Vec2i.difference(nearPoint, normal);
        final Vec2i farPlus = Vec2i.sum(farPoint, normal);
        final Vec2i farMinus = Vec2i.difference(farPoint, normal);
        final int nearValue = findMidRange(grayImage, nearPlus, nearMinus);
        final int farValue = findMidRange(grayImage, farPlus, farMinus);
        if (nearValue != -1 && farValue != -1) {
            // E.g. 100 and 141 give 120.
            return (nearValue + farValue) / 2;
        }
        if (nearValue != -1) {
            return nearValue;
        }
        if (farValue != -1) {
            return farValue;
        }
        return -1;
    }

    private static int findMidRange( final GrayImage image, final Vec2i point0, final Vec2i point1 )
    {
        int min = 255;
        int max = 0;
        // Converts both vectors to pixel coordinates in place; findThreshold passes a fresh pair
        // to each call.
        point0.shiftRound(image.shift);
        point1.shiftRound(image.shift);
        final BresenhamLine line = new BresenhamLine(point0.x, point0.y, point1.x, point1.y);
        for (int i = 0; i < line.xs.length; ++i) {
            final int x = line.xs[i];
            final int y = line.ys[i];
            if (x >= 0 && x < image.width && y >= 0 && y < image.height) {
                final int pixel = image.getPixel(line.xs[i], line.ys[i]);
                if (pixel < min) {
                    min = pixel;
                }
                if (pixel > max) {
                    max = pixel;
                }
            }
        }
        // No pixel of the line lay inside the image.
        if (min > max) {
            return -1;
        }
        // E.g. min 40 and max 200 give 120.
        return (min + max) / 2;
    }

}
