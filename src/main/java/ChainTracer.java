/**
 * Links edge runs across image rows into chains and then cuts each chain into straight line
 * candidates for a ScanTracker. matchRows pairs each run of the previous row with a nearby run of
 * equal polarity in the current row. A run that has continued for five rows starts a chain, and
 * the chain gains a node every further five rows plus one closing node when it ends. Each chain is
 * a doubly linked list inside shared fixed-size node arrays, and coordinates are scaled by 32 (row
 * << 5, width << 5). extractLines walks one chain's list and records lines in the tracker or
 * lengthens the last one it added.
 */
final class ChainTracer
{
    GrayImage image;
    /**
     * The image size scaled by 32, on the same scale as the node coordinates; extractLines uses
     * these as exclusive bounds.
     */
    int maxX;
    int maxY;
    /**
     * A ring of six rows, the current one plus the five before it, which is exactly enough for
     * continueRun to walk back five links. Each slot is sized to the larger image side.
     */
    RunRow[] rowBuffers;
    RunRow current;
    int currentSlot;
    RunRow previous;
    int previousSlot;
    /**
     * The node pool for all chains: coordinates plus prev/next indexes, with -1 marking both ends
     * of a chain. It holds 10000 nodes, which a short index can address.
     */
    private int[] nodeX;
    private int[] nodeY;
    private short[] prevNode;
    private short[] nextNode;
    int nodeCount;
    /**
     * Per chain, these hold the head and tail node, the node count and the polarity of the run
     * that started the chain; there is room for 3000 chains.
     */
    private short[] chainHead;
    private short[] chainTail;
    private short[] chainLength;
    private boolean[] chainPolarity;
    int chainCount;
    
    public ChainTracer(final GrayImage gi) {
        super();
        this.image = gi;
        this.maxX = gi.width << 5;
        this.maxY = gi.height << 5;
        this.rowBuffers = new RunRow[6];
        final int max = Math.max(gi.width, gi.height);
        for (int i = 0; i < this.rowBuffers.length; ++i) {
            this.rowBuffers[i] = new RunRow();
            this.rowBuffers[i].positions = new int[max];
            this.rowBuffers[i].polarity = new boolean[max];
            this.rowBuffers[i].chainIds = new short[max];
            this.rowBuffers[i].links = new short[max];
            this.rowBuffers[i].runLengths = new short[max];
        }
        this.nodeX = new int[10000];
        this.nodeY = new int[10000];
        this.prevNode = new short[10000];
        this.nextNode = new short[10000];
        this.chainHead = new short[3000];
        this.chainTail = new short[3000];
        this.chainLength = new short[3000];
        this.chainPolarity = new boolean[3000];
    }
    
    // Pairs the runs of the previous row with nearby runs of the same polarity in the current row.
    void matchRows() throws OverflowException {
        int prevIndex = 0;
        int curIndex = 0;
        // Each pass advances at least one pointer, so the loop ends after at most previous.count +
        // current.count passes. The walk assumes each row's runs are ordered by position.
        while (prevIndex < this.previous.count && curIndex < this.current.count) {
            int shift;
            // Here the current run lies right of the previous one. It continues the previous run
            // when it is under 1600 units (50 pixels) away with the same polarity. If a later
            // previous run of that polarity is at or left of the current run, or is nearer to it,
            // this previous run ends instead and the current run is left for that later one.
            // Example: previous runs at 1000 and 2000 with the current run at 1300 give shift 300
            // and otherShift 700, so the run at 1000 continues.
            if ((shift = this.current.positions[curIndex] - this.previous.positions[prevIndex]) > 0) {
                if (shift < 1600 && this.current.polarity[curIndex] == this.previous.polarity[prevIndex]) {
                    int other;
                    for (other = prevIndex + 1; other < this.previous.count && this.previous.polarity[other] != this.current.polarity[curIndex]; ++other) {}
                    if (other < this.previous.count) {
                        int otherShift;
                        if ((otherShift = this.previous.positions[other] - this.current.positions[curIndex]) > 0 && shift <= otherShift) {
                            this.continueRun(prevIndex, curIndex);
                            ++curIndex;
                        }
                        else {
                            this.endRun(prevIndex);
                        }
                    }
                    else {
                        this.continueRun(prevIndex, curIndex);
                    }
                }
                else {
                    this.endRun(prevIndex);
                }
                ++prevIndex;
            }
            else {
                // This is the mirror case, with the current run at or left of the previous one.
                // When a later current run of the same polarity is nearer or is not to the right,
                // nothing is linked, and that later run may take the previous run on a following
                // pass.
                int backShift;
                if ((backShift = -shift) < 1600 && this.current.polarity[curIndex] == this.previous.polarity[prevIndex]) {
                    int other;
                    for (other = curIndex + 1; other < this.current.count && this.current.polarity[other] != this.previous.polarity[prevIndex]; ++other) {}
                    if (other < this.current.count) {
                        int otherShift;
                        if ((otherShift = this.current.positions[other] - this.previous.positions[prevIndex]) > 0 && backShift <= otherShift) {
                            this.continueRun(prevIndex, curIndex);
                            ++prevIndex;
                        }
                    }
                    else {
                        this.continueRun(prevIndex, curIndex);
                        ++prevIndex;
                    }
                }
                ++curIndex;
            }
        }
        // Previous runs left over once the current row is used up found no continuation, so their
        // chains may get a closing node.
        while (prevIndex < this.previous.count) {
            this.endRun(prevIndex);
            ++prevIndex;
        }
    }
    
