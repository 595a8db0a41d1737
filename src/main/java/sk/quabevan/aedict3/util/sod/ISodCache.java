/*
 * Per-character bitmap cache; each implementation decides whether bitmaps are kept, how they are
 * released, and whether preloading helps.
 */
package sk.quabevan.aedict3.util.sod;

import android.graphics.Bitmap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

interface ISodCache {

    @Nullable
    Bitmap getFromCache(@NotNull Character k);

    void cache(@NotNull Character k, @NotNull Bitmap bitmap);

    void recycle(@NotNull Bitmap bitmap);

    boolean preloadSupported();
}
