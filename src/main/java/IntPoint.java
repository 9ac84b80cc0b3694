/**
 * A mutable cell position in the ReferenceGrid grid.
 */
final class IntPoint {
    int px;
    int py;

    IntPoint(int px, int py) {
        this.px = px;
        this.py = py;
    }
}
