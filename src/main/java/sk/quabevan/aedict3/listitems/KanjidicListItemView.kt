/*
 * A list row that displays one kanjidic entry, with the whole view tree built by Anko in init. The
 * top row holds a large kanji glyph, an info button and the additional-info text. Below come a
 * column of readings, meaning, tag and related-kanji views beside a side pane, then the
 * stroke-order area, with a 4dp colour strip along the right edge. show fills all of this from an
 * EntryRef. It first re-resolves an incomplete entry, then hands the readings and detail table to
 * KanjiAdditionalInfo, wires the click handlers, and finally passes tags and meta to
 * DictEntryMeta.
 */
package sk.quabevan.aedict3.listitems

import android.view.ViewManager
import org.jetbrains.anko.custom.ankoView
import android.content.Context
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.onClick
import org.jetbrains.anko.padding
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.dict.AntonymsView
import sk.quabevan.aedict3.util.Config
import sk.quabevan.aedict3.util.EntryTag
import sk.quabevan.aedict3.util.android.CheckableLinearLayout
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.JpLocaleTextView
import sk.quabevan.aedict3.util.android.JpTextView
import sk.quabevan.aedict3.util.android.Views
import sk.quabevan.aedict3.util.sod.showSOD
import sk.quabevan.aedictkanjidrawpractice.util.android.TextStyle
import sk.quabevan.aedictkanjidrawpractice.util.android.VectorSODView
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.activity
import sk.quabevan.aedictkanjidrawpractice.util.android.hint
import sk.quabevan.aedictkanjidrawpractice.util.android.horizontalLayout
import sk.quabevan.aedictkanjidrawpractice.util.android.textStyle
import sk.quabevan.aedictkanjidrawpractice.util.android.vectorSODView

/**
 * Lets Anko layout code create this view inline with theme 0, applying the given init block to it.
 */
inline fun ViewManager.kanjidicListItem(init: KanjidicListItemView.() -> Unit) = ankoView({ KanjidicListItemView(it) }, theme = 0, init = init)

class KanjidicListItemView(ctx: Context) : CheckableLinearLayout(ctx) {
    private lateinit var kanji: TextView
    private lateinit var showKanjiInfo: ImageView
    // Public because KanjiAdditionalInfo.show writes the rendered table here on every call.
    lateinit var additionalInfo: JpLocaleTextView
    // The four reading views are public so KanjiAdditionalInfo's BasicItem items can fill them and
    // toggle their visibility.
    lateinit var onyomi: JpTextView
    lateinit var kunyomi: JpTextView
    lateinit var namae: JpTextView
    lateinit var pinyin: JpTextView
    private lateinit var sense: JpLocaleTextView
    private lateinit var tagText: JpLocaleTextView
    private lateinit var antonyms: AntonymsView
    private lateinit var notToBeConfusedWith: AntonymsView
    private lateinit var entrySidePane: EntrySidePaneView
    private lateinit var sodNotAvailable: TextView
    private lateinit var sodImageView: VectorSODView

    // A plain val rather than lateinit: it is assigned exactly once at the end of init.
    private val tagColor: View
    // Passed to DictEntryMeta.showMeta on each show; null is allowed.
    var listView: EntryMetaChangedListener? = null
    // Forwarded to showMeta; set it before calling show for it to take effect.
    var showNotepadButton = true

