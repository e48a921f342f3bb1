package functions;

public interface CaptureCallback {
    Object onCaptureRequested();
}
