/*
 * Tests the united kanji search screen and holds helpers shared by tests in this package. `await`
 * pumps the main looper until a value appears or 30 seconds pass. `draw` replays strokes as touch
 * events. `answer` plays the role of a result screen that a caller started for a result.
 * `KanjiScreens` gives every test a fresh config and resets the purchase state afterwards. The
 * tests fill the kanji grid from each pane: drawing, parts, SKIP, reading and OCR. They then check
 * the grid, the scratchpad it feeds, and what is returned when the screen was called for a result.
 */
package sk.quabevan.aedict3.unitedkanjisearch

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity.IntentForResult
import org.robolectric.shadows.ShadowAlertDialog
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.search.ScratchpadQuery
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.search.ResultActivity
import sk.quabevan.aedict3.search.SearchResultView
import sk.quabevan.aedict3.util.KConfig.KanjiSearchEnum
import sk.quabevan.aedict3.util.android.InAppPurchases
import sk.quabevan.aedictkanjidrawpractice.util.android.StrokePainterView
import sk.quabevan.aedict3.views

fun Activity.views() = sk.quabevan.aedict3.views(window.decorView)
/**
 * Returns the first `TextView` whose text equals `text`, and throws `NoSuchElementException` if
 * none exists.
 */
fun Activity.text(text: String) = views().filterIsInstance<TextView>().first { it.text.toString() == text }
/**
 * Marks the Ultimate in-app purchase as bought or not, for code that checks it.
 */
fun paid(paid: Boolean) = BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, paid)

/** Runs the main looper until [get] gives non-null. */
fun <T> await(what: () -> String, get: () -> T?): T {
    // Deadline of 30 seconds from the first call.
    val end = System.currentTimeMillis() + 30000
    while (true) {
        // `idleFor` also advances the looper clock by 50 ms, so delayed posts run as well as
        // queued ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        get()?.let { return it }
        // `check` throws `IllegalStateException` on timeout. `what` is a lambda, so the message
        // text is built only when it is needed.
        check(System.currentTimeMillis() < end) { "Timed out waiting for ${what()}" }
        // Wall-clock sleep gives background threads time to post their results.
        Thread.sleep(10)
    }
}

/** Draws each stroke (x1, y1, x2, y2) as a finger does: down, two moves, up. */
fun draw(pad: View, listener: View.OnTouchListener, vararg strokes: IntArray) = strokes.forEach { s ->
    for ((a, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, s[0], s[1]), Triple(MotionEvent.ACTION_MOVE, (s[0] + s[2]) / 2, (s[1] + s[3]) / 2),
            Triple(MotionEvent.ACTION_MOVE, s[2], s[3]), Triple(MotionEvent.ACTION_UP, s[2], s[3])))
        // Example with the first stroke of `KI`, (10, 30, 90, 30): down (10, 30), move (50, 30),
        // move (90, 30), up (90, 30). The midpoint uses integer division, and every event has time
        // 0.
        listener.onTouch(pad, MotionEvent.obtain(0, 0, a, x.toFloat(), y.toFloat(), 0))
}

/** Opens the screen [host] started for [started] with [host] as its caller, taps the row of [kanji] and hands its answer to [host]. */
@Suppress("UNCHECKED_CAST")
fun answer(host: Activity, started: IntentForResult, kanji: String) {
    // The screen's class is taken from the component of the intent the host started, so any screen
    // launched for a result can be answered.
    val controller = Robolectric.buildActivity(Class.forName(started.intent.component!!.className) as Class<Activity>, started.intent)
    // Set before `setup`, so the screen knows it has a caller and returns a result instead of
    // opening its own detail.
    shadowOf(controller.get()).setCallingActivity(host.componentName)
    val screen = controller.setup().get()
    val list = screen.views().filterIsInstance<SearchResultView>().single()
    // Waits for the row whose KANJIDIC entry is `kanji`. `takeIf` turns the -1 of "not found" into
    // null, so the wait continues.
    val index = await({ "$kanji in ${list.data?.items}" }) { list.data?.items?.indexOfFirst { it.kanjidicEntry?.kanji?.kanji() == kanji }?.takeIf { it >= 0 } }
    list.listView.performItemClick(null, index, 0)
    assertTrue(screen.isFinishing)
    // Passes the screen's result code and intent back to the host, as the platform would on
    // return.
    shadowOf(host).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
}

/** The strokes of 木: across, down, left-down, right-down. */
val KI = arrayOf(intArrayOf(10, 30, 90, 30), intArrayOf(50, 10, 50, 95), intArrayOf(50, 30, 15, 70), intArrayOf(50, 30, 90, 70))

/**
 * Base class for the kanji screen tests. It gives each test an empty config, a granted storage
 * permission, and an unpaid state after the test.
 */
