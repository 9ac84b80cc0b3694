/**
 * Finds a row of evenly spaced edges along one side of a quadrilateral given by three corners,
 * collects pairs of edge points, and averages their spacing into radius. locate first finds the
 * side's edge with refine. It then calls searchAround repeatedly; each call probes scan lines with
 * tryCandidate and stores two points per hit. A final refine from the last hit gives last, and
 * done marks success. track redoes only that final refine from a point the caller supplies, while
 * verify probes toward thirdPoint to set valid and match. Results pass between methods through
 * shared fields.
 */
final class GridTracker {
    private GrayImage image; // the image being processed

    /**
     * Holds two edge points per successful searchAround, indexed by count. The loop bound in
     * locate keeps count within maxCorners.
     */
    private Vec2i[] points;
    private Vec2i startPoint;
    private Vec2i endPoint;
    private Vec2i thirdPoint;

    /**
     * Length of thirdPoint minus endPoint; it sets the attempt count of the first searchAround.
     */
    private int length;

    /**
     * Runs from endPoint toward thirdPoint; scan lines are moved along it.
     */
    private Vec2i center;
    /**
     * Runs from endPoint toward startPoint after normalize(32). Each scan line lies along it, and
     * searchAround steps by it.
     */
    private Vec2i step;
    Vec2i result;
    /**
     * mid comes from the first refine and last from the final one; QuadLocator intersects the
     * lines through them.
     */
    Vec2i last;
    Vec2i mid;
    /**
     * First edge point of the last verify probe that found any edge.
     */
    Vec2i match;
    private Vec2i candidate;
    private Vec2i candidateA;
    private Vec2i candidateB;
    private Vec2i candidateC;
    /**
     * Number of filled entries in points; it grows by two per hit, so it is always even.
     */
    int count;
    /**
     * Running mean distance, in scaled units, between the first and third edge of each accepted
     * scan line.
     */
    int radius;
    private int sumDistance;
    private int sampleCount;
    private int sumDiff;
    private int diffCount;
    /**
     * First-edge position of the first accepted line in the current searchAround. Later lines must
     * lie within a factor of two of it.
     */
    private int firstDim;
    /**
     * Gaps of the first accepted line since locate reset them. Each later gap must be within a
     * factor of two of its reference.
     */
    private int refA;
    private int refB;
    private int refC;
    private int cornerCount; // number of extrema found by the last scan

    private int bestStep; // the step at which the best candidate was found

    private boolean failed; // failed to detect for some reason
    private boolean found; // set when the backward search found a candidate
    boolean done; // done finding
    boolean valid; // whether the found results are valid or not

    public GridTracker(final Vec2i startPoint, final Vec2i endPoint, final Vec2i thirdPoint, final GrayImage image) {
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.thirdPoint = thirdPoint;
        this.image = image;
        points = new Vec2i[QuadLocator.maxCorners];
        result = new Vec2i(startPoint);
        last = new Vec2i(startPoint);
        mid = new Vec2i(startPoint);
        sumDistance = 0;
        sampleCount = 0;
        sumDiff = 0;
        diffCount = 0;
        cornerCount = 0;
        done = false;
        valid = false;
    }

    public final void track(final Vec2i point, final int size) {
        result = point;
        radius = size;
        final int interval = radius / 64;
        // Reuses the last step of locate, starting from a point and spacing supplied by the
        // caller.
        refine(result, 0, radius / 2, interval, Vec2i.negated(center));
        last = candidate;
    }

    // true when the two values are within a factor of two of each other
    private static boolean ratioOk(final int n, final int d, final int p) {
        // Integer division floors the bounds: n=10 and d=25 give the range 12..50, so 10 fails.
        // Two zeros pass.
        if (d > n) {
            final int p2 = d * 200 / 100;
            final int p3 = d * 100 / 200;
            return n <= p2 && n >= p3;
        }
        final int p4 = n * 200 / 100;
        final int p5 = n * 100 / 200;
        return d <= p4 && d >= p5;
    }

