/**
 * Locates a matrix symbol in a grayscale image, samples its module grid, and writes the decoded
 * bytes to result.data. execute first scans every row and then every column for
 * brightness-difference runs. ChainTracer links those runs across neighbouring lines, and
 * extractLines turns the resulting chains into line candidates in one ScanTracker. Candidates from
 * the two passes are ranked by score and paired into a PerspectiveFrame, which sets the image's
 * invert flag and threshold and seeds QuadLocator. ThresholdEdgeDetector samples the located
 * matrix into an edge map, sometimes in tiles, and a diagonal walk maps its cells to codewords.
 * Those codewords go through ReedSolomonDecoder and CodewordDecoder, and a failed corner search or
 * failed correction resumes the pair search where it stopped.
 */
public final class DataMatrixDecoder extends TaskRunner {
  /**
   * Edge map of the frame currently being decoded; the placement walk reads it through
   * bitPlacer.mask.
   */
  private byte[] pixels;
  /**
   * Recreated on each execute call with this image and version table, then seeded with three
   * points of every candidate frame.
   */
  private QuadLocator pathTracker;
  private ModulePlacement bitPlacer;
  private CodewordDecoder codewordDecoder;
  /**
   * Rebuilt for each frame that passes checkSides; its header supplies the matrix and data
   * dimensions used by every sampling layout below.
   */
  private ThresholdEdgeDetector tileRenderer;

