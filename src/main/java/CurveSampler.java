/**
 * Samples points along a curved tail defined by a start, a middle and an end point.
 */
public final class CurveSampler
{
  /**
   * Instance of {@link GrayImage}, the source bitmap.
   */
  private GrayImage bitmap;
  
  /**
   * The {@link VersionTable} passed in at construction.
   */
  VersionTable header;

  /**
   * Constructor. This just stores the source bitmap and the header.
   * @param bitmap
   * @param header
   */
  public CurveSampler(GrayImage bitmap, VersionTable header)
  {
    this.bitmap = bitmap;
    this.header = header;
  }

  /**
   * Returns five points, and an entry stays null when the samples it needs were not found. The
   * caller's mid point is modified. tipLength must exceed 1, tailLength must be nonzero, and
   * tailWidth must be at least 4 so that sampled[lowerQuarter-1] exists.
   */
  final Vec2i[] sampleCurve(Vec2i start, Vec2i mid, Vec2i end, int tailWidth, int tipLength, int tailLength)
  {
    final Vec2i[] result = new Vec2i[5];
    Vec2i[] sampled = new Vec2i[tailWidth + 2];
    // This is the number of six-point segments along the tail. For tailWidth 37 it gives 6, so at
    // most five inner segments follow the tip.
    final int dashCloseLimit = (tailWidth - 1) / 6;
    Vec2i upVector;
    Vec2i downVector;
    /**
     * Receives from {@link #trySegment} the start point for the next segment.
     */
    Vec2i error = new Vec2i();
    /**
     * Set if the tip is short compared to the tail width.
     */
    boolean shortDashLimit = (tipLength < (tailWidth / 2));

    // Move the middle point back to the last sample before the first dark pixel
    // on a short line from the middle point towards the end point.
    Vec2i midStep = Vec2i.difference(mid, end).divide(shortDashLimit ? 8 : 16);
    // The scan runs from one step beyond mid to half a step towards end. For mid-end=(160,0) with
    // divisor 16, it runs from mid+(10,0) to mid-(5,0).
    Vec2i scanFrom = Vec2i.sum(mid, midStep);
    Vec2i scanTo = Vec2i.difference(scanFrom, midStep.scale(3).divide(2));
    if (this.bitmap.isInsidePoint(scanFrom))
    {
      int dx = scanTo.x - scanFrom.x;
      int dy = scanTo.y - scanFrom.y;
      int absX = Math.abs(dx);
      int absY = Math.abs(dy);
      int bits = this.bitmap.shift;
      // The step count is the longer axis in whole pixels, because coordinates carry shift bits
      // of fraction.
      int steps = absX > absY ? MathUtil.shiftRound(absX, bits) : MathUtil.shiftRound(absY, bits);
      Vec2i last = new Vec2i(scanFrom);
      for (int k = 0; k <= steps; k++)
      {
        int x = scanFrom.x + dx * k / steps;
        int y = scanFrom.y + dy * k / steps;
        // Rounds the fixed-point value to the nearest pixel. With bits=4, x=40 (2.5) gives
        // (40+8)>>4 = 3.
        int px = (x + (1 << (bits - 1))) >> bits;
        int py = (y + (1 << (bits - 1))) >> bits;
        // This reads as (value > threshold) ^ invert, since > binds tighter than ^.
        if ((this.bitmap.pixels[py * this.bitmap.width + px] & 0xff) > this.bitmap.threshold ^ this.bitmap.invert)
        {
          // Writes into the caller's mid point, so the moved point is visible after the call.
          mid.x = last.x;
          mid.y = last.y;
          break;
        }
        last.x = x;
        last.y = y;
      }
    }

    Vec2i P4;
    P4 = Vec2i.difference(mid, end);
    Vec2i P5 = Vec2i.difference(start, mid);
    // tipPoint equals mid + P4/(2*tipLength). With tipLength 4 it lies one eighth of mid-end
    // beyond mid.
    Vec2i tipPoint = Vec2i.sum(end, Vec2i.scaled(P4, (tipLength << 1) + 1).divide(tipLength << 1));
    Vec2i down1 = Vec2i.scaled(P5, 3).divide(tailLength << 1);
    upVector = Vec2i.sum(tipPoint, down1);
    downVector = Vec2i.difference(Vec2i.difference(tipPoint, down1), upVector);
    Vec2i ntCurve = Vec2i.scaled(P5, -5).divide(tailLength << 1);
    // The first lateral line runs from tipPoint+down1 to tipPoint-down1, spanning 3*P5/tailLength.
    // ntCurve spans -5*P5/(2*tailLength) for the inner segments. stepBack divides by tipLength-1.
    Vec2i stepBack = Vec2i.negated(P4).scale(7).divide(tipLength - 1);

    // On success sampled[0..5] are set, so stepBack is rescaled to 7/5 of the distance from
    // sampled[0] to sampled[5].
    if (this.trySegment(1, upVector, downVector, stepBack, sampled, 0, error))
    {
      // leaving this block early skips the trace of the last segment
      traceTail:
      {
        // now lets get a good guess for the stepback coeff from the tip..
        stepBack.normalize(Vec2i.difference(sampled[0], sampled[5]).length() * 7 / 5);
        
        // we can find the tail bits one by one
        int d = 6;
        boolean wasInsideBlack = false;
        int lastLInside = -1;
        for (int c = 1; c < dashCloseLimit; c++)
        {
          upVector.set(error);
          wasInsideBlack = trySegment(2, upVector, ntCurve, stepBack, sampled, d, error);
          if (!wasInsideBlack)
          {
            // couldn't traverse up, try again with a longer step
            upVector.subtract(Vec2i.divided(ntCurve, 4));
            // The retry starts a quarter of ntCurve further back, uses a 10% longer stepBack, and
            // spans downVector.
            stepBack.scale(11).divide(10);
            wasInsideBlack = trySegment(2, upVector, downVector, stepBack, sampled, d, error);
          }
          if (!wasInsideBlack)
          {
            // Tracing stops on two failures in a row, when no start point was recorded (error
            // still (0,0)), or on the last round. In each case the final segment is skipped.
            if ((lastLInside == (c - 1)) || (((error.x == 0) && (error.y == 0)) || (c == (dashCloseLimit - 1))))
              break traceTail;
            lastLInside = c;
          }
          // After two successes in a row, stepBack is refreshed from sampled[d+3] back to
          // sampled[d-4], which spans seven entries.
          if (wasInsideBlack && (lastLInside != (c - 1)))
          {
            // update stepBack
            stepBack = Vec2i.difference(sampled[d + 3], sampled[d + 3 - 7]);
          }
          d += 6;
        }
        
        // now trace up the last bit, unless the segment that holds its start point failed
        if (sampled[tailWidth - 1 - 7] == null)
          break traceTail;
        upVector.set(sampled[tailWidth - 1 - 7]);
        // The last segment starts half of downVector before sampled[tailWidth-8] and fills entries
        // tailWidth-7..tailWidth-2.
        upVector.subtract(Vec2i.divided(downVector, 2));
        trySegment(3, upVector, downVector, stepBack, sampled, tailWidth - 7, error);
      }
    }
    
    // result[0] extends sampled[0] by half its gap to sampled[1]. For (0,0) and (10,0) it gives
    // (-5,0).
    if ((sampled[0] != null) && (sampled[1] != null))
    {
      Vec2i midway = Vec2i.average(sampled[0], sampled[1]);
      result[0] = Vec2i.sum(sampled[0], Vec2i.difference(sampled[0], midway));
    }
    
    // For tailWidth 37 the quarters are 9, 18 and 27, each averaged with the entry before it.
    int lowerQuarter = tailWidth / 4;
    if ((sampled[lowerQuarter - 1] != null) && (sampled[lowerQuarter] != null))
    {
      result[1] = Vec2i.average(sampled[lowerQuarter - 1], sampled[lowerQuarter]);
    }
    int lowerHalf = tailWidth / 2;
    if ((sampled[lowerHalf - 1] != null) && (sampled[lowerHalf] != null))
    {
      result[2] = Vec2i.average(sampled[lowerHalf - 1], sampled[lowerHalf]);
    }

    int upperQuarter = lowerHalf + lowerQuarter;
    if ((sampled[upperQuarter - 1] != null) && (sampled[upperQuarter] != null))
    {
      result[3] = Vec2i.average(sampled[upperQuarter - 1], sampled[upperQuarter]);
    }
    
    if ((sampled[tailWidth - 2] != null) && (sampled[tailWidth - 3] != null))
    {
      // This reassigns only the local variable. result[4] is sampled[tailWidth-2] plus 1.5 times
      // the last gap.
      mid = Vec2i.difference(sampled[tailWidth - 2], sampled[tailWidth - 3]);
      result[4] = Vec2i.sum(sampled[tailWidth - 2], Vec2i.divided(Vec2i.scaled(mid, 3), 2));
    }
    
    return result;
  }
  