    private boolean tryCandidate(final Vec2i start, final Vec2i direction) {
        final Vec2i end = new Vec2i(start);
        end.add(direction);
        failed = false;
        if (!image.isInside(start.x, start.y)) {
            failed = true;
            return false;
        }
        final LineClipper clipper = new LineClipper(image.getScaledWidth() - 32, image.getScaledHeight() - 32);
        if (!clipper.clipLine(start, end)) {
            failed = true;
            return false;
        }
        final LineEdges cornerFinder = new LineEdges(start, end, image, 6, true);
        cornerCount = cornerFinder.getExtremumCount();
        if (cornerCount > 0) {
            // candidate is set from the first edge even when the line is rejected afterwards;
            // verify reads it for partial hits.
            candidate = new Vec2i(cornerFinder.getExtremumPoint(0));
        }
        if (cornerCount < 4) {
            return false;
        }
        if (!cornerFinder.startsAscending()) {
            return false;
        }
        // The three gaps between the first four edges must be pairwise within a factor of two.
        final int firstPosition = cornerFinder.positions[0];
        final int gapA = cornerFinder.positions[1] - cornerFinder.positions[0];
        final int gapB = cornerFinder.positions[2] - cornerFinder.positions[1];
        final int gapC = cornerFinder.positions[3] - cornerFinder.positions[2];
        if (!ratioOk(gapA, gapB, 200)) {
            return false;
        }
        if (!ratioOk(gapC, gapA, 200)) {
            return false;
        }
        if (!ratioOk(gapC, gapB, 200)) {
            return false;
        }
        // The first accepted line sets firstDim and the reference gaps, and every later line is
        // judged against them.
        if (firstDim == 0) {
            firstDim = firstPosition;
        }
        else if (!ratioOk(firstDim, firstPosition, 200)) {
            return false;
        }
        if (refA == 0) {
            refA = gapA;
            refB = gapB;
            refC = gapC;
        }
        else if (!ratioOk(refA, gapA, 200) || !ratioOk(refB, gapB, 200) || !ratioOk(refC, gapC, 200)) {
            return false;
        }
        candidate = new Vec2i(cornerFinder.getExtremumPoint(0));
        candidateA = new Vec2i(cornerFinder.getExtremumPoint(1));
        candidateB = new Vec2i(cornerFinder.getExtremumPoint(2));
        candidateC = new Vec2i(cornerFinder.getExtremumPoint(3));
        sumDistance += Vec2i.difference(cornerFinder.getExtremumPoint(2), cornerFinder.getExtremumPoint(0)).length();
        ++sampleCount;
        sumDiff += Math.abs(gapB - gapA);
        ++diffCount;
        // radius becomes the mean first-to-third edge distance over all accepted lines, e.g. 600
        // and 680 give 640.
        radius = sumDistance / sampleCount;
        return true;
    }

    private boolean searchAround(final Vec2i position) {
        Vec2i step = null;
        found = false;
        // The start is pulled back along center, by 100 units on the first call and by a quarter
        // of radius after that, so the probe begins before the edge.
        final int backOffset = (count == 0) ? 100 : (radius / 4);
        firstDim = 0;
        position.add(Vec2i.normalized(center, backOffset).negate());
        step = new Vec2i(position);
        // Before any spacing is known, the count comes from the side length, e.g. 3200 gives 20.
        // After that it is radius/64, e.g. 640 gives 10.
        final int attempts = (this.count == 0 && this.radius <= 0) ? (this.length / 160) : (this.radius / 32 / 2);
        boolean hit = false;
        for (int i = 0; i < attempts; ++i) {
            if (tryCandidate(step, center)) {
                points[count] = candidateA;
                points[count + 1] = candidateB;
                result = candidateC;
                hit = true;
                break;
            }
            step.add(this.step);
        }
        // The backward pass moves position itself against step before each probe; locate resets
        // the cursor before every call.
        if (!hit) {
            step = new Vec2i(this.step);
            step.negate();
            for (int j = 0; j < attempts; ++j) {
                position.add(step);
                if (tryCandidate(position, center)) {
                    points[count] = candidateA;
                    points[count + 1] = candidateB;
                    result = candidateC;
                    found = true;
                    hit = true;
                    break;
                }
            }
        }
        if (!hit) {
            return false;
        }
        // A backward hit is kept as found, without the extension scan below.
        if (found) {
            return true;
        }
        // Scanning goes on past the forward hit, and later hits overwrite the stored pair. The loop
        // stops after the fourth miss, and misses are never reset by a hit.
        final int tries = radius / 32;
        int misses = 0;
        for (int k = 0; k < tries; ++k) {
            step.add(this.step);
            if (!tryCandidate(step, center)) {
                ++misses;
            }
            else {
                points[count] = candidateA;
                points[count + 1] = candidateB;
                result = candidateC;
            }
            if (misses > 3) {
                break;
            }
        }
        return true;
    }

