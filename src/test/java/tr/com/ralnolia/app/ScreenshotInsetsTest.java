/*
 * Checks MainActivity's screenshot signals and window insets through the scripts it evaluates in
 * the page and the padding of its root layout. Each imageAdded sets the one row that the Images
 * provider returns, notifies a change for that image, and then drains the executor and the main
 * looper. The other tests call the capture callback directly or dispatch built insets to the root
 * layout.
 */
package tr.com.ralnolia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.WindowInsets;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * Screenshot detection from the media store and the API 34 callback, and the window insets.
 */
public class ScreenshotInsetsTest extends AppTestBase {
    /**
     * Expected for every detected screenshot. The tests compare whole script lists, so any extra
     * evaluated script fails them.
     */
    private static final String CAPTURED = "window.__mcOnScreenshotCaptured && window.__mcOnScreenshotCaptured('android');";
    private final Images images = new Images();

    @Test
    public void newScreenshotImageTellsThePageThrottled() throws Exception {
        shadowOf(app).grantPermissions("android.permission.READ_MEDIA_IMAGES");
        // Registered before launch so that all of the activity's media queries reach this
        // provider.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, images);
        launch(null);
        long now = System.currentTimeMillis() / 1000;

        imageAdded(1, "IMG_1.jpg", "DCIM/Camera/", now);
        // This image is in the Screenshots folder, but its date_added is 60 seconds before now. It
        // counts as too old, so, like the camera photo, it sends nothing.
        imageAdded(2, "photo.png", "Pictures/Screenshots/", now - 60);
        assertEquals(List.of(), scripts());
        // The folder is plain Pictures/, so the display name alone makes this a screenshot, and
        // one call reaches the page.
        imageAdded(3, "Ekran görüntüsü.png", "Pictures/", now);
        assertEquals(List.of(CAPTURED), scripts());
        // This screenshot comes straight after the first, and the list still holds one call, so
        // detections this close together are throttled.
        imageAdded(4, "Screenshot_4.png", "Pictures/Screenshots/", now);
        assertEquals(List.of(CAPTURED), scripts());
    }

    @Test
    public void screenCaptureCallbackTellsThePage() throws Exception {
        shadowOf(app).grantPermissions("android.permission.DETECT_SCREEN_CAPTURE");
        launch(null);
        assertNotNull(activity.screenCaptureCallback);
        activity.screenCaptureCallback.onScreenCaptured();
        // Runs the main-looper work that the callback posted, including anything delayed by up to
        // 400 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of(CAPTURED), scripts());
    }

    @Test
    public void paddingFollowsTheBarsAndTheKeyboardIsToldOncePerChange() throws Exception {
        launch(null);
        // A 48 px keyboard inset only matches the bottom bar. Padding stays 48, and the final
        // script list shows that no toggle came from it.
        applyInsets(48);
        assertPadding(0, 60, 0, 48);
        applyInsets(700);
        // Repeating the 700 px inset sends no second toggle, as the final list shows.
        applyInsets(700);
        assertPadding(0, 60, 0, 700);
        applyInsets(0);
        // Bottom padding is the larger of the bar inset (48) and the keyboard inset. Across these
        // steps it goes 48, then 700, then 48 again.
        assertPadding(0, 60, 0, 48);
        assertEquals(List.of(
                "document.body&&document.body.classList.toggle('mc-kbd-open', true);",
                "document.body&&document.body.classList.toggle('mc-kbd-open', false);"), scripts());

        activity.setImmersive(true);
        applyInsets(700);
        // Immersive mode drops all padding, the keyboard's included.
        assertPadding(0, 0, 0, 0);
    }

    private void applyInsets(int keyboard) {
        activity.rootLayout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.systemBars(), Insets.of(0, 60, 0, 48))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, keyboard)).build());
        idle();
    }

    private void assertPadding(int left, int top, int right, int bottom) {
        assertEquals(List.of(left, top, right, bottom), List.of(activity.rootLayout.getPaddingLeft(),
                activity.rootLayout.getPaddingTop(), activity.rootLayout.getPaddingRight(), activity.rootLayout.getPaddingBottom()));
    }

    private void imageAdded(long id, String name, String path, long addedAt) throws Exception {
        // The order must match the columns that query builds.
        images.row = new Object[]{id, name, path, addedAt};
        app.getContentResolver().notifyChange(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)), null);
        idle();
        // As in AppLauncher.launch, waits on an empty task so that work queued earlier on the
        // executor is reached before the looper runs.
        activity.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /**
     * The media store, holding the newest image.
     */
    static final class Images extends ContentProvider {
        Object[] row;

        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores every argument: each query gives a new one-row cursor holding row.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_display_name", "relative_path", "date_added"});
            cursor.addRow(row);
            return cursor;
        }

        public String getType(Uri uri) {
            return "image/png";
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
