/**
 * A mutable cell position in the ReferenceGrid.
 */
final class IntPoint {
    int px;
    int py;

    IntPoint(int px, int py) {
        this.px = px;
        this.py = py;
    }
}
