/*
 * Shows the kana syllabary as two tables, each row being a kana row with its romanized writing
 * below it. createView puts both empty tables inside a scroll view in a navigation drawer and
 * keeps the owning activity. show then clears and refills them in hiragana or katakana, so it must
 * run after createView. Each addRow overload turns romaji into one row pair through tableRowPair
 * and addCell. addCell converts the text, adds the writing below it and makes single-character
 * cells open drawing practice.
 */
package sk.quabevan.aedict3

import android.app.Activity
import android.support.v4.widget.DrawerLayout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TableLayout
import android.widget.TableRow
import org.jetbrains.anko.AnkoComponent
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.scrollView
import org.jetbrains.anko.tableLayout
import org.jetbrains.anko.tableRow
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.support.v4._DrawerLayout
import sk.quabevan.aedict.kanji.RomanizationEnum
import sk.quabevan.aedict.kanji.isSingleJpChar
import sk.quabevan.aedict3.util.android.Views

class KanaTableUI : AnkoComponent<Activity> {
    /**
     * Kept for the click listeners that addCell attaches to kana cells.
     */
    private lateinit var activity: Activity

    private lateinit var gojuuonTable: TableLayout
    private lateinit var youonTable: TableLayout

    companion object {
        /**
         * Column order of both tables. Basic rows build their romaji as consonant plus vowel.
         */
        private val AIUEO = charArrayOf('a', 'i', 'u', 'e', 'o')
    }


    override fun createView(ui: AnkoContext<Activity>): _DrawerLayout {
        activity = ui.owner
        return ui.navigationDrawer {
            scrollView {
                verticalLayout {
                    gravity = Gravity.CENTER
                    gojuuonTable = tableLayout {
                        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                    }
                    youonTable = tableLayout {
                        layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
                    }
                }.layoutParams = FrameLayout.LayoutParams(matchParent, WRAP_CONTENT)
            }.layoutParams = DrawerLayout.LayoutParams(matchParent, matchParent)
        }
    }


    /**
     * Clearing first lets repeated calls switch between hiragana and katakana without stacking
     * duplicate rows.
     */
    fun show(hiragana: Boolean) {
        gojuuonTable.removeAllViews()
        gojuuonTable.tableRow {
            // The header has no second row and is added without a hiragana flag, so it shows plain
            // vowel labels with no writing below.
            val header = this to null
            addCell(header, "")
            for (letter in AIUEO) {
                addCell(header, letter.toString())
            }
        }
        // The empty consonant yields the bare vowel row a, i, u, e, o.
        for (consonant in listOf("", "k", "s", "t", "n", "h", "m")) {
            addRow(gojuuonTable, consonant, hiragana)
        }
        addRow(gojuuonTable, "y", "ya", "", "yu", "", "yo", hiragana)
        addRow(gojuuonTable, "r", hiragana)
        addRow(gojuuonTable, "w", "wa", "wi", "", "we", "wo", hiragana)
        addRow(gojuuonTable, "n", "kwa", "", "n", "", "gwa", hiragana)
        addRow(gojuuonTable, "f", "fa", "fi", "", "fe", "fo", hiragana)
        addRow(gojuuonTable, "x", "xa", "xi", "xu", "xe", "xo", hiragana)
        // Voiced rows use the same consonant-plus-vowel rule, so "g" gives ga, gi, gu, ge, go.
        for (voiced in "gzdbp") {
            addRow(gojuuonTable, voiced.toString(), hiragana)
        }

        youonTable.removeAllViews()
        // Each consonant gets a row with its ya, yu and yo sounds; for example "k" gives kya, kyu,
        // kyo.
        for (c in "kstnhmrgzdbp") {
            addRow(youonTable, c.toString(), c + "ya", c + "yu", c + "yo", hiragana)
        }
    }

    /**
     * The caption goes in uncoverted, and then one cell per vowel follows; for example "s" gives
     * sa, si, su, se, so.
     */
    private fun addRow(table: TableLayout, consonant: String, hiragana: Boolean) {
        tableRowPair(table) {
            addCell(it, consonant)
            for (letter in AIUEO) {
                addCell(it, consonant + letter, hiragana)
            }
        }
    }

    private fun addRow(table: TableLayout, caption: String, a: String, i: String, u: String, e: String, o: String, hiragana: Boolean) {
        tableRowPair(table) {
            addCell(it, caption)
            addCell(it, a, hiragana)
            addCell(it, i, hiragana)
            addCell(it, u, hiragana)
            addCell(it, e, hiragana)
            addCell(it, o, hiragana)
        }
    }

    /**
     * Empty cells in the i and e positions keep ya, yu and yo under the a, u and o columns of this
     * table.
     */
    private fun addRow(table: TableLayout, caption: String, ya: String, yu: String, yo: String, hiragana: Boolean) {
        tableRowPair(table) {
            addCell(it, caption)
            addCell(it, ya, hiragana)
            addCell(it, "")
            addCell(it, yu, hiragana)
            addCell(it, "")
            addCell(it, yo, hiragana)
        }
    }

    // The first row shows the kana, the second row its romanized writing.
    private fun tableRowPair(table: TableLayout, block: (Pair<TableRow, TableRow?>) -> Unit) {
        // The first row is created first, so each kana row sits directly above its writing row.
        block(table.tableRow() to table.tableRow())
    }

    /**
     * A null hiragana marks a label, which is shown as written. Otherwise the romaji is converted
     * with the Nihon-shiki scheme to hiragana or katakana.
     */
    private fun addCell(row: Pair<TableRow, TableRow?>, romaji: String, hiragana: Boolean? = null) {
        val kana = hiragana?.let {
            if (it) {
                RomanizationEnum.NihonShiki.r.toHiragana(romaji)
            } else {
                RomanizationEnum.NihonShiki.r.toKatakana(romaji)
            }
        } ?: romaji

        // The romaji cell below shares this listener, so tapping either cell does the same thing.
        // When the listener stays null, neither cell is clickable.
        var onClickListener: View.OnClickListener? = null
        val cell = row.first.textView {
            horizontalPadding = dip(3)
            verticalPadding = dip(2)
            gravity = Gravity.CENTER
            textSize = 25f
            setBackgroundResource(R.drawable.list_selector_bg)
            text = kana
        }
        // Only text that is exactly one Japanese character opens drawing practice. Blank cells and
        // captions get no listener.
        if (kana.isSingleJpChar()) {
            onClickListener = View.OnClickListener { Views.showKanjiDrawPractice(activity, kana[0]) }
            cell.setOnClickListener(onClickListener)
        }
        // Skipped for the header pair, which has no second row.
        row.second?.textView {
            hiragana?.let { it ->
                if (kana.isBlank() || kana == "kワ" || kana == "gワ") {
                    // This clears the kana cell above, and the writing cell stays empty.
                    cell.text = ""
                } else {
                    // The writing follows the user's configured input romanization, not the
                    // Nihon-shiki scheme used to build the kana.
                    text = AedictApp.getConfig().inputRomanization.r.toRomaji(kana)
                }
            }
            // The writing cell is centered to line up under its kana.
            gravity = Gravity.CENTER
            setOnClickListener(onClickListener)
        }
    }
}
