/*
 * Resolves kanji stroke counts and sorts kanji cells by them, runs work in the background behind
 * progress UI, looks up sync credentials over HTTP, and provides error, theme and text-to-speech
 * helpers. A stroke count comes from sodCache first and falls back to a kanjidic search;
 * fillStrokesAndSort fills in missing counts, optionally filters, then orders cells by how close
 * each count is to an expected one. Every search here is given the shared doNotCancel flag.
 * Speaker buttons take their visibility from the app config and speak through AedictApp.tts when
 * clicked.
 */
package sk.quabevan.aedict3.util

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewManager
import android.widget.ImageView
import java.io.FileNotFoundException
import java.io.IOException
import java.io.PrintWriter
import java.io.StringWriter
import java.io.UnsupportedEncodingException
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.comparisons.compareValues
import org.jetbrains.anko.alert
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.internals.AnkoInternals
import org.json.JSONObject
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.search.ITermQuery
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict.util.checkUIThread
import sk.quabevan.aedict.util.LoaderEx
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.unitedkanjisearch.ScrollableKanjiGridView.KanjiCell
import sk.quabevan.aedict3.unitedkanjisearch.toCells
import sk.quabevan.aedict3.util.android.Snack
import sk.quabevan.aedict3.util.sod.sodCache
import sk.quabevan.aedictkanjidrawpractice.util.android.attrDrawable
import sk.quabevan.aedictkanjidrawpractice.util.android.activity
import sk.quabevan.aedictkanjidrawpractice.util.android.hint

/**
 * Passed as the flag to every search in this file; nothing here ever sets it.
 */
private val doNotCancel = AtomicBoolean()

/**
 * Prefers the sodCache count; otherwise takes strokes from the first kanjidic hit, and returns
 * null when neither source knows the kanji.
 */
fun Kanji.computeStrokeCount(): Int? {
	val fromSod = sodCache.getStrokeCount(this)
	if (fromSod != null) {
		return fromSod
	} else {
		val kanjidic = KanjidicQuery.resolve(this).search(doNotCancel)
		if (!kanjidic.isEmpty()) {
			val ki = kanjidic[0]
			// Throws if the first hit carries no kanjidicEntry.
			return ki.ref.kanjidicEntry!!.strokes
		}
	}
	return null
}

/**
 * Resolves strokecount and sorts data according to expectedStrokeCount
 * @param expectedStrokeCount stroke count to be used for sorting (null returned strokeCount sorts at the end)
 */
fun List<Kanji>.toKanjiData(expectedStrokeCount: Int, mustMatchStrokeCount: Boolean): List<KanjiCell> = this.map { KanjiCell(it, null, null as Int?) }.fillStrokesAndSort(expectedStrokeCount, mustMatchStrokeCount)

/**
 * Returns new list with calculated strokecount filled and sorted according to "expectedStrokeCount"
 * @param expectedStrokeCount stroke count to be used for sorting (null returned strokeCount sorts at the end)
 */
fun List<KanjiCell>.fillStrokesAndSort(expectedStrokeCount: Int, mustMatchStrokeCount: Boolean): ArrayList<KanjiCell> {
	// Works on a copy, so the receiver list is never modified.
	var items = ArrayList(this)
	for (i in 0..items.size - 1) {
		if (items[i].strokeCount == null) {
			// Keeps the kanji and bgcolor and computes only the missing count, which can still
			// come back null.
			items[i] = KanjiCell(items[i].kanji, items[i].bgcolor, items[i].kanji.computeStrokeCount())
		}
	}
	// if mustMatchStrokeCount, then drop anything that doesn't match stroke count
	if (mustMatchStrokeCount) {
		// Cells whose count stayed null are dropped here too, because null never equals the
		// expected count.
		items = items.filterTo(ArrayList(items.size)) { it.strokeCount != null && it.strokeCount == expectedStrokeCount }
	}
	if (items.size > 1) {
		items.sortWith(object : Comparator<KanjiCell> {
			override fun compare(lhs: KanjiCell, rhs: KanjiCell): Int {
				// Counts at or above the expected one map to diff*2 and counts below it to an odd
				// rank, so equal distances interleave with the smaller count first. With expected
				// 5, the ranks are 5→0, 4→1, 6→2, 3→3 and 7→4, giving the order 5,4,6,3,7. A null
				// count gets MAX_VALUE and sorts last.
				var xDiff = when (lhs.strokeCount) {
					null                -> Integer.MAX_VALUE
					else                -> {
						val diff = (lhs.strokeCount!! - expectedStrokeCount) * 2
						if (diff >= 0) diff else (-diff - 1)
					}
				}
				var yDiff = when (rhs.strokeCount) {
					null                -> Integer.MAX_VALUE
					else                -> {
						val diff = (rhs.strokeCount!! - expectedStrokeCount) * 2
						if (diff >= 0) diff else (-diff - 1)
					}
				}
				return compareValues(xDiff, yDiff)
			}
		})
	}
	return items
}

/**
 * Throws IllegalStateException unless the query yields only kanjidic entries. Results are sorted
 * by ascending stroke count, with null counts last.
 */
fun ITermQuery.loadToKanjiData(): LoaderEx.LoadableItems<sk.quabevan.aedict3.unitedkanjisearch.ScrollableKanjiGridView.Cell, Any?> {
	if (!this.producesKanjidicEntriesOnly()) throw IllegalStateException("$this says it does not produce kanjidic entries only")
	val query = this.search(doNotCancel).map { it.ref.kanjidicEntry!! }
							.map { KanjiCell(it.kanji, null, it.strokes as Int?) }
							.sortedWith(Comparator { lhs, rhs -> (lhs.strokeCount ?: Integer.MAX_VALUE).compareTo(rhs.strokeCount ?: Integer.MAX_VALUE) })
	return LoaderEx.LoadableItems<sk.quabevan.aedict3.unitedkanjisearch.ScrollableKanjiGridView.Cell, Any?>(query.toCells(true))
}

