package s;

public enum CaptureStatus {
    PENDING
}
