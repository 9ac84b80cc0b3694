/**
 * Builds a square grid of image points around the four ring corners of a shape, sized from the
 * symbol size so that one cell sits exactly at the centre, with each cell holding a point, a state
 * and four direction flags. tryExtend places a new cell: from the stored point of the side cell
 * next to the centre picked by a corner index, findCrossing looks for a line whose extrema come at
 * nearly even spacing, a second search refines it, and averagePoint settles the point, which
 * setCell stores with state 2. neighbor, direction and step convert between cells and the
 * direction codes 0 to 3.
 */
public final class ReferenceGrid {
    GrayImage image;
    BullseyeShape shape;
    /**
     * Ring corners indexed 0 to 3, taken cyclically by tryExtend so that index 3 wraps to 0.
     */
    Vec2i[] corners;
    private int symbolSize;
    int gridSize;
    int center;
    /**
     * Image position per cell, indexed [x][y]; tryExtend copies the point of a centre-side cell,
     * so that cell must be set before it is used as a start.
     */
    Vec2i[][] points;
    GridCell[][] cells;

    public ReferenceGrid(GrayImage image, BullseyeShape shape, VersionReader reader) {
        this.image = image;
        this.shape = shape;
        this.corners = shape.ringCorners;
        this.symbolSize = reader.getSymbolSize();
        // Always odd, so the centre is one exact cell. The extra 2 adds a border that step()
        // rejects. For size 64: 64/32 = 2, shifted to 4, plus 3 gives 7, and the centre is 3.
        this.gridSize = ((this.symbolSize / 32) << 1) + 1 + 2;
        this.center = (this.gridSize - 1) / 2;
        this.points = new Vec2i[this.gridSize][this.gridSize];
        this.cells = new GridCell[this.gridSize][this.gridSize];

        // Every cell gets flags up front so flag and state writes need no null check. Points stay
        // null until setCell stores one.
        for (int index = 0; index < this.gridSize; ++index) {
            for (int k = 0; k < this.gridSize; ++k) {
                this.cells[index][k] = new GridCell(0);
            }
        }
    }

    /**
     * from is a corner index 0 to 3, and to scales the side from that corner to the next one; on a
     * false return cellPos stays unset, but the flag on the starting cell has already been set.
     */
    boolean tryExtend(int from, int to, IntPoint cellPos) {
        // next, opposite and previous are the other corners counted cyclically: from 2 gives 3, 0
        // and 1.
        int next = from == 3 ? 0 : from + 1;
        int opposite = next == 3 ? 0 : next + 1;
        int previous = opposite == 3 ? 0 : opposite + 1;
        Vec2i diff13 = Vec2i.difference(this.corners[next], this.corners[from]).scale(to);
        Vec2i diff1 = Vec2i.difference(this.corners[from], this.corners[previous]);
        Vec2i diff2 = Vec2i.difference(this.corners[next], this.corners[opposite]);
        // Averages the two sides that meet the side from->next, which gives a direction across it;
        // after divide(10) the sideways search covers a tenth of their length.
        Vec2i vec = Vec2i.average(diff1, diff2);
        vec.divide(10);
        // neighbor ignores its first argument; dir from with step 1 gives the middle cell of one
        // side of the ring round the centre, e.g. from 0 with centre 3 gives (2, 3).
        IntPoint p3 = this.neighbor(1, from, 1);
        Vec2i start = new Vec2i(this.points[p3.px][p3.py]);
        // Begins a tenth of the way along diff13, so the scan starts past the stored point.
        start.add(Vec2i.divided(diff13, 10));
        // Marks on the starting cell the direction toward the new cell before any search runs.
        int dir = direction(p3, cellPos);
        this.cells[p3.px][p3.py].flags[dir] = true;
        LineEdges crossing;
        if ((crossing = this.findCrossing(start, vec, diff13, 9)) == null) {
            return false;
        }
        // Midpoint between the eighth and ninth extremum positions, where the second search
        // starts.
        int sum = crossing.positions[7] + crossing.positions[8];
        if ((crossing = this.findCrossing(
                crossing.interpolatePoint(sum / 2), vec, diff13, 9)) == null) {
            return false;
        } else {
            // Midpoint between the fourth and fifth extremum of the refined line.
            sum = crossing.positions[3] + crossing.positions[4];
            Vec2i middle = crossing.interpolatePoint(sum / 2);
            // diff13 is cut to four tenths of its length and becomes the short cross line for
            // averagePoint.
            diff13.scale(4).divide(10);
            Vec2i result;
            if ((result = averagePoint(middle, diff13, vec)) == null) {
                return false;
            } else {
                setCell(cellPos.px, cellPos.py, result, 2);
                return true;
            }
        }
    }

