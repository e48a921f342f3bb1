/*
 * Declares one no-argument callback, so a lambda can implement it.
 */
package functions;

public interface CaptureCallback {
    void onCaptureStarted();
}
