package solsara;

class BlockRecord {
    /**
     * Both positions start at -808911L rather than 0 until they are assigned.
     */
    long startPosition = -808911L;
    long endPosition = -808911L;
    long length;
    int dataType;
    int count;
    long total = 0L;
    String name = null;
}
