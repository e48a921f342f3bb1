/*
 * Loads a bundled PNG placeholder and decodes it into a Bitmap, returning null when reading fails.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes the default video poster that the page's WebView shows: a plain placeholder image
 * shipped beside this class.
 */
public final class PosterFactory {
    public Bitmap createPoster() {
        // A relative resource name resolves inside this class's package. The stream is closed even
        // when decoding throws.
        try (InputStream in = PosterFactory.class.getResourceAsStream("video_poster.png")) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // This also covers a failure while closing the stream.
            return null;
        }
    }
}
