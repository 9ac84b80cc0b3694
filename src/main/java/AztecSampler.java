/**
 * Turns points of a GrayImage into dark/light samples by straight-line interpolation between given
 * corners: sampleLine reads one edge into a boolean array for the mode message, and sampleMatrix
 * reads a four-cornered area into a byte grid for data modules and reference-grid tiles. Any point
 * outside the image reads as light.
 */
public final class AztecSampler {
  /**
   *  采样数据区域
   */
  public static void sampleLine(GrayImage image, Vec2i topLeft, Vec2i topRight, int offset, int colCount, boolean[] bits) {
    for (int i = 0; i < colCount; i++) {
      bits[offset + i] = false;
      // The step is a colCount-th of the span, so point i = 0 sits on topLeft and the last point
      // falls one step short of topRight.
      Vec2i point = Vec2i.sum(
          topLeft,
          Vec2i.scaled(Vec2i.difference(topRight, topLeft), i).divide(colCount)
      );
      if (image.isInsidePoint(point)) {
        bits[offset + i] = image.isDarkAt(point);
      }
    }
  }

  public static void sampleMatrix(final GrayImage image, Vec2i topLeft, Vec2i topRight, Vec2i bottomRight, Vec2i bottomLeft, byte[][] matrix, int yLength, int xLength, int xOffset, int yOffset) {
    Vec2i side1Vec = Vec2i.difference(topRight, topLeft);
    Vec2i side2Vec = Vec2i.difference(bottomRight, bottomLeft);

    for (int i = 0; i < yLength; i++) {
      // Dividing by yLength - 1 (and xLength - 1 below) puts the first and last samples exactly on
      // the corners, e.g. 17 samples span 16 steps.
      Vec2i sideVec = Vec2i.scaled(side1Vec, i).divide(yLength - 1);
      Vec2i p1 = Vec2i.sum(topLeft, sideVec);
      Vec2i p2 = Vec2i.sum(bottomLeft,
                     Vec2i.scaled(side2Vec, i).divide(yLength - 1));
      Vec2i diff = Vec2i.difference(p2, p1);
      for (int j = 0; j < xLength; j++) {
        boolean isBlack = false;

        Vec2i point = Vec2i.sum(p1, Vec2i.scaled(diff, j).divide(xLength - 1));
        if (image.isInsidePoint(point)) {
          isBlack = image.isDarkAt(point);
        }

        // The first index runs from the top edge towards the bottom edge, the second along the top
        // edge.
        matrix[xOffset + j][yOffset + i] = (byte)(isBlack ? 1 : 0);
      }
    }
  }
}
