/**
 * Reads a located symbol into a square grid of module values. The constructor sizes the grids from
 * the format decoder. sample() then maps groups of module centres onto image points in 1/32-pixel
 * units. Version 1 estimates a fourth corner from the left and bottom patterns and covers the
 * symbol with three blocks. Other versions build a lattice of anchor points from dark islands
 * found near predicted spots. Each path first interpolates every block into `samples` with
 * sampleBlocksSplit, then thresholds the same blocks into `modules` with sampleBlocksWhole, so
 * neighbour look-ups can read across block boundaries.
 */
final class GridSampler {
  private GrayImage image;
  private PatternResult corners;
  private FormatInfoDecoder info;
  private int size;
  private int version;
  /**
   * minValue, maxValue, sum, count and mean are scratch statistics that sampleRegion resets and
   * refills for each window it thresholds.
   */
  private int minValue;
  private int maxValue;
  private int sum;
  private int count;
  private int mean;
  /**
   * Sized (size + 2) square with a one-cell border, so the sample for module (r, c) lives at [r +
   * 1][c + 1] and every module has eight readable neighbours.
   */
  private short[][] samples;
  /**
   * Holds 0 or 1 for each decided module and 2 for one not yet decided; getModules hands out this
   * same array.
   */
  private byte[][] modules;
  /**
   * currentColor and edgeFound carry the result of one neighbour comparison in sampleRegion to the
   * decision steps after the neighbour loops.
   */
  private byte currentColor;
  private boolean edgeFound;
  /**
   * Scratch buffers for findDarkIsland; they are created only on the lattice path of sample().
   */
  private ScanState islands;
  /**
   * Indexed by version: element 0 is the number of lattice lines, used as alignmentCount, and
   * elements 1 to that count are the module coordinates of those lines, padded with -1. Row 7, {3,
   * 6, 22, 38}, gives three lines at modules 6, 22 and 38.
   */
  private static final int[][] ALIGNMENT_POSITIONS = new int[][]{{0, -1, -1, -1, -1, -1, -1, -1}, {0, -1, -1, -1, -1, -1, -1, -1}, {2, 6, 18, -1, -1, -1, -1, -1}, {2, 6, 22, -1, -1, -1, -1, -1}, {2, 6, 26, -1, -1, -1, -1, -1}, {2, 6, 30, -1, -1, -1, -1, -1}, {2, 6, 34, -1, -1, -1, -1, -1}, {3, 6, 22, 38, -1, -1, -1, -1}, {3, 6, 24, 42, -1, -1, -1, -1}, {3, 6, 26, 46, -1, -1, -1, -1}, {3, 6, 28, 50, -1, -1, -1, -1}};

  public GridSampler(GrayImage image, PatternResult corners, FormatInfoDecoder info) {
    this.image = image;
    this.corners = corners;
    this.info = info;
    this.size = info.getDimension();
    this.version = info.getVersion();
    // modules is square, one cell per module, so size must be positive for the loops below to fill
    // anything.
    this.modules = new byte[this.size][this.size];
    // Every module starts undecided (2) until sampleRegion thresholds it.
    for(int row = 0; row < this.size; ++row) {
      for(int col = 0; col < this.size; ++col) {
        this.modules[row][col] = 2;
      }
    }
    // Border cells are never written by sampleBlock, so they keep the background level set below
    // and act as the neighbours of edge modules.
    this.samples = new short[this.size + 2][this.size + 2];

    // The border around the samples holds the background level
    for(int row = 0; row < this.size + 2; ++row) {
      for(int col = 0; col < this.size + 2; ++col) {
        this.samples[row][col] = (short)(image.invert ? 254 : 1);
      }
    }

    this.currentColor = (byte)(image.invert ? 0 : 1);
  }

