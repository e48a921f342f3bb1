/*
 * Declares a single-method callback, so a lambda can implement it.
 */
package functions;

/**
 * Takes one published frame: its sequence number or its data URL, with its size.
 */
public interface FrameListener {
    void onFrame(Object frame, Integer width, Integer height);
}
