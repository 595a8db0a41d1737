package sk.quabevan.aedict3

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import com.anjlab.android.iab.v3.BillingProcessor
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict.search.await
import sk.quabevan.aedict3.dict.download.DownloaderService
import sk.quabevan.aedict3.kanjidraw.KanjiDrawActivity
import sk.quabevan.aedict3.kanjidraw.StrokePainterView
import sk.quabevan.aedict3.search.MainActivity
import sk.quabevan.aedict3.search.ResultActivity
import sk.quabevan.aedict3.unitedkanjisearch.KI
import sk.quabevan.aedict3.unitedkanjisearch.await
import sk.quabevan.aedict3.unitedkanjisearch.draw
import sk.quabevan.aedict3.unitedkanjisearch.text
import sk.quabevan.aedict3.unitedkanjisearch.views
import sk.quabevan.aedict3.util.KanjiPadEnum
import sk.quabevan.aedict3.util.android.InAppPurchases
import sk.quabevan.aedict3.util.android.SodImageView
import sk.quabevan.aedict3.util.android.Views
import sk.quabevan.aedictkanjidrawpractice.KanjiDrawPracticeActivity
import sk.quabevan.aedictkanjidrawpractice.TutorialActivity
import sk.quabevan.aedictkanjidrawpractice.util.android.KanjiDrawView
import sk.quabevan.aedictkanjidrawpractice.util.android.VectorSODView

