package app.bridge;

import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

/**
 * Makes what the page's bridge hands to the WebView: the default video poster, a plain
 * placeholder image shipped beside this class.
 */
public final class BridgeDependencies {
    public Object createPoster() {
        try (InputStream in = BridgeDependencies.class.getResourceAsStream("video_poster.png")) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
