final class ModulePlacement {
    short[] codewords;
    byte[] mask;

    /**
     * position is 1-based into codewords. Each of the eight cells above and left of the given cell
     * sets one bit, with bit 8 the furthest and bit 1 the cell itself.
     */
    void markNeighbours(final int row, final int column, final int position, final int rows, final int columns, final byte[] visited) {
        markCell(row + -2, column + -2, position, 8, rows, columns, visited);
        markCell(row + -2, column + -1, position, 7, rows, columns, visited);
        markCell(row + -1, column + -2, position, 6, rows, columns, visited);
        markCell(row + -1, column + -1, position, 5, rows, columns, visited);
        markCell(row + -1, column + 0, position, 4, rows, columns, visited);
        markCell(row + 0, column + -2, position, 3, rows, columns, visited);
        markCell(row + 0, column + -1, position, 2, rows, columns, visited);
        markCell(row + 0, column + 0, position, 1, rows, columns, visited);
    }

    /**
     * A negative row wraps to the bottom with a column shift, and a negative column wraps to the
     * right with a row shift. The row is handled first, so its shift can still push the column
     * negative before the column wrap.
     */
    void markCell(int row, int column, final int position, final int bit, final int rows, final int columns, final byte[] visited) {
        if (row < 0) {
            row += rows;
            column += 4 - (rows + 4) % 8;
        }
        if (column < 0) {
            column += columns;
            row += 4 - (columns + 4) % 8;
        }
        visited[row * columns + column] = 1;
        if (mask[row * columns + column] == 1) {
            // This parses as 1 << (bit - 1), so bit 8 adds 128 and a full set sums to 255.
            codewords[position - 1] += 1 << bit - 1;
        }
    }
}
