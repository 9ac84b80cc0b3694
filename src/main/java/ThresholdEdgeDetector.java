/**
 * 
 * <p>Class to apply an edge detection algorithm to a sub-image. The sub-image is first
 * sampled from the bitmap into a buffer of levels, and the edge map is then built from
 * that buffer.</p>
 * 
 * @see QuadLocator
 * @see VersionTable
 *
 */
final class ThresholdEdgeDetector
{
  /**
   * Minimum value in the interior of the sampled sub-image.
   */
  private int minValue;
  
  /**
   * Maximum value in the interior of the sampled sub-image.
   */
  private int maxValue;

  /**
   * Sum of values in the interior of the sampled sub-image. Used to calculate the mean.
   */
  private int sum;

  /**
   * Total of the number of pixels in the interior of the sub-image. This is used
   * to calculate the average.
   */
  private int count;
  
  /**
   * Limit used to select sub-pixel values to consider as black by the edge-detection logic.
   */
  private int edgeLimit;
  
  /**
   * Flattened two-dimensional array to hold the sampled values of the sub-image.
   */
  short[] levels;

  /**
   * Flattened two-dimensional array to record the edge points.
   */
  byte[] edgeMap;
  
  /**
   * Instance of {@link QuadLocator} passed in at construction.
   */
  QuadLocator source;
  
  /**
   * The {@link VersionTable} whose row stride is used to index the edge map.
   */
  VersionTable header;
  
  /**
   * The {@link GrayImage} instance the pixel values are sampled from.
   */
  GrayImage bitmap;

  /**
   * The current pixel value to set in the "edge" map.
   */
  private byte edgeValue;
  
  /**
   * Set when a neighbour differs strongly from the center value but the center value
   * lies on the other side of the edge limit. The edge value is still written to the
   * "edge" map, but the neighbour does not count as a match.
   */
  private boolean branchFlag;
  
  /**
   * Constructor. This saves bits and pieces of information used during the calls to
   * {@link #thresholdImage(Vec2i, Vec2i, Vec2i, Vec2i, int, int, int, int, int)} and
   * {@link #markEdges(int, int, int, int)}.
   * 
   * @param bitmap An instance of {@link GrayImage} which is being considered.
   * @param source The {@link QuadLocator} instance.
   * @param header The {@link VersionTable} instance that gives the row stride of the edge map.
   */
  public ThresholdEdgeDetector(GrayImage bitmap, QuadLocator source, VersionTable header)
  {
    this.bitmap = bitmap;
    this.source = source;
    this.header = header;
    // minValue starts at 300 and maxValue at 0 so the first interior sample replaces both. If no
    // interior sample is taken, they stay at 300 and 0.
    this.minValue = 300;
    this.maxValue = 0;
    this.sum = 0;
    this.count = 0;
  }

  /**
   * Samples a grid of interpolated pixel values spanned by four corners into the
   * levels array and records minimum, maximum and sum of the interior samples.
   * 
   * @param c0, c1, c2, and c3 The x, y location of the corners.
   * @param cols The number of columns to sample.
   * @param rows The number of rows to sample.
   * @param width The row stride of the levels array.
   * @param rowOfs, colOfs  The row, col offset into the levels array that is
   *  to be filled. Samples outside of the bitmap are stored as 0.
   */
  void thresholdImage(Vec2i c0, Vec2i c1, Vec2i c2, Vec2i c3, int cols, int rows, int width, int rowOfs, int colOfs)
  {
    // get steps in i and steps in j
    Vec2i iStep0 = new Vec2i(c1);
    // Columns advance along two opposite edges: c0 to c1 (iStep0) and c3 to c2 (iStep1).
    Vec2i iStep1 = new Vec2i(c2);
    iStep0.subtract(c0);
    iStep1.subtract(c3);
    // 1. loop over the columns
    for (int i = 0; i < cols; i++)
    {
      // base for starting point along i
      Vec2i iRow0 = Vec2i.sum(c0, Vec2i.divided(Vec2i.scaled(iStep0, (i << 1) + 1), cols << 1));
      // Both ends sit at (2i+1)/(2*cols) of their edge, the center of column i. With cols=4 that
      // is 1/8, 3/8, 5/8 and 7/8.
      Vec2i iRow1 = Vec2i.sum(c3, Vec2i.divided(Vec2i.scaled(iStep1, (i << 1) + 1), cols << 1));
      Vec2i jStep = null;
 
      jStep = Vec2i.difference(iRow1, iRow0);
      // 2. loop over the rows
      for (int j = 0; j < rows; j++)
      {
        // The same centering is applied along the line from iRow0 to iRow1. With rows=4, the
        // samples sit at 1/8 to 7/8 of jStep.
        Vec2i tempPt = Vec2i.sum(iRow0, Vec2i.divided(Vec2i.scaled(jStep, (j << 1) + 1), rows << 1));
        if (bitmap.isInside(tempPt.x, tempPt.y))
        {
          int pixel = bitmap.getInterpolatedPixel(tempPt.x, tempPt.y);
          // The levels array must hold (rowOfs+rows) rows of the given width. Column i and row j
          // land at colOfs+i and rowOfs+j.
          levels[(rowOfs + j) * width + (colOfs + i)] = (short) (pixel);
          // Only samples off the outer ring count towards min, max, sum and count. With
          // cols=rows=5, nine samples count. Samples outside the bitmap never count.
          if ((i > 0) && (i < (cols - 1)) && (j > 0) && (j < (rows - 1)))
          {
            if (pixel < this.minValue)
              this.minValue = pixel;
            if (pixel > this.maxValue)
              this.maxValue = pixel;
            this.sum += pixel;
            this.count++;
          }
        }
        else
          levels[(rowOfs + j) * width + (colOfs + i)] = (short) (0);
      }
    }
  }
  
