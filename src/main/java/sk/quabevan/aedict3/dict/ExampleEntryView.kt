/*
 * Shows one example-sentence dictionary entry in a scrolling view. The constructor builds a row
 * with a text column, a side pane holding a speech button, and a thin tag-colour strip, then fills
 * them from the entry's example data through update. update reads the app config on each call,
 * picks either a furigana line or separate kanji and kana lines, and passes the side pane and tag
 * views to a DictEntryMeta helper. Romaji changes, the furigana menu toggle and meta changes all
 * re-run update, so the existing views are refreshed in place.
 */
package sk.quabevan.aedict3.dict

import android.content.Context
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalMargin
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.textView
import org.jetbrains.anko.view
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko._ScrollView
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.listitems.DictEntryMeta
import sk.quabevan.aedict3.listitems.EntryMetaChangedListener
import sk.quabevan.aedict3.listitems.EntrySidePaneView
import sk.quabevan.aedict3.listitems.processJP
import sk.quabevan.aedict3.util.EntryTag
import sk.quabevan.aedict3.util.RomajiKanaFragment
import sk.quabevan.aedict3.util.ttsView
import sk.quabevan.aedict3.util.android.checkableHorizontalLayout
import sk.quabevan.aedict3.util.android.HasMenu
import sk.quabevan.aedict3.util.android.JpTextView
import sk.quabevan.aedict3.util.android.MyFuriganaView2
import sk.quabevan.aedictkanjidrawpractice.util.android.TextStyle
import sk.quabevan.aedictkanjidrawpractice.util.android.activity
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import sk.quabevan.aedictkanjidrawpractice.util.android.openInBrowser
import sk.quabevan.aedictkanjidrawpractice.util.android.textStyle

/**
 * Requires entry.examplesEntry to be non-null: the layout and every update dereference it with !!,
 * which throws on null.
 */
class ExampleEntryView(ctx: Context, val entry: EntryRef) : _ScrollView(ctx), RomajiKanaFragment.RomajiListener, HasMenu {
    init {
        checkableHorizontalLayout {
            verticalLayout {
                furiganaView = ankoView({ MyFuriganaView2(it) }, 0) {}.lparams(width = matchParent, height = wrapContent) {
                    horizontalMargin = dip(6)
                }

                kanji = ankoView({ JpTextView(it) }, 0) {
                    textColor = attrColor(R.attr.text_color_primary)
                    textSize = 26.0f
                }.lparams {
                    horizontalMargin = dip(6)
                }
                kana = ankoView({ JpTextView(it) }, 0) {
                    textSize = 18.0f
                    textColor = attrColor(R.attr.text_color_tertiary)
                }.lparams {
                    horizontalMargin = dip(6)
                }
                sense = textView {
                    textColor = attrColor(R.attr.text_color_primary)
                }.lparams(width = matchParent, height = wrapContent) {
                    margin = dip(3)
                }
                tagText = textView {
                    textSize = 14f
                    textStyle = setOf(TextStyle.Italic)
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                }.lparams(width = matchParent, height = wrapContent) {
                    horizontalMargin = dip(6)
                }
            }.lparams(width = matchParent, height = wrapContent, weight = 1f)

            entrySidePane = ankoView({ EntrySidePaneView(it) }, 0) {
                addTop {
                    tts = ttsView(entry.examplesEntry!!.kanji).lparams(width = dip(40), height = dip(40)) {
                        gravity = Gravity.RIGHT
                    }
                }
            }.lparams(width = wrapContent, height = wrapContent)

            // A strip 4dp wide that fills the row's height; DictEntryMeta receives it to show the
            // tag colour.
            tagColor = view().lparams(width = dip(4), height = matchParent)
        }
    }

    /**
     * These are assigned by the first init block, and Kotlin runs initializers in source order, so
     * they are set before entryMeta below reads them.
     */
    private lateinit var entrySidePane: EntrySidePaneView
    private lateinit var furiganaView: MyFuriganaView2
    private lateinit var kana: JpTextView
    private lateinit var kanji: JpTextView
    private lateinit var sense: TextView
    private lateinit var tagColor: View
    private lateinit var tagText: TextView
    private lateinit var tts: ImageView

    /**
     * Must stay below the layout init block and above the update init block, since it reads the
     * lateinit views and update uses it; reordering throws UninitializedPropertyAccessException.
     */
    private val entryMeta = DictEntryMeta(entrySidePane, tagColor, tagText)

    init {
        update()
    }

    /**
     * Re-reads the config on each call, so repeated calls pick up any changed setting without
     * rebuilding the views.
     */
    fun update() {
        val romaji = AedictApp.getConfig().displayRomanization
        entry.examplesEntry!!.apply {
            // furigana replaces the separate kanji and kana lines when available and enabled
            val showFurigana = hasFurigana && AedictApp.getConfig().isShowFurigana && AedictApp.getConfig().isShowExampleSentenceReading
            if (showFurigana) {
                furiganaView.text = processJP(romaji.toRomaji(getFuriganaViewForm()))
            } else {
                this@ExampleEntryView.kanji.text = processJP(kanji)
                kana.text = processJP(romaji.toRomaji(reading))
            }

            // Example: with no furigana and readings enabled, the kanji and kana lines both show
            // and the furigana view is gone; with readings disabled, only the kanji line remains.
            kana.visibility = if (!showFurigana && AedictApp.getConfig().isShowExampleSentenceReading) VISIBLE else GONE
            this@ExampleEntryView.kanji.visibility = if (showFurigana) GONE else VISIBLE
            furiganaView.visibility = if (showFurigana) VISIBLE else GONE

            // joinToString uses its default comma-and-space separator, so several sentences in the
            // chosen language appear in one text.
            sense.text = sentences.getAndPreferLang(AedictApp.getConfig().samplesDictLang).joinToString()
        }

        // Each meta change re-runs the whole update, refreshing the sentence texts as well as the
        // tag views.
        entryMeta.showMeta(entry, object : EntryMetaChangedListener {
            override fun onEntryMetaChanged() {
                update()
            }
        }, tagFormat = EntryTag.Format.Unabridged)
    }

    override fun updateRomajiStatus() {
        update()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Throws if the inflater is null; the menu itself may be null and is passed on unchanged.
        inflater!!
        inflater.inflate(R.menu.copy_to_clipboard, menu)
        inflater.inflate(R.menu.furigana, menu)
        entry.examplesEntry!!.apply {
            // The Tatoeba item is offered only when the sentence has a Tatoeba id.
            if(tatoebaJPId != null)
                inflater.inflate(R.menu.visit_tatoeba_page, menu)
        }
    }

    /**
     * Returns true for the three handled items and false otherwise, so other handlers can still
     * process the event.
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_copy_to_clipboard -> {
            copyToClipboard(activity as FragmentActivity, listOf(entry))
            true
        }
        R.id.action_furigana -> {
            // The setting is flipped in the shared config, then this view is redrawn to show the
            // new state.
            AedictApp.getConfig().toggleShowFurigana()
            update()
            true
        }
        R.id.action_tatoeba -> {
            entry.examplesEntry!!.apply {
                // Nothing opens when no URL is produced, yet the item still counts as handled.
                getTatoebaSentenceURL()?.let { activity.openInBrowser(it) }
            }
            true
        }
        else -> false
    }
}