open class KanjiScreens {
    @Before
    fun setUp() {
        Dictionaries.use()
        // Clears the static config so that settings made by an earlier test do not carry over into
        // this one.
        AedictApp.config = null
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    // Resets Ultimate after every test, so a paid state set by one test cannot leak into the next.
    @After
    fun unpaid() = paid(false)
}

/** Kanji Search from the drawer: each pane fills the kanji grid, which feeds the scratchpad. */
@RunWith(RobolectricTestRunner::class)
class UnitedKanjiSearchTest : KanjiScreens() {
    /**
     * Controllers of the activities started by this test, kept so they can be paused and stopped
     * after it.
     */
    private val started = mutableListOf<ActivityController<*>>()

    private fun start(mode: KanjiSearchEnum, intent: Intent? = null): UnitedKanjiSearchActivity {
        // The mode is written before the activity is built, so the screen opens on that pane.
        AedictApp.getConfig().kanjiSearch = mode
        return Robolectric.buildActivity(UnitedKanjiSearchActivity::class.java, intent).setup().also { started += it }.get()
    }

    /** The app starts other apps' screens from one of its started activities: stop those of the test. */
    @After
    fun stop() = started.forEach { it.pause().stop() }

    /**
     * Fails unless exactly one kanji grid is in the layout.
     */
    private val Activity.grid get() = views().filterIsInstance<ScrollableKanjiGridView>().single()
    /** Stroke-count headers and kanji, as shown. */
    private val Activity.cells get() = views(grid).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }
    /**
     * Waits until the grid holds exactly `expected`, in that order.
     */
    private fun Activity.awaitKanjis(expected: String) = await({ "$expected, have $cells" }) { grid.kanjis.takeIf { it == expected } }
    /**
     * Finds the one `EditText` with this hint.
     */
    private fun Activity.edit(hint: String) = views().filterIsInstance<EditText>().single { it.hint == hint }
    private fun Activity.reading(text: String) = edit("Reading in romaji/kana, or term in English").setText(text)
    /** Clicks the button of a [SelectableImageButton] (pad, parts, SKIP, reading) or [RoundedImageButton] (as list, clear). */
    private inline fun <reified T : View> Activity.click(index: Int) = views(views().filterIsInstance<T>()[index]).filterIsInstance<ImageButton>().single().performClick()

    @Test
    fun drawnStrokesGiveCandidatesByStrokeCount() {
        // Runs once without Ultimate and once with it, starting a new activity each time.
        for (ultimate in listOf(false, true)) {
            paid(ultimate)
            val activity = start(KanjiSearchEnum.KanjiPad)
            val pad = activity.views().filterIsInstance<StrokePainterView>().single()
            val predict = activity.views().filterIsInstance<CheckBox>().single { it.text == "+-2 strokes" }
            // The "+-2 strokes" checkbox is shown only with Ultimate.
            assertEquals(ultimate, predict.isShown)
            if (ultimate) predict.performClick()
            // The pad is both the view and its own touch listener.
            draw(pad, pad, *KI)
            if (!ultimate) {
                activity.awaitKanjis("木") // only the drawn stroke count
                // Without prediction, the grid has only the header for 4 strokes and the one
                // kanji.
                assertEquals(listOf("4", "木"), activity.cells)
            } else {
                // ±2 strokes: the nearest count first, one fewer before one more
                await({ "${activity.cells}" }) { activity.cells.filter { it[0].isDigit() }.takeIf { it == listOf("4", "3", "5", "2", "6") } }
                // With prediction on, the drawn kanji still comes first in the grid.
                assertEquals('木', activity.grid.kanjis[0])
            }
        }
    }

    @Test
    fun partsNarrowTheKanjiAndShowTheirMeaning() {
        val activity = start(KanjiSearchEnum.Reading)
        // Index 1 of the `SelectableImageButton`s is the parts pane.
        activity.click<SelectableImageButton>(1)
        await({ "parts" }) { activity.views().filterIsInstance<TextView>().firstOrNull { it.text == "人" } }.performClick()
        // Choosing the part 人 leaves the four kanji containing it, and the header shows the chosen
        // part.
        activity.awaitKanjis("人大休体")
        assertTrue(activity.text("Kanji Parts: 人").isShown)
        assertTrue(activity.views().filterIsInstance<TextView>().any { it.isShown && it.text.endsWith(": person") })
        // 一 narrows the set further, 二 is in none of them
        await({ "二 disabled" }) { activity.text("二").takeIf { !it.isEnabled } }
        // Adding 一 to 人 narrows the set to the two kanji that contain both parts.
        activity.text("一").performClick()
        activity.awaitKanjis("大体")
    }

    @Test
    fun skipWizardAndExpertSkip() {
        val activity = start(KanjiSearchEnum.Skip)
        (activity.text("1 八").parent as View).performClick()
        // The two fields the wizard shows after its first choice, in layout order.
        val (left, right) = activity.views().filterIsInstance<EditText>().filter { it.isShown }
        left.setText("2")
        right.setText("4")
        activity.views().filterIsInstance<Button>().single { it.text == "Search" }.performClick()
        activity.awaitKanjis("休")
        activity.click<RoundedImageButton>(1) // clear: the wizard starts over
        // The expert SKIP field is the `EditText` whose hint is "4-1-4".
        val expert = activity.edit("4-1-4")
        expert.setText("4#4 3")
        val search = views(expert.parent as View).filterIsInstance<ImageButton>().single()
        search.performClick() // the first time tells how a code may be written
        search.performClick()
        activity.awaitKanjis("木")
    }