    /**
     * Returns a line of length vecN that starts at pt, or at an offset along plus or minus
     * vecPerp, and whose extrema pass isRegular; returns null if none passes or if a tested line
     * leaves the image.
     */
    LineEdges findCrossing(Vec2i pt, Vec2i vecPerp, Vec2i vecN, int expected) {
        Vec2i end = Vec2i.sum(pt, vecN);
        if (this.image.isInsidePoint(end) && this.image.isInsidePoint(pt)) {
            LineEdges segment;
            if (!isRegular(segment = new LineEdges(pt, end, this.image, 3, false), expected)) {
                Vec2i forwardEnd = Vec2i.sum(pt, vecPerp);
                Vec2i backwardEnd = Vec2i.difference(pt, vecPerp);
                // Offsets are tried as forward 0, backward 0, forward 1, backward 1 and so on.
                LineStepper forward = new LineStepper(pt, forwardEnd, 32);
                LineStepper backward = new LineStepper(pt, backwardEnd, 32);
                int forwardLength = forward.length;
                int backwardLength = backward.length;
                int forwardStep = 0;
                int backwardStep = 0;

                // Search alternately on both sides of the start point
                while (forwardStep < forwardLength) {
                    Vec2i forwardPoint = forward.pointAt(forwardStep);
                    forwardEnd = Vec2i.sum(forwardPoint, vecN);
                    if (!this.image.isInsidePoint(forwardPoint) || !this.image.isInsidePoint(forwardEnd)) {
                        return null;
                    }

                    if (isRegular(segment = new LineEdges(forwardPoint, forwardEnd, this.image, 3, false), expected)) {
                        return segment;
                    }

                    // The search ends once the backward side runs out of steps, even if forward
                    // steps remain.
                    if (backwardStep >= backwardLength) {
                        return null;
                    }

                    Vec2i backwardPoint = backward.pointAt(backwardStep);
                    backwardEnd = Vec2i.sum(backwardPoint, vecN);
                    if (!this.image.isInsidePoint(backwardPoint) || !this.image.isInsidePoint(backwardEnd)) {
                        return null;
                    }

                    if (isRegular(segment = new LineEdges(backwardPoint, backwardEnd, this.image, 3, false), expected)) {
                        return segment;
                    }

                    ++forwardStep;
                    ++backwardStep;
                }

                return null;
            } else {
                return segment;
            }
        } else {
            return null;
        }
    }

    /**
     * Sweeps short lines of length direction along the span from point-span to point+span and
     * returns the centre of the box around extremum points 2 and 3 of the first unbroken run of
     * matching lines; returns null if no line matches or a line end leaves the image.
     */
    Vec2i averagePoint(Vec2i point, Vec2i direction, Vec2i span) {
        Vec2i lineStart = Vec2i.difference(point, span);
        Vec2i lineEnd = Vec2i.sum(point, span);
        if (this.image.isInsidePoint(lineStart) && this.image.isInsidePoint(lineEnd)) {
            LineStepper stepper = new LineStepper(lineStart, lineEnd, 32);
            int length = stepper.length;
            // The box starts inverted, min at the image size and max at 0, so the first matched
            // point sets both bounds.
            int minX = this.image.getScaledWidth();
            int maxX = 0;
            int minY = this.image.getScaledHeight();
            int maxY = 0;
            // Flag: 1 until a line matches, then 2; a non-matching line after a match ends the
            // sweep.
            int max = 1;

            for (int i = 0; i < length; ++i) {
                Vec2i segStart = stepper.pointAt(i);
                Vec2i segEnd = Vec2i.sum(segStart, direction);
                if (!this.image.isInsidePoint(segEnd)) {
                    return null;
                }

                LineEdges segment = new LineEdges(segStart, segEnd, this.image, 3, false);
                // A match has exactly four extrema, starts ascending, and the smaller of the
                // widths positions[2]-positions[0] and positions[3]-positions[1] is at least 80
                // percent of the larger in integer math: 8 and 10 give 80 and pass, 7 and 10 give
                // 70 and fail.
                boolean matches = segment.getExtremumCount() == 4
                        && segment.startsAscending()
                        && Math.min(segment.positions[2] - segment.positions[0], segment.positions[3] - segment.positions[1])
                                * 100 / Math.max(segment.positions[2] - segment.positions[0], segment.positions[3] - segment.positions[1])
                        >= 80;
                if (matches) {
                    Vec2i first = segment.getExtremumPoint(2);
                    Vec2i second = segment.getExtremumPoint(3);
                    if (first.x < minX) {
                        minX = first.x;
                    }

                    if (first.x > maxX) {
                        maxX = first.x;
                    }

                    if (first.y < minY) {
                        minY = first.y;
                    }

                    if (first.y > maxY) {
                        maxY = first.y;
                    }

                    if (second.x < minX) {
                        minX = second.x;
                    }

                    if (second.x > maxX) {
                        maxX = second.x;
                    }

                    if (second.y < minY) {
                        minY = second.y;
                    }

                    if (second.y > maxY) {
                        maxY = second.y;
                    }

                    max = 2;
                } else if (max == 2) {
                    break;
                }
            }

            if (max != 2) {
                return null;
            } else {
                // Centre of the box, truncated by integer division: x from 10 to 15 gives 12.
                return new Vec2i((minX + maxX) / 2, (minY + maxY) / 2);
            }
        } else {
            return null;
        }
    }

