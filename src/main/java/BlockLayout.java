/**
 * The error correction blocks of one version and level, in two groups; an end group of count 0
 * means there is one group only. Both are null until assigned.
 */
public final class BlockLayout {
	public BlockGroup start;
	public BlockGroup end;
}
