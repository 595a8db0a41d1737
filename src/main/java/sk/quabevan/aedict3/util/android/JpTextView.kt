/*
 * Loads a Japanese typeface and applies it to text views. It keeps one cached typeface per size
 * variant, held by soft references so the garbage collector can reclaim them. getJapaneseFont
 * tries the configured custom font file first, then the bundled asset, and caches the result. Any
 * unexpected failure sets an error flag that blocks further loading until invalidateFont clears
 * both the cache and the flag. applyJapaneseFont falls back to JpLocaleTextView.init when no
 * typeface comes back, and each constructor applies the font except in edit mode.
 */
package sk.quabevan.aedict3.util.android

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import sk.quabevan.aedict3.AedictApp
import org.slf4j.LoggerFactory
import java.lang.ref.SoftReference

class JpTextView : AppCompatTextView {

    companion object {
        private val log = LoggerFactory.getLogger(JpTextView::class.java)
        // set after a failure; no further loading is attempted until invalidateFont()
        private var error = false
        /**
         * Keyed by fontForLargeCharacters, so there are at most two entries; a cleared soft
         * reference reads as null and causes a reload.
         */
        private val jpfont = HashMap<Boolean, SoftReference<Typeface?>>()

        fun invalidateFont() {
            jpfont.clear()
            error = false
        }

        private fun getFromCache(fontForLargeCharacters: Boolean): Typeface? {
            val ref = jpfont[fontForLargeCharacters]
            return ref?.get()
        }

        @JvmOverloads
        fun getJapaneseFont(view: View, fontForLargeCharacters: Boolean = false): Typeface? {
            if (error) return null
            try {
                var font: Typeface? = getFromCache(fontForLargeCharacters)
                // When isDontUseJPFont is set, nothing is loaded or cached and null is returned.
                if (font == null && !AedictApp.getConfig().isDontUseJPFont) {
                    val prevTimestamp = System.currentTimeMillis()
                    val fileName = AedictApp.getConfig().getCustomJPFont(fontForLargeCharacters)
                    if (!fileName.isNullOrBlank()) {
                        try {
                            font = Typeface.createFromFile(fileName)
                            log.info("Custom Japanese font loaded successfully in ${(System.currentTimeMillis() - prevTimestamp)}ms from $fileName")
                        } catch (e: Throwable) {
                            log.error("Failed to load custom font from $fileName, trying to load the default one", e)
                        }
                    }
                    if (font == null) {
                        font = Typeface.createFromAsset(view.context.assets, "DroidSansJapanese.ttf")
                        if (font != null) {
                            log.info("Bundled Japanese font loaded successfully in ${(System.currentTimeMillis() - prevTimestamp)}ms")
                        } else {
                            log.error("Failed to load bundled Japanese font")
                        }
                    }
                    // If both sources yield null, the stored reference holds null, so the next
                    // call tries loading again.
                    jpfont[fontForLargeCharacters] = SoftReference<Typeface?>(font)
                }
                return font
            } catch (e: Throwable) {
                // From here on every call returns null at the top until invalidateFont resets the
                // flag.
                error = true
                log.error("Failed to apply Japanese font", e)
                return null
            }
        }

        @JvmStatic
        @JvmOverloads
        fun applyJapaneseFont(view: TextView, fontForLargeCharacters: Boolean = false) {
            val typeface = getJapaneseFont(view, fontForLargeCharacters)
            if (typeface != null) {
                view.typeface = typeface
            } else {
                JpLocaleTextView.init(view)
            }
        }
    }

    constructor(ctx: Context) : super(ctx) {
        if (!isInEditMode) {
            applyJapaneseFont(this)
        }
    }

    constructor(ctx: Context, attrs: AttributeSet?) : super(ctx, attrs) {
        if (!isInEditMode) {
            applyJapaneseFont(this)
        }
    }

    constructor(ctx: Context, attrs: AttributeSet?, defStyle: Int) : super(ctx, attrs, defStyle) {
        if (!isInEditMode) {
            applyJapaneseFont(this)
        }
    }
}
