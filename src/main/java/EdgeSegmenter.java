/**
 * Groups scanned runs into segments of alternating polarity.
 */
public final class EdgeSegmenter extends RunScanner {

    /* Fixed-point positions of the recorded runs */
    private int[] values;
    
    /* Polarity of each recorded run */
    private boolean[] flags;
    
    /* First run index of each segment */
    private short[] starts;
    
    /* Last run index of each segment */
    private short[] ends;
    
    /* Number of segments found */
    private int count;
   
    /* Current segment bounds, previous run's end and sum, negated polarity of the previous run */
    private int runStart;
    private int runEnd;
    private int lastPos;
    private int lastLen;
    private boolean lastSign;
    
    /* Minimum number of run steps in a segment */
    private int minLength;
    
    /**
     * The scanner keeps 5 fractional bits, so one sample is 32 position units. The minimum run sum
     * is 20 regardless of the second argument.
     */
    public EdgeSegmenter(int minStep, int granularity) {
        super(minStep, 20, 5);
        // Segment length counts run steps, which is the last index minus the first. A granularity
        // of 4 therefore needs at least four runs.
        minLength = granularity - 1;
    }
    
    /**
     * Sets the output buffers.
     * @param xvalues receives the run positions
     * @param reverse receives the run polarities
     * @param start receives the first run index of each segment
     * @param end receives the last run index of each segment
     */
    public final void setBuffers(
            int[] xvalues, boolean[] reverse, short[] start, short[] end) {
        
        // The buffers must hold every recorded run and segment, because nothing here checks their
        // bounds.
        this.values = xvalues;
        this.flags = reverse;
        this.starts = start;
        this.ends = end;
    }
    
    /**
     * Scans the samples and collects the segments into the buffers.
     * @param samples signed samples
     * @return number of segments found
     */
    public final int findSegments(short[] samples) {
        count = 0;
        // A row without runs must not close the previous row's segment.
        runStart = runEnd = 0;
        scanRuns(samples);

        // onRun closes a segment only when a repeated polarity starts the next one, so the final
        // segment is closed here.
        if (runEnd - runStart >= minLength) {
            starts[count] = (short) runStart;
            ends[count] = (short) runEnd;
            count++;
        }
        
        return count;
    }
    
    /**
     * Records a run and closes the current segment when the polarity does not alternate.
     * @param samples signed samples
     * @param pos index of the first sample of the run
     * @param runEnd index after the last sample of the run
     * @param count magnitude sum of the run
     * @param reverse true for a run of negative samples
     */
    protected final void onRun(short[] samples, int pos, int runEnd, int count, boolean reverse) {
        if (runCount == 0) {
            // The first run starts the first segment
            this.values[runCount] = findPosition(samples, pos, runEnd, count, reverse);
            flags[runCount] = reverse;
            runCount++;
            
            lastPos = runEnd;
            lastLen = count;
            // This is stored negated, so reverse != lastSign holds exactly when the next run
            // repeats this polarity.
            lastSign = !reverse;

            // Run 0 opens the first segment as both its first and its last run.
            this.runStart = this.runEnd = 0;
            return;
        }

        // Each run ends past the previous end, so sepdist is at least 0 after the decrement. Gaps
        // beyond the 22 weights skip the strength check.
        int sepdist = runEnd - lastPos;
        
        // Skip runs too weak for their distance from the previous run
        sepdist--;
        // Example: with lastLen 100 and runEnd - lastPos of 1, the weight is 224, so runs summing
        // below 100 * 224 >> 9 = 43 are skipped.
        if (sepdist < RunScanner.LEVEL_WEIGHTS.length &&
                count 
                    < (lastLen * RunScanner.LEVEL_WEIGHTS[sepdist] >> 9)) {
            return;
        }
        int xpos = findPosition(samples, pos, runEnd, count, reverse);
        
        // Same polarity as the previous run
        if (reverse != lastSign) {
            // 16 << shift is sixteen samples in fixed point. Only runs this close are compared by
            // strength.
            if (xpos - values[runCount - 1] < 16 << super.shift) {
                
                // A much stronger run close by replaces the previous one
                if (count > lastLen << 1) {
                    values[runCount - 1] = xpos;
                    lastPos = runEnd;
                    lastLen = count;
                    return;

                } else {
                    // A much weaker run close by is dropped
                    if (count << 1 < lastLen) {
                        return;
                    }
                }
            }
            
            // Close the current segment if it is long enough
            if (this.runEnd - this.runStart >= minLength) {
                this.starts[this.count] = (short) this.runStart;
                this.ends[this.count] = (short) this.runEnd;
                this.count++;
            }
            runStart = runCount;
        }

        this.values[runCount] = xpos;
        flags[runCount] = reverse;
        this.runEnd = runCount;
        runCount++;

        lastPos = runEnd;
        lastLen = count;
        lastSign = !reverse;
    }
}
