/**
 * Decodes Aztec symbols (compact and full range). Scans the rows for the bullseye, finds its
 * corners, orients the symbol by the mode message's Reed-Solomon check, samples the modules and
 * reads the codewords from the inside out into result.data.
 */
public final class AztecDecoder extends TaskRunner {
    /* Rays cast from a bullseye centre; a power of two */
    private static final int RAYS = 256;

    /**
     * Leaves result unchanged when no candidate decodes. Throws OverflowException when more than 50
     * candidates are found.
     */
    public final void execute(GrayImage image, ByteResult result) throws FormatException, OverflowException {
        image.setScale(5);
        image.setInvert(true);
        BullseyeCandidates candidates = new BullseyeCandidates(image);
        AztecScanState state = new AztecScanState(image, candidates);
        EdgeSegmenter segmenter = new EdgeSegmenter(6, 8);
        state.index = 0;
        int pixelIndex = 0;
        for (int row = 0; row < image.height; row++) {
            state.current = state.scanBuffers[state.index];
            for (int i = 0; i < state.differences.length; i++) {
                state.differences[i] = (short) ((image.pixels[pixelIndex + i + 1] & 255) - (image.pixels[pixelIndex + i] & 255));
            }
            ScanBuffer line = state.current;
            segmenter.setBuffers(line.values, line.flags, line.starts, line.ends);
            int segments = segmenter.findSegments(state.differences);
            for (int j = 0; j < segments; j++) {
                // A window reads eight edges bounding seven runs: the bullseye's rings -3..3, the
                // first edge leading from dark ring 4 into light ring 3.
                for (int start = line.starts[j]; start + 7 <= line.ends[j]; start++) {
                    if (line.flags[start]) {
                        continue;
                    }
                    int total = line.values[start + 7] - line.values[start];
                    int k = 0;
                    // Every run within half to one and a half of the mean width
                    while (k < 7 && (line.values[start + k + 1] - line.values[start + k]) * 14 >= total
                            && (line.values[start + k + 1] - line.values[start + k]) * 14 <= total * 3) {
                        k++;
                    }
                    if (k < 7) {
                        continue;
                    }
                    int min = 255;
                    int max = 0;
                    for (int x = (line.values[start] >> 5) + 1; x <= line.values[start + 7] >> 5; x++) {
                        int pixel = image.getPixel(x, row);
                        min = Math.min(min, pixel);
                        max = Math.max(max, pixel);
                    }
                    int centerX = (line.values[start + 3] + line.values[start + 4]) / 2;
                    int level = (min + max) / 2;
                    if (candidates.isBullseyeLine(centerX, row, 0, total / 7, level)
                            && candidates.isBullseyeLine(centerX, row, 1, total / 7, level)
                            && candidates.isBullseyeLine(centerX, row, -1, total / 7, level)) {
                        candidates.add(centerX, row, total / 7, level);
                    }
                }
            }
            state.index = state.index == 2 ? 0 : state.index + 1;
            pixelIndex += image.width;
        }
        for (int i = 0; i < candidates.count; i++) {
            image.setThreshold(candidates.levels[i]);
            Vec2i center = new Vec2i(candidates.xSums[i] / candidates.hits[i],
                    (candidates.startRows[i] + candidates.endRows[i]) << 4);
            BullseyeShape shape = findCorners(image, center, candidates.sizeSums[i] / candidates.hits[i]);
            if (shape != null && decodeShape(image, shape, result)) {
                return;
            }
        }
    }

