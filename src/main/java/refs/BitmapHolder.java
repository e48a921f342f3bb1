/*
 * A mutable single-field box, typed Object, that callers cast when reading.
 */
package refs;

/**
 * Holds a Bitmap, or the Canvas or ByteBuffer that goes with one.
 */
public final class BitmapHolder {
    public Object value;
}
