/**
 * Holds four corners, an inversion flag and a center that Geometry.intersect fills at
 * construction; the constructor takes bottomLeft second and topRight third.
 */
public final class PerspectiveFrame {
    Vec2i topLeft;
    Vec2i topRight;
    Vec2i bottomLeft;
    Vec2i bottomRight;
    Vec2i center;
    boolean invert;
    
    public PerspectiveFrame(final Vec2i topLeft, final Vec2i bottomLeft, final Vec2i topRight, final Vec2i bottomRight, final boolean invert) {
        this.topLeft = topLeft;
        this.topRight = topRight;
        this.bottomLeft = bottomLeft;
        this.bottomRight = bottomRight;
        this.invert = invert;
        this.center = new Vec2i();
        Geometry.intersect(topLeft, bottomLeft, topRight, bottomRight, this.center);
    }
}
