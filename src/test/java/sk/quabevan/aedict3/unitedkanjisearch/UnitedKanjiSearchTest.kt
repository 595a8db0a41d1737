package sk.quabevan.aedict3.unitedkanjisearch

import android.app.Activity
import android.content.Intent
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.search.ScratchpadQuery
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.search.ResultActivity
import sk.quabevan.aedict3.util.KConfig.KanjiSearchEnum
import sk.quabevan.aedict3.util.android.InAppPurchases
import sk.quabevan.aedictkanjidrawpractice.util.android.StrokePainterView

/** Every view under [v], [v] first. */
fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

fun Activity.views() = views(window.decorView)

fun Activity.text(text: String) = views().filterIsInstance<TextView>().first { it.text.toString() == text }

/** Runs the main looper until [get] gives non-null. */
fun <T> await(what: String, get: () -> T?): T = await({ what }, get)

fun <T> await(what: () -> String, get: () -> T?): T {
    val end = System.currentTimeMillis() + 30000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        get()?.let { return it }
        check(System.currentTimeMillis() < end) { "Timed out waiting for ${what()}" }
        Thread.sleep(10)
    }
}

/** Draws each stroke (x1, y1, x2, y2) on [pad] as a finger does: down, move to the middle and the end, up. */
fun draw(pad: View, listener: View.OnTouchListener, vararg strokes: IntArray) {
    for (s in strokes) {
        for ((action, x, y) in listOf(Triple(MotionEvent.ACTION_DOWN, s[0], s[1]), Triple(MotionEvent.ACTION_MOVE, (s[0] + s[2]) / 2, (s[1] + s[3]) / 2),
                Triple(MotionEvent.ACTION_MOVE, s[2], s[3]), Triple(MotionEvent.ACTION_UP, s[2], s[3]))) {
            listener.onTouch(pad, MotionEvent.obtain(0, 0, action, x.toFloat(), y.toFloat(), 0))
        }
    }
}

/** The strokes of 木, in its order: across, down, left-down, right-down. */
val KI = arrayOf(intArrayOf(10, 30, 90, 30), intArrayOf(50, 10, 50, 95), intArrayOf(50, 30, 15, 70), intArrayOf(50, 30, 90, 70))

/** Kanji Search as opened from the drawer: each search pane fills the kanji grid, and the grid feeds the scratchpad. */
@RunWith(RobolectricTestRunner::class)
class UnitedKanjiSearchTest {
    @Before
    fun setUp() {
        Dictionaries.use()
        AedictApp.config = null
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    @After
    fun unpaid() = BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, false)

    private fun start(mode: KanjiSearchEnum, intent: Intent? = null): UnitedKanjiSearchActivity {
        AedictApp.getConfig().kanjiSearch = mode
        return Robolectric.buildActivity(UnitedKanjiSearchActivity::class.java, intent).setup().get()
    }

    private val Activity.grid get() = views().filterIsInstance<ScrollableKanjiGridView>().single()

    /** The grid's cells as shown: stroke-count headers and kanji. */
    private val Activity.cells get() = views(grid).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    private fun Activity.awaitKanjis(expected: String) = await({ "kanji $expected, have $cells" }) { grid.kanjis.takeIf { it == expected } }

    /** Clicks the inner button of a [SelectableImageButton] (pad, parts, SKIP, reading) or [RoundedImageButton] (view as list, clear). */
    private inline fun <reified T : View> Activity.click(index: Int) = views(views().filterIsInstance<T>()[index]).filterIsInstance<ImageButton>().single().performClick()

