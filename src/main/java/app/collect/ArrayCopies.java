/*
 * Static helpers that copy the half-open range from..to of an int or Object array into another
 * array, starting at startIndex.
 */
package app.collect;

import ranges.RangeUtils;

public abstract class ArrayCopies extends RangeUtils {
    public static void copyInts(int[] src, int[] destination, int startIndex, int from, int to) {
        // These calls throw on a null array before any copying starts.
        src.getClass();
        destination.getClass();
        System.arraycopy(src, from, destination, startIndex, to - from);
    }

    public static void copyObjects(Object[] src, Object[] destination, int startIndex, int from, int to) {
        src.getClass();
        destination.getClass();
        System.arraycopy(src, from, destination, startIndex, to - from);
    }
}
