/*
 * Base list row that renders one dictionary entry reference. show() fills the Japanese line, the
 * sense line, an SRS background tint and the side metadata. The Japanese line is either a furigana
 * view, a large kanji plus a reading, or one combined line. Private helpers build styled text with
 * SpanStringBuilder: they append a commonality label, color search terms and choose the gloss
 * language. Subclasses supply the views, and the lateinit views must be assigned before show()
 * runs.
 */
package sk.quabevan.aedict3.listitems

import android.content.Context
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import java.util.HashSet
import java.util.Locale
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.dict.Kanjidic2Entry
import sk.quabevan.aedict.dict.japaneseKanji
import sk.quabevan.aedict.dict.getJapaneseOneLiner
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.dict.format
import sk.quabevan.aedict3.jlptquiz.ProgressReviewGridActivity
import sk.quabevan.aedict3.util.EntryTag
import sk.quabevan.aedict3.util.android.CheckableLinearLayout
import sk.quabevan.aedict3.util.android.JpLocaleTextView
import sk.quabevan.aedict3.util.android.JpTextView
import sk.quabevan.aedict3.util.android.MyFuriganaView2
import sk.quabevan.aedict3.util.android.SpanStringBuilder
import sk.quabevan.aedictkanjidrawpractice.util.android.activity

abstract class AbstractDictListItem(ctx: Context, private val listView: EntryMetaChangedListener? = null) : CheckableLinearLayout(ctx) {
	protected lateinit var kanjisAndReadings: JpTextView
	protected var largeKanji: JpTextView? = null
	protected var furiganaView: MyFuriganaView2? = null
	protected lateinit var senses: JpLocaleTextView
	var showAccent = false
	var showNotepadButton = true

	/**
	 * Read from the config on each access, so a changed romanization setting applies on the next
	 * show().
	 */
	protected val r: IRomanization
		get() = AedictApp.getConfig().displayRomanization

	fun show(ref: EntryRef, highlight: HashSet<String>? = null, senseShowMaxOneLine: Boolean = false, showKanji: Boolean = true, showReading: Boolean = true,
					 info: EntryInfo? = null, showEntryOrigin: Boolean = AedictApp.getConfig().isShowEntryOrigin, tagFormat: EntryTag.Format = AedictApp.getConfig().tagFormat) {
		// The furigana form is used only when all four hold: a reading is requested, a furigana
		// view exists, the entry has an examples entry with furigana, and furigana is enabled in
		// the config.
		if (showReading && furiganaView != null && ref.examplesEntry?.hasFurigana == true && AedictApp.getConfig().isShowFurigana) {
			furiganaView!!.visibility = View.VISIBLE
			kanjisAndReadings.visibility = View.GONE
			if (largeKanji != null) {
				largeKanji!!.visibility = View.GONE
			}

			val formatting = r.toRomaji(ref.examplesEntry!!.getFuriganaViewForm())
			val formatted = processJP(formatting)
			furiganaView!!.text = formatted
		} else {
			if (furiganaView != null) {
				furiganaView!!.visibility = View.GONE
			}

			if (largeKanji != null) {
				// INVISIBLE rather than GONE keeps the row's layout space when the kanji or the
				// reading is hidden.
				largeKanji!!.visibility = if (showKanji) View.VISIBLE else View.INVISIBLE
				largeKanji!!.text = ref.japaneseKanji
				kanjisAndReadings.visibility = if (showReading) View.VISIBLE else View.INVISIBLE
				kanjisAndReadings.text = addCommonality(highlight(getJapaneseReading(ref), highlight), ref)
			} else {
				kanjisAndReadings.visibility = if (showReading || showKanji) View.VISIBLE else View.INVISIBLE
				// With both flags false the line is empty, and addCommonality then returns it
				// unchanged.
				val jap = when {
					!showReading && showKanji -> processJP(ref.japaneseKanji)
					showReading && !showKanji -> processJP(ref.getJapaneseReading(r))
					showReading -> {
						if (showAccent) {
							// only when showing both kanji and reading
							val sb = SpanStringBuilder(activity)
							sb.append(ref.japaneseKanji)
							// The separator is skipped when the entry has no kanji, so a kana-only
							// entry shows just the reading.
							if (!sb.isEmpty()) {
								sb.append(": ")
							}
							sb.append(getJapaneseReading(ref))
							sb
						} else {
							processJP(ref.getJapaneseOneLiner(r))
						}
					}
					else -> ""
				}
				kanjisAndReadings.text = addCommonality(highlight(jap, highlight), ref)
			}
		}

		// Both branches set the line limits because show() can run again on the same view; the
		// else undoes an earlier one-line limit.
		if (senseShowMaxOneLine) {
			senses.setLines(1)
			senses.ellipsize = TextUtils.TruncateAt.END
		} else {
			senses.minLines = 1
			senses.maxLines = Integer.MAX_VALUE
		}
		senses.text = highlight(getSenseOneLiner(ref), highlight)

		val kanjiLikeView: JpTextView = largeKanji ?: kanjisAndReadings
		// The SRS box number indexes SRS_COLOR directly. Otherwise the background is reset to 0 so
		// an earlier tint does not remain.
		if (AedictApp.getConfig().isShowSRSProgressInLists && AedictApp.isAedictUltimate()) {
			val box = AedictApp.getUserData().srs.getBoxFor(ref)
			kanjiLikeView.setBackgroundColor(ProgressReviewGridActivity.SRS_COLOR[box.toInt()])
		} else {
			kanjiLikeView.setBackgroundColor(0)
		}

		DictEntryMeta(entrySidePane, tagColor, tagText).showMeta(ref, listView, showNotepadButton, showEntryOrigin, tagFormat, info)
	}