    @Test
    fun readingOrEnglishFindKanji() {
        val activity = start(KanjiSearchEnum.Reading)
        // Typing into the reading field is enough to search, and English and romaji input are both
        // accepted.
        activity.reading("tree")
        activity.awaitKanjis("木")
        activity.reading("hayashi")
        activity.awaitKanjis("林")
    }

    @Test
    fun ocrSendsItsIntentOrOffersTheStore() {
        val activity = start(KanjiSearchEnum.Reading)
        // The OCR button is the fifth `ImageButton` inside the parent of the first
        // `SelectableImageButton`.
        val ocr = views(activity.views().filterIsInstance<SelectableImageButton>()[0].parent as View).filterIsInstance<ImageButton>()[4]
        ocr.performClick()
        // With no OCR app installed, a dialog offers the store. Its positive button starts the
        // store page for the app.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("market://details?id=sk.quabevan.aedictocr", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.data.toString())

        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "sk.quabevan.aedictocr" })
        // Once the package is present, the same button sends the OCR intent for a result. The
        // kanji returned in the "kanji" extra ends up on the scratchpad.
        ocr.performClick()
        val sent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("sk.quabevan.aedictocr.action.ACTION_OCR_KANJI", sent.intent.action)
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, Intent().putExtra("kanji", "林"))
        assertEquals("林", activity.views().filterIsInstance<ScratchpadView>().single().text)
    }

    @Test
    fun scratchpadCollectsKanjiAndSearchesWords() {
        val activity = start(KanjiSearchEnum.Reading)
        val pad = activity.views().filterIsInstance<ScratchpadView>().single()
        // The scratchpad stays hidden while it is empty.
        assertFalse(pad.isShown)
        for (reading in listOf("hon", "nichi")) {
            activity.reading(reading)
            val kanji = if (reading == "hon") "本" else "日"
            activity.awaitKanjis(kanji)
            // Clicking a kanji in the grid appends it to the scratchpad, and a second click on the
            // same kanji does not add it again.
            activity.text(kanji).performClick()
            activity.text(kanji).performClick() // once only
        }
        assertEquals("本日", pad.text)
        assertTrue(pad.isShown)
        // The scratchpad's button opens `ResultActivity` with a `ScratchpadQuery` for the
        // collected kanji.
        views(pad).filterIsInstance<ImageButton>().single().performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, intent.component!!.className)
        // Runs the query carried in the intent directly and keeps each result's first kanji
        // spelling.
        val words = (intent.getSerializableExtra("query") as ScratchpadQuery).search(AtomicBoolean()).map { it.ref.kanjis.first() }
        assertEquals(setOf("日本", "本日", "日本刀"), words.toSet())
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp-land")
    fun calledForResultItReturnsThePickedKanji() {
        // The action intent makes this a call for a result, so a picked kanji is returned instead
        // of its detail being opened.
        val activity = start(KanjiSearchEnum.Reading, Intent("sk.quabevan.aedict3.action.ACTION_SEARCH_UNITED"))
        activity.views().filterIsInstance<ScratchpadView>().single().text = "林"
        val results = activity.views().filterIsInstance<MyResultView>().single()
        // On this wide landscape layout the results show in a pane beside the scratchpad. The wait
        // is for the first row that is a kanji entry.
        val index = await({ "results" }) { results.data?.items?.indexOfFirst { it.kanjidicEntry != null }?.takeIf { it >= 0 } }
        results.listView.performItemClick(null, index, 0)
        assertTrue(activity.isFinishing)
        // Clicking the row finishes the screen with the kanji in the "kanji" extra.
        assertEquals("林", shadowOf(activity).resultIntent.getStringExtra("kanji"))
    }

    @Test
    fun calledForResultOnePaneReturnsTheKanjiPickedFromTheResults() {
        val activity = start(KanjiSearchEnum.Reading, Intent("sk.quabevan.aedict3.action.ACTION_SEARCH_UNITED"))
        val pad = activity.views().filterIsInstance<ScratchpadView>().single()
        pad.text = "林"
        // On the default single-pane layout, the scratchpad's button starts `ResultActivity` for a
        // result instead of showing results in place.
        views(pad).filterIsInstance<ImageButton>().single().performClick()
        // Plays the started screen, picks 林 there, and hands its result back. The kanji screen
        // must then finish with 林 as well.
        answer(activity, shadowOf(activity).nextStartedActivityForResult, "林")
        assertTrue(activity.isFinishing)
        assertEquals("林", shadowOf(activity).resultIntent.getStringExtra("kanji"))
    }

    @Test
    fun shownKanjiOpenAsAList() {
        val activity = start(KanjiSearchEnum.Reading)
        activity.reading("tree")
        activity.awaitKanjis("木")
        // `RoundedImageButton` index 0 opens the kanji shown in the grid as a list in
        // `ResultActivity`.
        activity.click<RoundedImageButton>(0)
        assertEquals(ResultActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
