/**
 * Samples a GrayImage along a line and records the positions of alternating intensity edges. The
 * constructors round both endpoints to the nearest block (shift 3 maps x 13 to block 2, pixel 16),
 * read pixels along a BresenhamLine between the blocks, and pass successive differences to
 * scanRuns; onRun then handles each run with its centre, extremum and polarity. A run of opposite
 * polarity appends, a stronger run of the same polarity replaces the last, and a second run over
 * four times the first replaces it. With useThreshold, weak runs close to the last are dropped.
 * interpolatePoint maps a position linearly between the rounded endpoints over totalLength.
 */
public final class LineEdges extends RunScanner {


	private int startX;
	private int startY;
	private int endX;
	private int endY;


	private int blockX1;
	private int blockY1;
	private int blockX2;
	private int blockY2;


	private int pixelX1;
	private int pixelY1;
	private int pixelX2;
	private int pixelY2;

	private int sampleCount;
	public int totalLength;


	public int[] positions;
	
	public boolean firstIsMax;

	
	private GrayImage parameters;

	private int lastPosition;
	private int lastValue;
	private boolean lastWasMin;
	
	private boolean useThreshold;

	
	public LineEdges(Vec2i start, Vec2i end, 
			GrayImage parameters, int minRun, boolean useThreshold ) {
		
		super(minRun, 20, parameters.shift);		
		
		this.startX = start.x;
		this.startY = start.y;
		this.endX = end.x;
		this.endY = end.y;
		

		this.parameters = parameters;
		this.useThreshold = useThreshold; 
		
		computeBlocks();
		
	}

	public LineEdges(int startX, int startY, int endX, int endY,
			GrayImage parameters ) {
		
		super(6, 20, parameters.shift);
		
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		

		this.parameters = parameters;
		this.useThreshold = false; 
		
		computeBlocks();
	}

	private void computeBlocks() {
		
		this.blockX1 = (this.startX + ( 1 << ( this.shift - 1) ) ) 
							>> this.shift;
		this.blockY1 = (this.startY + ( 1 << ( this.shift - 1) ) )
							>> this.shift;
		this.blockX2 = (this.endX + ( 1 << ( this.shift - 1) ) ) 
							>> this.shift;
		this.blockY2 = (this.endY + ( 1 << ( this.shift - 1) ) ) 
							>> this.shift;
		
		this.pixelX1 = this.blockX1 << this.shift;
		this.pixelY1 = this.blockY1 << this.shift;
		this.pixelX2 = this.blockX2 << this.shift;
		this.pixelY2 = this.blockY2 << this.shift;
		
		


		BresenhamLine line = new BresenhamLine(this.blockX1,
				this.blockY1, this.blockX2, this.blockY2);
		short[] deltas = new short[line.xs.length - 1];
		int previous = this.parameters.getPixel(
				line.xs[0], line.ys[0]);

		for (int i = 1; i < line.xs.length; i++) {
			int current = this.parameters.getPixel(
					line.xs[i], line.ys[i]);
			deltas[i - 1] = (short) (current - previous);
			previous = current;
		}

		this.positions = new int[deltas.length];
		

		scanRuns(deltas);		
				
		this.sampleCount = deltas.length;
		

		this.totalLength = this.sampleCount << this.shift;
		
	}
		
	protected final void onRun(short[] deltas, int start, int center, 
			int extremum, boolean isMax) {
		
		if (runCount == 0) {
			
			
			int newPosition = findPosition(deltas, start,
					center, extremum, isMax);
			this.positions[runCount] = newPosition;
			
			this.firstIsMax = isMax;
			runCount++;
			
			lastPosition = center;
			lastValue = extremum;
			lastWasMin = !isMax;
			
			return;
			
		} 
		
		int d;

		if ( useThreshold && (d = center - lastPosition - 1) 
				< LEVEL_WEIGHTS.length 
					&& extremum < ( ( LEVEL_WEIGHTS[d] * lastValue ) >> 9 ) ) {
			return;
		}
		

		
		int newPosition = findPosition(deltas, start,
				center, extremum, isMax);		
		
		if( isMax ==  lastWasMin ) {
			if( runCount == 1 && extremum > (lastValue << 2) ) {
				positions[runCount -1 ] = newPosition;
				firstIsMax ^= true;
			} else {
				positions[runCount] = newPosition;
				runCount++;				
			}
			
			lastWasMin ^= true;
			lastValue = extremum;
			lastPosition = center;
		} else {
			if( extremum > lastValue ) {
				positions[runCount-1] = newPosition;
				lastValue = extremum;
				lastPosition = center;
			}
		}		
	}
	
	public final int getExtremumCount() {
		return runCount;
	}


	public final boolean startsAscending() {
		return !firstIsMax ^ parameters.invert;
	}
	
	public final int getPosition( int i ) {
		return positions[i];
	}
	
	public final Vec2i interpolatePoint(
			int position ) { 
		
		Vec2i point = new Vec2i(
				pixelX1 + (pixelX2-pixelX1) * position / totalLength,
				pixelY1 + (pixelY2-pixelY1) * position / totalLength);
		
		return point;
	}	
	
	public final Vec2i getExtremumPoint(int i ) { 
		return interpolatePoint( positions[i] );
	}
	

}
