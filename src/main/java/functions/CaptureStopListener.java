package functions;

/**
 * Marks the listener that ScreenCaptureService reports a stop reason to.
 */
public interface CaptureStopListener {
}