  /**
   * Leaves result.data untouched unless some frame's codewords pass correction, and writes it at
   * most once per call. The image's invert and threshold are reset to true and 128 on every return
   * path after the search.
   */
  public final void execute(GrayImage image, ByteResult result) throws OverflowException {
    // This one VersionTable is shared by QuadLocator, ThresholdEdgeDetector and the placement
    // walk, and selectVersion updates it for each frame.
    VersionTable version = new VersionTable();
    pathTracker = new QuadLocator(image, version);
    bitPlacer = new ModulePlacement();
    image.setScale(5);

    ChainTracer tracker = new ChainTracer(image);
    RowEdges rowEdges = new RowEdges();
    // One difference per horizontally adjacent pixel pair, so a width of 640 gives 639 samples and
    // a width of 1 gives none.
    short[] samples = new short[(tracker.image.width - 1)];

    tracker.currentSlot = 0;
    // Index of the current row's first pixel in the flat pixels array; it advances by width after
    // each row.
    int offset = 0;
    for (int row = 0; row < tracker.image.height; row++) {
      // Each row overwrites the buffers in the slot it lands on, while the other slots keep
      // earlier rows for matchRows to compare against.
      tracker.current = tracker.rowBuffers[tracker.currentSlot];
      tracker.current.row = row;

      // rowBuffers is a ring buffer. previousSlot is the slot before currentSlot, wrapping to the
      // last slot when currentSlot is 0.
      tracker.previousSlot = tracker.currentSlot == 0
        ? tracker.rowBuffers.length - 1
        : tracker.currentSlot - 1;

      tracker.previous = tracker.rowBuffers[tracker.previousSlot];

      {
        // Each sample is the right pixel minus the left pixel, both read as unsigned bytes, so
        // values span -255..255 and fit in a short. For example, a step from 30 to 200 gives 170,
        // and the step back gives -170.
        int pos = offset;
        for (int i = 0; i < samples.length; i++, pos++) {
          samples[i] = (short) ((tracker.image.pixels[pos + 1] & 0xFF)
            - (tracker.image.pixels[pos] & 0xFF));
        }
      }

      // scanRuns writes run positions and polarities into the current slot's arrays and returns
      // the count used to bound the reset loop below.
      rowEdges.setBuffers(tracker.current.positions, tracker.current.polarity);
      tracker.current.count = rowEdges.scanRuns(samples);

      // Fresh runs start unlinked (position -1) before matchRows joins them to the previous
      // line.
      for (int i = 0; i < tracker.current.count; i++) {
        tracker.current.chainIds[i] = -1;
        tracker.current.runLengths[i] = 0;
      }

      // Must run after the chain links are reset and before currentSlot advances, because it reads
      // both current and previous.
      tracker.matchRows();

      // Advancing and wrapping the slot makes this row the previous line for the next iteration.
      tracker.currentSlot++;
      if (tracker.currentSlot == tracker.rowBuffers.length) {
        tracker.currentSlot = 0;
      }
      offset += tracker.image.width;
    }

    // One ScanTracker gathers candidates from both passes: indices below pointCount come from
    // rows, and indices from pointCount up to candidateCount come from columns.
    ScanTracker scan = new ScanTracker();

    // extractLines is called once per chain index, and each call appends its output to the shared
    // scan.
    for (int row = 0; row < tracker.chainCount; row++) {
      tracker.extractLines(row, scan);
    }

    // Freezes the boundary between row and column candidates; the coordinate swap loop and the
    // second ranking both start at this index.
    scan.pointCount = scan.candidateCount;

    // Clearing the run counts and the chain, node and slot state lets the column pass reuse the
    // tracker without seeing anything left from the row pass.
    for (int row = 0; row < tracker.rowBuffers.length; row++) {
      tracker.rowBuffers[row].count = 0;
    }

    tracker.chainCount = 0;
    tracker.nodeCount = 0;
    tracker.currentSlot = 0;

    // Column pass: one sample per vertically adjacent pixel pair, height - 1 in all.
    samples = new short[(tracker.image.height - 1)];

    for (int col = 0; col < tracker.image.width; col++) {
      tracker.current = tracker.rowBuffers[tracker.currentSlot];
      // The column index is stored in the row field, so matchRows and extractLines treat a column
      // exactly as they treated a row.
      tracker.current.row = col;

      tracker.previousSlot = tracker.currentSlot == 0
        ? tracker.rowBuffers.length - 1
        : tracker.currentSlot - 1;

      tracker.previous = tracker.rowBuffers[tracker.previousSlot];

      // pos starts at the column's top pixel and moves down one row per step. With width 100 and
      // column 3, it visits indices 3, 103, 203 and so on.
      int pos = col;
      int prev = tracker.image.pixels[pos] & 0xFF;

      for (int i = 0; i < samples.length; i++) {
        pos += tracker.image.width;
        int cur = tracker.image.pixels[pos] & 0xFF;
        // Lower pixel minus upper pixel, so the sample is positive where the image gets brighter
        // going down.
        samples[i] = (short) (cur - prev);
        prev = cur;
      }

      rowEdges.setBuffers(tracker.current.positions, tracker.current.polarity);
      tracker.current.count = rowEdges.scanRuns(samples);

      // Same reset as in the row pass, so new runs begin unlinked.
      for (int i = 0; i < tracker.current.count; i++) {
        tracker.current.chainIds[i] = -1;
        tracker.current.runLengths[i] = 0;
      }

      tracker.matchRows();

      tracker.currentSlot++;
      if (tracker.currentSlot == tracker.rowBuffers.length) {
        tracker.currentSlot = 0;
      }
    }

    // Swap dimensions for second pass
    int swap = tracker.maxX;
    // With width and height exchanged, extractLines treats each column as a row. Its points
    // therefore come out with x and y swapped, which the loop below undoes.
    tracker.maxX = tracker.maxY;
    tracker.maxY = swap;

    // Column-pass chains append after pointCount, keeping the row candidates in place.
    for (int row = 0; row < tracker.chainCount; row++) {
      tracker.extractLines(row, scan);
    }

    // Swap X/Y to restore coordinate system
    for (int k = scan.pointCount; k < scan.candidateCount; k++) {
      int t1 = scan.startX[k];
      scan.startX[k] = scan.startY[k];
      scan.startY[k] = t1;

      int t2 = scan.endX[k];
      scan.endX[k] = scan.endY[k];
      scan.endY[k] = t2;

      // After the axis swap, the two endpoints are exchanged when the second one has the smaller
      // y. When they are not exchanged, the polarity flag is inverted instead.
      if (scan.endY[k] < scan.startY[k]) {
        int t3 = scan.endX[k];
        scan.endX[k] = scan.startX[k];
        scan.startX[k] = t3;

        int t4 = scan.endY[k];
        scan.endY[k] = scan.startY[k];
        scan.startY[k] = t4;
      } else {
        scan.polarity[k] = !scan.polarity[k];
      }
    }

    // Number of column candidates; for example, candidateCount 12 and pointCount 5 give 7.
    int secondPass = scan.candidateCount - scan.pointCount;

    // Ranking happens only when both scans produced candidates. Otherwise rowRanking or columnRanking
    // stays null, no pair is searched, and execute returns.
    if (scan.pointCount != 0 && secondPass != 0) {
      // Rank first pass candidates by score
      scan.rowRanking = IndexSorter.rankIndices(
        scan.scores, 0, scan.pointCount);

      // Rank second pass candidates by score
      scan.columnRanking = IndexSorter.rankIndices(
        scan.scores, scan.pointCount, secondPass);
    }

    // Each iteration tries one frame. Both continue statements below return here, and the search
    // resumes from scan.head and scan.tail.
    while (true) {
      // Resume pairing candidates from both passes where the last search stopped
      PerspectiveFrame bestCorner;
      // Leaving this labelled block with break search carries a frame in bestCorner; running off
      // the end of the loops sets it to null instead.
      search:
      {
        if (scan.rowRanking != null && scan.columnRanking != null) {
          // rowRank restarts at head, so a resumed search reconsiders the same first-pass
          // candidate. columnRank restarts at tail, one past the second-pass candidate that
          // produced the previous frame.
          for (int rowRank = scan.head; rowRank < scan.rowRanking.length; rowRank++) {
            int first = scan.rowRanking[rowRank];
            // Integer division: a first score of 50 gives a floor of 8 for the second candidate's
            // score.
            int minScore = scan.scores[first] / 6;
            for (int columnRank = scan.tail; columnRank < scan.columnRanking.length; columnRank++) {
              int second = scan.columnRanking[columnRank];

              // The first second-pass candidate below that floor ends the scan for this first
              // candidate; later entries of columnRanking are not checked for it.
              if (scan.scores[second] < minScore) {
                break;
              }

              Vec2i p1 = new Vec2i(scan.startX[first], scan.startY[first]);
              Vec2i p2 = new Vec2i(scan.endX[first], scan.endY[first]);
              Vec2i p3 = new Vec2i(scan.startX[second], scan.startY[second]);
              Vec2i p4 = new Vec2i(scan.endX[second], scan.endY[second]);

              // An angle measure below 4 also ends the scan for this first candidate, not just
              // this pair.
              int angle = Geometry.angleMeasure(p1, p2, p3, p4);
              if (angle < 4) {
                break;
              }

              // The sign of the second segment's x extent selects which endpoint pairings are
              // tested.
              int dx = scan.endX[second] - scan.startX[second];

              PerspectiveFrame frame = null;

              // The layouts with invert true are all tried before those with invert false, so for
              // the same pair an invert-true frame wins.
              if (scan.polarity[first]) {
                if (dx < 0) {
                  // In every layout, the two endpoints that passed isWithinTolerance become the
                  // frame's second and fourth arguments. For example, p1 near p4 gives (p3, p4,
                  // p2, p1), and p2 near p3 gives (p1, p2, p4, p3).
                  if (ScanTracker.isWithinTolerance(p1, p4, scan.scores[first])
                      && scan.polarity[second]) {
                    frame = new PerspectiveFrame(p3, p4, p2, p1, true);
                  } else if (ScanTracker.isWithinTolerance(p2, p4, scan.scores[first])
                      && !scan.polarity[second]) {
                    frame = new PerspectiveFrame(p1, p2, p3, p4, true);
                  }
                } else {
                  if (ScanTracker.isWithinTolerance(p1, p3, scan.scores[first])
                      && !scan.polarity[second]) {
                    frame = new PerspectiveFrame(p4, p3, p2, p1, true);
                  } else if (ScanTracker.isWithinTolerance(p2, p3, scan.scores[first])
                      && scan.polarity[second]) {
                    frame = new PerspectiveFrame(p1, p2, p4, p3, true);
                  }
                }
              } else {
                if (dx < 0) {
                  if (ScanTracker.isWithinTolerance(p1, p3, scan.scores[first])
                      && scan.polarity[second]) {
                    frame = new PerspectiveFrame(p2, p1, p4, p3, true);
                  } else if (ScanTracker.isWithinTolerance(p2, p3, scan.scores[first])
                      && !scan.polarity[second]) {
                    frame = new PerspectiveFrame(p4, p3, p1, p2, true);
                  }
                } else {
                  if (ScanTracker.isWithinTolerance(p1, p4, scan.scores[first])
                      && !scan.polarity[second]) {
                    frame = new PerspectiveFrame(p2, p1, p3, p4, true);
                  } else if (ScanTracker.isWithinTolerance(p2, p4, scan.scores[first])
                      && scan.polarity[second]) {
                    frame = new PerspectiveFrame(p3, p4, p1, p2, true);
                  }
                }
              }

              // head stays on rowRank and tail moves just past columnRank, so a later search first
              // tries the remaining second-pass candidates for this same first candidate.
              if (frame != null) {
                scan.head = rowRank;
                scan.tail = columnRank + 1;
                bestCorner = frame;
                break search;
              }

              // The invert-false layouts repeat the invert-true ones with both polarity tests
              // inverted. For example, first false, dx negative, p1 near p4 and second false here
              // give the same corner order as first true, second true above.
              if (!scan.polarity[first]) {
                if (dx < 0) {
                  if (ScanTracker.isWithinTolerance(p1, p4, scan.scores[first])
                      && !scan.polarity[second]) {
                    frame = new PerspectiveFrame(p3, p4, p2, p1, false);
                  } else if (ScanTracker.isWithinTolerance(p2, p4, scan.scores[first])
                      && scan.polarity[second]) {
                    frame = new PerspectiveFrame(p1, p2, p3, p4, false);
                  }
                } else {
                  if (ScanTracker.isWithinTolerance(p1, p3, scan.scores[first])
                      && scan.polarity[second]) {
                    frame = new PerspectiveFrame(p4, p3, p2, p1, false);
                  } else if (ScanTracker.isWithinTolerance(p2, p3, scan.scores[first])
                      && !scan.polarity[second]) {
                    frame = new PerspectiveFrame(p1, p2, p4, p3, false);
                  }
                }
              } else {
                if (dx < 0) {
                  if (ScanTracker.isWithinTolerance(p1, p3, scan.scores[first])
                      && !scan.polarity[second]) {
                    frame = new PerspectiveFrame(p2, p1, p4, p3, false);
                  } else if (ScanTracker.isWithinTolerance(p2, p3, scan.scores[first])
                      && scan.polarity[second]) {
                    frame = new PerspectiveFrame(p4, p3, p1, p2, false);
                  }
                } else {
                  if (ScanTracker.isWithinTolerance(p1, p4, scan.scores[first])
                      && scan.polarity[second]) {
                    frame = new PerspectiveFrame(p2, p1, p3, p4, false);
                  } else if (ScanTracker.isWithinTolerance(p2, p4, scan.scores[first])
                      && !scan.polarity[second]) {
                    frame = new PerspectiveFrame(p3, p4, p1, p2, false);
                  }
                }
              }

              if (frame != null) {
                scan.head = rowRank;
                scan.tail = columnRank + 1;
                bestCorner = frame;
                break search;
              }
            }

            // Once a first candidate is exhausted, the next one scans columnRanking from its start
            // rather than from the resumed position.
            scan.tail = 0;
          }
        }

        // Reached when every remaining pair has been tried or a ranking is missing.
        bestCorner = null;
      }

      PerspectiveFrame frame = bestCorner;
      if (frame == null) {
        // The shared image goes back to its defaults for the decoders that run next.
        image.setInvert(true);
        image.setThreshold(128);
        return;
      }

      // Set before the threshold probes and the sampling below, all of which receive this image.
      image.invert = frame.invert;

      Vec2i r1 = frame.topLeft;
      Vec2i r2 = frame.bottomLeft;
      Vec2i r3 = frame.bottomRight;
      Vec2i r4 = frame.topRight;

      // One probe runs along the topLeft-to-bottomLeft side and the other along the
      // bottomRight-to-topRight side; -1 is the value treated as "no level found".
      int h1 = ThresholdProbe.findThreshold(image, r1, r2);
      int h2 = ThresholdProbe.findThreshold(image, r3, r4);

      // 127 is used only when neither side found a level (-1). With both found, their mean is
      // used, e.g. 100 and 140 give 120.
      int thresh = 127;
      if (h1 != -1 && h2 != -1) {
        thresh = (h1 + h2) / 2;
      } else if (h1 != -1) {
        thresh = h1;
      } else if (h2 != -1) {
        thresh = h2;
      }

      image.threshold = thresh;

      // The frame's topLeft, topRight and center points seed the locator.
      pathTracker.setTopLeft(frame.topLeft);
      pathTracker.setBottomRight(frame.topRight);
      pathTracker.setBottomLeft(frame.center);

      // A frame whose corners cannot be located is dropped and the search resumes after it. Its
      // invert and threshold remain on the image until the next frame sets them or execute
      // returns.
      if (!pathTracker.locateCorners()) {
        continue;
      }

      // The module counts measured by the locator choose the symbol size held in version.
      version.selectVersion(pathTracker.getModuleWidth(), pathTracker.getModuleHeight());

      // Unlike a failed corner search, a failed side check ends execute without trying any further
      // pairs.
      if (!pathTracker.checkSides()) {
        image.setInvert(true);
        image.setThreshold(128);
        return;
      }

      tileRenderer = new ThresholdEdgeDetector(image, pathTracker, version);

      // One byte per data cell; for example, a 16×16 data region gives 256 bytes.
      tileRenderer.edgeMap = new byte[tileRenderer.header.getDataWidth() * tileRenderer.header.getDataHeight()];
      // The matrix size picks the sampling layout: 2×2 tiles for squares 32 through 52, 4×4 tiles
      // for 64 and 72, two side-by-side tiles for the four listed rectangles, and one region for
      // every other size.
      int width = tileRenderer.header.getMatrixWidth();
      int height = tileRenderer.header.getMatrixHeight();
      CurveSampler sampler = new CurveSampler(tileRenderer.bitmap, tileRenderer.header);

      // Scratch points that computeCorners fills; in the 2×2 layout they become the top, bottom,
      // left, right and middle entries of the grid.
      Vec2i m1 = new Vec2i(0, 0);
      Vec2i m2 = new Vec2i(0, 0);
      Vec2i m3 = new Vec2i(0, 0);
      Vec2i m4 = new Vec2i(0, 0);
      Vec2i m5 = new Vec2i(0, 0);

      if ((width == 32 && height == 32)
        || (width == 36 && height == 36)
        || (width == 40 && height == 40)
        || (width == 44 && height == 44)
        || (width == 48 && height == 48)
        || (width == 52 && height == 52)) {
        // Sized for one tile; a 32×32 matrix gives 16 × 16 = 256 entries.
        tileRenderer.levels = new short[tileRenderer.header.getMatrixWidth() / 2
          * (tileRenderer.header.getMatrixHeight() / 2)];

        // Indexed [row][column]: row 0 is the top, row 2 the bottom, column 0 the left and column
        // 2 the right, as the four source corners show.
        Vec2i[][] corners = new Vec2i[3][3];
        corners[0][0] = tileRenderer.source.getTopLeft();
        corners[0][2] = tileRenderer.source.getTopRight();
        corners[2][0] = tileRenderer.source.getBottomLeft();
        corners[2][2] = tileRenderer.source.getBottomRight();
        ThresholdEdgeDetector.computeCorners(corners[0][0], corners[0][2], corners[2][2],
          corners[2][0], m1, m2, m3, m4, m5);
        corners[0][1] = m1;
        corners[2][1] = m2;
        corners[1][0] = m3;
        corners[1][2] = m4;
        corners[1][1] = m5;

        // The first curve runs from bottom-left through bottom-middle toward the center. Its
        // non-null samples 0 and 4 replace bottom-middle and top-middle, and sample 2 is kept as
        // one estimate of the center.
        m1 = corners[2][0];
        m2 = corners[2][1];
        m3 = corners[1][1];
        int dimension = sampler.header.getMatrixWidth();
        Vec2i[] curvePoints = sampler.sampleCurve(m1, m2, m3, dimension, dimension / 2,
          dimension / 2);
        if (curvePoints[0] != null) {
          corners[2][1] = curvePoints[0];
        }
        Vec2i v2 = curvePoints[2];
        if (curvePoints[4] != null) {
          corners[0][1] = curvePoints[4];
        }
        // The second curve runs up the left side in the same way, replacing left-middle and
        // right-middle and giving a second center estimate.
        m1 = corners[2][0];
        m2 = corners[1][0];
        m3 = corners[1][1];
        curvePoints = sampler.sampleCurve(m1, m2, m3, dimension, dimension / 2,
          dimension / 2);
        if (curvePoints[0] != null) {
          corners[1][0] = curvePoints[0];
        }
        Vec2i v3 = curvePoints[2];
        if (curvePoints[4] != null) {
          corners[1][2] = curvePoints[4];
        }

        // With both estimates the center is their average, with one it takes that estimate, and
        // with neither it keeps the computeCorners value.
        if (v2 != null && v3 != null) {
          corners[1][1] = Vec2i.average(v2, v3);
        } else if (v2 != null) {
          corners[1][1] = v2;
        } else if (v3 != null) {
          corners[1][1] = v3;
        }

        // x selects the tile column and y the tile row. Each tile is sampled from its four grid
        // corners at half the matrix size and then written by markEdges at row offset
        // dataHeight/2·y and column offset dataWidth/2·x. For example, a 16×16 data region puts
        // the bottom-right tile at row 8, column 8.
        for (int x = 0; x < 2; x++) {
          for (int y = 0; y < 2; y++) {
            tileRenderer.thresholdImage(corners[y][x], corners[y][x + 1],
              corners[y + 1][x + 1], corners[y + 1][x], tileRenderer.header.getMatrixWidth() / 2,
              tileRenderer.header.getMatrixHeight() / 2, tileRenderer.header.getMatrixWidth() / 2, 0, 0);
            tileRenderer.markEdges(tileRenderer.header.getDataWidth() / 2,
              tileRenderer.header.getDataHeight() / 2, tileRenderer.header.getDataHeight() / 2 * y,
              tileRenderer.header.getDataWidth() / 2 * x);
          }
        }
      } else if ((width == 64 && height == 64) || (width == 72 && height == 72)) {
        // Sized for one of sixteen tiles; a 64×64 matrix gives 16 × 16 = 256 entries.
        tileRenderer.levels = new short[tileRenderer.header.getMatrixWidth() / 4
          * (tileRenderer.header.getMatrixHeight() / 4)];

        // A 5×5 grid indexed [row][column]; slots not taken from the source get fresh points so
        // that computeCorners can fill them.
        Vec2i[][] corners = new Vec2i[5][5];
        corners[0][0] = tileRenderer.source.getTopLeft();
        corners[0][4] = tileRenderer.source.getTopRight();
        corners[4][0] = tileRenderer.source.getBottomLeft();
        corners[4][4] = tileRenderer.source.getBottomRight();

        for (int x = 0; x < 5; x++) {
          for (int y = 0; y < 5; y++) {
            if (corners[x][y] == null) {
              corners[x][y] = new Vec2i();
            }
          }
        }

        // Subdivision runs from coarse to fine: the whole quad fills row 2, column 2 and the
        // center, then each quadrant fills its own midpoints. This covers all 25 points, with some
        // shared midpoints written twice.
        ThresholdEdgeDetector.computeCorners(corners[0][0], corners[0][4], corners[4][4],
          corners[4][0], corners[0][2], corners[4][2], corners[2][0], corners[2][4],
          corners[2][2]);
        ThresholdEdgeDetector.computeCorners(corners[0][0], corners[0][2], corners[2][2],
          corners[2][0], corners[0][1], corners[2][1], corners[1][0], corners[1][2],
          corners[1][1]);
        ThresholdEdgeDetector.computeCorners(corners[0][2], corners[0][4], corners[2][4],
          corners[2][2], corners[0][3], corners[2][3], corners[1][2], corners[1][4],
          corners[1][3]);
        ThresholdEdgeDetector.computeCorners(corners[2][0], corners[2][2], corners[4][2],
          corners[4][0], corners[2][1], corners[4][1], corners[3][0], corners[3][2],
          corners[3][1]);
        ThresholdEdgeDetector.computeCorners(corners[2][2], corners[2][4], corners[4][4],
          corners[4][2], corners[2][3], corners[4][3], corners[3][2], corners[3][4],
          corners[3][3]);

        // For a width of 64, halfMid is 32 and quarterMid is 16.
        int midSize = sampler.header.getMatrixWidth();
        int halfMid = midSize / 2;
        int quarterMid = midSize / 4;

        // sampled marks the grid points fixed by a source corner or a curve sample. The curves
        // below take their start points only from original, and corners entries are replaced
        // rather than changed, so one curve's results never move another curve's start points.
        boolean[][] sampled = new boolean[5][5];
        Vec2i[][] original = new Vec2i[5][5];
        for (int x = 0; x < 5; x++) {
          for (int y = 0; y < 5; y++) {
            original[x][y] = new Vec2i(corners[x][y]);
          }
        }

        sampled[0][0] = true;
        sampled[0][4] = true;
        sampled[4][0] = true;
        sampled[4][4] = true;

        // Column 2 curve: it starts at bottom-left, runs along the bottom to the middle and then
        // up to the center. Sample x replaces corners[4-x][2], so x 0 is the bottom and x 4 the
        // top.
        m1 = original[4][0];
        m2 = original[4][2];
        m3 = original[2][2];
        Vec2i[] colSamples = sampler.sampleCurve(m1, m2, m3, midSize, halfMid, halfMid);
        for (int x = 0; x < 5; x++) {
          if (colSamples[x] != null) {
            corners[4 - x][2] = colSamples[x];
            sampled[4 - x][2] = true;
          }
        }

        // Row 2 curve: it rises from bottom-left to the middle of the left side and goes across to
        // the center, with sample y landing in corners[2][y].
        m1 = original[4][0];
        m2 = original[2][0];
        m3 = original[2][2];
        Vec2i[] rowSamples = sampler.sampleCurve(m1, m2, m3, midSize, halfMid, halfMid);
        for (int y = 0; y < 5; y++) {
          if (rowSamples[y] != null) {
            corners[2][y] = rowSamples[y];
            sampled[2][y] = true;
          }
        }

        // The quarter-length curves below refine columns 1 and 3 and rows 3 and 1 in the same way.
        m1 = original[4][0];
        m2 = original[4][1];
        m3 = original[3][1];
        colSamples = sampler.sampleCurve(m1, m2, m3, midSize, quarterMid, quarterMid);
        for (int x = 0; x < 5; x++) {
          if (colSamples[x] != null) {
            corners[4 - x][1] = colSamples[x];
            sampled[4 - x][1] = true;
          }
        }

        m1 = original[4][2];
        m2 = original[4][3];
        m3 = original[3][3];
        colSamples = sampler.sampleCurve(m1, m2, m3, midSize, quarterMid, quarterMid);
        for (int x = 0; x < 5; x++) {
          if (colSamples[x] != null) {
            corners[4 - x][3] = colSamples[x];
            sampled[4 - x][3] = true;
          }
        }

        m1 = original[4][0];
        m2 = original[3][0];
        m3 = original[3][1];
        rowSamples = sampler.sampleCurve(m1, m2, m3, midSize, quarterMid, quarterMid);
        for (int y = 0; y < 5; y++) {
          if (rowSamples[y] != null) {
            corners[3][y] = rowSamples[y];
            sampled[3][y] = true;
          }
        }

        m1 = original[2][0];
        m2 = original[1][0];
        m3 = original[1][1];
        rowSamples = sampler.sampleCurve(m1, m2, m3, midSize, quarterMid, quarterMid);
        for (int y = 0; y < 5; y++) {
          if (rowSamples[y] != null) {
            corners[1][y] = rowSamples[y];
            sampled[1][y] = true;
          }
        }

        // Gaps left by null samples are filled by averaging both neighbours, first along each row
        // and then along each column. A point is filled only when the points on both sides are
        // marked; otherwise it keeps its subdivided position.
        for (int x = 0; x < 5; x++) {
          for (int y = 1; y < 4; y++) {
            if (sampled[x][y - 1] && !sampled[x][y]
              && sampled[x][y + 1]) {
              corners[x][y] = Vec2i.average(corners[x][y - 1], corners[x][y + 1]);
              sampled[x][y] = true;
            }
          }
        }

        for (int y = 0; y < 5; y++) {
          for (int x = 1; x < 4; x++) {
            if (sampled[x - 1][y] && !sampled[x][y]
              && sampled[x + 1][y]) {
              corners[x][y] = Vec2i.average(corners[x - 1][y], corners[x + 1][y]);
              sampled[x][y] = true;
            }
          }
        }

        // For example, with a data width of 48 the tile column offsets are 0, 12, 24 and 36.
        for (int x = 0; x < 4; x++) {
          for (int y = 0; y < 4; y++) {
            tileRenderer.thresholdImage(corners[y][x], corners[y][x + 1],
              corners[y + 1][x + 1], corners[y + 1][x], tileRenderer.header.getMatrixWidth() / 4,
              tileRenderer.header.getMatrixHeight() / 4, tileRenderer.header.getMatrixWidth() / 4, 0, 0);
            tileRenderer.markEdges(tileRenderer.header.getDataWidth() / 4,
              tileRenderer.header.getDataHeight() / 4, tileRenderer.header.getDataHeight() / 4 * y,
              tileRenderer.header.getDataWidth() / 4 * x);
          }
        }
      } else if ((width == 32 && height == 8) || (width == 36 && height == 12)
        || (width == 36 && height == 16) || (width == 48 && height == 16)) {
        // Sized for one half; a 32×8 matrix gives 16 × 8 = 128 entries.
        tileRenderer.levels = new short[tileRenderer.header.getMatrixWidth() / 2
          * tileRenderer.header.getMatrixHeight()];

        // Two rows of three points: left, middle and right along the top and bottom edges.
        Vec2i[][] corners = new Vec2i[2][3];
        corners[0][0] = tileRenderer.source.getTopLeft();
        corners[0][2] = tileRenderer.source.getTopRight();
        corners[1][0] = tileRenderer.source.getBottomLeft();
        corners[1][2] = tileRenderer.source.getBottomRight();
        corners[0][1] = new Vec2i();
        corners[1][1] = new Vec2i();

        // The remaining three computeCorners outputs go to these scratch points and are not used.
        m1 = new Vec2i();
        m2 = new Vec2i();
        m3 = new Vec2i();
        ThresholdEdgeDetector.computeCorners(corners[0][0], corners[0][2], corners[1][2],
          corners[1][0], corners[0][1], corners[1][1], m1, m2, m3);

        m1 = corners[1][0];
        m2 = corners[1][1];
        m3 = corners[0][1];
        int matrixHeight = sampler.header.getMatrixHeight();
        int halfWidth = sampler.header.getMatrixWidth() / 2;
        // One curve runs from bottom-left through bottom-middle to top-middle; its non-null
        // samples 0 and 4 replace the bottom and top midpoints.
        Vec2i[] curveSamples = sampler.sampleCurve(m1, m2, m3, matrixHeight, matrixHeight, halfWidth);
        if (curveSamples[0] != null) {
          corners[1][1] = curveSamples[0];
        }
        if (curveSamples[4] != null) {
          corners[0][1] = curveSamples[4];
        }

        // The left half is written at column offset 0 and the right half at dataWidth/2, for
        // example 16 for a data width of 32.
        tileRenderer.thresholdImage(corners[0][0], corners[0][1], corners[1][1],
          corners[1][0], tileRenderer.header.getMatrixWidth() / 2, tileRenderer.header.getMatrixHeight(),
          tileRenderer.header.getMatrixWidth() / 2, 0, 0);
        tileRenderer.markEdges(tileRenderer.header.getDataWidth() / 2, tileRenderer.header.getDataHeight(), 0, 0);
        tileRenderer.thresholdImage(corners[0][1], corners[0][2], corners[1][2],
          corners[1][1], tileRenderer.header.getMatrixWidth() / 2, tileRenderer.header.getMatrixHeight(),
          tileRenderer.header.getMatrixWidth() / 2, 0, 0);
        tileRenderer.markEdges(tileRenderer.header.getDataWidth() / 2, tileRenderer.header.getDataHeight(), 0,
          tileRenderer.header.getDataWidth() / 2);
      } else {
        tileRenderer.levels = new short[tileRenderer.header.getMatrixWidth() * tileRenderer.header.getMatrixHeight()];
        // When the source is flagged uncertain, the matrix is sampled as four quadrants around the
        // computed points, each with offsets of 0 or half the matrix height and width within the
        // one full-size levels array. Otherwise it is sampled as a single quad.
        if (tileRenderer.source.isUncertain()) {
          ThresholdEdgeDetector.computeCorners(tileRenderer.source.getTopLeft(),
            tileRenderer.source.getTopRight(), tileRenderer.source.getBottomRight(),
            tileRenderer.source.getBottomLeft(), m1, m2, m3, m4, m5);

          tileRenderer.thresholdImage(tileRenderer.source.getTopLeft(), m1, m5, m3,
            tileRenderer.header.getMatrixWidth() / 2, tileRenderer.header.getMatrixHeight() / 2,
            tileRenderer.header.getMatrixWidth(), 0, 0);

          tileRenderer.thresholdImage(m3, m5, m2, tileRenderer.source.getBottomLeft(),
            tileRenderer.header.getMatrixWidth() / 2, tileRenderer.header.getMatrixHeight() / 2,
            tileRenderer.header.getMatrixWidth(), tileRenderer.header.getMatrixHeight() / 2, 0);

          tileRenderer.thresholdImage(m1, tileRenderer.source.getTopRight(), m4, m5,
            tileRenderer.header.getMatrixWidth() / 2, tileRenderer.header.getMatrixHeight() / 2,
            tileRenderer.header.getMatrixWidth(), 0, tileRenderer.header.getMatrixWidth() / 2);

          tileRenderer.thresholdImage(m5, m4, tileRenderer.source.getBottomRight(), m2,
            tileRenderer.header.getMatrixWidth() / 2, tileRenderer.header.getMatrixHeight() / 2,
            tileRenderer.header.getMatrixWidth(),
            tileRenderer.header.getMatrixHeight() / 2,
            tileRenderer.header.getMatrixWidth() / 2);
        } else {
          tileRenderer.thresholdImage(tileRenderer.source.getTopLeft(),
            tileRenderer.source.getTopRight(), tileRenderer.source.getBottomRight(),
            tileRenderer.source.getBottomLeft(), tileRenderer.header.getMatrixWidth(),
            tileRenderer.header.getMatrixHeight(), tileRenderer.header.getMatrixWidth(), 0, 0);
        }

        tileRenderer.markEdges(tileRenderer.header.getDataWidth(), tileRenderer.header.getDataHeight(), 0, 0);
      }
      // The edge map becomes the mask that the placement walk below reads.
      pixels = tileRenderer.edgeMap;
      // The image is not read again for this frame.
      image.setInvert(true);
      image.setThreshold(128);

      // A null edge map ends execute; invert and threshold have already been reset.
      if (pixels == null) {
        return;
      }

      // Eight cells per codeword plus two spare entries; for example, a 16×16 data region gives
      // 256 / 8 + 2 = 34.
      bitPlacer.codewords = new short[(version.getDataWidth()
        * version.getDataHeight() / 8) + 2];
      bitPlacer.mask = pixels;

      {
        int numRows = version.getDataHeight();
        int numCols = version.getDataWidth();
        // bs records which cells the walk has already claimed. A cell holding 1 is never used as a
        // start for markNeighbours.
        byte[] bs = new byte[numRows * numCols];

        int i;
        int j;

        for (i = 0; i < numRows; i++) {
          for (j = 0; j < numCols; j++) {
            bs[i * numCols + j] = 0;
          }
        }

        // The walk starts at row 4, column 0. k numbers codewords in placement order, starting at
        // 1.
        i = 4;
        j = 0;
        int k = 1;

        // Walk the matrix diagonally, placing codewords and the special corner cases
        do {
          // Corner case: when the walk's row equals numRows at column 0, one codeword is spread
          // over bottom-left and top-right cells, with the fourth argument running from 8 down to
          // 1.
          if (i == numRows && j == 0) {
            int l = k++;
            bitPlacer.markCell(numRows - 1, 0, l, 8, numRows, numCols, bs);
            bitPlacer.markCell(numRows - 1, 1, l, 7, numRows, numCols, bs);
            bitPlacer.markCell(numRows - 1, 2, l, 6, numRows, numCols, bs);
            bitPlacer.markCell(0, numCols - 2, l, 5, numRows, numCols, bs);
            bitPlacer.markCell(0, numCols - 1, l, 4, numRows, numCols, bs);
            bitPlacer.markCell(1, numCols - 1, l, 3, numRows, numCols, bs);
            bitPlacer.markCell(2, numCols - 1, l, 2, numRows, numCols, bs);
            bitPlacer.markCell(3, numCols - 1, l, 1, numRows, numCols, bs);
          }

          // Fires only when numCols is not a multiple of 4; for example, 10 gives 2.
          if (i == numRows - 2 && j == 0 && numCols % 4 > 0) {
            int l = k++;
            bitPlacer.markCell(numRows - 3, 0, l, 8, numRows, numCols, bs);
            bitPlacer.markCell(numRows - 2, 0, l, 7, numRows, numCols, bs);
            bitPlacer.markCell(numRows - 1, 0, l, 6, numRows, numCols, bs);
            bitPlacer.markCell(0, numCols - 4, l, 5, numRows, numCols, bs);
            bitPlacer.markCell(0, numCols - 3, l, 4, numRows, numCols, bs);
            bitPlacer.markCell(0, numCols - 2, l, 3, numRows, numCols, bs);
            bitPlacer.markCell(0, numCols - 1, l, 2, numRows, numCols, bs);
            bitPlacer.markCell(1, numCols - 1, l, 1, numRows, numCols, bs);
          }

          // Fires for numCols such as 12 or 20. Because numCols % 8 == 4 implies a multiple of 4,
          // it never fires together with the previous case.
          if (i == numRows - 2 && j == 0 && numCols % 8 == 4) {
            int l = k++;
            bitPlacer.markCell(numRows - 3, 0, l, 8, numRows, numCols, bs);
            bitPlacer.markCell(numRows - 2, 0, l, 7, numRows, numCols, bs);
            bitPlacer.markCell(numRows - 1, 0, l, 6, numRows, numCols, bs);
            bitPlacer.markCell(0, numCols - 2, l, 5, numRows, numCols, bs);
            bitPlacer.markCell(0, numCols - 1, l, 4, numRows, numCols, bs);
            bitPlacer.markCell(1, numCols - 1, l, 3, numRows, numCols, bs);
            bitPlacer.markCell(2, numCols - 1, l, 2, numRows, numCols, bs);
            bitPlacer.markCell(3, numCols - 1, l, 1, numRows, numCols, bs);
          }

          // Fires for numCols that are multiples of 8, such as 16, and only once the row has
          // passed the bottom by 4.
          if (i == numRows + 4 && j == 2 && numCols % 8 <= 0) {
            int l = k++;
            bitPlacer.markCell(numRows - 1, 0, l, 8, numRows, numCols, bs);
            bitPlacer.markCell(numRows - 1, numCols - 1, l, 7, numRows, numCols, bs);
            bitPlacer.markCell(0, numCols - 3, l, 6, numRows, numCols, bs);
            bitPlacer.markCell(0, numCols - 2, l, 5, numRows, numCols, bs);
            bitPlacer.markCell(0, numCols - 1, l, 4, numRows, numCols, bs);
            bitPlacer.markCell(1, numCols - 3, l, 3, numRows, numCols, bs);
            bitPlacer.markCell(1, numCols - 2, l, 2, numRows, numCols, bs);
            bitPlacer.markCell(1, numCols - 1, l, 1, numRows, numCols, bs);
          }

          // Sweeps up and right two cells at a time. Positions outside the matrix are skipped but
          // still advance the walk.
          do {
            if (i < numRows && j >= 0) {

              if (bs[i * numCols + j] != 1) {
                bitPlacer.markNeighbours(i, j, k++, numRows, numCols, bs);
              }
            }
            i -= 2;
            j += 2;
          } while (i >= 0 && j < numCols);

          // The next diagonal starts one row down and three columns right.
          i++;
          j += 3;

          // Sweeps down and left, with the same skipping of out-of-matrix positions.
          do {
            if (i >= 0 && j < numCols) {
              if (bs[i * numCols + j] != 1) {
                bitPlacer.markNeighbours(i, j, k++, numRows, numCols, bs);
              }
            }
            i += 2;
            j -= 2;
          } while (i < numRows && j >= 0);

          // The next up-right diagonal starts three rows down and one column right; the walk ends
          // once both indices are past the matrix.
          i += 3;
          j++;
        } while (i < numRows || j < numCols);
      }

      // The same array goes to the Reed-Solomon decoder and then to CodewordDecoder.
      short[] codewords = bitPlacer.codewords;

      {
        short dataCount = version.getDataCapacity();
        short ecCount = version.getEcCapacity();
        // Data plus error-correction codewords; for example, 8 + 10 gives 18.
        short totalCount = (short) (dataCount + ecCount);
        short blockCount = version.getBlockCount();

        ReedSolomonDecoder rsDecoder = new ReedSolomonDecoder((short) 45,
          (short) 255, totalCount, ecCount);

        // A result of -1 drops this frame, and the pair search resumes after it.
        int valid = rsDecoder.decode(codewords, dataCount, ecCount, blockCount, false);

        if (valid == -1) {
          continue;
        }
      }

      codewordDecoder = new CodewordDecoder();

      // The codeword count from the selected version bounds what CodewordDecoder reads.
      codewordDecoder.setCodewords(codewords, version.getCodewordCount());

      int dataSize = codewordDecoder.getDataSize();
      short[] decoded = codewordDecoder.getData();
      byte[] data = new byte[dataSize];

      // Each value is narrowed to its low 8 bits, so 200 becomes -56 as a signed byte.
      for (int i = 0; i < dataSize; i++) {
        data[i] = (byte) decoded[i];
      }

      // The only write to result.data; execute returns at once, so no later frame can replace it.
      result.data = data;
      return;
    }
  }
}
