final class IndexSorter
{
  /**
   * Returns indices oIdx..oIdx+size-1 ordered by descending xCoord, with equal values putting the
   * higher index first. For [3,7,5] it returns [1,2,0]. size must be at least 1.
   */
  public static final int[] rankIndices(int[] xCoord, int oIdx, int size) {
    int[] r = new int[size];
    if (size > 1) {
      // rank every entry by comparing it pairwise with all others
      int aValue;
      int[] count = new int[size];
      for (int i = (oIdx+size-1); i > oIdx; i--) {
        aValue = xCoord[i];
        for (int j=i-1; j >= oIdx; j--) {
          // count[k] ends up as the number of entries ranked ahead of k, which is its position in
          // r.
          if (aValue >= xCoord[j]) count[j-oIdx]++;
          else                     count[i-oIdx]++;
        }
      }
      // map index to final value
      for (int i=0; i<size; i++) 
        r[count[i]] = i+oIdx;
    } else {
      r[0] = 0+oIdx;
    }

    return r;
  }
}