    /**
     * runLengths counts the rows since the streak's last node and is reset to 0 whenever a node is
     * written. A chained run therefore adds a node every fifth row, placed at the previous run's
     * position and row.
     */
    private void continueRun(final int prevIndex, final int curIndex) throws OverflowException {
        this.current.links[curIndex] = (short)prevIndex;
        this.current.runLengths[curIndex] = (short)(this.previous.runLengths[prevIndex] + 1);
        this.current.chainIds[curIndex] = this.previous.chainIds[prevIndex];
        if (this.current.chainIds[curIndex] != -1) {
            if (this.current.runLengths[curIndex] >= 5) {
                if (this.nodeCount == 10000) {
                    throw new OverflowException("Chain node buffer overflow");
                }
                this.nextNode[this.nodeCount] = -1;
                final short[] prev = this.prevNode;
                final int node = this.nodeCount;
                final short tail = this.chainTail[this.current.chainIds[curIndex]];
                prev[node] = tail;
                this.nextNode[tail] = (short)this.nodeCount;
                this.nodeX[this.nodeCount] = this.previous.positions[prevIndex];
                this.nodeY[this.nodeCount] = this.previous.row << 5;
                this.chainTail[this.current.chainIds[curIndex]] = (short)this.nodeCount;
                final short[] lengths = this.chainLength;
                final short chain = this.current.chainIds[curIndex];
                ++lengths[chain];
                ++this.nodeCount;
                this.current.runLengths[curIndex] = 0;
            }
            return;
        }
        // A run that is not yet in a chain only becomes one after its streak reaches five rows.
        if (this.current.runLengths[curIndex] < 5) {
            return;
        }
        // walk back through the earlier rows to the first run of this streak
        int slot = this.currentSlot;
        int index = curIndex;
        // Each step back lowers the count by one, so from 5 the walk takes five steps and stops at
        // the run whose count is 0. This relies on current being rowBuffers[currentSlot].
        while (this.rowBuffers[slot].runLengths[index] != 0) {
            index = this.rowBuffers[slot].links[index];
            if (--slot < 0) {
                slot = 5;
            }
        }
        if (this.chainCount == 3000) {
            throw new OverflowException("Chain buffer overflow");
        }
        this.current.chainIds[curIndex] = (short)this.chainCount;
        this.chainLength[this.chainCount] = 2;
        this.chainPolarity[this.chainCount] = this.current.polarity[curIndex];
        // A new chain writes two nodes at once, hence the limit of 9999 rather than 10000.
        if (this.nodeCount >= 9999) {
            throw new OverflowException("Chain node buffer overflow 2");
        }
        final int first = this.nodeCount;
        this.chainHead[this.chainCount] = (short)first;
        ++this.nodeCount;
        final int second = this.nodeCount;
        this.chainTail[this.chainCount] = (short)second;
        ++this.nodeCount;
        this.nextNode[first] = (short)second;
        this.prevNode[first] = -1;
        this.nextNode[second] = -1;
        this.prevNode[second] = (short)first;
        // The chain begins as a two-node segment running from the streak's first run to the
        // current run.
        this.nodeX[first] = this.rowBuffers[slot].positions[index];
        this.nodeY[first] = this.rowBuffers[slot].row << 5;
        this.nodeX[second] = this.current.positions[curIndex];
        this.nodeY[second] = this.current.row << 5;
        ++this.chainCount;
        this.current.runLengths[curIndex] = 0;
    }
    
