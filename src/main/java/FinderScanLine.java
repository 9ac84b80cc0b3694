/**
 * One scanned row: its edges with their polarities, and the five-run groups found on it.
 */
final class FinderScanLine
{
    int row;
    int count;
    int[] edges;
    boolean[] colors;
    short[] starts;
    short[] matches;
}