  /**
   * This tests a single neighbour against the center sub-pixel for a
   * high enough change in intensity.
   * 
   * @param value The center value.
   * @param edgeLimit The minimum difference that counts as an edge.
   * @param row The neighbour's row in the levels array.
   * @param col The neighbour's column in the levels array.
   * @param cellRow The row of the center cell.
   * @param cellCol The column of the center cell.
   * @param width The sub-image width; the levels rows are two wider.
   * @param rowOfs The row offset into the edge map.
   * @param colOfs The column offset into the edge map.
   * @return True if the branch flag was not set and the edge value was set.
   */
  private boolean traceEdge(short value, short edgeLimit,
                        int row, int col, int cellRow, int cellCol, int width, int rowOfs, int colOfs)
  {  
    boolean result = false;
    this.branchFlag = false;
    
    // Levels rows are width+2 wide because there is one padding cell on each side. Here row and
    // col are padded coordinates, while cellRow and cellCol are unpadded.
    if ((value - this.levels[(row * (width + 2)) + col]) > edgeLimit)
    {
      if (bitmap.invert)
        this.edgeValue = (byte) 0;
      else
        this.edgeValue = (byte) 1;
      result = true;
      // This is the field this.edgeLimit (mean+2), not the contrast parameter of the same name. A
      // center that is brighter than its neighbour but not above the mean sets the branch flag.
      if (value <= this.edgeLimit)
        this.branchFlag = true;
    }
    else if ((this.levels[(row * (width + 2)) + col] - value) > edgeLimit)
    {
      if (bitmap.invert)
        this.edgeValue = (byte) 1;
      else
        this.edgeValue = (byte) 0;
      result = true;
      if (value > this.edgeLimit)
        this.branchFlag = true;
    }
    if (result)
    {
      // The edge map uses header.getDataWidth() as its row stride, not width.
      this.edgeMap[(rowOfs + cellRow) * header.getDataWidth() + (colOfs + cellCol)] = this.edgeValue;
      if (this.branchFlag)
      {
        // The value written stays, but returning false lets the caller try the next neighbour,
        // which may overwrite it.
        result = false;
      }
    }
    return result;
  }
  