    @Test
    fun drawnStrokesGiveCandidatesByStrokeCount() {
        val activity = start(KanjiSearchEnum.KanjiPad)
        val pad = activity.views().filterIsInstance<StrokePainterView>().single()
        val predict = activity.views().filterIsInstance<CheckBox>().single { it.text == "+-2 strokes" }
        assertEquals(View.GONE, predict.visibility)
        draw(pad, pad, *KI)
        // the built-in recognizer keeps the candidates with the drawn stroke count
        activity.awaitKanjis("木")
        assertEquals(listOf("4", "木"), activity.cells)

        BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, true)
        val paid = start(KanjiSearchEnum.KanjiPad)
        val paidPad = paid.views().filterIsInstance<StrokePainterView>().single()
        val paidPredict = paid.views().filterIsInstance<CheckBox>().single { it.text == "+-2 strokes" }
        assertEquals(View.VISIBLE, paidPredict.visibility)
        paidPredict.performClick()
        draw(paidPad, paidPad, *KI)
        await("±2 strokes") { paid.cells.filter { it[0].isDigit() }.takeIf { it.size == 5 } }
        // nearest stroke count first, one fewer before one more
        assertEquals(listOf("4", "3", "5", "2", "6"), paid.cells.filter { it[0].isDigit() })
        assertEquals('木', paid.grid.kanjis[0])
    }

    @Test
    fun partsNarrowTheKanjiAndShowTheirMeaning() {
        val activity = start(KanjiSearchEnum.Reading)
        activity.click<SelectableImageButton>(1)
        await("parts") { activity.views().filterIsInstance<TextView>().firstOrNull { it.text == "人" } }.performClick()
        activity.awaitKanjis("人大休体")
        assertTrue(activity.text("Kanji Parts: 人").isShown)
        assertTrue(activity.views().filterIsInstance<TextView>().any { it.isShown && it.text.endsWith(": person") })
        // 一 still narrows the set, 二 is in none of the kanji with 人
        await("parts enabled anew") { activity.text("二").takeIf { !it.isEnabled } }
        assertTrue(activity.text("一").isEnabled)
        activity.text("一").performClick()
        activity.awaitKanjis("大体")
    }

    @Test
    fun skipWizardAndExpertSkip() {
        val activity = start(KanjiSearchEnum.Skip)
        (activity.text("1 八").parent as View).performClick()
        val (left, right) = activity.views().filterIsInstance<EditText>().filter { it.isShown }
        left.setText("2")
        right.setText("4")
        activity.views().filterIsInstance<Button>().single { it.text == "Search" }.performClick()
        activity.awaitKanjis("休")

        activity.click<RoundedImageButton>(1) // clear: the wizard starts over
        val expert = activity.views().filterIsInstance<EditText>().single { it.hint == "4-1-4" }
        expert.setText("4#4 3")
        val search = views(expert.parent as View).filterIsInstance<ImageButton>().single()
        search.performClick() // the first time shows how the code may be written
        search.performClick()
        activity.awaitKanjis("木")
    }

    @Test
    fun readingOrEnglishFindKanji() {
        val activity = start(KanjiSearchEnum.Reading)
        val reading = activity.views().filterIsInstance<EditText>().single { it.hint == "Reading in romaji/kana, or term in English" }
        reading.setText("tree")
        activity.awaitKanjis("木")
        reading.setText("hayashi")
        activity.awaitKanjis("林")
    }

    @Test
    fun ocrSendsItsIntentOrOffersTheStore() {
        val activity = start(KanjiSearchEnum.Reading)
        val ocr = views(activity.views().filterIsInstance<SelectableImageButton>()[0].parent as View).filterIsInstance<ImageButton>()[4]
        ocr.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("${shadowOf(d).message} ${d.isShowing} ${d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).hasOnClickListeners()}", "market://details?id=sk.quabevan.aedictocr", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity?.data.toString())

        shadowOf(activity.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "sk.quabevan.aedictocr" })
        ocr.performClick()
        val sent = shadowOf(activity).nextStartedActivityForResult
        assertEquals("sk.quabevan.aedictocr.action.ACTION_OCR_KANJI", sent.intent.action)
        shadowOf(activity).receiveResult(sent.intent, Activity.RESULT_OK, Intent().putExtra("kanji", "林"))
        assertEquals("林", activity.views().filterIsInstance<ScratchpadView>().single().text)
    }

    @Test
    fun scratchpadCollectsKanjiAndSearchesWords() {
        val activity = start(KanjiSearchEnum.Reading)
        activity.views().filterIsInstance<EditText>().single { it.hint == "Reading in romaji/kana, or term in English" }.setText("hon")
        activity.awaitKanjis("本")
        val pad = activity.views().filterIsInstance<ScratchpadView>().single()
        assertFalse(pad.isShown)
        activity.text("本").performClick()
        activity.text("本").performClick() // once only
        activity.views().filterIsInstance<EditText>().single { it.hint == "Reading in romaji/kana, or term in English" }.setText("nichi")
        activity.awaitKanjis("日")
        activity.text("日").performClick()
        assertEquals("本日", pad.text)
        assertTrue(pad.isShown)
        views(pad).filterIsInstance<ImageButton>().single().performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, intent.component!!.className)
        val words = (intent.getSerializableExtra("query") as ScratchpadQuery).search(AtomicBoolean()).map { it.ref.kanjis.first() }
        assertEquals(setOf("日本", "本日", "日本刀"), words.toSet())
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp-land")
    fun calledForResultItReturnsThePickedKanji() {
        val activity = start(KanjiSearchEnum.Reading, Intent("sk.quabevan.aedict3.action.ACTION_SEARCH_UNITED"))
        activity.views().filterIsInstance<ScratchpadView>().single().text = "林"
        val results = activity.views().filterIsInstance<MyResultView>().single()
        val index = await("results") { results.data?.items?.indexOfFirst { it.kanjidicEntry != null }?.takeIf { it >= 0 } }
        results.listView.performItemClick(null, index, 0)
        assertTrue(activity.isFinishing)
        assertEquals("林", shadowOf(activity).resultIntent.getStringExtra("kanji"))
    }

    @Test
    fun shownKanjiOpenAsAList() {
        val activity = start(KanjiSearchEnum.Reading)
        activity.views().filterIsInstance<EditText>().single { it.hint == "Reading in romaji/kana, or term in English" }.setText("tree")
        activity.awaitKanjis("木")
        activity.click<RoundedImageButton>(0)
        assertEquals(ResultActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
