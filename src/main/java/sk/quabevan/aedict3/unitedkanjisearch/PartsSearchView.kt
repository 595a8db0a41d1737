/*
 * A search panel that finds kanji by their parts. It shows a title, a hidden label for the last
 * tapped part, and a PartsRecycler that fills the remaining height. When the selection changes,
 * the parts are joined into one string, shown in the title and passed to a KanjiPartsLoader whose
 * cells go to `statusDisplay`. When a single part is tapped, it is looked up in kanjidic and its
 * reading and meaning are shown in the label. `loader` follows the attach and detach lifecycle,
 * and clear() only deselects parts in the recycler.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.margin
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko._LinearLayout
import sk.quabevan.aedict.dict.getJapaneseOneLiner
import sk.quabevan.aedict.kanji.isKanji
import sk.quabevan.aedict.kanji.toKanji
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict.util.AndroidUI
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.unitedkanjisearch.ScrollableKanjiGridView.Cell
import sk.quabevan.aedict.util.closeQuietly
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.Config
import sk.quabevan.aedict3.util.android.JpTextView
import sk.quabevan.aedictkanjidrawpractice.util.android.attrColor
import android.view.ViewManager

class PartsSearchView(ctx: Context, private val statusDisplay: UnitedKanjiSearchActivity.SearchKanjiDisplay) : _LinearLayout(
        ctx), UnitedKanjiSearchActivity.KanjiSearchFragment {

    /**
     * Created on each attach and closed on detach; the selection callback uses it.
     */
    private lateinit var loader: LoaderEx
    private val title: JpTextView
    private val lastPartClicked: JpTextView
    private val kanjisearchRadicals: PartsRecycler

    override fun clear() {
        unselectAll()
    }

    /**
     * Characters that are not kanji are ignored. The lookup runs on the calling thread with a new
     * AtomicBoolean that is never set, and only its first match is used. With no match, the label
     * keeps its previous text and visibility.
     */
    private fun partClicked(part: Char) {
        if (!part.isKanji()) return
        val list = KanjidicQuery.resolve(listOf(part.toKanji()), null, null).search(AtomicBoolean())
        if (!list.isEmpty()) {
            list[0].ref.let { er ->
                val cfg: Config = AedictApp.getConfig();
                // The label reads as "Japanese one-liner: sense one-liner", using the display
                // romanization and dictionary language from the config.
                lastPartClicked.text = "${er.getJapaneseOneLiner(cfg.displayRomanization)}: ${er.getSenseOneLiner(cfg.dictLang, true)}"
                lastPartClicked.visibility = View.VISIBLE
            }
        }
    }

    /**
     * For example, selected parts '口' and '木' arrive as "口木", and the title becomes "Kanji Parts:
     * 口木".
     */
    private fun selectedPartsChanged(selectedParts: String) {
        title.text = "Kanji Parts: $selectedParts"

        statusDisplay.showIndeterminateProgressBar()
        loader.load(KanjiPartsLoader(selectedParts), object : LoaderEx.OnResultCallback<Cell, Any?> {
            override fun onFailure(e: Throwable) {
                // Load failures are rethrown, wrapped in a RuntimeException.
                throw RuntimeException(e)
            }
            override fun onResult(result: LoaderEx.LoadableItems<Cell, Any?>?) {
                // A null result leaves the shown kanji list unchanged.
                result?.apply {
                    statusDisplay.showKanjiList(ArrayList(result.items))
                }
            }

        })
    }

    private fun unselectAll() {
        kanjisearchRadicals.unselectAll()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        loader = LoaderEx(AedictApp.getLoader(), false, AndroidUI)
    }

    override fun onDetachedFromWindow() {
        loader.closeQuietly()
        super.onDetachedFromWindow()
    }

    /**
     * The vals `title`, `lastPartClicked` and `kanjisearchRadicals` have no initializers, so this
     * block assigns each of them once, in the order the views appear.
     */
    init {
        orientation = LinearLayout.VERTICAL
        layoutParams = ViewGroup.LayoutParams(matchParent, matchParent)
        title = ankoView({ JpTextView(it) }, theme = 0) {
            layoutParams = LayoutParams(matchParent, wrapContent)
            text = "Kanji Parts"
            textColor = attrColor(R.attr.text_color_primary)
        }
        lastPartClicked = ankoView({ JpTextView(it) }, theme = 0) {
            layoutParams = LayoutParams(matchParent, wrapContent).apply { margin = dip(4) }
            // The label stays hidden until a kanji part is tapped and resolves to an entry.
            visibility = View.GONE
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END

        }

        // A weight of 1 lets the recycler take all the height left below the two text views.
        kanjisearchRadicals = partsRecycler {
            layoutParams =
                    LinearLayout.LayoutParams(matchParent, matchParent, 1F)
            onSelectedPartsChanged = { selectedParts ->
                selectedPartsChanged(selectedParts.joinToString(""))
            }

            onPartClicked = {
                partClicked(it)
            }
        }
    }

}

/**
 * An Anko-style builder that creates a PartsRecycler, adds it to this ViewManager and applies
 * `init`, so it can be used like the built-in builders above.
 */
private fun ViewManager.partsRecycler(theme: Int = 0, init: PartsRecycler.() -> Unit): PartsRecycler = ankoView(::PartsRecycler, theme, init)