  /**
   * Fills `modules` from the image; OverflowException can come only from findDarkIsland, which
   * runs before any block is sampled or thresholded. If the fourth corner or any lattice point
   * cannot be found, it returns with every module still 2.
   */
  public final void sample() throws OverflowException {
    if (this.info.getVersion() == 1) {
      // The left pattern's points are passed as outer, corner and opposite; a failed estimate
      // falls back to the outer point, so the line drawn from leftPoints[3] below still has a
      // direction.
      Vec2i leftCorner = this.estimateCorner(this.corners.leftPoints[2], this.corners.leftPoints[3], this.corners.leftPoints[0]);
      if (leftCorner == null) {
        leftCorner = this.corners.leftPoints[2];
      }

      Vec2i bottomCorner = this.estimateCorner(this.corners.bottomPoints[3], this.corners.bottomPoints[2], this.corners.bottomPoints[1]);
      if (bottomCorner == null) {
        bottomCorner = this.corners.bottomPoints[3];
      }

      Vec2i center = new Vec2i();
      // The far corner is where the line from leftPoints[3] through leftCorner meets the line from
      // bottomPoints[2] through bottomCorner; it is stored on corners, where the caller also sees
      // it.
      if (Geometry.intersect(this.corners.leftPoints[3], leftCorner, this.corners.bottomPoints[2], bottomCorner, center)) {
        this.corners.center = center;
      } else {
        // Without the center the blocks cannot be placed, so the grid stays unsampled.
        this.corners.center = null;
        return;
      }

      // Each block corner is a pattern point pushed away from its neighbour by a sixth of the
      // pattern edge between them, p + (p − q) / 6. This block covers size − 14 columns by 7 rows
      // at row 0, column 7.
      this.sampleBlocksSplit(Vec2i.sum(this.corners.rightPoints[2], Vec2i.difference(this.corners.rightPoints[2], this.corners.rightPoints[1]).divide(6)), Vec2i.sum(this.corners.leftPoints[1], Vec2i.difference(this.corners.leftPoints[1], this.corners.leftPoints[2]).divide(6)), Vec2i.sum(this.corners.leftPoints[0], Vec2i.difference(this.corners.leftPoints[0], this.corners.leftPoints[3]).divide(6)), Vec2i.sum(this.corners.rightPoints[3], Vec2i.difference(this.corners.rightPoints[3], this.corners.rightPoints[0]).divide(6)), this.size - 14, 7, 0, 7);
      // Same corner construction for the block of 7 columns by size − 14 rows at row 7, column 0.
      this.sampleBlocksSplit(Vec2i.sum(this.corners.rightPoints[0], Vec2i.difference(this.corners.rightPoints[0], this.corners.rightPoints[1]).divide(6)), Vec2i.sum(this.corners.rightPoints[3], Vec2i.difference(this.corners.rightPoints[3], this.corners.rightPoints[2]).divide(6)), Vec2i.sum(this.corners.bottomPoints[1], Vec2i.difference(this.corners.bottomPoints[1], this.corners.bottomPoints[2]).divide(6)), Vec2i.sum(this.corners.bottomPoints[0], Vec2i.difference(this.corners.bottomPoints[0], this.corners.bottomPoints[3]).divide(6)), 7, this.size - 14, 7, 0);
      // innerCorner moves rightPoints[3] outward along both of its adjacent pattern edges, giving
      // the top-left corner of the remaining square.
      Vec2i innerCorner = Vec2i.sum(this.corners.rightPoints[3], Vec2i.difference(this.corners.rightPoints[3], this.corners.rightPoints[0]).divide(6));
      innerCorner.add(Vec2i.difference(this.corners.rightPoints[3], this.corners.rightPoints[2]).divide(6));
      Vec2i leftInner = Vec2i.sum(this.corners.leftPoints[3], Vec2i.difference(this.corners.leftPoints[3], this.corners.leftPoints[2]).divide(6));
      Vec2i bottomInner = Vec2i.sum(this.corners.bottomPoints[2], Vec2i.difference(this.corners.bottomPoints[2], this.corners.bottomPoints[3]).divide(6));
      // The last block runs from module (7, 7) to the far corner; size − 7 rows and columns reach
      // the last module.
      this.sampleBlocksSplit(innerCorner, leftInner, this.corners.center, bottomInner, this.size - 7, this.size - 7, 7, 7);
      // Second pass over the same three blocks now that every sample is in place. The corner
      // vectors are rebuilt with identical arithmetic, so the thresholded windows match the
      // sampled ones.
      this.sampleBlocksWhole(Vec2i.sum(this.corners.rightPoints[2], Vec2i.difference(this.corners.rightPoints[2], this.corners.rightPoints[1]).divide(6)), Vec2i.sum(this.corners.leftPoints[1], Vec2i.difference(this.corners.leftPoints[1], this.corners.leftPoints[2]).divide(6)), Vec2i.sum(this.corners.leftPoints[0], Vec2i.difference(this.corners.leftPoints[0], this.corners.leftPoints[3]).divide(6)), Vec2i.sum(this.corners.rightPoints[3], Vec2i.difference(this.corners.rightPoints[3], this.corners.rightPoints[0]).divide(6)), this.size - 14, 7, 0, 7);
      this.sampleBlocksWhole(Vec2i.sum(this.corners.rightPoints[0], Vec2i.difference(this.corners.rightPoints[0], this.corners.rightPoints[1]).divide(6)), Vec2i.sum(this.corners.rightPoints[3], Vec2i.difference(this.corners.rightPoints[3], this.corners.rightPoints[2]).divide(6)), Vec2i.sum(this.corners.bottomPoints[1], Vec2i.difference(this.corners.bottomPoints[1], this.corners.bottomPoints[2]).divide(6)), Vec2i.sum(this.corners.bottomPoints[0], Vec2i.difference(this.corners.bottomPoints[0], this.corners.bottomPoints[3]).divide(6)), 7, this.size - 14, 7, 0);
      innerCorner = Vec2i.sum(this.corners.rightPoints[3], Vec2i.difference(this.corners.rightPoints[3], this.corners.rightPoints[0]).divide(6));
      innerCorner.add(Vec2i.difference(this.corners.rightPoints[3], this.corners.rightPoints[2]).divide(6));
      leftInner = Vec2i.sum(this.corners.leftPoints[3], Vec2i.difference(this.corners.leftPoints[3], this.corners.leftPoints[2]).divide(6));
      bottomInner = Vec2i.sum(this.corners.bottomPoints[2], Vec2i.difference(this.corners.bottomPoints[2], this.corners.bottomPoints[3]).divide(6));
      this.sampleBlocksWhole(innerCorner, leftInner, this.corners.center, bottomInner, this.size - 7, this.size - 7, 7, 7);
    } else {
      boolean found = false;
      // grid[r][c] holds image positions. Index 0 is the symbol's outer edge, indices 1 to
      // alignmentCount sit on the table's lines, and alignmentCount + 1 is the far edge. A 9×9
      // array fits the largest count in the table, 3.
      Vec2i[][] grid = new Vec2i[9][9];
      int alignmentCount = ALIGNMENT_POSITIONS[this.version][0];
      this.islands = new ScanState(this.image);
      // The three patterns seed the corner cells. rightPoints fill the 2×2 cell at the origin,
      // leftPoints the cell at column alignmentCount, and bottomPoints the cell at row
      // alignmentCount.
      grid[0][0] = this.corners.rightPoints[1];
      grid[0][1] = this.corners.rightPoints[2];
      grid[1][1] = this.corners.rightPoints[3];
      grid[1][0] = this.corners.rightPoints[0];
      grid[0][alignmentCount] = this.corners.leftPoints[1];
      grid[1][alignmentCount] = this.corners.leftPoints[0];
      grid[1][alignmentCount + 1] = this.corners.leftPoints[3];
      grid[0][alignmentCount + 1] = this.corners.leftPoints[2];
      grid[alignmentCount][0] = this.corners.bottomPoints[0];
      grid[alignmentCount][1] = this.corners.bottomPoints[1];
      grid[alignmentCount + 1][1] = this.corners.bottomPoints[2];
      grid[alignmentCount + 1][0] = this.corners.bottomPoints[3];

      // Any point that cannot be located leaves the whole grid unsampled
      locate: {
        int previousSpacing = 6;

        // Each guess extends the last step in proportion to the next gap, then findDarkIsland
        // snaps it to an island. For row 7, index 2 uses spacing 22 − 6 = 16, so the guess is
        // grid[1][1] + (grid[1][1] − grid[1][0]) × 16 / 6. The loop stops before alignmentCount,
        // which the left pattern already filled.
        for(int index = 2; index < alignmentCount; ++index) {
          int spacing = ALIGNMENT_POSITIONS[this.version][index] - ALIGNMENT_POSITIONS[this.version][index - 1];
          Vec2i step = Vec2i.difference(grid[1][index - 1], grid[1][index - 2]);
          Vec2i guess = Vec2i.sum(grid[1][index - 1], Vec2i.scaled(step, spacing).divide(previousSpacing));
          grid[1][index] = new Vec2i();
          if (!this.findDarkIsland(guess, grid[1][index])) {
            break locate;
          }

          previousSpacing = spacing;
        }

        int previousRowSpacing = 6;

        // Same extrapolation down column 1, toward the bottom pattern's points.
        for(int index = 2; index < alignmentCount; ++index) {
          int spacing = ALIGNMENT_POSITIONS[this.version][index] - ALIGNMENT_POSITIONS[this.version][index - 1];
          Vec2i step = Vec2i.difference(grid[index - 1][1], grid[index - 2][1]);
          Vec2i guess = Vec2i.sum(grid[index - 1][1], Vec2i.scaled(step, spacing).divide(previousRowSpacing));
          grid[index][1] = new Vec2i();
          if (!this.findDarkIsland(guess, grid[index][1])) {
            break locate;
          }

          previousRowSpacing = spacing;
        }

        // Interior points are filled row by row. Each is predicted as the crossing of a line
        // through its left neighbour and a line through its upper neighbour, then refined by
        // findDarkIsland, so both neighbours must already exist.
        for(int row = 2; row <= alignmentCount; ++row) {
          for(int col = 2; col <= alignmentCount; ++col) {
            Vec2i rowDirection = new Vec2i(grid[row][col - 1]);
            Vec2i colDirection = new Vec2i(grid[row - 1][col]);
            // With only two lattice lines, the single interior point (2, 2) continues the pattern
            // edges from grid[2][0] and grid[0][2]. Otherwise each direction copies the opposite
            // side of the cell whose top-left is (row − 1, col − 1).
            if (alignmentCount == 2) {
              rowDirection.add(Vec2i.difference(grid[row][col - 1], grid[row][col - 2]));
              colDirection.add(Vec2i.difference(grid[row - 1][col], grid[row - 2][col]));
            } else {
              rowDirection.add(Vec2i.difference(grid[row - 1][col], grid[row - 1][col - 1]));
              colDirection.add(Vec2i.difference(grid[row][col - 1], grid[row - 1][col - 1]));
            }

            Vec2i guess = new Vec2i();
            if (!Geometry.intersect(grid[row][col - 1], rowDirection, grid[row - 1][col], colDirection, guess)) {
              break locate;
            }

            grid[row][col] = new Vec2i();
            if (!this.findDarkIsland(guess, grid[row][col])) {
              break locate;
            }
          }
        }

        int firstSpacing = ALIGNMENT_POSITIONS[this.version][2] - ALIGNMENT_POSITIONS[this.version][1];

        for(int index = 2; index < alignmentCount; ++index) {
          Vec2i outward = Vec2i.difference(grid[1][index], grid[2][index]);
          Vec2i edgePoint = Vec2i.sum(grid[1][index], Vec2i.scaled(outward, 6).divide(firstSpacing));
          grid[0][index] = edgePoint;
        }

        // Same outward extrapolation for column 0 on the interior rows.
        for(int index = 2; index < alignmentCount; ++index) {
          Vec2i outward = Vec2i.difference(grid[index][1], grid[index][2]);
          Vec2i edgePoint = Vec2i.sum(grid[index][1], Vec2i.scaled(outward, 6).divide(firstSpacing));
          grid[index][0] = edgePoint;
        }

        // Far-edge points lie beyond the last lattice line, so they come from the last cell's
        // shape via estimateAlignment rather than from any image feature.
        int lastSpacing = ALIGNMENT_POSITIONS[this.version][alignmentCount] - ALIGNMENT_POSITIONS[this.version][alignmentCount - 1];

        Vec2i estimate;
        // Builds the far row alignmentCount + 1 for columns 2 to alignmentCount from the cell
        // between lines alignmentCount − 1 and alignmentCount.
        for(int index = 2; index < alignmentCount + 1; ++index) {
          estimate = estimateAlignment(grid[alignmentCount - 1][index], grid[alignmentCount][index], grid[alignmentCount][index - 1], grid[alignmentCount - 1][index - 1], lastSpacing);
          if (estimate == null) {
            break locate;
          }

          grid[alignmentCount + 1][index] = estimate;
        }

        // The same construction builds the far column, with the cell read transposed.
        for(int index = 2; index < alignmentCount + 1; ++index) {
          estimate = estimateAlignment(grid[index][alignmentCount - 1], grid[index][alignmentCount], grid[index - 1][alignmentCount], grid[index - 1][alignmentCount - 1], lastSpacing);
          if (estimate == null) {
            break locate;
          }

          grid[index][alignmentCount + 1] = estimate;
        }

        // The far corner is the crossing of the far row's last segment with the far column's last
        // segment.
        estimate = new Vec2i();
        if (!Geometry.intersect(grid[alignmentCount + 1][alignmentCount], grid[alignmentCount + 1][alignmentCount - 1], grid[alignmentCount][alignmentCount + 1], grid[alignmentCount - 1][alignmentCount + 1], estimate)) {
          break locate;
        }

        grid[alignmentCount + 1][alignmentCount + 1] = estimate;
        found = true;
      }

      if (found) {
        // The far corner replaces corners.center, matching what the version-1 path stores there.
        this.corners.center = grid[alignmentCount + 1][alignmentCount + 1];

        for(int index = 1; index < alignmentCount; ++index) {
          int startCol = ALIGNMENT_POSITIONS[this.version][index];
          int columns = ALIGNMENT_POSITIONS[this.version][index + 1] - startCol + 1;
          this.sampleBlocksSplit(grid[0][index], grid[0][index + 1], grid[1][index + 1], grid[1][index], columns, 7, 0, startCol);
        }

        // Left strip, 7 columns wide, between consecutive lattice rows.
        for(int index = 1; index < alignmentCount; ++index) {
          int startCol = 0;
          int startRow = ALIGNMENT_POSITIONS[this.version][index];
          int rows = ALIGNMENT_POSITIONS[this.version][index + 1] - startRow + 1;
          this.sampleBlocksSplit(grid[index][0], grid[index][1], grid[index + 1][1], grid[index + 1][0], 7, rows, startRow, startCol);
        }

        for(int row = 1; row <= alignmentCount; ++row) {
          int startRow = ALIGNMENT_POSITIONS[this.version][row];
          int rows = row == alignmentCount ? 7 : ALIGNMENT_POSITIONS[this.version][row + 1] - startRow + 1;

          for(int col = 1; col <= alignmentCount; ++col) {
            int startCol = ALIGNMENT_POSITIONS[this.version][col];
            int columns = col == alignmentCount ? 7 : ALIGNMENT_POSITIONS[this.version][col + 1] - startCol + 1;
            this.sampleBlocksSplit(grid[row][col], grid[row][col + 1], grid[row + 1][col + 1], grid[row + 1][col], columns, rows, startRow, startCol);
          }
        }

        // Thresholding pass over exactly the blocks sampled above, in the same order.
        for(int index = 1; index < alignmentCount; ++index) {
          int startCol = ALIGNMENT_POSITIONS[this.version][index];
          int columns = ALIGNMENT_POSITIONS[this.version][index + 1] - startCol + 1;
          this.sampleBlocksWhole(grid[0][index], grid[0][index + 1], grid[1][index + 1], grid[1][index], columns, 7, 0, startCol);
        }

        for(int index = 1; index < alignmentCount; ++index) {
          int startCol = 0;
          int startRow = ALIGNMENT_POSITIONS[this.version][index];
          int rows = ALIGNMENT_POSITIONS[this.version][index + 1] - startRow + 1;
          this.sampleBlocksWhole(grid[index][0], grid[index][1], grid[index + 1][1], grid[index + 1][0], 7, rows, startRow, startCol);
        }

        for(int row = 1; row <= alignmentCount; ++row) {
          int startRow = ALIGNMENT_POSITIONS[this.version][row];
          int rows = row == alignmentCount ? 7 : ALIGNMENT_POSITIONS[this.version][row + 1] - startRow + 1;

          for(int col = 1; col <= alignmentCount; ++col) {
            int startCol = ALIGNMENT_POSITIONS[this.version][col];
            int columns = col == alignmentCount ? 7 : ALIGNMENT_POSITIONS[this.version][col + 1] - startCol + 1;
            this.sampleBlocksWhole(grid[row][col], grid[row][col + 1], grid[row + 1][col + 1], grid[row + 1][col], columns, rows, startRow, startCol);
          }
        }
      }
    }

  }

