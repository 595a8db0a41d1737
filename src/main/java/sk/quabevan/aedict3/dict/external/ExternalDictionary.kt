/*
 * Holds an external dictionary as an enabled flag, a name and a URL template with a %s
 * placeholder, and builds a search URL from a Japanese word. A list of them is saved as plain text
 * with toConfigString and read back with fromConfigString. showEntry lets the user pick a kanji or
 * reading of an entry. showInExternalDictionary2 then offers the enabled dictionaries and opens
 * the chosen URL in a browser.
 */
package sk.quabevan.aedict3.dict.external

import android.net.Uri
import java.io.Serializable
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

data class ExternalDictionary(
        val enabled: Boolean,
        val name: String,
        val urlTemplate: String
) : Serializable {
    fun getUrl(jpKanjiOrReading: String): String {
        // The word is percent-encoded before every %s is replaced, so "a b" in "...?q=%s" gives
        // "...?q=a%20b".
        val escaped = Uri.encode(jpKanjiOrReading)
        return urlTemplate.replace("%s", escaped)
    }

    fun withToggleEnabled(): ExternalDictionary {
        return copy(enabled = !enabled)
    }

    companion object {
        val default = listOf(
                ExternalDictionary(true, "Goo Dictionary", "http://dictionary.goo.ne.jp/srch/all/%s/m0u/"),
                ExternalDictionary(true, "ALC Dictionary", "http://eow.alc.co.jp/search?q=%s"),
                ExternalDictionary(true, "Yahoo Dictionary", "http://dic.search.yahoo.co.jp/search?ei=UTF-8&fr=dic&p=%s&stype=prefix"),
                ExternalDictionary(true, "Aedict Online", "https://online-dictionary.example/#!/%s")
        )

        /**
         * Each dictionary takes three lines: the enabled flag, the name and the URL template.
         */
        @JvmStatic
        fun fromConfigString(string: String): List<ExternalDictionary> {
            val list = ArrayList<ExternalDictionary>()
            // Trailing empty lines are dropped first, and then each run of three lines becomes one
            // dictionary. A leftover group of one or two lines throws IndexOutOfBoundsException.
            // Flag text other than "true", in any letter case, reads as false.
            val dicts = string.split('\n').dropLastWhile(String::isEmpty)
            for (i in 0 until dicts.size step 3) {
                list += ExternalDictionary(dicts[i].toBoolean(), dicts[i+1], dicts[i+2])
            }
            return list
        }
    }
}

/**
 * Writes three lines per dictionary, which is the layout fromConfigString reads.
 */
fun List<ExternalDictionary>.toConfigString() =
		joinToString("\n") { "${it.enabled}\n${it.name}\n${it.urlTemplate}" }

fun List<ExternalDictionary>.showEntry(activity: FragmentActivity, entry: EntryRef) {
	// Each option uses the romanized text as its label and carries the text passed through
	// kanjidicReadingRemoveSplits as the search value.
	val options = entry.kanjis.plus(entry.readings).flatMap {
		val s = AedictApp.getConfig().displayRomanization.toRomaji(it)
		listOf(Option(s, it.kanjidicReadingRemoveSplits()))
	}

	// with more than one candidate, let the user pick what to search for
	if (options.size == 1) {
		showInExternalDictionary2(activity, options[0].value!!)
	} else {
		val builder = AlertDialog.Builder(activity)
		builder.setTitle("Pick what to search for")

		builder.setItems(options.getLabels()) { _, which -> showInExternalDictionary2(activity, options[which].value!!) }

		DialogUtils.killOnActivityDestroy(activity, builder);
	}
}

private fun List<ExternalDictionary>.showInExternalDictionary2(activity: FragmentActivity, jpKanjiOrReading: String) {
	// Only enabled dictionaries are offered. The tapped index maps back into options because the
	// labels come from that same list in the same order.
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
