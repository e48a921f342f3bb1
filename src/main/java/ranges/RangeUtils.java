/*
 * Two static helpers: one clamps an int, and the other validates a sublist's bounds.
 */
package ranges;

public abstract class RangeUtils {
    /**
     * Keeps value within min and max, both inclusive.
     */
    public static int coerceIn(int value, int min, int max) {
        // For example, 4000 within 640..2560 gives 2560 and 100 gives 640. If min exceeds max, the
        // result is always min.
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Accepts a range from fromIndex (inclusive) to toIndex (exclusive) inside a list of size
     * elements, and throws IndexOutOfBoundsException for any other.
     */
    public static void checkRangeIndexes(int fromIndex, int toIndex, int size) {
        // Equal indexes pass as an empty range. Bounds (4, 7) against size 6 fail on toIndex.
        if (fromIndex < 0 || toIndex > size || fromIndex > toIndex) {
            throw new IndexOutOfBoundsException("fromIndex: " + fromIndex + ", toIndex: " + toIndex + ", size: " + size);
        }
    }
}