  public final byte[][] getModules() {
    return this.modules;
  }

  /**
   * Takes three points of a pattern: outer, the corner, and opposite across the pattern. It walks
   * a line from near the corner outward by 15/6 of the pattern edge, searching for where the
   * pattern's border edge comes closest to that line. Returns null when any probe leaves the image
   * or no usable edge or minimum is found.
   */
  private Vec2i estimateCorner(Vec2i outer, Vec2i corner, Vec2i opposite) {
    Vec2i step = Vec2i.difference(corner, outer);
    step.scale(15);
    step.divide(6);
    Vec2i across = Vec2i.difference(corner, opposite);
    Vec2i start = Vec2i.sum(corner, Vec2i.divided(across, 3));
    Vec2i along = Vec2i.difference(corner, outer);
    // probeFrom sits a third of the pattern width beyond the corner and a quarter edge back;
    // probing halfway back across must cross two edges, the first of the polarity the invert flag
    // selects.
    Vec2i probeFrom = Vec2i.difference(start, Vec2i.divided(along, 4));
    Vec2i probeTo = Vec2i.difference(probeFrom, Vec2i.divided(across, 2));
    if (!this.image.isInsidePoint(probeFrom)) {
      return null;
    } else if (!this.image.isInsidePoint(probeTo)) {
      return null;
    } else {
      LineEdges profile = new LineEdges(probeFrom, probeTo, this.image, 6, false);
      if (profile.getExtremumCount() < 2) {
        return null;
      } else if (!(profile.firstIsMax ^ !this.image.invert)) {
        return null;
      } else {
        Vec2i firstEdge = profile.getExtremumPoint(0);
        Vec2i secondEdge = profile.getExtremumPoint(1);
        start.add(Vec2i.divided(along, 4));
        Vec2i end = Vec2i.sum(start, step);
        // The first profile edge's measure against the walk line is the starting best value that
        // later minima are compared with.
        int bestDistance = Geometry.projectPointOnLine(start, end, firstEdge);
        if (!this.image.isInsidePoint(start)) {
          return null;
        } else if (!this.image.isInsidePoint(end)) {
          return null;
        } else {
          BresenhamLine line = new BresenhamLine(Vec2i.roundedDown(start), Vec2i.roundedDown(end));
          // Walks shorter than 14 pixels are rejected before any scanning.
          if (line.xs.length < 14) {
            return null;
          } else {
            int[] distances = new int[line.xs.length];
            Vec2i[] edges = new Vec2i[line.xs.length];
            int bestIndex = -1;
            Vec2i probe = new Vec2i();

            for(int index = 0; index < line.xs.length; ++index) {
              // Bresenham yields whole pixels; shifting left by 5 converts them to the 1/32-pixel
              // units used everywhere else.
              probe.x = line.xs[index] << 5;
              probe.y = line.ys[index] << 5;
              Vec2i probeEnd = Vec2i.difference(probe, Vec2i.divided(across, 2));
              if (!this.image.isInsidePoint(probeEnd)) {
                // Probing stops at the first point whose cross probe leaves the image; later
                // entries are never compared.
                break;
              }

              LineEdges scan = new LineEdges(probe, probeEnd, this.image, 6, false);
              if (scan.getExtremumCount() > 0) {
                if (scan.firstIsMax ^ !this.image.invert) {
                  edges[index] = scan.getExtremumPoint(0);
                  distances[index] = Geometry.projectPointOnLine(start, end, edges[index]);
                } else {
                  // A missing or wrong-polarity edge gets a huge value, so it cannot pass the
                  // threshold test below.
                  distances[index] = 1000000;
                }
              } else {
                distances[index] = 1000000;
              }

              // A local minimum of the edge distance marks the corner
              if (index >= 2) {
                int previous = distances[index - 1];
                // A minimum must be no larger than the value before it, smaller than the value
                // after it, and below 16/9 of the best so far. With best 90 the limit is (90 << 4)
                // / 9 = 160; accepting it lowers the best, tightening later tests.
                if (previous <= distances[index - 2] && previous < distances[index] && previous < (bestDistance << 4) / 9) {
                  bestDistance = previous;
                  bestIndex = index - 1;
                }
              }
            }

            // Only minima in the second half of the walk count. The result is shifted from the
            // first edge toward the middle of the two probe edges: with edges at 0 and 10, the
            // middle is 5 and the shift is 5.
            if (bestIndex != -1 && bestIndex >= line.xs.length / 2) {
              Vec2i middle = Vec2i.average(firstEdge, secondEdge);
              return Vec2i.sum(edges[bestIndex], Vec2i.difference(middle, firstEdge));
            } else {
              return null;
            }
          }
        }
      }
    }
  }

