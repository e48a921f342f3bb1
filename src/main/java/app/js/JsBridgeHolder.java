package app.js;

import app.bridge.BridgeDependencies;

/**
 * Makes the poster once, on first use, and hands the same one out after that.
 */
public final class JsBridgeHolder {
    private final BridgeDependencies dependencies;
    private Object poster;

    public JsBridgeHolder(BridgeDependencies dependencies) {
        this.dependencies = dependencies;
    }

    public synchronized Object getPoster() {
        if (poster == null) {
            poster = dependencies.createPoster();
        }
        return poster;
    }
}