    /**
     * Closes a chained run that found no continuation. A run at least three rows past its last
     * node gets a final node at its position, while one only two rows past adds nothing, and
     * neither does an unchained run.
     */
    private void endRun(final int prevIndex) throws OverflowException {
        final short chain = this.previous.chainIds[prevIndex];
        if (chain == -1) {
            return;
        }
        if (this.previous.runLengths[prevIndex] < 3) {
            return;
        }
        if (this.nodeCount == 10000) {
            throw new OverflowException("Chain node buffer overflow");
        }
        this.nextNode[this.nodeCount] = -1;
        final short[] prev = this.prevNode;
        final int node = this.nodeCount;
        final short tail = this.chainTail[chain];
        prev[node] = tail;
        this.nextNode[tail] = (short)this.nodeCount;
        this.nodeX[this.nodeCount] = this.previous.positions[prevIndex];
        this.nodeY[this.nodeCount] = this.previous.row << 5;
        this.chainTail[chain] = (short)this.nodeCount;
        final short[] lengths = this.chainLength;
        ++lengths[chain];
        ++this.nodeCount;
    }
    
    /**
     * Windows of up to five node steps are tried one after another. A window is kept when its
     * inner nodes fit the line between its ends, and it is then grown in both directions while
     * nodes stay under 100 units (about three pixels) off that line. A window that fails is
     * skipped as a whole.
     */
    void extractLines(final int chain, final ScanTracker tracker) throws OverflowException {
        short start;
        short end = start = this.chainHead[chain];
        boolean lineAdded = false;
        do {
            int steps = 0;
            do {
                end = this.nextNode[end];
                ++steps;
            } while (this.nextNode[end] != -1 && steps != 5);
            // A remainder of fewer than three steps ends the scan, so a two-node chain yields no
            // line.
            if (steps < 3) {
                return;
            }
            int dy = this.nodeY[end] - this.nodeY[start];
            int dx = this.nodeX[end] - this.nodeX[start];
            // the segment counts as straight while fewer than two inner nodes stray from it
            boolean straight = false;
            // withinSlope is false when dy is 0, because 16 times |dx| < 0 never holds, so the
            // divisions by dy below never divide by zero.
            if (withinSlope(dx, dy)) {
                final int x0 = this.nodeX[start];
                final int y0 = this.nodeY[start];
                straight = true;
                int outliers = 0;
                for (short node = this.nextNode[start]; node != end; node = this.nextNode[node]) {
                    // x is interpolated at the node's row. One node that is 100 or more units off
                    // is tolerated, and a second one rejects the window.
                    final int expectedX = dx * (this.nodeY[node] - y0) / dy + x0;
                    if (Math.abs(this.nodeX[node] - expectedX) >= 100) {
                        ++outliers;
                    }
                    if (outliers == 2) {
                        straight = false;
                        break;
                    }
                }
            }
            if (straight) {
                // extend the segment backwards
                final int anchorX = this.nodeX[end];
                final int anchorY = this.nodeY[end];
                // Growing backwards measures each earlier node against a line through end with the
                // window's direction, and stops at the first node that is too far off.
                while (this.prevNode[start] != -1) {
                    final short candidate = this.prevNode[start];
                    final int expectedX = anchorX - dx * (anchorY - this.nodeY[candidate]) / dy;
                    if (Math.abs(this.nodeX[candidate] - expectedX) >= 100) {
                        break;
                    }
                    start = candidate;
                }
                // extend it forwards, refreshing the direction every five nodes
                final int originX = this.nodeX[start];
                final int originY = this.nodeY[start];
                int extended = 0;
                while (this.nextNode[end] != -1) {
                    final short candidate = this.nextNode[end];
                    final int expectedX = dx * (this.nodeY[candidate] - originY) / dy + originX;
                    if (Math.abs(this.nodeX[candidate] - expectedX) >= 100) {
                        break;
                    }
                    end = candidate;
                    ++extended;
                    // Every fifth accepted node resets the direction to run from start to end, so
                    // the line can follow a slowly bending chain. Expected x is still measured
                    // from the fixed origin.
                    if (extended % 5 == 0) {
                        dy = this.nodeY[end] - this.nodeY[start];
                        dx = this.nodeX[end] - this.nodeX[start];
                    }
                }
                final short second = this.nextNode[start];
                final short beforeEnd = this.prevNode[end];
                final boolean polarity = this.chainPolarity[chain];
                boolean lineFound = false;
                // The stored line takes its direction from second and beforeEnd; with at least
                // three steps these are two different nodes.
                final int innerDx = this.nodeX[beforeEnd] - this.nodeX[second];
                final int innerDy = this.nodeY[beforeEnd] - this.nodeY[second];
                if (innerDy != 0 && withinSlope(innerDx, innerDy)) {
                    // project both ends onto the line through the inner nodes; outside the image the inner nodes are used
                    int y1 = this.nodeY[start];
                    int x1 = this.nodeX[beforeEnd] - innerDx * (this.nodeY[beforeEnd] - y1) / innerDy;
                    if (x1 < 0 || x1 >= this.maxX || y1 < 0 || y1 >= this.maxY) {
                        y1 = this.nodeY[second];
                        x1 = this.nodeX[second];
                    }
                    int y2 = this.nodeY[end];
                    int x2 = this.nodeX[beforeEnd] - innerDx * (this.nodeY[beforeEnd] - y2) / innerDy;
                    if (x2 < 0 || x2 >= this.maxX || y2 < 0 || y2 >= this.maxY) {
                        y2 = this.nodeY[beforeEnd];
                        x2 = this.nodeX[beforeEnd];
                    }
                    if (lineAdded) {
                        // lengthen the last line when its slope is nearly the same
                        final int slope = (x2 - x1) * 100 / (y2 - y1);
                        // lineAdded is set only after this call has stored or merged a line, so
                        // the last candidate is the one this call added.
                        final int last = tracker.candidateCount - 1;
                        if (Math.abs(slope - (tracker.endX[last] - tracker.startX[last]) * 100 / (tracker.endY[last] - tracker.startY[last])) < 22) {
                            tracker.endX[last] = x2;
                            tracker.endY[last] = y2;
                            final int lengthX = x2 - tracker.startX[last];
                            final int lengthY = y2 - tracker.startY[last];
                            tracker.scores[last] = (int) Math.min((long) lengthX * lengthX + (long) lengthY * lengthY, Integer.MAX_VALUE);
                            lineFound = true;
                        }
                    }
                    if (!lineFound) {
                        final int lengthX = x2 - x1;
                        final int lengthY = y2 - y1;
                        // Squared in long, since a line past about 1450 pixels overflows int; the score is
                        // capped at Integer.MAX_VALUE.
                        final int lengthSquared = (int) Math.min((long) lengthX * lengthX + (long) lengthY * lengthY, Integer.MAX_VALUE);
                        // 409600 is 640 squared, so a new line must be at least 640 units long, 20
                        // pixels at 32 units per pixel; shorter lines are dropped.
                        if (lengthSquared >= 409600) {
                            if (tracker.candidateCount == 1000) {
                                throw new OverflowException("Straight lines buffer overflow");
                            }
                            tracker.startX[tracker.candidateCount] = x1;
                            tracker.startY[tracker.candidateCount] = y1;
                            tracker.endX[tracker.candidateCount] = x2;
                            tracker.endY[tracker.candidateCount] = y2;
                            tracker.polarity[tracker.candidateCount] = polarity;
                            tracker.scores[tracker.candidateCount] = lengthSquared;
                            ++tracker.candidateCount;
                            lineFound = true;
                        }
                    }
                }
                if (lineFound) {
                    lineAdded = true;
                }
            }
            // The next window starts at the node after end, so no node starts a window after it
            // has ended one.
            if (this.nextNode[end] == -1) {
                return;
            }
            end = start = this.nextNode[end];
        } while (this.nextNode[end] != -1);
    }
    
    // true when |dx| is less than 17/16 of |dy|
    private static final boolean withinSlope(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        // Scaling by 16 and 17 avoids a division. Example: dx 16 and dy 16 give 256 < 272, which
        // is true; dx 17 and dy 16 give 272 < 272, which is false.
        return (dx << 4) < dy * 17;
    }
}