  /**
   * center is where the diagonals cross. Each side midpoint averages two crossings of that side,
   * with the lines through center parallel to its two neighbouring sides; for leftMid these are
   * the top and bottom edges. `other` is reused as scratch for the second crossing of each side.
   */
  private static void computeSubPoints(Vec2i topLeft, Vec2i topRight, Vec2i bottomRight, Vec2i bottomLeft, Vec2i topMid, Vec2i bottomMid, Vec2i leftMid, Vec2i rightMid, Vec2i center) {
    Vec2i other = new Vec2i(0, 0);
    Geometry.intersect(topLeft, bottomRight, topRight, bottomLeft, center);
    Geometry.intersect(center, Vec2i.sum(center, Vec2i.difference(topLeft, topRight)), topLeft, bottomLeft, leftMid);
    Geometry.intersect(center, Vec2i.sum(center, Vec2i.difference(bottomLeft, bottomRight)), topLeft, bottomLeft, other);
    leftMid.averageWith(other);
    Geometry.intersect(center, Vec2i.sum(center, Vec2i.difference(topRight, topLeft)), topRight, bottomRight, rightMid);
    Geometry.intersect(center, Vec2i.sum(center, Vec2i.difference(bottomRight, bottomLeft)), topRight, bottomRight, other);
    rightMid.averageWith(other);
    Geometry.intersect(center, Vec2i.sum(center, Vec2i.difference(topLeft, bottomLeft)), topLeft, topRight, topMid);
    Geometry.intersect(center, Vec2i.sum(center, Vec2i.difference(topRight, bottomRight)), topLeft, topRight, other);
    topMid.averageWith(other);
    Geometry.intersect(center, Vec2i.sum(center, Vec2i.difference(bottomLeft, topLeft)), bottomLeft, bottomRight, bottomMid);
    Geometry.intersect(center, Vec2i.sum(center, Vec2i.difference(bottomRight, topRight)), bottomLeft, bottomRight, other);
    bottomMid.averageWith(other);
  }

