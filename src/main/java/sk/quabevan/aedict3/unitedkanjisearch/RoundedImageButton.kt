/*
 * Wraps one 40 by 40 dp image button, whose drawable comes from a theme attribute, in a linear
 * layout with a rounded theme background. Click listeners and hints set on the layout go to the
 * inner button, so callers can treat the whole widget as that button.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.padding
import sk.quabevan.aedict3.R
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.hint

class RoundedImageButton(image: Int, ctx: Context) : _LinearLayout(ctx) {
    private val btn: ImageButton

    init {
        backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
        // image is a theme attribute id, resolved by attrDrawable, and not a drawable resource id.
        val drawable = attrDrawable(image)
        btn = imageButton(drawable) {
            padding = dip(4)
            backgroundResource = R.drawable.list_selector_bg
            scaleType = ImageView.ScaleType.FIT_CENTER
        }.lparams(width = context.dip(40), height = context.dip(40)) {

        }
    }

    /**
     * The listener goes to the inner button rather than to the layout itself, so taps on the
     * button trigger it.
     */
    override fun setOnClickListener(l: View.OnClickListener?) {
        btn.setOnClickListener(l)
    }

    fun hint(hint: String) {
        btn.hint(hint)
    }
}
