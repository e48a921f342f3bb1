/*
 * Builds the message by plain concatenation, so ("index: ", 3, ", size: ", 0) reads "index: 3,
 * size: 0".
 */
package errors;

public final class IndexErrors {
    private IndexErrors() {
    }

    public static void throwIndexOutOfBounds(String indexLabel, int index, String sizeLabel, int size) {
        throw new IndexOutOfBoundsException(indexLabel + index + sizeLabel + size);
    }
}