  /**
   * Fills a columns × rows patch of samples starting at module (row, col). Column dx takes points
   * dx / (columns − 1) along the top and bottom edges and steps dy / (rows − 1) between them. Both
   * counts must be at least 2 for those divisions.
   */
  private void sampleBlock(Vec2i topLeft, Vec2i topRight, Vec2i bottomRight, Vec2i bottomLeft, int columns, int rows, int row, int col) {
    Vec2i topEdge = Vec2i.difference(topRight, topLeft);
    Vec2i bottomEdge = Vec2i.difference(bottomRight, bottomLeft);

    for(int dx = 0; dx < columns; ++dx) {
      Vec2i top = Vec2i.sum(topLeft, Vec2i.scaled(topEdge, dx).divide(columns - 1));
      Vec2i bottom = Vec2i.sum(bottomLeft, Vec2i.scaled(bottomEdge, dx).divide(columns - 1));
      Object unused = null;
      Vec2i vertical = Vec2i.difference(bottom, top);

      for(int dy = 0; dy < rows; ++dy) {
        Vec2i point = Vec2i.sum(top, Vec2i.scaled(vertical, dy).divide(rows - 1));
        // Points outside the image read as the background level of the border.
        short value = this.image.isInsidePoint(point) ? (short)this.image.getInterpolatedPixel(point.x, point.y) : (short)(this.image.invert ? 254 : 1);
        // The +1 skips the border. Blocks that share an edge write its samples twice, and the
        // later block's value stands.
        this.samples[row + 1 + dy][col + 1 + dx] = value;
      }
    }

  }