    init {

        // The root lays out horizontally: a weight-1 content column followed by the narrow tag
        // colour strip.
        layoutParams = ViewGroup.LayoutParams(matchParent, wrapContent)
        orientation = HORIZONTAL

        verticalLayout {
            horizontalPadding = dip(3)

            horizontalLayout {

                verticalLayout {
                    horizontalPadding = dip(16)

                    kanji = textView {
                        textColor = attrColor(R.attr.text_color_primary)
                        textSize = 100f
                    }.lparams(wrapContent, wrapContent)

                    // The info button; show attaches its click handler that opens the full details
                    // dialog.
                    showKanjiInfo = imageView {
                        setImageDrawable(attrDrawable(R.attr.icon_action_info))
                        padding = dip(8)
                        scaleType = ImageView.ScaleType.FIT_CENTER
                        backgroundResource = R.drawable.list_selector_bg
                    }.lparams(dip(40), dip(40)) {
                        gravity = Gravity.RIGHT
                    }

                }.lparams(wrapContent, wrapContent)

                // Weight 1 gives the additional-info text all the width the kanji column leaves in
                // the top row.
                additionalInfo = ankoView(::JpLocaleTextView, 0) {
                    setPadding(0, 0, dip(3), 0)
                    textColor = attrColor(R.attr.text_color_tertiary)
                }.lparams(matchParent, wrapContent) {
                    weight = 1f
                    gravity = Gravity.CENTER
                }

            }.lparams(matchParent, wrapContent)

            horizontalLayout {

                verticalLayout {

                    onyomi = ankoView(::JpTextView, 0) {
                        textSize = 20f
                        textColor = attrColor(R.attr.text_color_tertiary)
                    }.lparams(matchParent, wrapContent) {
                        setMargins(0, dip(6), 0, 0)
                    }

                    kunyomi = ankoView(::JpTextView, 0) {
                        textSize = 20f
                        textColor = attrColor(R.attr.text_color_tertiary)
                    }.lparams(matchParent, wrapContent) {
                        setMargins(0, dip(6), 0, 0)
                    }

                    namae = ankoView(::JpTextView, 0) {
                        textSize = 20f
                        textColor = attrColor(R.attr.text_color_tertiary)
                    }.lparams(matchParent, wrapContent) {
                        setMargins(0, dip(6), 0, 0)
                    }

                    pinyin = ankoView(::JpTextView, 0) {
                        textSize = 16f
                        textColor = attrColor(R.attr.text_color_tertiary)
                    }.lparams(matchParent, wrapContent) {
                        setMargins(0, dip(6), 0, 0)
                    }

                    sense = ankoView(::JpLocaleTextView, 0) {
                        textSize = 15f
                        textColor = attrColor(R.attr.text_color_secondary)
                    }.lparams(matchParent, wrapContent) {
                        setMargins(0, dip(6), 0, 0)
                    }

                    tagText = ankoView(::JpLocaleTextView, 0) {
                        textSize = 14f
                        textStyle = setOf(TextStyle.Italic)
                        singleLine = true
                        ellipsize = TextUtils.TruncateAt.END
                    }.lparams(matchParent, wrapContent)

                    antonyms = ankoView(::AntonymsView, 0) {}.lparams(wrapContent, wrapContent)
                    notToBeConfusedWith = ankoView(::AntonymsView, 0) {}.lparams(wrapContent, wrapContent)

                }.lparams(matchParent, wrapContent) {
                    weight = 1.0f
                }

                entrySidePane = ankoView(::EntrySidePaneView, 0) {}.lparams(wrapContent, wrapContent)

            }.lparams(matchParent, wrapContent)

            // Handed to showSOD in show, alongside the diagram view.
            sodNotAvailable = textView {
                text = "Stroke Order image not available"
                backgroundDrawable = attrDrawable(R.attr.bg_rounded_full)
                padding = dip(5)
                gravity = Gravity.CENTER
            }.lparams(matchParent, wrapContent)

            sodImageView = vectorSODView { }.lparams(matchParent, wrapContent)

        }.lparams(matchParent, wrapContent, 1f)

        // Stretches to the full row height at the right edge; DictEntryMeta receives it to colour
        // by tag.
        tagColor = view().lparams(dip(4), matchParent)
    }

    // Declared after init on purpose. Kotlin runs initializers in declaration order, so
    // entrySidePane, tagColor and tagText are assigned by now. Moved above init, reading the
    // lateinit fields would throw UninitializedPropertyAccessException.
    private val entryMeta = DictEntryMeta(entrySidePane, tagColor, tagText)

    // Requires that the ref carries a kanjidic entry, otherwise it throws IllegalStateException.
    // The tag format defaults to the current config value.
    fun show(ref: EntryRef, lightTheme: Boolean, info: EntryInfo? = null,
             tagFormat: EntryTag.Format = AedictApp.getConfig().tagFormat) {

        var entry = ref.kanjidicEntry
        if (entry == null) {
            throw IllegalStateException("Invalid state: expected kanjidic entry but got $ref")
        }
        // incomplete entry: look the kanji up again to get the full details
        if (entry.dicRef == null || entry.sh_desc == null) {
            // If the lookup returns nothing, the incomplete entry is shown as it is. When it does
            // return results, the first one must carry a kanjidic entry or the !! throws.
            val list = KanjidicQuery.resolve(entry.kanji).search(AtomicBoolean())
            if (!list.isEmpty()) {
                entry = list[0].ref.kanjidicEntry!!
            }
        }

        kanji.text = entry.kanji.kanji()
        JpTextView.applyJapaneseFont(kanji, true)

        // Runs after the re-lookup so that the dicRef and sh_desc items read the complete entry.
        KanjiAdditionalInfo.show(this, entry)

        val item: Config = AedictApp.getConfig()
        // Meanings in the configured dictionary language are preferred, and the list is joined
        // with ", ".
        sense.text = entry.meanings.getAndPreferLang(item.dictLang).joinToString()

        sodImageView.showSOD(entry.kanji, sodNotAvailable, lightTheme)
        // The listener is replaced on each show, so a reused row always opens practice for its
        // current kanji.
        sodImageView.onClick { Views.showKanjiDrawPractice(activity, entry.kanji.toCharacter()) }
        // Called on every show. The key passed lets DialogUtils identify this particular notice.
        DialogUtils(activity as FragmentActivity).showInfoOnce("aedict3kanjidraw", "Animated Strokes Order",
                "An animated stroke order diagram is available, which will not only animate the strokes, but it also helps to teach you how to draw the kanji correctly.\n\nAvailable as a paid extension; if you are kindly interested, please click the Stroke Order Diagram, and in the following screen, please click the small 'Play' button, next to the stroke order diagram itself. This will take you directly to the purchase screen.")

        // Antonyms use the original ref, while the not-to-be-confused list uses the possibly
        // re-resolved entry.
        antonyms.showAntonymsOf(ref)
        notToBeConfusedWith.showNotToBeConfusedWith(entry)

        showKanjiInfo.hint("Show all information about ${entry.kanji}")
        // The dialog receives the resolved entry, so it lists the full details even when the ref
        // held an incomplete one.
        showKanjiInfo.onClick { KanjiAdditionalInfo.showDialog(activity as FragmentActivity, entry) }

        // Runs last, after all content views are filled; tags, side pane and colour strip are all
        // handled by DictEntryMeta.
        entryMeta.showMeta(ref, listView, showNotepadButton, tagFormat = tagFormat, info = info)
    }
}
