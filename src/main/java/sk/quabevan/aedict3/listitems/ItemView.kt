/*
 * Renders one row of extra kanji information for a fixed Kanjidic2 entry, with a pin toggle button
 * on the left and, beside it, a caption-and-value line above a description. The constructor builds
 * the whole layout once and keeps references to the text views. show fills those views from an
 * item, resolves the item's value against the entry, and picks the pin icon from the configured
 * set of pinned ids. Tapping the pin rewrites that set in the config and calls show again so the
 * icon matches the new state.
 */
package sk.quabevan.aedict3.listitems

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import org.jetbrains.anko._LinearLayout
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.imageButton
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.JpLocaleTextView
import sk.quabevan.aedict3.util.android.Snack
import sk.quabevan.aedict3.util.android.jpLocaleTextView
import sk.quabevan.aedictkanjidrawpractice.util.android.activity
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.hint
import sk.quabevan.aedictkanjidrawpractice.util.android.horizontalLayout

/**
 * Item view showing information on a [KanjiAdditionalInfo.Item].
 */
internal class ItemView(ctx: Context, private val entry: Kanjidic2Entry) : _LinearLayout(ctx) {

    /**
     * Remembers the last item passed to show; it is null when nothing has been shown yet or when
     * show received null.
     */
    private var item : KanjiAdditionalInfo.Item? = null;
    private lateinit var value: JpLocaleTextView;
    private lateinit var title: TextView;
    private lateinit var caption: TextView;
    /**
     * pin is assigned directly in init, so it can be a val. The text views are assigned inside
     * builder lambdas, where a val cannot be assigned, so they are lateinit vars.
     */
    private val pin: ImageButton;

    init {
        layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
        orientation = HORIZONTAL
        padding = dip(8)

        // Fixed 48dp square with 6dp side margins, vertically centered against the text column.
        pin = imageButton {
            padding = dip(6);
            scaleType = ImageView.ScaleType.FIT_CENTER
            backgroundResource = R.drawable.list_selector_bg
            hint("Pin/unpin this information from the quick list")
        }.lparams(width = dip(48), height = dip(48)) {
            horizontalMargin = dip(6)
            gravity = Gravity.CENTER_VERTICAL
        }

        // Weight 1 lets the text column take all the width left over after the pin button and its
        // margins.
        verticalLayout {
            horizontalLayout {
                // The title wraps its content and the value fills the rest of the line, so the
                // value starts right after the "caption: " label.
                title = textView {
                    textColor = attrColor(R.attr.text_color_secondary)
                    textSize = 14f
                }.lparams(width = ViewGroup.LayoutParams.WRAP_CONTENT, height = ViewGroup.LayoutParams.WRAP_CONTENT)
                value = jpLocaleTextView {
                    textColor = attrColor(R.attr.text_color_primary)
                    textSize = 14f
                }.lparams(width = matchParent)
            }.lparams(width = matchParent)

            caption = textView {
                textColor = attrColor(R.attr.text_color_secondary)
                textSize = 12f
            }.lparams(width = matchParent)
        }.lparams(width = matchParent, weight = 1.0f) {
            gravity = Gravity.CENTER_VERTICAL
        }
    }

    /**
     * A null item leaves every view showing its previous content and keeps the old pin listener;
     * only the stored item is reset.
     */
    fun show(item: KanjiAdditionalInfo.Item?) {
        this.item = item;

        if (item != null) {
            title.text = item.caption + ": "
            caption.text = item.description

            val value = item.get(entry);
            // Null, empty or whitespace-only values show as "-", so the value field never looks
            // blank.
            this.value.text = if (value.isNullOrBlank()) "-" else value;

            // An item counts as pinned when its id is in the configured set; here this only
            // decides which icon is shown.
            val pinned = AedictApp.getConfig().shownKanjiAdditionalInfoIds.contains(item.id)

            // Black icons are used for the light theme and white ones otherwise, each in a pinned
            // and an unpinned variant.
            if (AedictApp.getConfig().isLightTheme) {
                pin.setImageResource(if (pinned)
                    R.drawable.ic_pin_drop_black_24dp
                else
                    R.drawable.ic_unpinned_drop_black_24dp)
            } else {
                pin.setImageResource(if (pinned)
                    R.drawable.ic_pin_drop_white_24dp
                else
                    R.drawable.ic_unpinned_drop_white_24dp)
            }

            pin.setOnClickListener {
                val config = AedictApp.getConfig();

                // The toggle works on a copy, so the configured set is never changed in place and
                // the new set is stored through the config setter. Example: with pinned ids {a,
                // b}, tapping item b stores {a} and shows an Unpinned toast.
                val toggledIds = HashSet(config.shownKanjiAdditionalInfoIds);
                if (toggledIds.contains(item.id)) {
                    toggledIds.remove(item.id);
                    Snack.toast("Unpinned ${item.caption}")
                } else {
                    toggledIds.add(item.id)
                    Snack.toast("Pinned ${item.caption}")
                }
                AedictApp.getConfig().shownKanjiAdditionalInfoIds = toggledIds;

                // Re-rendering reads the config again, so the icon flips to the new state right
                // after the toggle.
                show(item);

                // The dialog is keyed by the id string passed first, and it explains that the
                // pinned list itself changes later.
                DialogUtils(activity as FragmentActivity).showInfoOnce(
                        "pin-not-immediate",
                        "Pin/unpin",
                        "Pins/unpins this information from the quick list. " +
                                "Please update the dictionaries, to show correct values. " +
                                "Please note that the pin/unpin is not applied immediately.");
            }
        }
    }

}