  /**
   * Thresholds a width × height window of samples into modules using the window's own minimum,
   * maximum and mean. Cells from earlier, overlapping windows can be overwritten or kept,
   * depending on the rules below.
   */
  private void sampleRegion(int width, int height, int row, int col) {
    this.sum = 0;
    this.count = 0;
    this.minValue = 300;
    this.maxValue = 0;

    for(int dy = 0; dy < height; ++dy) {
      for(int dx = 0; dx < width; ++dx) {
        short value = this.samples[row + 1 + dy][col + 1 + dx];
        this.sum += value;
        ++this.count;
        if (this.minValue > value) {
          this.minValue = value;
        }

        if (this.maxValue < value) {
          this.maxValue = value;
        }
      }
    }

    short darkColor = 0;
    short lightColor = 0;
    // Range 40 to 220 gives an edge threshold of 180 / 4 = 45 and a near-mean band of 180 / 12 =
    // 15.
    short edgeThreshold = (short)((this.maxValue - this.minValue) / 4);
    short nearMean = (short)((this.maxValue - this.minValue) / 12);
    // The mean is biased up by 2; an average of 120 gives 122. A window needs at least one cell,
    // or the division fails.
    this.mean = this.sum / this.count + 2;

    for(int dx = 0; dx < width; ++dx) {
      for(int dy = 0; dy < height; ++dy) {
        short value = this.samples[row + 1 + dy][col + 1 + dx];
        short darkContrast = 0;
        short lightContrast = 0;
        // Values close to the mean are decided by their neighbours
        if (Math.abs(value - this.mean) <= nearMean) {
          boolean decided = false;

          for(int ox = -1; ox < 2; ++ox) {
            for(int oy = -1; oy < 2; ++oy) {
              // The ±1 offsets reach the border row and column. Border background values are
              // replaced by the window's max or min so they compare as real extremes.
              short raw = this.samples[row + 1 + dy + oy][col + 1 + dx + ox];
              short neighbour;
              if (this.image.invert) {
                neighbour = raw == 254 ? (short)this.maxValue : raw;
              } else {
                neighbour = raw == 1 ? (short)this.minValue : raw;
              }

              boolean edge = false;
              this.edgeFound = false;
              this.currentColor = 2;
              // Without invert, a value brighter than its neighbour by more than the threshold
              // reads as 1 and a darker one as 0; invert swaps these. edgeFound marks a result
              // that disagrees with the value's side of the mean.
              if (this.image.invert) {
                if (value - neighbour > edgeThreshold) {
                  edge = true;
                  this.currentColor = 0;
                  if (value <= this.mean) {
                    this.edgeFound = true;
                  }
                } else if (neighbour - value > edgeThreshold) {
                  edge = true;
                  this.currentColor = 1;
                  if (value > this.mean) {
                    this.edgeFound = true;
                  }
                }
              } else if (value - neighbour > edgeThreshold) {
                edge = true;
                this.currentColor = 1;
                if (value <= this.mean) {
                  this.edgeFound = true;
                }
              } else if (neighbour - value > edgeThreshold) {
                edge = true;
                this.currentColor = 0;
                if (value > this.mean) {
                  this.edgeFound = true;
                }
              }

              // Each edge is written straight to the module, and the strongest contrast seen for
              // each colour is kept for the tie-break below.
              if (edge) {
                this.modules[row + dy][col + dx] = this.currentColor;
                if (this.currentColor == 1) {
                  darkColor = this.currentColor;
                  if (darkContrast < Math.abs(neighbour - value)) {
                    darkContrast = (short)Math.abs(neighbour - value);
                  }
                } else {
                  lightColor = this.currentColor;
                  if (lightContrast < Math.abs(neighbour - value)) {
                    lightContrast = (short)Math.abs(neighbour - value);
                  }
                }

                // An edge that agrees with the mean and whose value is more than 1 from it settles
                // the module at once, ending both neighbour loops.
                if (!this.edgeFound && Math.abs(value - this.mean) > 1) {
                  decided = true;
                  break;
                }
              }
            }

            if (decided) {
              break;
            }
          }

          if (decided) {
            if (this.modules[row + dy][col + dx] == 2 || this.modules[row + dy][col + dx] == this.currentColor) {
              this.modules[row + dy][col + dx] = this.currentColor;
            }
          } else if (lightContrast > 0 || darkContrast > 0) {
            if (lightContrast <= darkContrast) {
              if (this.modules[row + dy][col + dx] == 2 || this.modules[row + dy][col + dx] == darkColor) {
                this.modules[row + dy][col + dx] = (byte)darkColor;
              }
            } else if (this.modules[row + dy][col + dx] == 2 || this.modules[row + dy][col + dx] == lightColor) {
              this.modules[row + dy][col + dx] = (byte)lightColor;
            }
          } else if (this.modules[row + dy][col + dx] == 2) {
            if (this.image.invert) {
              if (value < this.mean) {
                this.modules[row + dy][col + dx] = 1;
              } else {
                this.modules[row + dy][col + dx] = 0;
              }
            } else if (value >= this.mean) {
              this.modules[row + dy][col + dx] = 1;
            } else {
              this.modules[row + dy][col + dx] = 0;
            }
          }
        } else if (this.image.invert) {
          if (value < this.mean) {
            this.modules[row + dy][col + dx] = 1;
          } else {
            this.modules[row + dy][col + dx] = 0;
          }
        } else if (value >= this.mean) {
          this.modules[row + dy][col + dx] = 1;
        } else {
          this.modules[row + dy][col + dx] = 0;
        }
      }
    }

  }