/**
 * Runs [block] through [AedictApp.callUI] and returns its non-null result.
 */
inline fun <T> ui(noinline block: () -> T): T = AedictApp.callUI(Callable<T>(block))!!

/**
 * Must be called on the UI thread. A non-cancelable progress dialog stays up while the task runs
 * in the background. It is dismissed on success and also on failure, where the error is logged and
 * reported through Snack.
 */
fun asyncWithDialog(ctx: Activity, message: String, task: () -> Unit): Unit {
	checkUIThread()
	val dialog = ProgressDialog(ctx)
	dialog.setMessage(message)
	dialog.setCancelable(false)
	dialog.show()
	ctx.doAsync({
		LoggerFactory.getLogger(AedictApp::class.java).error("Failed ${message}: $it", it)
		dialog.dismiss()
		Snack.dialog("Error encountered: ${it}", null);
	}) {
		task()
		dialog.dismiss()
	}
}

/**
 * Hands the task and message to ProgressActivity.launch, which accepts a null activity.
 */
fun asyncWithActivity(ctx: Activity?, message: String, task: () -> Unit): Unit {
	ProgressActivity.launch(ctx, message, task)
}

/**
 * Resolves user using the given credentials and will throw if anything fails (try not to call on ui thread).
 */
@Throws(FileNotFoundException::class)
fun resolveUserCBL(userpass: UsernamePassword): CBLSyncGatewayUser {
	// Both credentials are percent-encoded into the query string, and the whole response is read
	// as UTF-8 text.
	val response = java.net.URL("https://sync-service.example/api/user/cbl?user=${userpass.username.encodeURL()}&pw=${userpass.password.encodeURL()}").openStream().use { it.reader(Charsets.UTF_8).readText() }
	val react = JSONObject(response)
	// getString throws if either key is missing from the JSON reply.
	return CBLSyncGatewayUser(react.getString("userId"), react.getString("userPassword"))
}

@Throws(UnsupportedEncodingException::class)
fun String.encodeURL(): String = java.net.URLEncoder.encode(this, "UTF-8")

/**
 * Walks the cause chain starting with this throwable and returns the first IOException. It stops
 * at a null cause or at a cause that points to itself.
 */
fun Throwable.findIOException(): IOException? {
	var e: Throwable = this;
	do {
		if (e is IOException) return e;
		if (e.cause == null || e.cause == e) {
			break;
		}
		e = e.cause!!
	} while(true)
	return null;
}

private val APPCOMPAT_CHECK_ATTRS = intArrayOf(R.attr.colorPrimary)

/** Detect if theme is appcompat theme or not. */
fun Context.isAppCompatTheme(): Boolean {
	val styledAttributes = this.obtainStyledAttributes(APPCOMPAT_CHECK_ATTRS);
	// A theme that defines colorPrimary counts as AppCompat. The TypedArray is recycled once the
	// value has been read.
	val appCompatTheme = (styledAttributes != null && styledAttributes.hasValue(0));
	styledAttributes?.recycle()
	return appCompatTheme
}

/** see [Context.isAppCompatTheme] */
inline fun View.isAppCompatTheme() = context.isAppCompatTheme()

/**
 * Captures the same output printStackTrace would write, as a String.
 */
fun Throwable.getStackTraceAsString(): String {
	val sw = StringWriter()
	val pw = PrintWriter(sw)
	printStackTrace(pw)
	pw.close()
	return sw.toString()
}


private fun say(view: View, what: String) {
	// The view's activity must be a FragmentActivity, or the cast throws.
	AedictApp.tts().say(view.activity as FragmentActivity, what)
}

/**
 * Requires at least one string; the hint names the first. A single string is spoken directly on
 * click, while several open a chooser and the picked entry is spoken.
 */
fun ImageView.onClickSay(vararg what: String) {
	if (what.size == 0) throw IllegalArgumentException("Nothing to speak, 'what' is empty")
	hint("Speaks ${what[0]}")
	this.visibility = if (AedictApp.getConfig().isShowTTSButton) View.VISIBLE else View.GONE
	this.setOnClickListener {
		if (what.size == 1) {
			say(this, what[0])
		} else {
			context.alert {
				title = "What to say"
				items(what.toList()) { _, i ->
					say(this@onClickSay, what[i])
				}
			}.show()
		}
	}
}

/**
 * Builds a speaker ImageView and wires click-to-speak only when what is non-null. init runs last
 * so it can override these defaults, and the view is then added to the receiver.
 */
inline fun ViewManager.ttsView(what: String? = null, init: ImageView.() -> Unit = {}): ImageView {
	val view = ImageView(AnkoInternals.wrapContextIfNeeded(AnkoInternals.getContext(this), 0)).apply {
		this.setImageDrawable(attrDrawable(R.attr.icon_action_speaker))
		this.scaleType = ImageView.ScaleType.FIT_CENTER
		this.backgroundResource = R.drawable.list_selector_bg
		this.visibility = if (AedictApp.getConfig().isShowTTSButton) View.VISIBLE else View.GONE
		if (what != null) this.onClickSay(what)
		init()
	}
	AnkoInternals.addView(this, view)
	return view
}
