/**
 * Bounding box of a dark island, in whole pixels.
 */
final class IslandBounds
{
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    
    public IslandBounds(final int minX, final int minY, final int maxX, final int maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }
}
