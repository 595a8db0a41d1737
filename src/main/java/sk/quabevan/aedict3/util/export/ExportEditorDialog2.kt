/*
 * Builds a scrolling form for editing one dictionary entry's fields before it is exported to a
 * deck. The init block lays out a deck spinner, four EditTextWithAdder fields and a tags field,
 * then preselects the last-used deck and fills each adder with its choices and a default value.
 * Callers read the public fields and getSelectedDeck after construction, and clear empties the
 * text fields.
 */
package sk.quabevan.aedict3.util.export

import android.content.Context
import android.widget.Spinner
import java.util.concurrent.atomic.AtomicBoolean
import org.jetbrains.anko._ScrollView
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.spinner
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.EntryVariable
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.RubyFurigana
import sk.quabevan.aedict.dict.japaneseKanji
import sk.quabevan.aedict.search.ExamplesQuery
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.android.ClearableEditText
import sk.quabevan.aedict3.util.android.Option
import sk.quabevan.aedict3.util.android.fillTo
import sk.quabevan.aedict3.util.android.indexOf

internal class ExportEditorDialog2(ctx: Context, val entry: EntryInfo) : _ScrollView(ctx) {

    companion object {
        @JvmStatic
        val log: Logger = LoggerFactory.getLogger(ExportEditorDialog2::class.java)
    }

    /**
     * Fetched once; getSelectedDeck indexes this same list by spinner position, so it must stay in
     * the order fillTo put into the spinner.
     */
    private val decks: List<Option<String>> = Exporter2.getDecks()

    private lateinit var deck: Spinner
    lateinit var furigana: EditTextWithAdder
    lateinit var customNotes: EditTextWithAdder
    lateinit var sense: EditTextWithAdder
    lateinit var examples: EditTextWithAdder
    lateinit var tags: ClearableEditText

    init {
        verticalLayout {
            textView("Export to Deck:").lparams(matchParent, wrapContent)
            deck = spinner().lparams(matchParent, wrapContent)

            textView("Kanji / Readings").lparams(matchParent, wrapContent)
            furigana = editTextWithAdder().lparams(matchParent, wrapContent)

            textView("Custom Notes (shown in the question part of the card):").lparams(matchParent, wrapContent)
            customNotes = editTextWithAdder().lparams(matchParent, wrapContent)

            textView("Meaning:").lparams(matchParent, wrapContent)
            sense = editTextWithAdder().lparams(matchParent, wrapContent)

            textView("Examples:").lparams(matchParent, wrapContent)
            examples = editTextWithAdder().lparams(matchParent, wrapContent)

            textView("Tags:")
            tags = ankoView({ ClearableEditText(it) }, theme = 0) {}.lparams(matchParent, wrapContent)
        }.lparams(matchParent, wrapContent)

        // preselect the deck used for the last export, if it still exists
        val lastDeckName = AedictApp.getConfig().ankiDroidLastExportedDeckName
        // A null or blank name gives null, and a name no longer in the list gives -1 from indexOf,
        // which takeIf also turns into null, so nothing is preselected; a name found at position 3
        // gives 3.
        val selectedDeck: Int? = if (lastDeckName.isNullOrBlank()) null else decks.indexOf(lastDeckName).takeIf { it >= 0 }
        decks.fillTo(deck, selectedDeck, null)

        furigana.addOptions = entry.ref.rubyFuriganas.map { it.format(RubyFurigana.FORMATTER_ANKI) }.associateWith { it }
        // Requires the entry to have at least one ruby furigana, since first() throws
        // NoSuchElementException on an empty list.
        furigana.value = entry.ref.rubyFuriganas.first().format(RubyFurigana.FORMATTER_ANKI)

        val romanization = AedictApp.getConfig().displayRomanization
        val variableContext = Exporter2.EntryVariableContext()
        // The Kanji and Reading variables come first, followed by each romanized kanji and
        // reading; associateWith keys each option by its own text, so duplicate strings collapse
        // into one option at their first position.
        customNotes.addOptions =
            mutableListOf(
                EntryVariable.Kanji.read(entry, romanization, variableContext),
                EntryVariable.Reading.read(entry, romanization, variableContext)
            )
                .also { list ->
                    entry.kanjis.forEach {
                        list.add(romanization.toRomaji(it))
                    }
                    entry.readings.forEach {
                        list.add(romanization.toRomaji(it))
                    }
                }.associateWith { it }


        sense.apply {
            val senseNoFlags = EntryVariable.SenseNoFlags.read(entry, romanization, variableContext)
            // The "All" option holds every sense without flags, and plus appends one option per
            // sense in the configured language, keyed by the sense text.
            addOptions =
                mapOf(
                    "All" to senseNoFlags
                ).plus(
                    entry.ref.senses.getAndPreferLang(AedictApp.getConfig().dictLang).associateWith { it }
                )
            value = senseNoFlags
        }


        examples.apply {
            // Asks for at most 20 examples; when examplesFor returns null, the elvis operator
            // leaves the options empty.
            val examplesTq = ExamplesQuery.examplesFor(entry.ref, AedictApp.getConfig().samplesDictLang, 20)
            // Each option joins the example's kanji, reading and one-line sense with the
            // configured export separator, searched with a fresh AtomicBoolean that no other code
            // references.
            val vals = examplesTq?.search(AtomicBoolean())?.map {
                "${it.japaneseKanji}${AedictApp.getConfig().customExportSeparator}${it.ref.getJapaneseReading(romanization)}${AedictApp.getConfig().customExportSeparator}${it.ref.getSenseOneLiner(AedictApp.getConfig().samplesDictLang, false)}"
            }?.associateWith { it } ?: mapOf()
            addOptions = vals
            // The default is the first two examples joined by joinToString's ", " separator, or an
            // empty string when there are none.
            value = vals.values.take(2).joinToString()
        }

    }

    /**
     * Needs a selected item; with no selection selectedItemPosition is -1 and indexing the list
     * throws.
     */
    fun getSelectedDeck(): String = decks[deck.selectedItemPosition].value

    /**
     * Only the text values are reset; addOptions and the deck selection stay as they were.
     */
    fun clear() {
        furigana.value = ""
        customNotes.value = ""
        sense.value = ""
        examples.value = ""
        tags.setText("")
    }

}
