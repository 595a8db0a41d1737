/*
 * Keeps decoded bitmaps per character behind soft references in a concurrent map, so the garbage
 * collector can reclaim them under memory pressure and later lookups simply miss.
 */
package sk.quabevan.aedict3.util.sod;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class SodCacheHoneycomb implements ISodCache {

    private final ConcurrentMap<Character, SoftReference<Bitmap>> cachedImages = new ConcurrentHashMap<Character, SoftReference<Bitmap>>();

    @Nullable
    @Override
    public Bitmap getFromCache(@NotNull Character k) {
        final SoftReference<Bitmap> resultRef = cachedImages.get(k);
        // Null both when the character was never cached and when its bitmap has been collected.
        return resultRef == null ? null : resultRef.get();
    }

    @Override
    public void cache(@NotNull Character k, @NotNull Bitmap bitmap) {
        cachedImages.put(k, new SoftReference<Bitmap>(bitmap));
    }

    @Override
    public void recycle(@NotNull Bitmap bitmap) {
        // cached bitmaps may still be in use, so they are left to the garbage collector
    }

    @Override
    public boolean preloadSupported() {
        // Preloading pays off because loaded bitmaps are kept.
        return true;
    }
}
