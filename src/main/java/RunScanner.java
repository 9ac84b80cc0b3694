/**
 * Scans a signal array for runs of samples of one sign.
 */
public abstract class RunScanner {

    /* Minimum sample magnitude inside a run and minimum run sum */
    private int minRun;
    private int threshold;
    
    /* Fixed-point shift for sub-sample positions */
    protected int shift;
    
    /* Number of runs recorded by the subclass */
    protected int runCount;
    
    /* Gap tolerance weights in units of 1/512, indexed by gap length */
    protected static final int[] LEVEL_WEIGHTS = {
        224, 196, 172, 151, 133, 117, 
        103,  91,  80,  70,  62,  55, 
         49,  43,  38,  34,  30,  27, 
         24,  21,  19,  17
    };
    
    /**
     * Initializes the scanner.
     * @param minStep minimum sample magnitude inside a run
     * @param thresh ignored; the minimum run sum is always 20
     * @param hafbit fixed-point shift for positions
     */
    protected RunScanner(int minStep, int thresh, int hafbit) {
        
        this.minRun = minStep;
        // The thresh argument is not used. A run must sum to more than 20, so a sum of exactly 20
        // is dropped.
        this.threshold = 20;
        this.shift = hafbit;
    }

    /**
     * Scans the samples and reports every run whose sum exceeds the threshold.
     * @param vals signed samples
     * @return number of runs recorded
     */
    public final int scanRuns(short[] vals) {
        int val;
        int count;
        int pos;
        
        // Subclasses count recorded runs in runCount, so the count restarts with every scan.
        runCount = 0;
        pos = 0;
        while (pos < vals.length) {
            val = vals[pos];

            // Run of positive samples
            if (val >= minRun) {
                // val is reused as the run's exclusive end. The run grows while samples reach
                // minRun.
                for (count = val, val = pos + 1; val < vals.length &&
                        vals[val] >= minRun; val++) {
                    
                    count += vals[val];
                }
                 
                if (count > threshold) {
                    onRun(vals, pos, val, count, false);
                }
                
                // Scanning resumes after the run, so runs never overlap and onRun sees them in
                // increasing order.
                pos = val;

            } else if (-val >= minRun) {
            
                // Run of negative samples
                for (count = -val, val = pos + 1; val < vals.length &&
                        -vals[val] >= minRun; val++) {
                    
                    // Subtracting negative samples keeps count a positive magnitude.
                    count -= vals[val];
                }
                
                if (count > threshold) {
                    onRun(vals, pos, val, count, true);
                }

                pos = val;

            } else {
                pos++;
            }
        }
        return runCount;
    }
    
    /**
     * Receives a run found by the scan.
     * @param signals signed samples
     * @param runStart index of the first sample of the run
     * @param runEnd index after the last sample of the run
     * @param count magnitude sum of the run
     * @param reverse true for a run of negative samples
     */
    protected abstract void onRun(
            short[] signals, int runStart, int runEnd, 
            int count, boolean reverse);
    
    /**
     * Finds the interpolated fixed-point position inside a run where the
     * doubled cumulative magnitude reaches the given value.
     * @param runs signed samples
     * @param startindex index of the first sample of the run
     * @param runEnd index after the last sample of the run
     * @param segPos value the doubled cumulative magnitude must reach
     * @param negative true for a run of negative samples
     * @return fixed-point sample position
     */
    protected final int findPosition(
            short[] runs, int startindex, int runEnd, int segPos, boolean negative) {
        
        int rlength;
        int value = 0;
        int acstart = 0;

        // Magnitudes are doubled, so a target equal to the run sum stops at half of the run's
        // mass. Example with shift 5, samples 10, 30, 20 and target 60: the sums are 20 then 80,
        // acstart is 20, the index is 1, the fraction is (40 << 5) / 60 = 21, and the result is 32
        // + 21 = 53.
        rlength = runs[startindex] << 1;
        if (negative) {
            // Negative runs are negated, so segPos is compared with positive magnitudes.
            rlength = -rlength;
            
            // Accumulate negated samples
            startindex++;
            while (startindex < runEnd && rlength < segPos) {
                acstart = rlength;
                rlength -= runs[startindex] << 1;
                startindex++;
            }

        } else {

            // Accumulate samples
            startindex++;
            while (startindex < runEnd && rlength < segPos) {
                acstart = rlength;
                rlength += runs[startindex] << 1;
                startindex++;
            }
        }
        
        // Step back to the sample where the value was reached
        startindex--;
        
        // Interpolate the fractional part
        value = ((segPos - acstart) << shift) / (rlength - acstart);
        // If the first sample alone reaches segPos, acstart stays 0 and the fraction is measured
        // from the run's first index.
        return (startindex << shift) + value;
    }
}
