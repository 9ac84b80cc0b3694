/**
 * One scanned row of the Aztec row scan: edge positions and polarities, and its segment bounds.
 */
final class ScanBuffer
{
    public int[] values;
    public boolean[] flags;
    public short[] starts;
    public short[] ends;
}
