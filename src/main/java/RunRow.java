/**
 * Public data holder with five arrays, a count and a row number, and no behaviour of its own.
 */
final class RunRow
{
  public int[] positions;
  public boolean[] polarity;
  public short[] chainIds;
  public short[] links;
  public short[] runLengths;
  public int count;
  public int row;
}
