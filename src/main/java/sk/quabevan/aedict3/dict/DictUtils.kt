/*
 * Lets the user choose which text form of a list of entries to copy to the clipboard; for an empty
 * list it only shows a snackbar. It builds five strings from the configured romanization and
 * dictionary language, and each dialog item copies its string.
 */
package sk.quabevan.aedict3.dict

import android.app.AlertDialog
import android.support.v4.app.FragmentActivity
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.containsKanjidicEntriesOnly
import sk.quabevan.aedict.dict.getJapaneseKanjiOrReading
import sk.quabevan.aedict.util.ellipsize
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.Option
import sk.quabevan.aedict3.util.android.copyToClipboard
import sk.quabevan.aedict3.util.android.getLabels
import sk.quabevan.aedict3.util.android.snack

fun copyToClipboard(context: FragmentActivity, list: List<EntryRef>) {
	if (list.isEmpty()) {
		snack("There are no entries, nothing to copy").short()
	} else {
		val currentJapanese = AedictApp.getConfig().displayRomanization
		val currentDictLang = AedictApp.getConfig().dictLang
		// When every entry is a kanjidic entry, the kanji are joined with no separator, so kanji A
		// and B give "AB"; otherwise the items are joined with "; ".
		val japanese = if (list.containsKanjidicEntriesOnly()) {
			list.map { it.kanjidicEntry!!.kanji.kanji() }.joinToString("")
		} else {
			list.map { it.getJapaneseKanjiOrReading(currentJapanese) }.joinToString("; ")
		}
		val japaneseReading = list.map { it.getJapaneseReading(currentJapanese) }.joinToString("; ")
		val senses = list.map { it.getSenseOneLiner(currentDictLang, false) }.joinToString("; ")
		val allOnOneLiner = list.map { it.getJapaneseKanjiOrReading(currentJapanese) + " [" + it.getJapaneseReading(currentJapanese) + "]: " + it.getSenseOneLiner(currentDictLang, false) }.joinToString("; ")
		// This is the same one-liner as above, except that getSenseOneLiner receives true, which
		// matches the extra information named in the last option's label.
		val allOnOneLinerGreenPencilF = list.map { it.getJapaneseKanjiOrReading(currentJapanese) + " [" + it.getJapaneseReading(currentJapanese) + "]: " + it.getSenseOneLiner(currentDictLang, true) }.joinToString("; ")
		// Labels for the first three options are the texts cut down to 30, 30 and 60 characters,
		// while each value keeps the full text.
		val values = setOf(
				Option(japanese.ellipsize(30), japanese),
				Option(japaneseReading.ellipsize(30), japaneseReading),
				Option(senses.ellipsize(60), senses),
				Option("Copy everything", allOnOneLiner),
				Option("Everything including Inf and greenish Dict Codes", allOnOneLinerGreenPencilF))
				.toList()
		val labels = values.getLabels()
		// The index "which" selects from values, whose order matches the labels.
		DialogUtils.killOnActivityDestroy(context, AlertDialog.Builder(context)
			.setTitle("Pick what to copy")
			.setItems(labels, { _, which -> context.copyToClipboard(values[which].value!! as String)}))
	}
}
