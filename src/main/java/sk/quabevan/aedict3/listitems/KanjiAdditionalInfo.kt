/*
 * Builds a fixed catalogue of kanji detail items in the initializer, and renders the ones chosen
 * in the config onto a kanji list item or into a dialog. Each item knows how to pull one string
 * from a Kanjidic2Entry. In show, most items append a "caption: value" line to one shared
 * SpanStringBuilder, which then becomes the additionalInfo text. BasicItem items instead fill
 * their own TextView on the list item and show or hide it. showDialog lists every registered item
 * in a RecyclerView through ItemAdapter. The order in which items are registered fixes both the
 * line order of the table and the row order of the dialog.
 */
package sk.quabevan.aedict3.listitems

import android.app.AlertDialog
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.dict.getTitle
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.kanji.Radicals2
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.SpanStringBuilder
import sk.quabevan.aedictkanjidrawpractice.util.android.contextThemeWrapper

object KanjiAdditionalInfo {
    /**
     * Each id here is registered in init. show only matches ids of registered items, so an id with
     * no matching item would never appear.
     */
    val DEFAULT_ITEM_IDS = setOf("stroke", "grade", "jlptlevel", "skip", "radical", "parts", "heisig")
    /**
     * Keyed by id. This file only writes to it, in add, where put reports a duplicate id.
     */
    private val ITEMS = HashMap<String, Item>()
    /**
     * Registration order is the display order. ItemAdapter also indexes into this list by
     * position, so its size is the dialog's row count.
     */
    private val ITEM_LIST = ArrayList<Item>()
    /**
     * Nullable so it can be dropped once init finishes. Any add after that point would fail on the
     * !! dereference.
     */
    private var ITEM_CAPTIONS: MutableSet<String>? = HashSet()

