/**
 * Collects edge positions and their polarity flags into arrays supplied by the caller, so
 * setBuffers must be called before scanning and the arrays must hold every stored run. A run
 * weaker than the LEVEL_WEIGHTS share of the last stored value, and close behind it, is dropped. A
 * run with the same polarity as the last stored one and within 16 << shift of its position
 * replaces it only when stronger. Any other run is appended with its flag.
 */
public final class RowEdges extends RunScanner {


	private int[] values;
	private boolean[] flags;
	private int lastPosition;
	private int lastValue;
	private boolean lastSign;

	public RowEdges() {
		super(6, 20, 5);	
	}
	
	public final void setBuffers(
			int[] values, boolean[] isMax ) {
		this.values = values;
		this.flags = isMax;	
	}
		
	protected final void onRun(short[] deltas, int start, int center, 
			int extremum, boolean isMax) {
		
		if (runCount == 0) {
			
			
			int newPosition = findPosition(deltas, start,
					center, extremum, isMax);
			
			this.values[runCount] = newPosition;
			this.flags[runCount] = isMax;
			
			
			runCount++;
			
			lastPosition = center;
			lastValue = extremum;
			lastSign = !isMax;
			
			return;
			
		} 
		
		int d;

		// Always applies the weight filter, unlike LineEdges.
		if ( (d = center - lastPosition - 1) 
				< LEVEL_WEIGHTS.length 
					&& extremum < ( ( LEVEL_WEIGHTS[d] * lastValue ) >> 9 ) ) {
			return;
		}
		
		
		int newPosition = findPosition(deltas, start,
				center, extremum, isMax);		
		
		if( isMax != lastSign 
				&& newPosition - values[runCount - 1] < ( 16 << shift ) ) {
			
			if( extremum > lastValue ) {
				values[runCount-1] = newPosition;
				lastValue = extremum;				
			}		
			
		} else {
			this.values[runCount] = newPosition;
			this.flags[runCount] = isMax;
			
			runCount++;
			
			lastPosition = center;
			lastValue = extremum;
			lastSign = !isMax;	
		}
	}
	
}
