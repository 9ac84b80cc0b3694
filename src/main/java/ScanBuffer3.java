/**
 * Holds no logic, and every array stays null until assigned.
 */
final class ScanBuffer3
{
  public int[] labels;
  public int width;
  public int height;
  public short[] data;
  public short[] scratch;
  public short[] buffer;
  public boolean[] visited;
}