    /**
     * Accepts from expected to expected+2 extrema, starting ascending, with evenly spaced pairs.
     */
    private static boolean isRegular(LineEdges seg, int expected) {
        if (seg.getExtremumCount() >= expected && seg.getExtremumCount() <= expected + 2) {
            if (!seg.startsAscending()) {
                return false;
            }

            int firstWidth = seg.positions[2] - seg.positions[0];
            // Start of the last pair to check: expected 9 gives 8/2 = 4, shifted to 8, minus 2 is
            // 6, so the widths from positions 2 to 4, 4 to 6 and 6 to 8 are each compared with
            // positions 0 to 2.
            int max = ((expected - 1) / 2 << 1) - 2;

            // Every following width must be within 80% of the first one
            for (int index = 2; index <= max; index += 2) {
                int width = seg.positions[index + 2] - seg.positions[index];
                if (Math.min(width, firstWidth) * 100 / Math.max(width, firstWidth) < 80) {
                    return false;
                }
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Walks the eight cells around the centre, where dir picks a side and step moves along it;
     * step 0 gives the corners (center-1,center-1), (center-1,center+1), (center+1,center+1) and
     * (center+1,center-1) for dir 0 to 3, and any other dir yields (-1, -1).
     */
    IntPoint neighbor(int from, int dir, int step) {
        int x = -1;
        int y = -1;
        switch (dir) {
            case 0:
                x = this.center - 1;
                y = this.center - 1 + step;
                break;
            case 1:
                x = this.center - 1 + step;
                y = this.center + 1;
                break;
            case 2:
                x = this.center + 1;
                y = this.center + 1 - step;
                break;
            case 3:
                x = this.center + 1 - step;
                y = this.center - 1;
        }

        return new IntPoint(x, y);
    }

    /**
     * Stores the state and the point together; tryExtend stores state 2.
     */
    void setCell(int x, int y, Vec2i pt, int val) {
        this.cells[x][y].state = val;
        this.points[x][y] = pt;
    }

    /**
     * Gives the code step uses to move from from toward to: in the same column, 1 when y grows and
     * 3 otherwise; else 2 when x grows and 0 otherwise. Equal points give 3, and diagonal pairs
     * are decided by x alone.
     */
    static int direction(final IntPoint from, final IntPoint to) {
        int dir = 0;
        if (from.px == to.px) {
            dir = from.py < to.py ? 1 : 3;
        } else {
            dir = from.px < to.px ? 2 : 0;
        }
        return dir;
    }

    /**
     * Writes the adjacent cell into to, leaving it equal to from when dir is unknown, and returns
     * true only when to lies between 1 and gridSize-2; for gridSize 7 that is 1 to 5.
     */
    boolean step(IntPoint from, int dir, IntPoint to) {
        int max = this.gridSize - 1;
        to.px = from.px;
        to.py = from.py;
        switch (dir) {
            case 0:
                --to.px;
                break;
            case 1:
                ++to.py;
                break;
            case 2:
                ++to.px;
                break;
            case 3:
                --to.py;
        }

        return to.px >= 1 && to.px < max && to.py >= 1 && to.py < max;
    }
}