    init {
        // BasicItem items render into a dedicated TextView, which the lambda picks, rather than
        // into the shared table. The readings are joined with ", " and then passed through the
        // configured romanization.
        add(object : BasicItem("onyomi", "Onyomi", "The onyomi readings.", { it.onyomi }) {
            override fun get(entry: Kanjidic2Entry) = AedictApp.getConfig().displayRomanization.toRomaji(entry.onyomi.joinToString())
        })
        add(object : BasicItem("kunyomi", "Kunyomi", "The kunyomi readings.", { it.kunyomi }) {
            override fun get(entry: Kanjidic2Entry) = AedictApp.getConfig().displayRomanization.toRomaji(entry.kunyomi.joinToString())
        })
        add(object : BasicItem("namae", "Namae", "The namae readings.", { it.namae }) {
            override fun get(entry: Kanjidic2Entry) = AedictApp.getConfig().displayRomanization.toRomaji(entry.namae.joinToString())
        })
        // Unlike the other readings, pinyin is formatted from the whole entry by the pinyin
        // romanization, not by joining a list.
        add(object : BasicItem("pinyin", "Pinyin", "The pinyin readings.", { it.pinyin }) {
            override fun get(entry: Kanjidic2Entry) = AedictApp.getConfig().pinyinRomanization.getJapaneseOneLiner(entry)
        })
        add(object : Item("stroke", "Stroke", "The stroke count of the kanji, including the radical.") {
            override fun get(entry: Kanjidic2Entry) = "" + entry.strokes
        })
        add(object : Item("grade", "Grade", "The kanji grade level. 1 through 6 indicates a Kyouiku kanji and the grade " +
                "in which the kanji is taught in Japanese schools. 8 indicates it is one of the " +
                "remaining Jouyou Kanji to be learned in junior high school, and 9 or 10 indicates " +
                "it is a Jinmeiyou (for use in names) kanji."
        ) {
            // A missing grade yields null, which Item.applyToKanjidicListItem prints as "-".
            override fun get(entry: Kanjidic2Entry) = entry.grade?.toString()
        })
        add(object : Item("jlptlevel", "JLPT Level", "JLPT level N1..5. N5 is the easiest JLPT level, N1 is the hardest one.") {
            // Null when the entry has no JLPT level or the level has no jlpt value.
            override fun get(entry: Kanjidic2Entry) = entry.jlptLevel?.jlpt?.toString()
        })
        add(object : Item("skip", "SKIP", "The SKIP code.") {
            override fun get(entry: Kanjidic2Entry): String? = entry.skip?.toSkip()
        })
        add(object : Item("radical", "Radical", "The kanji radical character, optionally followed by the radical number.") {
            // The radical number is looked up from the kanji itself, not from the entry's radicals
            // field.
            override fun get(entry: Kanjidic2Entry): String? {
                val radicalNumber = Radicals2.getRadicalNumber(entry.kanji)
                // For example, radicals "X" with radical number 9 gives "X (9)". With no number it
                // gives just "X".
                return "${entry.radicals}${radicalNumber?.let { " ($radicalNumber)" } ?: ""}"
            }

        })

        add(object : Item("parts", "Parts", "All known kanji parts") {
            override fun get(entry: Kanjidic2Entry): String? = entry.kanji.partsSortedContainerFirst
        })
        add(object : Item("unicode", "Unicode", "The Unicode character code point") {
            override fun get(entry: Kanjidic2Entry): String? = entry.kanji.hexCode
        })

        add(object : Item("heisig", "Heisig 3rd", "The Heisig kanji index from \"Remembering The Kanji\" 3rd edition") {
            // Null when the entry has no Heisig data. Otherwise the result is "<edition 3 number>
            // <keywords>", with "?" standing in for a missing number, so number 12 gives "12 "
            // followed by the keywords.
            override fun get(entry: Kanjidic2Entry) =
                if (entry.heisig == null) null
                else {
                    val dictLang = AedictApp.getConfig().dictLang
                    val heisigNumber = entry.heisig!!.getHeisigNumber(3)
                    "${heisigNumber ?: "?"} ${entry.heisig!!.getKeywords(dictLang)}"
                }
        })
        add(object : Item("heisig6", "Heisig 6th", "The Heisig kanji index from \"Remembering The Kanji\" 6th edition") {
            // Same format as the 3rd-edition item, but the number comes from edition 6, and the
            // keywords are in the configured dictionary language.
            override fun get(entry: Kanjidic2Entry) =
                if (entry.heisig == null) null
                else {
                    val dictLang = AedictApp.getConfig().dictLang

                    val heisigNumber = entry.heisig!!.getHeisigNumber(6)
                    "${heisigNumber ?: "?"} ${entry.heisig!!.getKeywords(dictLang)}"
                }
        })
        add(object : Item("sh_desc", "The Kanji Dictionary",
                "The Kanji Dictionary (Tuttle 1996) by Spahn and Hadamitzky. " +
                        "They are in the form nxnn.n, e.g. 3k11.2, where the " +
                        " kanji has 3 strokes in the identifying radical, it is radical \"k\" in the SH classification system, " +
                        "there are 11 other strokes, and it is the 2nd kanji in the 3k11 sequence.") {
            override fun get(entry: Kanjidic2Entry) = entry.sh_desc
        })
        add(object : Item("four_corner", "Four Corner code", "the \"Four Corner\" code for the kanji. This is a code invented by Wang Chen in 1928.") {
            override fun get(entry: Kanjidic2Entry) = entry.four_corner
        })
        add(object : Item("deroo", "2001 Kanji", "the codes developed by the late Father Joseph De Roo, and published in " +
                " his book \"2001 Kanji\" (Bonjinsha).") {
            override fun get(entry: Kanjidic2Entry) = entry.deroo
        })
        add(object : Item("commonality", "Commonality", "The lower the number, the more common the kanji is") {
            // Computed from the kanji character through a shared commonality table rather than
            // read from a field of the entry.
            override fun get(entry: Kanjidic2Entry) = Kanji.KANJI_BASED_COMMONALITY.getCommonality(entry.kanji.kanji()).toString()
        })
        add(object : Item("freq", "Frequency in Newspaper", "1..2500, 1 being most common") {
            override fun get(entry: Kanjidic2Entry) = entry.freqNewspaper?.toString()
        })
        // One item per DicRef constant, sorted case-insensitively by title, so they follow the
        // fixed items in alphabetical order. Their titles become captions, so a title equal to an
        // earlier caption would make init throw.
        Kanjidic2Entry.DicRef.values().sortedWith(Comparator { k1, k2 -> k1.title.compareTo(k2.title, true) }).forEach {
            add(DicRefItem(it))
        }
        // captions are only needed while registering, to detect duplicates
        ITEM_CAPTIONS = null
    }