  /**
   * This generates an "edge" map based upon the sub-image and information that
   * was provided when the instance was constructed. It is separated from the 
   * {@link #thresholdImage(Vec2i, Vec2i, Vec2i, Vec2i, int, int, int, int, int)} method
   * used to sample the sub-image so that the buffer can be prepared in between.
   * @param width The width of the sub-image.
   * @param height The height of the sub-image.
   * @param rowOfs The row offset into the edge map.
   * @param colOfs The column offset into the edge map.
   */
  void markEdges(int width, int height, int rowOfs, int colOfs)
  {
    // The contrast needed is a quarter of the interior range, e.g. min 40 and max 200 give 40. The
    // level split is the mean plus 2, e.g. sum 900 over count 9 gives 102. thresholdImage must
    // have counted at least one interior sample, or sum/count divides by zero.
    short avgColor = (short) ((this.maxValue - this.minValue) / 4);
    // When the edge color is close to the interpolated color of the
    // original pixel one wants to set the branch flag to true
    // so that we do not spread to adjacent pixels.
    this.edgeLimit = ((this.sum / this.count) + 2);
    
    // We are doing some peering ahead so we want to start at
    // 1,1 in the buffer (to account for the filler at the top)

    for (int i = 0; i < height; i++)
    {
      // The levels array must hold (height+2) rows of width+2. Cell (i, j) is centered at padded
      // (i+1, j+1), and its eight neighbours span rows i..i+2 and cols j..j+2.
      for (int j = 0; j < width; j++)
      {
        short value = this.levels[(i + 1) * (width + 2) + (j + 1)];
        // The value 2 marks the cell as undecided until traceEdge writes 0 or 1. The || chain
        // stops at the first neighbour that returns true.
        this.edgeMap[(rowOfs + i) * header.getDataWidth() + (colOfs + j)] = 2;
        
        // stops at the first neighbour that decides the cell
        boolean done = traceEdge(value, avgColor, i, j, i, j, width, rowOfs, colOfs)
            || traceEdge(value, avgColor, i, j + 1, i, j, width, rowOfs, colOfs)
            || traceEdge(value, avgColor, i, j + 2, i, j, width, rowOfs, colOfs)
            || traceEdge(value, avgColor, i + 1, j, i, j, width, rowOfs, colOfs)
            || traceEdge(value, avgColor, i + 1, j + 2, i, j, width, rowOfs, colOfs)
            || traceEdge(value, avgColor, i + 2, j, i, j, width, rowOfs, colOfs)
            || traceEdge(value, avgColor, i + 2, j + 1, i, j, width, rowOfs, colOfs)
            || traceEdge(value, avgColor, i + 2, j + 2, i, j, width, rowOfs, colOfs);
        // The center is judged by itself only when no neighbour wrote a value. A value left by a
        // branch-flagged neighbour is kept.
        if (!done && (this.edgeMap[(rowOfs + i) * header.getDataWidth() + (colOfs + j)] == 2))
        {
          // The center color is ok so may set
          if ((value <= this.edgeLimit) == bitmap.invert)
          {
            this.edgeValue = 1;
            this.edgeMap[(rowOfs + i) * header.getDataWidth() + (colOfs + j)] = 1;
          }
          else
          {
            this.edgeValue = 0;
            this.edgeMap[(rowOfs + i) * header.getDataWidth() + (colOfs + j)] = 0;
          }
        }
      }
    }
  }
  
  /**
   * Finds centerPt as the crossing of the diagonals. Each lineN is where a line through the center
   * meets one side. That line is parallel to the two sides adjacent to it, and the two hits are
   * averaged. Results are written into centerPt and line0..line3.
   */
  static void computeCorners(Vec2i cnr0, Vec2i cnr1, Vec2i cnr2, Vec2i cnr3,
                             Vec2i line0, Vec2i line1, Vec2i line2, Vec2i line3,
                             Vec2i centerPt)
  {
    Vec2i p0 = new Vec2i(0, 0);
    Vec2i p1 = new Vec2i(0, 0);
    // the center is the intersection of the two diagonals
    Geometry.intersect(cnr0, cnr2, cnr1, cnr3, centerPt);
    
    // line2 lies on side cnr0-cnr3, using directions cnr0-cnr1 and cnr3-cnr2. When those sides are
    // not parallel the two hits differ, so they are averaged.
    Geometry.intersect(centerPt,
                       Vec2i.sum(centerPt, Vec2i.difference(cnr0, cnr1)),
                       cnr0, cnr3,
                       line2);
    Geometry.intersect(centerPt,
                       Vec2i.sum(centerPt, Vec2i.difference(cnr3, cnr2)),
                       cnr0, cnr3,
                       p1);
    // then average the results
    line2.averageWith(p1);
    
    // line3 lies on side cnr1-cnr2, using the same pair of directions as line2.
    Geometry.intersect(centerPt,
                       Vec2i.sum(centerPt, Vec2i.difference(cnr1, cnr0)),
                       cnr1, cnr2,
                       line3);
    Geometry.intersect(centerPt,
                       Vec2i.sum(centerPt, Vec2i.difference(cnr2, cnr3)),
                       cnr1, cnr2,
                       p1);
    line3.averageWith(p1);
    
    // line0 lies on side cnr0-cnr1, using directions cnr0-cnr3 and cnr1-cnr2.
    Geometry.intersect(centerPt,
                       Vec2i.sum(centerPt, Vec2i.difference(cnr0, cnr3)),
                       cnr0, cnr1, 
                       line0);
    Geometry.intersect(centerPt,
                       Vec2i.sum(centerPt, Vec2i.difference(cnr1, cnr2)),
                       cnr0, cnr1,
                       p1);
    line0.averageWith(p1);
    
    // line1 lies on side cnr3-cnr2, using the same pair of directions as line0.
    Geometry.intersect(centerPt,
                       Vec2i.sum(centerPt, Vec2i.difference(cnr3, cnr0)),
                       cnr3, cnr2,
                       line1);
    Geometry.intersect(centerPt,
                       Vec2i.sum(centerPt, Vec2i.difference(cnr2, cnr1)),
                       cnr3, cnr2,
                       p1);
    line1.averageWith(p1);
  }


}
