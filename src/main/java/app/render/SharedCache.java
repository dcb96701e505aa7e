/*
 * Process-wide singleton holding an LruCache of at most 20 entries that maps string keys to
 * AnimationOptions.
 */
package app.render;

import android.util.LruCache;
import app.animation.AnimationOptions;

public final class SharedCache {

    public static final SharedCache instance = new SharedCache();
    public final LruCache cache = new LruCache(20);

    public static SharedCache getInstance() {
        return instance;
    }

    public void put(final String key, final AnimationOptions options) {
        // Null keys are ignored, since LruCache rejects them.
        if (key == null) {
            return;
        }
        this.cache.put(key, options);
    }

}