  private void sampleBlocksWhole(Vec2i topLeft, Vec2i topRight, Vec2i bottomRight, Vec2i bottomLeft, int columns, int rows, int row, int col) {
    computeSubPoints(topLeft, topRight, bottomRight, bottomLeft, new Vec2i(0, 0), new Vec2i(0, 0), new Vec2i(0, 0), new Vec2i(0, 0), new Vec2i(0, 0));
    // When both step counts are even, the block is split into four quadrants that share the middle
    // row and column, each thresholded with its own statistics. 17 columns by 7 rows gives four
    // 9×4 windows at column offsets 0 and 8 and row offsets 0 and 3.
    int columnSteps = columns - 1;
    int rowSteps = rows - 1;
    if (columnSteps % 2 == 0 && rowSteps % 2 == 0) {
      int halfColumns = columnSteps / 2;
      int halfRows = rowSteps / 2;
      this.sampleRegion(halfColumns + 1, halfRows + 1, row, col);
      this.sampleRegion(halfColumns + 1, halfRows + 1, row, col + halfColumns);
      this.sampleRegion(halfColumns + 1, halfRows + 1, row + halfRows, col + halfColumns);
      this.sampleRegion(halfColumns + 1, halfRows + 1, row + halfRows, col);
    } else {
      this.sampleRegion(columns, rows, row, col);
    }
  }

  private void sampleBlocksSplit(Vec2i topLeft, Vec2i topRight, Vec2i bottomRight, Vec2i bottomLeft, int columns, int rows, int row, int col) {
    Vec2i topMid = new Vec2i(0, 0);
    Vec2i bottomMid = new Vec2i(0, 0);
    Vec2i leftMid = new Vec2i(0, 0);
    Vec2i rightMid = new Vec2i(0, 0);
    Vec2i center = new Vec2i(0, 0);
    // The same even split as sampleBlocksWhole. Each quarter is interpolated between its own four
    // points from computeSubPoints rather than across the whole block.
    computeSubPoints(topLeft, topRight, bottomRight, bottomLeft, topMid, bottomMid, leftMid, rightMid, center);
    int columnSteps = columns - 1;
    int rowSteps = rows - 1;
    if (columnSteps % 2 == 0 && rowSteps % 2 == 0) {
      int halfColumns = columnSteps / 2;
      int halfRows = rowSteps / 2;
      this.sampleBlock(topLeft, topMid, center, leftMid, halfColumns + 1, halfRows + 1, row, col);
      this.sampleBlock(topMid, topRight, rightMid, center, halfColumns + 1, halfRows + 1, row, col + halfColumns);
      this.sampleBlock(center, rightMid, bottomRight, bottomMid, halfColumns + 1, halfRows + 1, row + halfRows, col + halfColumns);
      this.sampleBlock(leftMid, center, bottomMid, bottomLeft, halfColumns + 1, halfRows + 1, row + halfRows, col);
    } else {
      this.sampleBlock(topLeft, topRight, bottomRight, bottomLeft, columns, rows, row, col);
    }

  }

