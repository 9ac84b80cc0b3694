/**
 * A pair of Triple endpoints. Both are null until assigned.
 */
public final class Segment {
	public Triple start;
	public Triple end;
}
