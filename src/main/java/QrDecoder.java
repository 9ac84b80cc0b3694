/**
 * Finds QR position detection patterns in a grayscale image and decodes the first symbol that
 * succeeds into result.data. Each row becomes a set of differences between neighbouring pixels,
 * which is split into edges and scanned with a five-run window. Windows that pass are linked to
 * groups from the two previous rows, held in a ring of line buffers, and this grows candidates in
 * FinderCandidates. Candidates with a plausible shape are confirmed by column checks into
 * ConfirmedCandidates. Compatible triples are then tried in turn: orientation, format and version,
 * sampling, unmasking, error correction, and parsing of numeric, alphanumeric and byte segments.
 */
public final class QrDecoder extends TaskRunner {
    /**
     * The method returns normally whether or not a symbol is found, and result.data is assigned
     * only on success, so result.data is the only sign of the outcome.
     */
    public final void execute(GrayImage image, ByteResult result) throws FormatException, OverflowException {
        image.setScale(5);
        // patternResult goes to ConfirmedCandidates and later to FormatInfoDecoder and
        // GridSampler, so the triple test and the decoding of that triple share one object.
        PatternResult patternResult = new PatternResult();
        ConfirmedCandidates confirmed = new ConfirmedCandidates(image, patternResult);
        FinderCandidates finder = new FinderCandidates(image);
        FinderScanState state = new FinderScanState(image, finder);
        EdgeSegmenter segmenter = new EdgeSegmenter(6, 6);
        state.currentIndex = 0;
        // Offset of the current row's first pixel in grid.pixels; it advances by grid.width after
        // each row.
        int pixelIndex = 0;
        for (int rowIndex = 0; rowIndex < state.grid.height; rowIndex++) {
            short[] diffs = state.diffs;
            int position = pixelIndex;
            // The slot at currentIndex is reused for this row, and resetting count drops its old
            // groups; the two slots before it still hold the previous two rows for matching.
            state.current = state.lines[state.currentIndex];
            state.current.row = rowIndex;
            state.current.count = 0;
            for (int i = 0; i < diffs.length; i++) {
                // Difference between each pixel and its right neighbour, with both read as
                // unsigned 0..255, so the result runs from -255 to 255; for example, 30 followed
                // by 200 gives 170.
                diffs[i] = (short) ((state.grid.pixels[position + 1] & 255) - (state.grid.pixels[position] & 255));
                position++;
            }
            // The segmenter writes edge positions and their colours into the current line buffer
            // and the first and last edge index of each segment into the shared arrays, then
            // returns the segment count.
            segmenter.setBuffers(state.current.edges, state.current.colors, state.segmentStarts, state.segmentEnds);
            state.segmentCount = segmenter.findSegments(diffs);
            for (int j = 0; j < state.segmentCount; j++) {
                int start = state.segmentStarts[j];
                // A window reads edges[start] to edges[start + 5], six edges bounding five runs.
                // Stopping at segmentEnds[j] - 4 keeps the last edge read at segmentEnds[j].
                int end = state.segmentEnds[j] - 4;
                // The window moves one edge per step, so windows overlap, and each group is keyed
                // by its first edge index.
                while (start < end) {
                    int width0 = state.current.edges[start + 1] - state.current.edges[start];
                    int width1 = state.current.edges[start + 2] - state.current.edges[start + 1];
                    int width2 = state.current.edges[start + 3] - state.current.edges[start + 2];
                    int width3 = state.current.edges[start + 4] - state.current.edges[start + 3];
                    int width4 = state.current.edges[start + 5] - state.current.edges[start + 4];
                    // The five run widths must have the proportions of a position detection pattern
                    int ratio1 = Math.min(width0 + width1, width3 + width4) * 100 / Math.max(width0 + width1, width3 + width4);
                    // Worked case: widths 10, 10, 30, 10, 10 give ratio1 100, outer ratio 100 and
                    // inner ratio 100. The side runs against the centre give 40 * 100 / 30 = 133.
                    // The window then passes if its total of 70 is at most a third of the scaled
                    // width.
                    int pass = 0;
                    // The two outer pairs must agree within 70 percent; after that, the outer runs
                    // and the inner runs must each agree within 50 percent.
                    if (ratio1 >= 70) {
                        int ratio2 = Math.min(width0, width4) * 100 / Math.max(width0, width4);
                        if (ratio2 >= 50) {
                            ratio2 = Math.min(width1, width3) * 100 / Math.max(width1, width3);
                            if (ratio2 >= 50) {
                                // The four side runs together must be 100 to 230 percent of the
                                // centre run, so the centre run lies between about 43 and 100
                                // percent of their sum.
                                ratio2 = (((width0 + width1) + width3) + width4) * 100 / width2;
                                if (ratio2 >= 100) {
                                    if (ratio2 <= 230 && (width0 + width1) + width2 + (width3 + width4) <= state.grid.getScaledWidth() / 3) {
                                        pass = 1;
                                    }
                                }
                            }
                        }
                    }
                    if (pass != 0) {
                        // A row holds only as many groups as starts has slots; one more passing
                        // window throws rather than being dropped.
                        if (state.current.count == state.current.starts.length) {
                            throw new OverflowException("Groups buffer overflow");
                        }
                        state.current.starts[state.current.count] = (short) start;
                        // -1 marks a group that is not yet tied to a candidate; it may get one
                        // below, or a later row may create one from it.
                        state.current.matches[state.current.count] = -1;
                        int group = state.current.count;
                        short offset = state.current.starts[group];
                        int index = state.currentIndex;
                        // thrIndex 1 checks the previous line with threshold 96, and thrIndex 2
                        // checks the line before that with 192. Edges carry 5 fractional bits,
                        // since they are shifted right by 5 to get pixel columns further down, so
                        // these thresholds are 3 and 6 pixels.
                        int thrIndex = 1;
                        // Look for a matching group in the two previous lines, with a wider tolerance for the older one
                        search:
                        while (thrIndex <= 2) {
                            int threshold = thrIndex * 96;
                            // Steps back through the ring with wraparound, so slot 0 is followed
                            // by the last slot.
                            index = index == 0 ? state.lines.length - 1 : index - 1;
                            FinderScanLine buffer = state.lines[index];
                            for (int k = 0; k < buffer.count; k++) {
                                short offset2 = buffer.starts[k];
                                // A match needs the same colour at the first edge, and both outer
                                // edges (the first and the sixth) within the threshold.
                                if (state.current.colors[offset] == buffer.colors[offset2]
                                        && Math.abs(buffer.edges[offset2] - state.current.edges[offset]) <= threshold
                                        && Math.abs(buffer.edges[offset2 + 5] - state.current.edges[offset + 5]) <= threshold) {
                                    int match = buffer.matches[k];
                                    // The previous group has no candidate yet, so one is created
                                    // from it, starting at that row; capacity is 100, and the
                                    // 101st candidate throws.
                                    if (match == -1) {
                                        FinderCandidates candidates = state.finder;
                                        int startRow = buffer.row;
                                        if (candidates.count == 100) {
                                            throw new OverflowException("PDP Candidates buffer overflow");
                                        }
                                        candidates.flags[candidates.count] = buffer.colors[offset2];
                                        candidates.outerLeft[candidates.count] = buffer.edges[offset2];
                                        candidates.centerLeft[candidates.count] = buffer.edges[offset2 + 2];
                                        candidates.centerRight[candidates.count] = buffer.edges[offset2 + 3];
                                        candidates.outerRight[candidates.count] = buffer.edges[offset2 + 5];
                                        candidates.startRows[candidates.count] = startRow;
                                        candidates.spreads[candidates.count] = 0;
                                        candidates.minLevels[candidates.count] = 255;
                                        candidates.maxLevels[candidates.count] = 0;
                                        // The previous row is added here and the current row just
                                        // after, so a new candidate starts with two rows.
                                        candidates.updateCandidate(candidates.count, startRow, offset2, buffer.edges);
                                        candidates.count++;
                                        match = candidates.count - 1;
                                    }
                                    state.finder.updateCandidate(match, state.current.row, offset, state.current.edges);
                                    // Storing the candidate index lets the following rows chain
                                    // onto the same candidate instead of creating a new one.
                                    state.current.matches[group] = (short) match;
                                    // The first match ends the search, so the older line is
                                    // checked only when the previous line gave no match.
                                    break search;
                                }
                                // This early exit relies on a line's groups being stored left to
                                // right, as the window adds them within each segment; the next
                                // older line is tried after it.
                                if (buffer.edges[offset2] > state.current.edges[offset] + threshold) {
                                    break;
                                }
                            }
                            thrIndex++;
                        }
                        // The group is kept whether or not it matched, so later rows can still
                        // start a candidate from it.
                        state.current.count++;
                    }
                    start++;
                }
            }
            // Advances the ring, wrapping to 0 after the last slot.
            state.currentIndex++;
            if (state.currentIndex == state.lines.length) {
                state.currentIndex = 0;
            }
            pixelIndex += state.grid.width;
        }
        state.diffs = null;
        // Three position patterns are needed, so with fewer candidates the method returns and
        // result is left unchanged.
        if (finder.count < 3) {
            return;
        }
        for (int entryIndex = 0; entryIndex < finder.count; entryIndex++) {
            int pass = 1;
            int rows = finder.endRows[entryIndex] - finder.startRows[entryIndex] + 1;
            if (rows < 2) {
                pass = 0;
            }
            // rows << 5 puts the row count into the same 5-bit fixed point as span, so span /
            // areaQuantum is width over height. Example: 10 rows give 320, and a span of 640
            // passes both checks (2 <= 14, and 1280 / 320 = 4 >= 3). A span of 400 gives 800 / 320
            // = 2 and fails the second check.
            int areaQuantum = rows << 5;
            int span = finder.outerRight[entryIndex] - finder.outerLeft[entryIndex] + 1;
            // Rejects candidates whose width is more than about 14 times their height, judged by
            // the integer quotient.
            if (span / areaQuantum > 14) {
                pass = 0;
            }
            // Rejects candidates narrower than about one and a half times their height.
            if ((span << 1) / areaQuantum < 3) {
                pass = 0;
            }
            if (pass != 0) {
                // threshold is set midway between the darkest and brightest levels recorded for
                // the candidate, and inverted takes its colour flag; both are fields of finder and
                // are set before isColumnPattern runs on it.
                finder.threshold = (finder.minLevels[entryIndex] + finder.maxLevels[entryIndex]) / 2;
                finder.inverted = finder.flags[entryIndex];
                // fromX is the middle of the two centre edges in pixels: the sum is divided by 2
                // and by 32, hence the shift of 6. For example, 320 and 480 give 800 / 64 = 12.5,
                // which shiftRound then rounds.
                int centerRow = (finder.startRows[entryIndex] + finder.endRows[entryIndex]) / 2;
                int fromX = MathUtil.shiftRound(finder.centerLeft[entryIndex] + finder.centerRight[entryIndex], 6);
                // The vertical range is the centre row plus or minus the spread in pixels, clamped
                // to rows 0 to height - 1.
                int spreadFx = MathUtil.shiftRound(finder.spreads[entryIndex], 5);
                int fyMin = Math.max(centerRow - spreadFx, 0);
                int fyMax = Math.min(centerRow + spreadFx, finder.grid.height - 1);
                // A single check at the centre column comes first; only if it passes are all
                // columns swept.
                if (finder.isColumnPattern(fromX, centerRow, fyMin, fyMax)) {
                    // The sweep runs from one pixel left of the left centre edge to one pixel
                    // right of the right one.
                    fromX = MathUtil.shiftRound(finder.centerLeft[entryIndex], 5) - 1;
                    int toX = MathUtil.shiftRound(finder.centerRight[entryIndex], 5) + 1;
                    // Both bounds start at the centre row in fixed point, and centerY is read from
                    // them after the sweep; the isColumnPattern calls between are the only step
                    // here that can move them.
                    finder.topBound = centerRow << 5;
                    finder.bottomBound = finder.topBound;
                    int hits = 0;
                    for (; fromX <= toX; fromX++) {
                        if (finder.isColumnPattern(fromX, centerRow, fyMin, fyMax)) {
                            hits++;
                        }
                    }
                    // At least one swept column must pass for the candidate to be confirmed.
                    if (hits != 0) {
                        // Both centres stay in 5-bit fixed point and are converted to pixels when
                        // triples are formed.
                        int centerX = (finder.centerLeft[entryIndex] + finder.centerRight[entryIndex]) / 2;
                        int centerY = (finder.topBound + finder.bottomBound) / 2;
                        boolean flag = finder.inverted;
                        int spread = finder.spreads[entryIndex];
                        int threshold = finder.threshold;
                        // Capacity is 50 confirmed patterns, and one more throws.
                        if (confirmed.count == 50) {
                            throw new OverflowException("PDP Confirmed Candidates buffer overflow");
                        }
                        confirmed.inverted[confirmed.count] = flag;
                        confirmed.centersX[confirmed.count] = centerX;
                        confirmed.centersY[confirmed.count] = centerY;
                        confirmed.spreads[confirmed.count] = spread;
                        confirmed.thresholds[confirmed.count] = threshold;
                        confirmed.count++;
                    }
                }
            }
        }
        int confirmedCount = confirmed.count;
        if (confirmedCount < 3) {
            return;
        }
        // Triples are taken in index order, first < second < third, and only when first is
        // compatible with both others; second and third are not checked against each other here.
        for (int first = 0; first < confirmedCount; first++) {
            for (int second = first + 1; second < confirmedCount; second++) {
                if (confirmed.isCompatible(first, second)) {
                    for (int third = second + 1; third < confirmedCount; third++) {
                        if (confirmed.isCompatible(first, third)) {
                            boolean found = false;
                            Vec2i v0 = new Vec2i(confirmed.centersX[first], confirmed.centersY[first]);
                            // Rounds the fixed-point centres to whole pixels.
                            v0.shiftRound(5);
                            Vec2i v1 = new Vec2i(confirmed.centersX[second], confirmed.centersY[second]);
                            v1.shiftRound(5);
                            Vec2i v2 = new Vec2i(confirmed.centersX[third], confirmed.centersY[third]);
                            v2.shiftRound(5);
                            // dAx is the squared side opposite v0, dBx the side opposite v1, and
                            // dCx the side opposite v2.
                            int dAx = Vec2i.squaredDistance(v1, v2);
                            int dBx = Vec2i.squaredDistance(v0, v2);
                            int dCx = Vec2i.squaredDistance(v0, v1);
                            // Comparing squared distances against 100 requires every pair of
                            // centres to be at least 10 pixels apart.
                            if (dAx >= 100 && dBx >= 100 && dCx >= 100) {
                                int cornerIndex;
                                Vec2i corner;
                                int sideIndex;
                                Vec2i side;
                                int otherIndex;
                                Vec2i other;
                                // The corner pattern lies opposite the longest side
                                if (dAx > dBx) {
                                    // Example: v0 (0,0), v1 (30,0) and v2 (0,30) give dAx 1800,
                                    // dBx 900 and dCx 900, so v0 is the corner. When dAx exceeds
                                    // dBx but equals dCx, the third pattern becomes the corner.
                                    if (dAx > dCx) {
                                        cornerIndex = first;
                                        corner = v0;
                                        sideIndex = second;
                                        side = v1;
                                        otherIndex = third;
                                        other = v2;
                                    } else {
                                        cornerIndex = third;
                                        corner = v2;
                                        sideIndex = first;
                                        side = v0;
                                        otherIndex = second;
                                        other = v1;
                                    }
                                } else if (dBx > dCx) {
                                    cornerIndex = second;
                                    corner = v1;
                                    sideIndex = first;
                                    side = v0;
                                    otherIndex = third;
                                    other = v2;
                                } else {
                                    cornerIndex = third;
                                    corner = v2;
                                    sideIndex = second;
                                    side = v1;
                                    otherIndex = first;
                                    other = v0;
                                }
                                // Each cyclic rotation of corner, side and other is tried,
                                // stopping at the first one isTriple accepts; side and other are
                                // never swapped.
                                found = confirmed.isTriple(cornerIndex, corner, sideIndex, side, otherIndex, other)
                                        || confirmed.isTriple(sideIndex, side, otherIndex, other, cornerIndex, corner)
                                        || confirmed.isTriple(otherIndex, other, cornerIndex, corner, sideIndex, side);
                            }
                            if (found) {
                                FormatInfoDecoder formatInfo = new FormatInfoDecoder(image, patternResult);
                                // Format information and version must both be read; otherwise the
                                // next third is tried.
                                if (formatInfo.readFormatInfo()) {
                                    if (formatInfo.readVersion()) {
                                        // Only format mask index 2 and versions 1 to 10 are
                                        // decoded. Any other triple falls through to the next one.
                                        if (formatInfo.getFormatMaskIndex() == 2) {
                                            if (formatInfo.getVersion() >= 1 && formatInfo.getVersion() <= 10) {
                                                // Sampling, unmasking, function-pattern setup and
                                                // error correction run in this order; a failed
                                                // correction moves on to the next third.
                                                GridSampler sampler = new GridSampler(image, patternResult, formatInfo);
                                                sampler.sample();
                                                MatrixDataReader dataReader = new MatrixDataReader(formatInfo, sampler);
                                                dataReader.applyMask();
                                                dataReader.setupFunctionPatterns();
                                                if (!dataReader.correctErrors()) {
                                                    continue;
                                                }
                                                BitStreamReader reader = new BitStreamReader(formatInfo);
                                                short[] codewords = dataReader.getCodewords();
                                                int dataLength = dataReader.getDataLength();
                                                reader.codewords = codewords;
                                                reader.codewordCount = dataLength;
                                                reader.outIndex = 0;
                                                // Three output slots per data codeword are enough
                                                // for these modes: numeric packs at most 3 digits
                                                // into 10 bits, alphanumeric 2 characters into 11,
                                                // and byte mode 1 value into 8.
                                                reader.output = new short[dataLength * 3];
                                                reader.bitPos = 0;
                                                // Peek at the first mode indicator
                                                reader.readBits(4);
                                                reader.bitPos -= 4;
                                                boolean more;
                                                do {
                                                    more = false;
                                                    // A new mode indicator needs 4 bits left; 10
                                                    // codewords give 80 bits, so at bitPos 77 the loop
                                                    // ends.
                                                    if (reader.bitPos + 4 <= (reader.codewordCount << 3)) {
                                                        reader.readBits(4);
                                                        more = true;
                                                        // These are QR standard mode indicators: 1 is
                                                        // numeric, 2 alphanumeric and 4 byte.
                                                        switch (reader.value) {
                                                            case 1: {
                                                                int countBits;
                                                                // The count field is 10 bits for versions 1 to 9, 12
                                                                // bits up to 26 and 14 bits above that; with
                                                                // versions limited to 1..10, only the first two
                                                                // widths occur.
                                                                if (reader.source.getVersion() <= 9) {
                                                                    countBits = 10;
                                                                } else {
                                                                    countBits = reader.source.getVersion() <= 26 ? 12 : 14;
                                                                }
                                                                reader.readCountBits(countBits);
                                                                int digitCount = reader.value;
                                                                // Each 10-bit group becomes three ASCII digits,
                                                                // padded with '0' (48), so 7 gives 007 and 45 gives
                                                                // 045.
                                                                int groups = digitCount / 3;
                                                                for (int g = 0; g < groups; g++) {
                                                                    reader.readBits(10);
                                                                    byte[] bytes = Integer.toString(reader.value).getBytes();
                                                                    if (reader.value < 10) {
                                                                        reader.output[reader.outIndex++] = 48;
                                                                        reader.output[reader.outIndex++] = 48;
                                                                        reader.output[reader.outIndex++] = bytes[0];
                                                                    } else if (reader.value < 100) {
                                                                        reader.output[reader.outIndex++] = 48;
                                                                        reader.output[reader.outIndex++] = bytes[0];
                                                                        reader.output[reader.outIndex++] = bytes[1];
                                                                    } else {
                                                                        reader.output[reader.outIndex++] = bytes[0];
                                                                        reader.output[reader.outIndex++] = bytes[1];
                                                                        reader.output[reader.outIndex++] = bytes[2];
                                                                    }
                                                                }
                                                                // Leftover digits: two come from 7 bits and one from
                                                                // 4, so 8 digits give two 10-bit groups and one
                                                                // 7-bit pair.
                                                                int rest = digitCount - groups * 3;
                                                                if (rest == 2) {
                                                                    reader.readBits(7);
                                                                    byte[] bytes = Integer.toString(reader.value).getBytes();
                                                                    if (reader.value < 10) {
                                                                        reader.output[reader.outIndex++] = 48;
                                                                        reader.output[reader.outIndex++] = bytes[0];
                                                                    } else {
                                                                        reader.output[reader.outIndex++] = bytes[0];
                                                                        reader.output[reader.outIndex++] = bytes[1];
                                                                    }
                                                                } else if (rest == 1) {
                                                                    reader.readBits(4);
                                                                    byte[] bytes = Integer.toString(reader.value).getBytes();
                                                                    reader.output[reader.outIndex++] = bytes[0];
                                                                }
                                                                break;
                                                            }
                                                            case 2: {
                                                                String chars = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";
                                                                int countBits;
                                                                if (reader.source.getVersion() <= 9) {
                                                                    countBits = 9;
                                                                } else {
                                                                    countBits = reader.source.getVersion() <= 26 ? 11 : 13;
                                                                }
                                                                reader.readCountBits(countBits);
                                                                int charCount = reader.value;
                                                                // Each pair is high * 45 + low in 11 bits, so "A3"
                                                                // is 10 * 45 + 3 = 453. A high value above 44, such
                                                                // as 2047 / 45 = 45, cannot index the table and is
                                                                // rejected.
                                                                int pairs = charCount / 2;
                                                                for (int p = 0; p < pairs; p++) {
                                                                    reader.readBits(11);
                                                                    int high = reader.value / 45;
                                                                    int low = reader.value % 45;
                                                                    if (high > 44) {
                                                                        throw new FormatException("Bad alphanumeric character");
                                                                    }
                                                                    char firstChar = chars.charAt(high);
                                                                    char secondChar = chars.charAt(low);
                                                                    reader.append((short) firstChar);
                                                                    reader.append((short) secondChar);
                                                                }
                                                                // An odd count leaves one 6-bit character, which
                                                                // must also be at most 44.
                                                                if (charCount - (pairs << 1) == 1) {
                                                                    reader.readBits(6);
                                                                    if (reader.value > 44) {
                                                                        throw new FormatException("Bad alphanumeric character");
                                                                    }
                                                                    reader.append((short) chars.charAt(reader.value));
                                                                }
                                                                break;
                                                            }
                                                            case 4: {
                                                                int countBits;
                                                                // The byte-mode count is 8 bits for versions up to 9
                                                                // and 16 bits above.
                                                                if (reader.source.getVersion() <= 9) {
                                                                    countBits = 8;
                                                                } else {
                                                                    countBits = 16;
                                                                }
                                                                reader.readCountBits(countBits);
                                                                int byteCount = reader.value;
                                                                // The overrun check runs once, after the count is
                                                                // read, and not before each byte.
                                                                if ((reader.bitPos / 8) >= reader.codewordCount) {
                                                                    throw new FormatException("Codeword array overrun");
                                                                }
                                                                for (int n = 0; n < byteCount; n++) {
                                                                    reader.readBits(8);
                                                                    reader.append((short) reader.value);
                                                                }
                                                                break;
                                                            }
                                                            default:
                                                                // Terminator or unsupported mode ends the stream
                                                                more = false;
                                                                break;
                                                        }
                                                    }
                                                } while (more);
                                                int outCount = reader.outIndex;
                                                short[] output = reader.output;
                                                // Each short is narrowed to its low 8 bits, so
                                                // values above 127 become negative bytes in the
                                                // array.
                                                byte[] data = new byte[outCount];
                                                for (int n = 0; n < outCount; n++) {
                                                    data[n] = (byte) output[n];
                                                }
                                                result.data = data;
                                                // The first triple that decodes ends the search, and
                                                // the remaining triples are not tried.
                                                return;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