  /**
   * Traces one segment of the tail and stores six points of it in {@code sampled}.
   *     
   * @param sides    The kind of segment: 1 for the tip, 2 for the inner segments,
   *                 3 for the last segment.
   * @param error    Receives the start point for the next segment.
   * @return True if the segment was found. */
  private final boolean trySegment(int sides, Vec2i u_Curve, Vec2i n_Curve,
                                   Vec2i stepBack, Vec2i[] sampled, int s, Vec2i error)
  {
    // error stays (0,0) unless a regular line is found, and the caller treats (0,0) as no start
    // point.
    error.x = 0;
    error.y = 0;
    // Calculate the initial guess.
    Vec2i leftPntCurve = Vec2i.sum(u_Curve, n_Curve);
    // Both ends of the lateral line must be inside the bitmap, or no segment is traced.
    if (this.bitmap.isInsidePoint(u_Curve) && this.bitmap.isInsidePoint(leftPntCurve))
    {
      LineStepper stepper = new LineStepper(u_Curve, leftPntCurve, this.bitmap.cellSize);
      final int crossCount = stepper.length;
      Vec2i trace = new Vec2i();
      Vec2i rightPntCurve;
      /**
      * The x, y displacement between contiguous sampling 
      * points along the lateral line
      */
      Vec2i u_Step = Vec2i.difference(stepper.pointAt(0), stepper.pointAt(1));
      /**
       * Last transition of the most recent regular line.
       */
      int lastEdge = 0;
      /**
       * Index of the most recent regular line.
       */
      int rightPoint = -1;
      /**
       * Index of the line where the segment ends.
       */
      int stopIndex = -1;
      /**
       * Set once the first regular line has been found.
       */
      boolean left = false;
      /**
       * Transitions of the first regular line.
       */
      int[] left_Transitions = new int[7];
      /**
       * Transitions of the most recent regular line.
       */
      int[] right_Transitions = new int[7];
      /**
       * Total length of the first regular line.
       */
      int lineLength = 0;

      // Walks crossCount+1 points along the lateral line and casts a stepBack line from each. Any
      // such line leaving the bitmap ends the trace with false.
      for (int i = 0; i <= crossCount; i++)
      {
        trace.x = stepper.startX + (stepper.deltaX * i) / stepper.length;
        trace.y = stepper.startY + (stepper.deltaY * i) / stepper.length;
        rightPntCurve = Vec2i.sum(trace, stepBack);
        if (!this.bitmap.isInsidePoint(rightPntCurve))
          return false;
        LineEdges lineTrace2 = new LineEdges(trace, rightPntCurve, this.bitmap, 6, true);
        // Check to see if the transitions of the line
        // have regularly spaced boundaries.
        boolean regular;
        // A regular line needs seven extrema and the right starting shade: light for sides 3, dark
        // otherwise. It also needs positions[6] close to the end and three similar pairs, and
        // within each pair the two parts may differ by at most a factor of 2.
        if (lineTrace2.getExtremumCount() < 7)
        {
          regular = false;
        }
        else if ((lineTrace2.startsAscending() && sides == 3) || (!lineTrace2.startsAscending() && sides != 3))
        {
          regular = false;
        }
        else
        {
          // With positions[6]=70, tipSize is 10, so tm is 22 for the tip and 12 otherwise.
          int tipSize = MathUtil.roundDivide(lineTrace2.positions[6], 7);
          // don't let the first "bar" be too long.
          int tm = (sides == 1) ? tipSize * 9 / 4 : tipSize * 5 / 4;
          if (lineTrace2.positions[6] < (lineTrace2.totalLength - tm))
          {
            regular = false;
          }
          else
          {
            int segment1 = lineTrace2.positions[2] - lineTrace2.positions[0];
            int segment2 = lineTrace2.positions[4] - lineTrace2.positions[2];
            int segment3 = lineTrace2.positions[6] - lineTrace2.positions[4];
            if (Math.abs(segment1 - segment2) >= tipSize || Math.abs(segment2 - segment3) >= tipSize
                || Math.abs(segment1 - segment3) >= tipSize)
            {
              regular = false;
            }
            else
            {
              int stampDiff1 = lineTrace2.positions[2] - lineTrace2.positions[1];
              int stampDiff2 = lineTrace2.positions[4] - lineTrace2.positions[3];
              int stampDiff3 = lineTrace2.positions[6] - lineTrace2.positions[5];
              int max = Math.max(Math.max(stampDiff1, stampDiff2), stampDiff3);
              int min = Math.min(Math.min(stampDiff1, stampDiff2), stampDiff3);
              // The first ratio test accepts max equal to twice min, while the second one at 612
              // rejects it.
              if (max <= (min << 1))
              {
                stampDiff1 = lineTrace2.positions[1] - lineTrace2.positions[0];
                stampDiff2 = lineTrace2.positions[3] - lineTrace2.positions[2];
                stampDiff3 = lineTrace2.positions[5] - lineTrace2.positions[4];
                max = Math.max(Math.max(stampDiff1, stampDiff2), stampDiff3);
                min = Math.min(Math.min(stampDiff1, stampDiff2), stampDiff3);
                regular = max < (min << 1);
              }
              else
              {
                regular = false;
              }
            }
          }
        }
        
        if (regular)
        {
          // The first regular line is kept whole. Its point midway between edges 5 and 6, plus
          // u_Step, becomes the next start point.
          if (!left)
          {
            for (int transition_Index = 0; transition_Index < 7; transition_Index++)
            {
              left_Transitions[transition_Index] = lineTrace2.positions[transition_Index];
            }
            lineLength = lineTrace2.totalLength;
            error.set(lineTrace2.interpolatePoint((lineTrace2.positions[5] + lineTrace2.positions[6]) / 2)).add(u_Step);
            left = true;
          }
          for (int transition_Index = 0; transition_Index < 7; transition_Index++)
          {
            right_Transitions[transition_Index] = lineTrace2.positions[transition_Index];
          }
          // Each later regular line overwrites right_Transitions, so it ends up holding the last
          // one.
          lastEdge = lineTrace2.positions[6];
          rightPoint = i;
        }
        else if (left)
        {
          // decide whether the segment ends at this line
          LineCrossings scanner = new LineCrossings(trace, rightPntCurve, this.bitmap);
          // Only an irregular line after a regular one can end the segment. For sides other than
          // 1, 2 and 3, stop stays true and the first such line ends it.
          boolean stop = true;
          switch (sides)
          {
            case 1:
              if (scanner.count == 1 && !scanner.startsBelow ^ scanner.parameters.invert)
              {
                int unit = MathUtil.roundDivide(scanner.totalLength, 6);
                stop = scanner.positions[0] < unit * 5 / 4;
              }
              else
              {
                stop = false;
              }
              break;
            case 2:
            case 3:
              if (scanner.count == 0)
              {
                Vec2i p = new Vec2i(scanner.blockX1, scanner.blockY1);
                stop = (this.bitmap.pixels[p.y * this.bitmap.width + p.x] & 0xff) > this.bitmap.threshold ^ this.bitmap.invert;
              }
              else
              {
                stop = scanner.positions[0] > lastEdge;
              }
              break;
            default:
              break;
          }
          if (stop)
          {
            stopIndex = i;
            break;
          }
        }
      }
      
      // Regular lines alone are not enough, because without a stopping line the segment fails.
      if (stopIndex == -1)
        return false;
      // Samples are taken on the line halfway between the last regular line and the stopping line.
      Vec2i stepLength = stepper.pointAt((stopIndex + rightPoint) / 2);
      rightPntCurve = Vec2i.sum(stepLength, stepBack);
      for (int q = 0; q < 6; q++)
      {
        // This is the mean center of interval q on the first and last regular lines. For l[0]=0,
        // l[1]=10, r[0]=2, r[1]=12 it gives 6, which is scaled by the first line's length.
        int transition_Index = (left_Transitions[q] + left_Transitions[q + 1] + right_Transitions[q] + right_Transitions[q + 1]) / 4;
        int gapX = stepLength.x + (((rightPntCurve.x - stepLength.x) * transition_Index) / lineLength);
        int gapY = stepLength.y + (((rightPntCurve.y - stepLength.y) * transition_Index) / lineLength);
        // Fills sampled[s..s+5], so sampled must have at least s+6 entries.
        sampled[s + q] = new Vec2i(gapX, gapY);
      }
      return true;
    }
    // no good initial guess
    return false;
  }
  

  
}