    /**
     * Walks every registered item, passing whether its id is in the configured set. Hidden table
     * items append nothing, and hidden BasicItems collapse their view. Assigning the finished
     * table at the end replaces whatever a previous call had shown.
     */
    fun show(kanjidicListItem: KanjidicListItemView, entry: Kanjidic2Entry) {
        val context = kanjidicListItem.contextThemeWrapper
        val table = SpanStringBuilder(context)
        val shownKanjiAdditionalInfoIds = AedictApp.getConfig().shownKanjiAdditionalInfoIds
        ITEM_LIST.forEach {
            it.applyToKanjidicListItem(kanjidicListItem, table, shownKanjiAdditionalInfoIds.contains(it.id), entry)
        }
        kanjidicListItem.additionalInfo.text = table
    }


    /**
     * Rejects a repeated id (put returns the earlier item) or a repeated caption by throwing.
     * Because this runs in the object's init, a clash makes first access to KanjiAdditionalInfo
     * fail.
     */
    private fun add(item: Item) {
        if (ITEMS.put(item.id, item) != null) {
            throw RuntimeException("${item.id} present multiple times: $ITEMS")
        }
        if (!ITEM_CAPTIONS!!.add(item.caption)) {
            throw RuntimeException("${item}'s caption present multiple times")
        }
        ITEM_LIST.add(item)
    }

    /**
     * Themes the builder light or dark from the config and sets the entry title. Every registered
     * item becomes a row, whatever the config's visibility set says. The builder and the activity
     * are then handed to DialogUtils.killOnActivityDestroy.
     */
    fun showDialog(activity: FragmentActivity, entry: Kanjidic2Entry) {
        val context = AlertDialog.Builder(ContextThemeWrapper(activity,
                if (AedictApp.getConfig().isLightTheme) R.style.Aedict_Theme_Light else R.style.Aedict_Theme_Dark))
        context.setTitle(entry.getTitle())

        val recyclerView = RecyclerView(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        recyclerView.layoutParams = layoutParams

        context.setView(recyclerView)
        recyclerView.adapter = ItemAdapter(entry)
        DialogUtils.killOnActivityDestroy(activity, context)
    }

    /**
     * Base for one detail line. Ids and captions must each be unique across all items, which add
     * enforces.
     */
    abstract class Item protected constructor(val id: String, val caption: String, val description: String) {
        override fun toString(): String {
            return "Item{$id:$caption}"
        }

        /**
         * Default rendering appends "Caption: value" and a newline, with the value in the primary
         * text colour. A null or blank value prints as "-", so a missing grade gives "Grade: -".
         */
        open fun applyToKanjidicListItem(kanjidicListItem: KanjidicListItemView, table: SpanStringBuilder, visible: Boolean, entry: Kanjidic2Entry) {
            if (!visible) return
            table.append(caption)
            table.append(": ")
            table.append(get(entry).let { if (it.isNullOrBlank()) "-" else it!! }, table.newForegroundStyle(R.attr.text_color_primary))
            table.append("\n")
        }

        abstract fun get(entry: Kanjidic2Entry): String?
    }

    /**
     * Labels with the id rather than the caption, e.g. "onyomi: ". A null value becomes an empty
     * string rather than "-". GONE, not INVISIBLE, lets the row take no space when hidden.
     */
    private abstract class BasicItem(id: String, caption: String, description: String, private val textView: (KanjidicListItemView) -> TextView) : Item(id, caption, description) {
        override fun applyToKanjidicListItem(kanjidicListItem: KanjidicListItemView, table: SpanStringBuilder, visible: Boolean, entry: Kanjidic2Entry) {
            val view = textView(kanjidicListItem)
            view.visibility = if (visible) View.VISIBLE else View.GONE
            if (visible) {
                val builder = SpanStringBuilder(kanjidicListItem.contextThemeWrapper)
                builder.append(id).append(": ")
                builder.append(get(entry).orEmpty(), builder.newForegroundStyle(R.attr.text_color_primary))
                view.text = builder
            }
        }
    }

    private class DicRefItem(private val key: Kanjidic2Entry.DicRef) : Item(key.name, key.title, key.description) {
        /**
         * Null when the entry has no dicRef map or the map lacks this key. The table then shows
         * "-".
         */
        override fun get(entry: Kanjidic2Entry) = entry.dicRef?.get(key)?.toString()
    }

    /**
     * Builds one ItemView per holder for the single entry given. onViewRecycled passes null to the
     * row so a recycled view drops its previous item.
     */
    private class ItemAdapter(private val entry: Kanjidic2Entry) : RecyclerView.Adapter<ItemViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(ItemView(parent.context, entry))

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) = holder.view.show(ITEM_LIST[position])

        override fun onViewRecycled(holder: ItemViewHolder) = holder.view.show(null)
        override fun getItemCount(): Int = ITEM_LIST.size
    }


}