/** The kanji pad, parts and stroke-order screens, the stroke-order diagrams, the practice screen and the kana table. */
@RunWith(RobolectricTestRunner::class)
class KanjiDrawScreensTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        Dictionaries.use()
        AedictApp.config = null
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    @After
    fun unpaid() = BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, false)

    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun <T : Activity> open(host: Activity, screen: Class<T>): T {
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(screen.name, intent.component!!.className)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun assertNag(host: Activity) {
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("requires the 'Aedict Ultimate' subscription"))
        assertNull(shadowOf(host).nextStartedActivity)
    }

    @Test
    fun kanjiPadPicksAKanjiForTheCaller() {
        val main = main()
        KanjiPadEnum.Internal.launch(main)
        assertEquals(KanjiDrawActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        val controller = Robolectric.buildActivity(KanjiDrawActivity::class.java, Intent("sk.quabevan.aedict3.action.ACTION_SEARCH_KANJI_PAD"))
        shadowOf(controller.get()).setCallingActivity(main.componentName)
        val pad = controller.setup().get()
        val painter = pad.requireViewById<StrokePainterView>(R.id.strokesDraw)
        draw(painter, painter, *KI)
        assertEquals("Strokes: 4", pad.requireViewById<TextView>(R.id.strokes).text)
        val candidates = views(pad.supportFragmentManager.findFragmentById(R.id.kanjiList)!!.view!!).filterIsInstance<TextView>()
        assertEquals("木", candidates[0].text)
        candidates[0].performClick()
        assertEquals("木", pad.requireViewById<TextView>(R.id.quickScratchpadContents).text.toString())
        assertEquals(0, painter.strokeCount)
        pad.requireViewById<View>(R.id.quickScratchPadSearch).performClick()
        val search = shadowOf(pad).nextStartedActivityForResult
        assertEquals(ResultActivity::class.java.name, search.intent.component!!.className)
        shadowOf(pad).receiveResult(search.intent, Activity.RESULT_OK, Intent().putExtra("kanji", "木"))
        assertTrue(pad.isFinishing)
        assertEquals("木", shadowOf(pad).resultIntent.getStringExtra("kanji"))
    }

    @Test
    fun partsScreenNarrowsAndSearches() {
        val parts = Robolectric.buildActivity(KanjiSearchRadicalActivity::class.java).setup().get()
        await("radicals") { parts.views().filterIsInstance<TextView>().firstOrNull { it.text == "人" } }.performClick()
        assertEquals(setOf('人', '大', '休', '体'), parts.requireViewById<TextView>(R.id.result).text.filter { it != ' ' }.toSet())
        assertTrue(parts.requireViewById<TextView>(R.id.lastPartClicked).text.endsWith(": person"))
        assertFalse(parts.text("二").isEnabled)
        assertTrue(parts.text("木").isEnabled)
        parts.requireViewById<View>(R.id.btnRadicalsSearch).performClick()
        assertEquals(KanjidicEntryRefListActivity::class.java.name, shadowOf(parts).nextStartedActivity.component!!.className)
    }

    @Test
    fun strokeOrderScreenShowsTheBitmapAndTracesTheKanji() {
        // the bitmap diagrams are a download of their own
        DownloaderService().apply { downloadAll(setOf(DictionaryID.SOD), false) }.await()
        val main = main()
        StrokeOrderActivity.launch(main, Kanji("木"))
        val sod = open(main, StrokeOrderActivity::class.java)
        val image = sod.requireViewById<SodImageView>(R.id.sodImageView)
        assertEquals(View.VISIBLE, image.visibility)
        assertEquals(4 * 109, image.bitmap!!.width)
        val painter = sod.requireViewById<StrokePainterView>(R.id.strokePaint)
        draw(painter, painter, *KI)
        assertEquals("Strokes: 4", sod.requireViewById<TextView>(R.id.textStrokes).text)
        shadowOf(sod).clickMenuItem(R.id.action_search)
        assertEquals(KanjidicEntryRefListActivity::class.java.name, shadowOf(sod).nextStartedActivity.component!!.className)
    }

    @Test
    fun vectorDiagramsOnKanjiRowsAndInTheTutorial() {
        val main = main()
        EdictEntryDetailActivity.launch(main, KanjidicQuery.resolve(listOf(Kanji("木")), null, null).search(AtomicBoolean())[0].ref)
        val detail = open(main, EdictEntryDetailActivity::class.java)
        val row = await("the diagram") { detail.views().filterIsInstance<VectorSODView>().firstOrNull { it.isShown && it.height > 0 } }
        row.performClick()
        assertNag(detail)

        BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, true)
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val diagrams = tutorial.views().filterIsInstance<VectorSODView>()
        // of the tutorial's kanji, the sample diagrams hold only 人
        assertEquals(listOf(11), diagrams.indices.filter { diagrams[it].height > 0 })
        diagrams[11].performClick()
        assertEquals('人', shadowOf(tutorial).nextStartedActivity.getCharExtra("kanji", ' '))
    }

    @Test
    fun practiceAnimatesTheStrokesAndChecksTheDrawnOnes() {
        val main = main()
        Views.showKanjiDrawPractice(main, '木')
        assertNag(main)
        BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, true)
        Views.showKanjiDrawPractice(main, '木')
        val practice = open(main, KanjiDrawPracticeActivity::class.java)
        val kanji = practice.views().filterIsInstance<KanjiDrawView>().single()
        val sod = practice.views().filterIsInstance<VectorSODView>().single()
        // the screen highlights the diagram of each stroke as it is animated
        val screen = kanji.animationListener!!
        val highlighted = mutableListOf<Int?>()
        kanji.animationListener = object : KanjiDrawView.AnimationListener {
            override fun onStrokeAnimated(stroke: Int) = screen.onStrokeAnimated(stroke).also { highlighted += sod.selectedDiagramWindowIndex }
            override fun onAnimationEnd() = screen.onAnimationEnd()
        }
        val buttons = views(practice.views().filterIsInstance<CheckBox>()[0].parent as View)
        buttons.filterIsInstance<ImageView>().first().performClick() // play
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertEquals(listOf(0, 1, 2, 3), highlighted.distinct())
        assertNull(sod.selectedDiagramWindowIndex)
        assertFalse(kanji.isStrokeAnimationPlaying)

        buttons.filterIsInstance<CheckBox>()[2].performClick() // practise
        kanji.draw(Canvas(Bitmap.createBitmap(kanji.width, kanji.height, Bitmap.Config.ARGB_8888)))
        val size = minOf(kanji.width, kanji.height)
        val left = (kanji.width - size) / 2
        val top = (kanji.height - size) / 2
        fun stroke(vararg p: Int) = draw(kanji, kanji, IntArray(4) { (if (it % 2 == 0) left else top) + p[it] * size / 109 })
        stroke(14, 36, 94, 36)
        assertFalse(kanji.isLastStrokeBad)
        stroke(54, 98, 54, 12) // the second stroke, drawn upwards
        assertTrue(kanji.isLastStrokeBad)
        assertEquals(2, kanji.drawnStrokeCount)
    }

    @Test
    fun kanaTableOpensFromTheDrawer() {
        val main = main()
        (views(NavigationDrawerFragment.get(main).view!!).filterIsInstance<TextView>().single { it.text == "Show kana table" }.parent as View).performClick()
        val table = open(main, KanaTableActivity::class.java)
        assertTrue(table.text("か").isShown)
        table.onOptionsItemSelected(RoboMenuItem().setTitle("Katakana"))
        assertTrue(table.text("カ").isShown)
        table.text("カ").performClick()
        assertNag(table)
    }
}
