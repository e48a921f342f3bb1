/*
 * Caches the first poster that the factory builds. getPoster is synchronized, so concurrent first
 * callers make it only once.
 */
package app.media;

import android.graphics.Bitmap;

/**
 * Makes the poster once, on first use, and hands the same one out after that.
 */
public final class PosterHolder {
    private final PosterFactory factory;
    private Bitmap poster;

    public PosterHolder(PosterFactory factory) {
        this.factory = factory;
    }

    public synchronized Bitmap getPoster() {
        // A null result from the factory is not kept, so each later call tries again.
        if (poster == null) {
            poster = factory.createPoster();
        }
        return poster;
    }
}
