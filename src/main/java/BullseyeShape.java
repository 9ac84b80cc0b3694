/**
 * Holds a located Aztec bullseye: the image it was found in, its centre and its four corners,
 * which findCorners supplies clockwise. AztecDecoder turns the corner order with rotatePoints to
 * try each orientation, and later stores ring 5's corners here.
 */
public final class BullseyeShape
{
  GrayImage matrix;

  Vec2i center;
  Vec2i points[];

  Vec2i near[];
  Vec2i far[];

  /** The four corner module centres of ring 5 around the centre, oriented, set by AztecDecoder. */
  Vec2i ringCorners[];

  boolean ready;

  boolean flags[];

  public BullseyeShape(GrayImage matrix, Vec2i center, Vec2i points[])
  {
    this.matrix = matrix;
    this.center = center;
    this.points = points;
  }

  int matchRotation(int[] cd)
  {
    int differentOuts[][] = new int[][]
    {
    };

    for (int i = 0; i < 4; i++)
    {
      int diff = 0;
      int defaultDiff[] = differentOuts[i];
      for (int k = 0; k < 4; k++)
      {
        diff += Math.abs(cd[k] - defaultDiff[k]);
      }
      if (diff <= 1)
      {
        return i;
      }
    }

    return -1;
  }

  static void rotatePoints(Vec2i[] points, int rotation)
  {
    // Reads from a snapshot so that overwritten entries are not reused; with rotation 1, [p0, p1,
    // p2, p3] becomes [p1, p2, p3, p0]. A single subtraction of 4 wraps the index for rotation
    // 0..4.
    Vec2i copy[] = new Vec2i[4];

    for (int i = 0; i < 4; i++)
    {
      copy[i] = points[i];
    }
    for (int i = 0; i < 4; i++)
    {
      int t = 0;
      if ((t = (rotation + i)) > 3)
      {
        t = t - 4;
      }
      points[i] = new Vec2i(copy[t]);
    }
  }

  public final Vec2i getCenter()
  {
    return center;
  }

  public final boolean[] getFlags()
  {
    return flags;
  }
}