    public final void locate() {
        final Vec2i cursor = new Vec2i(startPoint);
        center = new Vec2i(Vec2i.difference(thirdPoint, endPoint));
        length = center.length();
        center.normalize(length / 2);
        step = new Vec2i(Vec2i.difference(startPoint, endPoint));
        step.normalize(32);
        // Starts 100 units behind startPoint, scans lines a quarter of length long, and shifts
        // five times along center. It keeps the line whose first falling edge lies farthest along.
        refine(cursor, 100, length / 4, 5, center);
        mid = candidate;
        cursor.x = mid.x;
        cursor.y = mid.y;
        // Moves back to the scan line that found mid and then 64 more units against step, so the
        // first search begins just before that edge.
        cursor.add(Vec2i.normalized(center, bestStep << 5).negate());
        cursor.add(Vec2i.normalized(step, 64).negate());
        refA = (refB = (refC = (count = 0)));
        if (!searchAround(cursor)) {
            return;
        }
        count += 2;
        int i = 0;
        while (i < 3) {
            // Each following search starts from the second point stored by the previous hit.
            cursor.x = points[count - 1].x;
            cursor.y = points[count - 1].y;
            if (!searchAround(cursor)) {
                break;
            }
            count += 2;
            ++i;
        }
        if (count < 2) {
            return;
        }
        // The search continues only after four hits in a row. With j running to maxCorners/2,
        // count stops at maxCorners.
        if (count == 8) {
            for (int j = 4; j < QuadLocator.maxCorners / 2; ++j) {
                cursor.x = points[count - 1].x;
                cursor.y = points[count - 1].y;
                if (!searchAround(cursor)) {
                    break;
                }
                count += 2;
            }
        }
        final int interval = radius / 64;
        // Scans back against center from the third edge of the last hit, with lines half of radius
        // long.
        refine(result, 0, radius / 2, interval, Vec2i.negated(center));
        last = candidate;
        done = true;
    }

    /**
     * The parameters step and count shadow the fields. start is moved back against this.step by
     * step units, and each pass shifts the line along vector. Lines with no edge, or whose first
     * edge ascends, are skipped; the largest first position wins and bestStep records its pass.
     * The scan stops at a line that starts outside the image or cannot be clipped. If nothing
     * qualifies, candidate stays at start.
     */
    private void refine(final Vec2i start, final int step, final int offset, final int count, final Vec2i vector) {
        int max = 0;
        final LineClipper clipper = new LineClipper(image.getScaledWidth() - 32, image.getScaledHeight() - 32);
        final Vec2i from = new Vec2i(start);
        final Vec2i backOffset = new Vec2i(this.step);
        backOffset.negate();
        backOffset.normalize(step);
        final Vec2i span = new Vec2i(this.step);
        span.normalize(offset);
        final Vec2i advance = new Vec2i(vector);
        advance.normalize(32);
        from.add(backOffset);
        final Vec2i to = new Vec2i(from);
        to.add(span);
        candidate = new Vec2i(start);
        for (int i = 0; i < count; ++i) {
            if (!image.isInside(from.x, from.y)) {
                break;
            }
            if (!clipper.clipLine(from, to)) {
                break;
            }
            final LineEdges cornerFinder = new LineEdges(from, to, image, 6, true);
            from.add(advance);
            to.add(advance);
            if (cornerFinder.getExtremumCount() <= 0) {
                continue;
            }
            if (cornerFinder.startsAscending()) {
                continue;
            }
            if (max < cornerFinder.positions[0]) {
                candidate = new Vec2i(cornerFinder.getExtremumPoint(0));
                max = cornerFinder.positions[0];
                bestStep = i;
            }
        }
    }

    public final void verify() {
        final Vec2i position = new Vec2i(last);
        final Vec2i direction = new Vec2i(Vec2i.difference(thirdPoint, position));
        direction.normalize(radius << 1);
        final Vec2i advance = new Vec2i(center);
        advance.normalize(32);
        // Probes lines twice radius long toward thirdPoint, stepping along center; radius 640
        // gives 30 probes and minHits 6.
        final int total = radius * 3 / 64;
        int matches = 0;
        int hits = 0;
        int empty = 0;
        int minHits = total / 5;
        if (minHits == 0) {
            minHits = 1;
        }
        for (int i = 0; i < total; ++i) {
            if (tryCandidate(position, direction)) {
                ++matches;
                ++hits;
                match = candidate;
            }
            else {
                // A line that starts outside the image or cannot be clipped ends the scan.
                if (failed) {
                    break;
                }
                if (cornerCount == 0) {
                    ++empty;
                }
                else {
                    match = candidate;
                    ++hits;
                }
            }
            position.add(advance);
        }
        // Needs at least one line with no edges and one with edges. Then enough full matches, or
        // enough empty lines, set valid; valid is never cleared here.
        if (empty == 0) {
            return;
        }
        if (hits == 0) {
            return;
        }
        if (matches >= minHits) {
            valid = true;
        }
        if (empty >= minHits) {
            valid = true;
        }
    }
}
