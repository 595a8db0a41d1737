package sk.quabevan.aedict3.dict.external

import android.app.AlertDialog
import android.support.v4.app.FragmentActivity
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.kanji.kanjidicReadingRemoveSplits
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.Option
import sk.quabevan.aedict3.util.android.getLabels
import sk.quabevan.aedictkanjidrawpractice.util.android.openInBrowser

/**
 * Three lines per dictionary, in order enabled flag, name and URL template, so any name or
 * template containing a newline would shift every later record.
 */
fun List<ExternalDictionary>.toConfigString() =
		joinToString("\n") { "${it.enabled}\n${it.name}\n${it.urlTemplate}" }

fun List<ExternalDictionary>.showEntry(activity: FragmentActivity, entry: EntryRef) {
	// Kanji come before readings, so the picker lists them first; each label is romanized per
	// config while the value searched keeps the original text with split markers removed.
	val options = entry.kanjis.plus(entry.readings).flatMap {
		val s = AedictApp.getConfig().displayRomanization.toRomaji(it)
		listOf(Option(s, it.kanjidicReadingRemoveSplits()))
	}

	// with more than one candidate, let the user pick what to search for
	if (options.size == 1) {
		// A single candidate skips the picker; zero candidates fall through to an empty picker
		// dialog.
		showInExternalDictionary2(activity, options[0].value!!)
	} else {
		val builder = AlertDialog.Builder(activity)
		builder.setTitle("Pick what to search for")

		builder.setItems(options.getLabels()) { _, which -> showInExternalDictionary2(activity, options[which].value!!) }

		DialogUtils.killOnActivityDestroy(activity, builder);
	}
}

private fun List<ExternalDictionary>.showInExternalDictionary2(activity: FragmentActivity, jpKanjiOrReading: String) {
	// Disabled dictionaries are hidden from the list; if none are enabled the dialog shows no
	// items.
	val externalDicts = this.filter { it.enabled }

	val options = externalDicts.map { Option(it.name, it) }

	val builder = AlertDialog.Builder(activity)
	builder.setTitle("Where to search for $jpKanjiOrReading")

	builder.setItems(options.getLabels()) { _, which ->
		val url = options[which].value!!.getUrl(jpKanjiOrReading)
		LoggerFactory.getLogger(ExternalDictionary::class.java).info("Searching for $jpKanjiOrReading in url $url")
		activity.openInBrowser(url)
	}

	DialogUtils.killOnActivityDestroy(activity, builder);
}
