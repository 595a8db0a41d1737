/*
 * Loads SOD bitmaps for single kanji through a lazily built, softly held singleton that reads
 * image bytes from a SodIndex, decodes them and stores them in a cache chosen by platform version.
 * The static showSOD entry points fetch the bitmap, then show either the image view or the "not
 * available" text view, inverting the colors on dark themes. Before a new bitmap is set, the
 * view's previous one is detached and handed to the cache's recycle. loadSOD warms the cache for
 * up to the first three entries of a result list and stops once the shared canceled flag is set.
 */
package sk.quabevan.aedict3.util.sod;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.dict.EntryInfo;
import sk.quabevan.aedict.kanji.Kanji;
import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict3.AedictApp;
import sk.quabevan.aedict3.util.android.SodImageView;
import sk.quabevan.aedict3.util.android.Views;

public class SodLoader2 {

    private static final Logger log = LoggerFactory.getLogger(SodLoader2.class);

    /**
     * Held softly so the whole loader, with its index and cache, can be reclaimed when memory runs
     * low; get() rebuilds it on the next call.
     */
    @Nullable
    private static SoftReference<SodLoader2> instance;

    @NotNull
    private final SodIndex index;

    @NotNull
    private final ISodCache cache;

    /**
     * Only building the SodIndex can throw here; get() passes the IOException on to its callers.
     */
    private SodLoader2() throws IOException {
        this.index = new SodIndex();
        this.cache = newCache();

        log.info("Using " + cache.getClass().getSimpleName() + " for SOD caching");
    }

    /**
     * Returns null for anything other than a one-character kanji, when the index has no image, or
     * when decoding fails. On Honeycomb and later, a cache hit returns the stored bitmap without
     * touching the index; on older releases every call reads and decodes again, because that cache
     * never holds anything.
     */
    @Nullable
    public final Bitmap loadBitmap(@NotNull Kanji kanji) throws IOException {
        final Bitmap result;

        if (kanji.kanji().length() != 1) {
            result = null;
        } else {
            final Character k = kanji.kanji().charAt(0);
            result = cache.getFromCache(k);
            if (result == null) {
                long start = System.currentTimeMillis();
                byte[] img = index.load(k);
                if (img != null) {
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(img, 0, img.length);
                    if (bitmap == null) {
                        log.debug("Failed to decode SOD for " + k);
                        // Undecodable bytes are not cached, so a later call tries the decode
                        // again.
                        return null;
                    }
                    this.cache.cache(k, bitmap);

                    log.debug("Loaded image " + bitmap.getWidth() + "x" + bitmap.getHeight() + " for kanji " + k + " in " + (System.currentTimeMillis() - start) + "ms");
                    return bitmap;
                } else {
                    log.debug("No SOD for " + k);
                    return null;
                }
            }
        }
        return result;
    }

    @NotNull
    public static synchronized SodLoader2 get() throws IOException {
        SodLoader2 result = instance == null ? null : instance.get();
        if (result == null) {
            result = new SodLoader2();
            instance = new SoftReference<SodLoader2>(result);
        }
        return result;
    }


    @NotNull
    private static ISodCache newCache() {
        // API level 11 is Honeycomb; older releases get the cache that keeps nothing.
        return Build.VERSION.SDK_INT >= 11 ? new SodCacheHoneycomb() : new SodCacheGingerbread();
    }

    @NotNull
    public static SodImageView showSOD(@NotNull View context, @Nullable final Kanji kanji, final int sodImage, final int sodNotAvailable, boolean lightTheme) {
        return showSOD(kanji, context.findViewById(sodImage), context.findViewById(sodNotAvailable), lightTheme);
    }

    private static void handleError(@NotNull IOException e) {
        log.error("Failed to load SOD bitmap", e);
        AedictApp.toast("SOD file corrupted: ");
    }

    @NotNull
    private static SodImageView showSODInt(@Nullable Bitmap bitmap, @NotNull View sodImage, @NotNull View sodNotAvailable, boolean lightTheme) {
        // The casts assume the two ids point to a SodImageView and a TextView.
        final SodImageView ivsod = (SodImageView) Check.requireNotNull(sodImage);
        ivsod.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
        final TextView ivsodNotAvailable = (TextView) Check.requireNotNull(sodNotAvailable);
        ivsodNotAvailable.setVisibility(bitmap != null ? View.GONE : View.VISIBLE);
        // The old bitmap is detached and released before the new one is set.
        recycle(ivsod);
        ivsod.setBitmap(bitmap);
        // Colors are inverted only on a dark theme with a bitmap present; otherwise the filter is
        // cleared.
        ivsod.setColorFilter(bitmap != null && !lightTheme ? Views.INVERSE : null);
        return ivsod;
    }

    @NotNull
    public static SodImageView showSOD(@Nullable final Kanji kanji, @NotNull View sodImage, @NotNull View sodNotAvailable, boolean lightTheme) {
        try {
            // A null kanji skips loading and shows the not-available text; an IOException from
            // get() or from loading is reported and leads to the same fallback.
            return showSODInt(kanji == null ? null : get().loadBitmap(kanji), sodImage, sodNotAvailable, lightTheme);
        } catch (IOException e) {
            handleError(e);
            return showSODInt(null, sodImage, sodNotAvailable, lightTheme);
        }
    }

    public static void recycle(@NotNull SodImageView sodImage) {
        Check.requireNotNull(sodImage);
        final Bitmap bitmap = sodImage.getBitmap();
        sodImage.setBitmap(null);
        if (bitmap != null) {
            // A fresh cache instance works here because recycle reads no cached state: from
            // Honeycomb on it leaves the bitmap to the collector, and before that it frees it at
            // once.
            newCache().recycle(bitmap);
        }
    }

    public void preload(@NotNull Kanji kanji) throws IOException {
        // Without a cache that keeps bitmaps, loading now would just be thrown away.
        if (this.cache.preloadSupported()) {
            loadBitmap(kanji);
        }
    }

    private static void precacheFirst3Entries(@NotNull List<EntryInfo> list, @NotNull AtomicBoolean canceled) throws IOException {
        // A list of 5 entries preloads indexes 0 to 2, a list of 2 preloads both, and an empty
        // list does nothing.
        for (EntryInfo e : list.subList(0, Math.min(3, list.size()))) {
            if (canceled.get()) {
                break;
            }
            if (e.ref.kanjidicEntry != null) {
                SodLoader2.get().preload(e.ref.kanjidicEntry.getKanji());
            }
        }
    }

    @NotNull
    public static void loadSOD(@NotNull List<EntryInfo> list, @NotNull AtomicBoolean canceled) throws IOException {
        precacheFirst3Entries(list, canceled);
    }
}
