/*
 * An immutable triple of capture width, height and density in dpi, set once by the constructor.
 */
package tuples;

public final class CaptureMetrics {
    public final int width;
    public final int height;
    public final int densityDpi;

    public CaptureMetrics(int width, int height, int densityDpi) {
        this.width = width;
        this.height = height;
        this.densityDpi = densityDpi;
    }
}
