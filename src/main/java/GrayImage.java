/*
 * Converts an Image to one grey byte per pixel and answers brightness queries, either by pixel or
 * in a scaled space of 32 units per pixel. isDark, isLight and isDarkAt compare against threshold
 * and flip with invert. setScale must run before the scaled, interpolated or bounds methods,
 * because shift, cellSize, maxX and maxY stay zero until it does.
 */
import javax.microedition.lcdui.Image;

public final class GrayImage {
    public byte[] pixels;
    public int width;
    public int height;
    public int shift;
    public int cellSize;
    private int maxX;
    private int maxY;
    public int threshold;
    public boolean invert;

    public GrayImage(final Image image) {
        this.threshold = 128;
        this.invert = true;
        this.width = image.getWidth();
        this.height = image.getHeight();
        final int numPixels = this.width * this.height;
        final int[] rgb = new int[numPixels];
        image.getRGB(rgb, 0, this.width, 0, 0, this.width, this.height);
        this.pixels = new byte[numPixels];
        for (int i = 0; i < numPixels; ++i) {
            final int pixel = rgb[i];
            // Plain mean of the three 8-bit channels with alpha ignored, e.g. (30+60+90)/3 = 60.
            // Values above 127 are stored as negative bytes, so every reader masks with 0xFF.
            final int grey = ((pixel & 0xFF) + (pixel >> 8 & 0xFF) + (pixel >> 16 & 0xFF)) / 3;
            this.pixels[i] = (byte)grey;
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getScaledWidth() {
        return this.width << this.shift;
    }

    public final int getScaledHeight() {
        return this.height << this.shift;
    }

    public final byte[] getPixels() {
        return this.pixels;
    }

    public final int getPixel(final int x, final int y) {
        return this.pixels[y * this.width + x] & 0xFF;
    }

    public final int getInterpolatedPixel(final int x, final int y) {
        final int cellX = x / this.cellSize;
        final int cellY = y / this.cellSize;
        // The last column or row has no right or lower neighbour to blend with, so the cell's own
        // value is returned.
        if (cellX == this.width - 1 || cellY == this.height - 1) {
            return this.pixels[cellY * this.width + cellX] & 0xFF;
        }
        final int fracX = x - cellX * this.cellSize;
        final int fracY = y - cellY * this.cellSize;
        final int topLeft = this.pixels[cellY * this.width + cellX] & 0xFF;
        final int topRight = this.pixels[cellY * this.width + cellX + 1] & 0xFF;
        final int bottomLeft = this.pixels[(cellY + 1) * this.width + cellX] & 0xFF;
        final int bottomRight = this.pixels[(cellY + 1) * this.width + cellX + 1] & 0xFF;
        // Integer bilinear blend: with cellSize 32, x=40 gives cellX 1 and fracX 8, so left 100
        // and right 200 give top = 100 + 100*8/32 = 125.
        final int top = topLeft + (topRight - topLeft) * fracX / this.cellSize;
        return top + (bottomLeft + (bottomRight - bottomLeft) * fracX / this.cellSize - top) * fracY / this.cellSize;
    }

    public final int getPixelAt(final Vec2i point) {
        // Adding half a pixel (16 when shift is 5) before shifting rounds to the nearest pixel, so
        // x=47 maps to 1 and x=48 maps to 2.
        final int x = point.x + (1 << this.shift - 1) >> this.shift;
        final int y = point.y + (1 << this.shift - 1) >> this.shift;
        return this.pixels[y * this.width + x] & 0xFF;
    }

    public final boolean isInside(final int x, final int y) {
        return x >= 0 && x <= this.maxX && y >= 0 && y <= this.maxY;
    }

    public final boolean isInsidePoint(final Vec2i point) {
        return point.x >= 0 && point.x <= this.maxX && point.y >= 0 && point.y <= this.maxY;
    }

    /**
     * The argument is not read. maxX and maxY are the last pixel's scaled coordinate, e.g. width
     * 100 gives maxX 3168.
     */
    public final void setScale(final int scaledImage) {
        this.cellSize = 32;
        this.shift = 5;
        this.maxX = this.width - 1 << 5;
        this.maxY = this.height - 1 << 5;
    }

    public final void setThreshold(final int threshold) {
        this.threshold = threshold;
    }

    public final void setInvert(final boolean invert) {
        this.invert = invert;
    }

    public final boolean isDark(final int x, final int y) {
        // With invert true, the default, a pixel counts as dark when its grey value is at or below
        // threshold.
        return this.getPixel(x, y) > this.threshold ^ this.invert;
    }

    public final boolean isLight(final int x, final int y) {
        return this.getPixel(x, y) > this.threshold ^ !this.invert;
    }

    public final boolean isDarkAt(final Vec2i point) {
        return this.getPixelAt(point) > this.threshold ^ this.invert;
    }
}
