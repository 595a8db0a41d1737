/*
 * Keeps nothing: every lookup misses, caching does nothing, bitmaps are freed at once and
 * preloading is reported as unsupported.
 */
package sk.quabevan.aedict3.util.sod;

import android.graphics.Bitmap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SodCacheGingerbread implements ISodCache {

    @Nullable
    @Override
    public Bitmap getFromCache(@NotNull Character k) {
        return null;
    }

    @Override
    public void cache(@NotNull Character k, @NotNull Bitmap bitmap) {
    }

    @Override
    public void recycle(@NotNull Bitmap bitmap) {
        // No reference is kept anywhere here, so the bitmap's memory is freed immediately.
        bitmap.recycle();
    }

    @Override
    public boolean preloadSupported() {
        return false;
    }
}