	private fun getCommonality(entry: Kanjidic2Entry): Float? {
		// Scales the newspaper frequency rank to 0..1: rank 300 gives 0.1, and any rank of 3000 or
		// more gives 1. A missing rank gives null, so no label is added.
		return entry.freqNewspaper?.let { (it / 3000f).coerceIn(0f, 1f) }
	}

	private fun addCommonality(text: CharSequence, ref: EntryRef): CharSequence {
		// The text is returned unchanged when it is empty, the ref is synthetic, the setting is
		// off, or no commonality is known.
		if (text.isEmpty()) {
			return text
		}
		if (ref.isSynthetic) {
			return text
		}
		if (!AedictApp.getConfig().isShowEntryCommonality) {
			return text
		}
		val commonality: Float? = if (ref.jmDictEntry != null) {
			ref.jmDictEntry?.commonality
		} else ref.kanjidicEntry?.let {
			getCommonality(it)
		}

		if (commonality != null) {
			// Lower values map to higher indexes. 0.1 gives 0.9*5 = 4.5, truncated to 4, "common";
			// 0.9 gives 0, "rare". The clamp turns index 5, from value 0, into 4.
			var occurence = ((1f - commonality) * 5).toInt().coerceIn(0, occurences.size - 1)
			if (ref.jmDictEntry != null) {
				if (ref.jmDictEntry!!.isCommon) {
					// JMDict entries flagged common are shown as at least "frequent" (index 3).
					occurence = occurence.coerceIn(3, occurences.size - 1)
				}
			}
			val sb = SpanStringBuilder(activity)

			sb.append(text).append(' ')
			sb.append(occurences[occurence],
					sb.newForegroundColor((occurenceColors[occurence].toLong() + 0xff_00_00_00L).toInt()),
					sb.newRelSize(0.5f))

			return sb
		} else {
			return text
		}
	}

	private fun getJapaneseReading(ref: EntryRef): CharSequence =
		if (ref.jmDictEntry != null && showAccent) {
			val sb = SpanStringBuilder(activity)
			for (r in ref.jmDictEntry!!.reading) {
				if (!sb.isEmpty()) {
					sb.append(", ")
				}
				sb.append(r.format(activity, null))
			}
			sb
		} else {
			processJP(ref.getJapaneseReading(r))
		}

