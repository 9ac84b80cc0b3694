/**
 * Stores up to 1000 entries as parallel arrays of endpoints, scores and polarity, plus counters;
 * isWithinTolerance tests squared distance below the integer-divided limit / 16.
 */
final class ScanTracker {
    int pointCount;
    int candidateCount;
    int[] startX = new int[1000];
    int[] startY = new int[1000];
    int[] endX = new int[1000];
    int[] endY = new int[1000];
    int[] scores = new int[1000];
    boolean[] polarity = new boolean[1000];
    int[] rowRanking;
    int[] columnRanking;
    int head = 0;
    int tail = 0;

    static boolean isWithinTolerance(final Vec2i first, final Vec2i second, final int limit) {
        return (Vec2i.difference(first, second).squaredLength() < limit / 16) ? true : false;
    }
}
