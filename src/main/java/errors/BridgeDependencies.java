package errors;

public final class BridgeDependencies {
    private BridgeDependencies() {
    }

    public static void throwIndexOutOfBounds(String indexLabel, int index, String sizeLabel, int size) {
        throw new IndexOutOfBoundsException(indexLabel + index + sizeLabel + size);
    }
}