    /**
     * Casts rays from the centre to the fourth crossing, the inner edge of dark ring 4, finds the
     * square's corners as the rays' distance peaks and intersects lines fitted to its sides.
     * Returns the shape with the four corners clockwise, or null.
     */
    private static BullseyeShape findCorners(GrayImage image, Vec2i center, int module) {
        if (!image.isDarkAt(center)) {
            return null;
        }
        Vec2i[] hits = new Vec2i[RAYS];
        int[] distances = new int[RAYS];
        int reach = module * 6;
        int first = 0;
        for (int k = 0; k < RAYS; k++) {
            // The ray ends walk a square clockwise, a side per quarter, from its top-left corner.
            int t = (k & (RAYS / 4 - 1)) * reach * 8 / RAYS - reach;
            int side = k / (RAYS / 4);
            Vec2i end = side == 0 ? new Vec2i(t, -reach) : side == 1 ? new Vec2i(reach, t)
                    : side == 2 ? new Vec2i(-t, reach) : new Vec2i(-reach, -t);
            end.add(center);
            if (!image.isInsidePoint(end)) {
                return null;
            }
            LineCrossings ray = new LineCrossings(center, end, image);
            if (ray.count < 4) {
                return null;
            }
            hits[k] = ray.getPoint(3);
            distances[k] = Vec2i.squaredDistance(center, hits[k]);
            if (distances[k] > distances[first]) {
                first = k;
            }
        }
        int[] peaks = new int[5];
        peaks[0] = first;
        for (int c = 1; c < 4; c++) {
            // The largest distance within an eighth turn of where the corner is expected
            peaks[c] = first + c * RAYS / 4 - RAYS / 8;
            for (int k = peaks[c] + 1; k < first + c * RAYS / 4 + RAYS / 8; k++) {
                if (distances[k & (RAYS - 1)] > distances[peaks[c] & (RAYS - 1)]) {
                    peaks[c] = k;
                }
            }
        }
        peaks[4] = first + RAYS;
        // Each side's line runs through the centroids of its first and last thirds, leaving out
        // the rays near the corners.
        Vec2i[] ends = new Vec2i[8];
        for (int s = 0; s < 4; s++) {
            int from = peaks[s] + RAYS / 32;
            int count = (peaks[s + 1] - RAYS / 32 - from) / 3;
            if (count < 2) {
                return null;
            }
            ends[2 * s] = new Vec2i();
            ends[2 * s + 1] = new Vec2i();
            for (int k = 0; k < count; k++) {
                ends[2 * s].add(hits[(from + k) & (RAYS - 1)]);
                ends[2 * s + 1].add(hits[(from + 2 * count + k) & (RAYS - 1)]);
            }
            ends[2 * s].divide(count);
            ends[2 * s + 1].divide(count);
        }
        Vec2i[] corners = new Vec2i[4];
        Vec2i middle = new Vec2i();
        for (int s = 0; s < 4; s++) {
            int p = (s + 3) & 3;
            // Neighbouring sides must meet at 60 to 120 degrees.
            if (Geometry.angleMeasure(ends[2 * p], ends[2 * p + 1], ends[2 * s], ends[2 * s + 1]) < 4) {
                return null;
            }
            corners[s] = new Vec2i();
            Geometry.intersect(ends[2 * p], ends[2 * p + 1], ends[2 * s], ends[2 * s + 1], corners[s]);
            middle.add(corners[s]);
        }
        return new BullseyeShape(image, middle.divide(4), corners);
    }