  /**
   * Searches a window three modules each side of guess for a dark island lying wholly inside
   * it, and writes the centre of its bounding box to result. guess and result are in 1/32-pixel
   * units; the window is converted to whole pixels and clamped to the bitmap. Returns false with
   * result set to guess when no such island exists. Throws OverflowException past 100 islands, or
   * past 50 segments on one line.
   */
  private boolean findDarkIsland(Vec2i guess, Vec2i result) throws OverflowException {
    int errorX = this.info.getModuleWidth();
    int errorY = this.info.getModuleHeight();
    int fromX = MathUtil.shiftRound(guess.x - errorX * 3, 5);
    int toX = MathUtil.shiftRound(guess.x + errorX * 3, 5);
    int fromY = MathUtil.shiftRound(guess.y - errorY * 3, 5);
    int toY = MathUtil.shiftRound(guess.y + errorY * 3, 5);
    // The scratch buffers are reused on every call. pointCount starts at -1 so the first new
    // island gets label 0.
    ScanState state = this.islands;
    state.pointCount = -1;
    int left = Math.max(fromX, 0);
    int top = Math.max(fromY, 0);
    int right = Math.min(toX, state.bitmap.width - 1);
    int bottom = Math.min(toY, state.bitmap.height - 1);
    // A window wholly off the bitmap finds nothing.
    if (left > right || top > bottom) {
      result.set(guess);
      return false;
    }
    int lineIndex = 0;
    PointBuffer current = state.scanLines[0];
    current.size = -1;

    int y;
    // Every island opened on the first row touches the window's top border, so it is marked at
    // once.
    for(int x = left; x <= right; ++x) {
      if (state.bitmap.isDark(x, top)) {
        // A dark pixel whose left neighbour is not light extends the current run; xs holds each
        // run's first x and ys its last x.
        if (x != left && !state.bitmap.isLight(x - 1, top)) {
          state.maxX[state.pointCount] = x;
          current.ys[current.size] = x;
        } else {
          ++state.pointCount;
          if (state.pointCount == 100) {
            throw new OverflowException("Too many dark islands");
          }

          // minX and minY keep an island's smallest x and y, maxX its largest x, and
          // maxY the last row it reached.
          state.minX[state.pointCount] = x;
          state.minY[state.pointCount] = top;
          state.maxX[state.pointCount] = x;
          state.maxY[state.pointCount] = top;
          state.touchesBorder[state.pointCount] = true;
          state.absorbed[state.pointCount] = false;
          ++current.size;
          if (current.size == 50) {
            throw new OverflowException("Too many segments");
          }

          current.labels[current.size] = state.pointCount;
          current.xs[current.size] = x;
          current.ys[current.size] = x;
        }
      }
    }

    for(y = top + 1; y <= bottom; ++y) {
      PointBuffer previous = current;
      // Two buffers alternate: previous keeps the runs of the row above, and current is refilled
      // for this row.
      lineIndex = lineIndex == 0 ? 1 : 0;
      current = state.scanLines[lineIndex];
      current.size = -1;

      for(int x = left; x <= right; ++x) {
        if (state.bitmap.isDark(x, y)) {
          if (x == left || state.bitmap.isLight(x - 1, y)) {
            ++current.size;
            if (current.size == 50) {
              throw new OverflowException("Too many segments");
            }

            current.labels[current.size] = state.pointCount;
            current.xs[current.size] = x;
          }

          // Each dark pixel moves the end of the newest run, which was opened at its first pixel.
          current.ys[current.size] = x;
        }
      }

      int previousIndex = 0;

      // Join each segment to the islands of overlapping segments on the previous line
      for(int segment = 0; segment <= current.size; ++segment) {
        // Previous runs that end before this run starts cannot touch it or any later run, so the
        // index only moves forward.
        while(previousIndex <= previous.size && previous.ys[previousIndex] < current.xs[segment]) {
          ++previousIndex;
        }

        // Runs connect only when they share at least one column; diagonal contact does not join
        // them.
        if (previousIndex <= previous.size && previous.xs[previousIndex] <= current.ys[segment]) {
          int island = previous.labels[previousIndex];
          current.labels[segment] = island;
          state.maxY[island] = y;
          if (state.minX[island] > current.xs[segment]) {
            state.minX[island] = current.xs[segment];
          }

          if (state.maxX[island] < current.ys[segment]) {
            state.maxX[island] = current.ys[segment];
          }

          // A run reaching the left, right or bottom edge marks its island as touching the border.
          if (current.xs[segment] == left || current.ys[segment] == right || y == bottom) {
            state.touchesBorder[island] = true;
          }

          // If the previous run ends first, later previous runs may also overlap this one. Their
          // islands are merged into this one: their bounds and border flags are folded in, and
          // they are marked absorbed.
          if (previous.ys[previousIndex] < current.ys[segment]) {
            while(previousIndex <= previous.size && previous.xs[previousIndex] <= current.ys[segment]) {
              int merged = previous.labels[previousIndex];
              if (merged != island) {
                previous.labels[previousIndex] = island;
                state.absorbed[merged] = true;
                if (state.minX[merged] < state.minX[island]) {
                  state.minX[island] = state.minX[merged];
                }

                if (state.maxX[merged] > state.maxX[island]) {
                  state.maxX[island] = state.maxX[merged];
                }

                if (state.minY[merged] < state.minY[island]) {
                  state.minY[island] = state.minY[merged];
                }

                state.touchesBorder[island] |= state.touchesBorder[merged];
              }

              ++previousIndex;
            }
          }
        } else {
          // A run with no overlap above starts a new island bounded by itself.
          ++state.pointCount;
          if (state.pointCount == 100) {
            throw new OverflowException("Too many dark islands");
          }

          state.minX[state.pointCount] = current.xs[segment];
          state.minY[state.pointCount] = y;
          state.maxX[state.pointCount] = current.ys[segment];
          state.maxY[state.pointCount] = y;
          state.touchesBorder[state.pointCount] = current.xs[segment] == left || current.ys[segment] == right || y == bottom;
          state.absorbed[state.pointCount] = false;
          current.labels[segment] = state.pointCount;
        }
      }
    }

    // Take the first island that was neither merged nor touches the search border
    IslandBounds island = null;
    // After this, pointCount is the number of islands. The lowest surviving label wins, which is
    // the first island opened in scan order.
    ++state.pointCount;
    state.pointLimit = -1;
    ++state.pointLimit;

    while(state.pointLimit < state.pointCount) {
      if (!state.absorbed[state.pointLimit] && !state.touchesBorder[state.pointLimit]) {
        island = new IslandBounds(state.minX[state.pointLimit], state.minY[state.pointLimit], state.maxX[state.pointLimit], state.maxY[state.pointLimit]);
        break;
      }

      ++state.pointLimit;
    }

    IslandBounds bounds = island;
    if (island == null) {
      result.set(guess);
      return false;
    } else {
      // The bounding-box centre is converted to 1/32 pixel: minX 10 and maxX 14 give (24 << 5) / 2
      // = 384, i.e. 12 pixels.
      result.x = (bounds.maxX + bounds.minX << 5) / 2;
      result.y = (bounds.maxY + bounds.minY << 5) / 2;
      return true;
    }
  }

  /**
   * first and second are consecutive lattice points running toward the far edge; fourth and third
   * are their neighbours one column or row back. The method extends past second by the observed
   * perspective of this cell. It returns null if any construction line fails to intersect or the
   * cell is too short.
   */
  private static Vec2i estimateAlignment(Vec2i first, Vec2i second, Vec2i third, Vec2i fourth, int spacing) {
    Vec2i center = new Vec2i();
    if (!Geometry.intersect(first, third, second, fourth, center)) {
      return null;
    } else {
      Vec2i firstCross = new Vec2i();
      if (!Geometry.intersect(center, Vec2i.sum(center, Vec2i.difference(first, fourth)), first, second, firstCross)) {
        return null;
      } else {
        Vec2i secondCross = new Vec2i();
        if (!Geometry.intersect(center, Vec2i.sum(center, Vec2i.difference(second, third)), first, second, secondCross)) {
          return null;
        } else {
          // middle approximates the cell's midpoint on the first–second side, averaging the two
          // parallels through the diagonal crossing.
          Vec2i middle = Vec2i.average(firstCross, secondCross);
          Vec2i span = Vec2i.difference(second, first);
          Vec2i toMiddle = Vec2i.difference(middle, first);
          Vec2i fromMiddle = Vec2i.difference(second, middle);
          int nearLength;
          int farLength;
          // Lengths are measured on the axis along which first to second moves more, which avoids
          // ratios of tiny components.
          if (Math.abs(span.x) > Math.abs(span.y)) {
            nearLength = Math.abs(toMiddle.x);
            farLength = Math.abs(fromMiddle.x);
          } else {
            nearLength = Math.abs(toMiddle.y);
            farLength = Math.abs(fromMiddle.y);
          }

          // A near half no longer than 32, one pixel, is rejected.
          if (nearLength <= 32) {
            return null;
          } else {
            // The far half scaled by far/near continues the perspective. Times 12 / spacing turns
            // a half cell of spacing / 2 modules into 6 modules: with halves of 160 and spacing
            // 16, the offset is 160 × 12 / 16 = 120.
            Vec2i offset = Vec2i.scaled(fromMiddle, farLength).divide(nearLength);
            offset.scale(12);
            offset.divide(spacing);
            return Vec2i.sum(second, offset);
          }
        }
      }
    }
  }
}
