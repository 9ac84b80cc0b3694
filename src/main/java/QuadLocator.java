/**
 * Refines a quadrilateral by running a GridTracker along two of its sides, recomputing three
 * corners by line intersection, and deriving module counts per side. checkSides scores the four
 * corner angles. locateCorners needs topLeft, bottomLeft and bottomRight set beforehand; on
 * success it fills topRight and the module sizes. The VersionTable gates whether one tracker is
 * verified and used to re-track the other.
 */
final class QuadLocator {
    private static int minScore = 4;
    private static int maxScore = 320;
    public static int maxCorners = 72;
    private int moduleWidth;
    private int moduleHeight;
    private Vec2i topRight;
    private Vec2i bottomRight;
    private Vec2i bottomLeft;
    private Vec2i topLeft;
    private boolean uncertain;
    private int minSide;
    private GrayImage image;
    private VersionTable strategy;
    private GridTracker horizontalTracker;
    private GridTracker verticalTracker;

    public QuadLocator(final GrayImage image, final VersionTable strategy) {
        this.image = image;
        this.strategy = strategy;
    }

    public final int getModuleWidth() {
        return moduleWidth;
    }

    public final int getModuleHeight() {
        return moduleHeight;
    }

    public final void setTopLeft(final Vec2i topLeft) {
        this.topLeft = topLeft;
    }

    public final Vec2i getTopLeft() {
        return topLeft;
    }

    public final Vec2i getTopRight() {
        return topRight;
    }

    public final void setBottomRight(final Vec2i bottomRight) {
        this.bottomRight = bottomRight;
    }

    public final Vec2i getBottomRight() {
        return bottomRight;
    }

    public final void setBottomLeft(final Vec2i bottomLeft) {
        this.bottomLeft = bottomLeft;
    }

    public final Vec2i getBottomLeft() {
        return bottomLeft;
    }

    public final boolean checkSides() {
        uncertain = false;
        final int alpha = Geometry.angleMeasure(topLeft, topRight, topLeft, bottomLeft);
        final int beta = Geometry.angleMeasure(topRight, topLeft, topRight, bottomRight);
        final int gamma = Geometry.angleMeasure(bottomRight, topRight, bottomRight, bottomLeft);
        final int delta = Geometry.angleMeasure(bottomLeft, topLeft, bottomLeft, bottomRight);
        minSide = Math.min(alpha, beta);
        minSide = Math.min(minSide, gamma);
        minSide = Math.min(minSide, delta);
        // The smallest of the four angle measures decides: below 4 rejects, 4 to 319 accepts as
        // uncertain, and 320 or more accepts.
        if (minSide < minScore) {
            uncertain = false;
            return false;
        }
        if (minSide < maxScore) {
            uncertain = true;
            return true;
        }
        return true;
    }

    public final boolean isUncertain() {
        return uncertain;
    }

    public final boolean locateCorners() {
        // The horizontal tracker steps from bottomLeft toward topLeft and scans toward
        // bottomRight. The vertical one steps toward bottomRight and scans toward topLeft.
        horizontalTracker = new GridTracker(topLeft, bottomLeft, bottomRight, image);
        horizontalTracker.locate();
        verticalTracker = new GridTracker(bottomRight, bottomLeft, topLeft, image);
        verticalTracker.locate();
        if (!horizontalTracker.done && !verticalTracker.done) {
            return false;
        }
        final Vec2i newTopRight = new Vec2i(0, 0);
        final Vec2i newTopLeft = new Vec2i(0, 0);
        final Vec2i newBottomRight = new Vec2i(0, 0);
        if (horizontalTracker.done && verticalTracker.done) {
            final int avgRadius = (horizontalTracker.radius + verticalTracker.radius) / 2;
            final int diff = Vec2i.difference(horizontalTracker.result, verticalTracker.result).squaredLength();
            // Results closer than the mean radius count as agreement; comparing squares avoids a
            // square root.
            if (diff < avgRadius * avgRadius) {
                horizontalTracker.valid = true;
                verticalTracker.valid = true;
            }
            else if (horizontalTracker.count > verticalTracker.count) {
                if (strategy.canSelect()) {
                    horizontalTracker.verify();
                    if (horizontalTracker.valid) {
                        verticalTracker.track(horizontalTracker.match, horizontalTracker.radius);
                    }
                }
            }
            else if (strategy.isAvailable()) {
                verticalTracker.verify();
                if (verticalTracker.valid) {
                    horizontalTracker.track(verticalTracker.match, verticalTracker.radius);
                }
            }
        }
        else if (horizontalTracker.done && strategy.canSelect()) {
            horizontalTracker.verify();
            if (horizontalTracker.valid) {
                verticalTracker.track(horizontalTracker.match, horizontalTracker.radius);
            }
            else if (!verticalTracker.done) {
                return false;
            }
        }
        else if (verticalTracker.done && strategy.isAvailable()) {
            verticalTracker.verify();
            if (verticalTracker.valid) {
                horizontalTracker.track(verticalTracker.match, verticalTracker.radius);
            }
            else if (!horizontalTracker.done) {
                return false;
            }
        }
        // topRight is where the two trackers' mid-to-last lines cross. topLeft and bottomRight are
        // then projected from topRight through each mid onto the original left and bottom sides.
        Geometry.intersect(horizontalTracker.mid, horizontalTracker.last, verticalTracker.mid, verticalTracker.last, newTopRight);
        topRight = newTopRight;
        Geometry.intersect(topRight, horizontalTracker.mid, bottomLeft, topLeft, newTopLeft);
        topLeft = newTopLeft;
        Geometry.intersect(topRight, verticalTracker.mid, bottomRight, bottomLeft, newBottomRight);
        bottomRight = newBottomRight;
        // Twice the side length divided by radius, rounded to nearest: a side of 3200 with radius
        // 640 gives (6400+320)/640 = 10.
        moduleWidth = (Vec2i.difference(topRight, topLeft).length() * 2 + (horizontalTracker.radius + 1 >> 1)) / horizontalTracker.radius;
        moduleHeight = (Vec2i.difference(bottomRight, topRight).length() * 2 + (verticalTracker.radius + 1 >> 1)) / verticalTracker.radius;
        return true;
    }
}