    /**
     * Tries the four rotations, compact and full range each, and decodes with the first whose mode
     * message passes its Reed-Solomon check and whose data decodes.
     */
    private static boolean decodeShape(GrayImage image, BullseyeShape shape, ByteResult result) {
        VersionReader reader = new VersionReader();
        Figure figure = new Figure(image, shape, reader);
        for (int turn = 0; turn < 4; turn++) {
            if (turn > 0) {
                BullseyeShape.rotatePoints(figure.points, 1);
            }
            for (int kind = 0; kind < 2; kind++) {
                boolean compact = kind == 0;
                if (readModeMessage(figure, compact) && readData(image, shape, reader, compact, result)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Corner module centre of the ring at the given distance from the centre, for the corner at
     * the inner edge of ring 4 (3.5 modules out).
     */
    private static Vec2i ringCorner(Vec2i center, Vec2i corner, int ring) {
        return Vec2i.difference(corner, center).scale(ring * 2).divide(7).add(center);
    }

    /**
     * Samples the mode-message ring: 7 modules a side on ring 5 (compact), or 2 x 5 on ring 7
     * with the reference-grid module skipped (full range), clockwise from the top-left corner.
     */
    private static boolean readModeMessage(Figure figure, boolean compact) {
        int ring = compact ? 5 : 7;
        int perSide = compact ? 7 : 10;
        boolean[] bits = new boolean[perSide * 4];
        Vec2i center = Vec2i.average(Vec2i.average(figure.points[0], figure.points[2]), Vec2i.average(figure.points[1], figure.points[3]));
        for (int s = 0; s < 4; s++) {
            Vec2i from = ringCorner(center, figure.points[s], ring);
            Vec2i side = Vec2i.difference(ringCorner(center, figure.points[(s + 1) & 3], ring), from);
            int count = compact ? 7 : 5;
            for (int part = 0; part < perSide / count; part++) {
                Vec2i start = Vec2i.scaled(side, 2 + part * 6).divide(ring * 2).add(from);
                AztecSampler.sampleLine(figure.matrix, start, Vec2i.sum(start, Vec2i.scaled(side, count).divide(ring * 2)),
                        s * perSide + part * 5, count, bits);
            }
        }
        // Reed-Solomon accepts an all-zero message, as a full-range symbol's light ring 5 gives.
        boolean dark = false;
        for (int i = 0; i < bits.length; i++) {
            dark |= bits[i];
        }
        return dark && (compact ? figure.reader.parseCompactVersion(bits) : figure.reader.parseVersion(bits));
    }

    /**
     * Samples the modules, reads the codewords and decodes them into result.data.
     */
    private static boolean readData(GrayImage image, BullseyeShape shape, VersionReader reader, boolean compact, ByteResult result) {
        shape.ringCorners = new Vec2i[4];
        for (int s = 0; s < 4; s++) {
            shape.ringCorners[s] = ringCorner(shape.center, shape.points[s], 5);
        }
        SymbolContext symbol = new SymbolContext(image, shape, reader);
        int size = symbol.size;
        symbol.bits = new byte[size][size];
        if (compact || size < 32) {
            // No reference grid beyond the centre lines: the corners come from ring 5's.
            Vec2i[] corners = new Vec2i[4];
            for (int s = 0; s < 4; s++) {
                corners[s] = Vec2i.difference(symbol.ringCorners[s], symbol.origin).scale(size - 1).divide(10).add(symbol.origin);
            }
            AztecSampler.sampleMatrix(image, corners[0], corners[1], corners[2], corners[3], symbol.bits, size, size, 0, 0);
        } else {
            sampleGrid(new ReferenceGrid(image, shape, reader), symbol);
        }
        // Reads from the innermost layer outwards, so the bits come last codeword first, each
        // from its lowest bit. The padding bits of the outermost layer are never reached.
        MatrixCursor cursor = new MatrixCursor(symbol.bits, size / 2, compact);
        short[] codewords = new short[symbol.codewordCount];
        int total = symbol.codewordCount * symbol.codewordBits;
        int n = 0;
        for (int layer = 0; n < total; layer++) {
            int pairs = (compact ? 13 : 16) + layer * 4;
            for (int side = 0; side < 4 && n < total; side++) {
                if (side > 0) {
                    cursor.stepPrimary(side);
                    cursor.stepPrimary(side);
                    cursor.stepTertiary(side);
                }
                for (int j = 0; j < pairs && n < total; j++) {
                    if (j > 0) {
                        cursor.stepTertiary(side);
                        cursor.stepPrimary(side);
                    }
                    n = addBit(codewords, n, cursor.currentValue(), symbol.codewordBits);
                    cursor.stepSecondary(side);
                    n = addBit(codewords, n, cursor.currentValue(), symbol.codewordBits);
                }
            }
            cursor.stepSecondary(0);
        }
        DataDecoder decoder = new DataDecoder(codewords, reader);
        if (!decoder.correctCodewords() || !decoder.decodeBits()) {
            return false;
        }
        byte[] data = decoder.getBytes();
        if (data.length == 0) {
            return false;
        }
        result.setData(data);
        return true;
    }

    /**
     * Follows the reference grid, a cell per crossing 16 modules apart: the centre and its four
     * neighbours, the corners around them with tryExtend, then the rest over step(), each cell
     * continuing its line from the cell behind and placed on the crossing where found. The border
     * cells are extrapolated, and the 16 x 16 module tiles between the cells sampled into bits.
     */
    private static void sampleGrid(ReferenceGrid grid, SymbolContext symbol) {
        Vec2i[] ring = symbol.ringCorners;
        // One module along the rows (across) and down the columns, from ring 5's 10-module sides
        Vec2i across = Vec2i.sum(Vec2i.difference(ring[1], ring[0]), Vec2i.difference(ring[2], ring[3])).divide(20);
        Vec2i down = Vec2i.sum(Vec2i.difference(ring[3], ring[0]), Vec2i.difference(ring[2], ring[1])).divide(20);
        int c = grid.center;
        int last = grid.gridSize - 1;
        grid.setCell(c, c, new Vec2i(symbol.origin), 2);
        IntPoint at = new IntPoint(c, c);
        grow(grid, at, across, down);
        for (int from = 0; from < 4; from++) {
            IntPoint corner = grid.neighbor(1, (from + 1) & 3, 0);
            grid.tryExtend(from, 1, corner);
        }
        boolean grown = true;
        while (grown) {
            grown = false;
            for (at.px = 1; at.px < last; at.px++) {
                for (at.py = 1; at.py < last; at.py++) {
                    grown |= grow(grid, at, across, down);
                }
            }
        }
        for (int i = 1; i < last; i++) {
            grid.points[0][i] = Vec2i.scaled(grid.points[1][i], 2).subtract(grid.points[2][i]);
            grid.points[last][i] = Vec2i.scaled(grid.points[last - 1][i], 2).subtract(grid.points[last - 2][i]);
        }
        for (int i = 0; i <= last; i++) {
            grid.points[i][0] = Vec2i.scaled(grid.points[i][1], 2).subtract(grid.points[i][2]);
            grid.points[i][last] = Vec2i.scaled(grid.points[i][last - 1], 2).subtract(grid.points[i][last - 2]);
        }
        byte[][] tile = new byte[17][17];
        int size = symbol.size;
        for (int i = 0; i < last; i++) {
            for (int j = 0; j < last; j++) {
                AztecSampler.sampleMatrix(symbol.matrix, grid.points[i][j], grid.points[i][j + 1],
                        grid.points[i + 1][j + 1], grid.points[i + 1][j], tile, 17, 17, 0, 0);
                for (int r = 0; r < 17; r++) {
                    for (int q = 0; q < 17; q++) {
                        int row = size / 2 + (i - c) * 16 + r;
                        int col = size / 2 + (j - c) * 16 + q;
                        if (row >= 0 && row < size && col >= 0 && col < size) {
                            symbol.bits[row][col] = tile[r][q];
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills the unset interior cells next to a set one, continuing the line from the cell behind
     * (or 16 modules on), and places each on the crossing where the probes find it.
     */
    private static boolean grow(ReferenceGrid grid, IntPoint at, Vec2i across, Vec2i down) {
        Vec2i point = grid.points[at.px][at.py];
        IntPoint next = new IntPoint(0, 0);
        IntPoint back = new IntPoint(0, 0);
        boolean grown = false;
        for (int dir = 0; dir < 4 && point != null; dir++) {
            if (grid.cells[at.px][at.py].flags[dir] || !grid.step(at, dir, next)
                    || grid.points[next.px][next.py] != null) {
                continue;
            }
            grid.cells[at.px][at.py].flags[dir] = true;
            Vec2i guess;
            if (grid.step(at, (dir + 2) & 3, back) && grid.points[back.px][back.py] != null) {
                guess = Vec2i.difference(point, grid.points[back.px][back.py]);
            } else {
                guess = Vec2i.scaled((dir & 1) == 0 ? down : across, dir == 0 || dir == 3 ? -16 : 16);
            }
            guess.add(point);
            // Probes along the grid line from the light module 3 before the crossing
            Vec2i found = grid.averagePoint(Vec2i.sum(guess, Vec2i.scaled(across, -3)), Vec2i.scaled(across, 4), down);
            grid.setCell(next.px, next.py, found != null ? found : guess, found != null ? 2 : 1);
            grown = true;
        }
        return grown;
    }

    private static int addBit(short[] codewords, int n, byte bit, int bitsPerCodeword) {
        codewords[codewords.length - 1 - n / bitsPerCodeword] |= bit << n % bitsPerCodeword;
        return n + 1;
    }
}