	private fun highlight(str: CharSequence, highlight: HashSet<String>?): CharSequence {
		// Matching ignores case through a Locale.US lowercase copy, and indexes found in that copy
		// are applied as spans on the original text.
		if (highlight == null || highlight.isEmpty()) {
			return str
		}
		val sb = SpanStringBuilder(activity)

		sb.append(str)
		val sk = str.toString().lowercase(Locale.US)
		for (s in highlight) {
			val s2 = s.trim().lowercase(Locale.US)
			// Blank terms are skipped: indexOf with an empty needle would return the same index
			// forever.
			if (s2.isEmpty()) {
				continue
			}
			var idx = sk.indexOf(s2, 0)
			while (idx >= 0) {
				sb.setSpan(sb.newForegroundStyle(R.attr.text_color_kanji_highlight), idx, idx + s2.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
				// The search resumes after the end of each match, so overlapping occurrences are
				// not colored.
				idx = sk.indexOf(s2, idx + s2.length)
			}
		}
		return sb
	}

	/**
	 * The subclass-provided views below are handed to DictEntryMeta at the end of show().
	 */
	protected abstract val entrySidePane: EntrySidePaneView

	protected abstract val tagColor: View

	abstract val tagText: JpLocaleTextView

	private fun getSenseOneLiner(ref: EntryRef): CharSequence {
		val preferredSenseLang = AedictApp.getConfig().dictLang
		// JMDict entries get the language fallback below; other refs use their own one-liner.
		if (ref.jmDictEntry != null) {
			return getSenseOneLiner(ref.jmDictEntry!!, preferredSenseLang)
		} else {
			return ref.getSenseOneLiner(preferredSenseLang, true)
		}
	}

	private fun getSenseOneLiner(entry: JMDictEntry, preferredSenseLang: Language): CharSequence {
		val sb = SpanStringBuilder(activity)

		getSensesForLanguage(sb, entry, preferredSenseLang)
		// Fallback order: the configured language, then English, then the language from
		// getRandomSenseLanguage. Each later step runs only if the earlier ones produced nothing.
		if (sb.length == 0) { // try english
			getSensesForLanguage(sb, entry, Language.ENGLISH)
		}
		if (sb.length == 0) { // try any other language
			val otherLanguage = entry.getRandomSenseLanguage()
			if (otherLanguage != null) {
				getSensesForLanguage(sb, entry, otherLanguage)
			}
		}
		return sb
	}

	private fun getSensesForLanguage(sb: SpanStringBuilder, entry: JMDictEntry, preferredSenseLang: Language) {
		// Senses are joined with "; ". A part-of-speech label is shown in small italics only when
		// it differs from the previous one, so senses with POS A, A, B print a label before the
		// first and the third only.
		var lastPos: String? = null
		for (sense in entry.senses_2) {
			val gloses: List<String> = sense.gloss.getNull(preferredSenseLang) ?: listOf()
			// A sense with no glosses in this language is skipped without adding a separator.
			if (gloses.isEmpty()) continue
			if (sb.isNotEmpty())
				sb.append("; ")

			val pos = sense.getPosShort(entry, true)
			if (pos.isNotBlank() && pos != lastPos) {
				sb.append(pos, sb.newStyle(bold = false, italic = true), sb.newRelSize(0.845f))
				sb.append(' ')
				lastPos = pos
			}

			gloses.joinTo(sb)
		}
	}

	fun setSenseVisiblity(vis: Int) {
		senses.visibility = vis
	}

	companion object {
		/**
		 * Parallel lists indexed by commonality level, from rarest to most common; the colors are
		 * RGB without alpha.
		 */
		private val occurences = listOf("rare", "unusual", "regular", "frequent", "common")
		private val occurenceColors = listOf(0xd32f2f, 0xf57c00,
				0xfbc02d, 0xafb42b, 0x689f38)
	}
}
