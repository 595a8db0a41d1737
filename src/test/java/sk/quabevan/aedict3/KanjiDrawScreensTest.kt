/*
 * Tests the kanji pad, parts search, stroke order, practice and kana screens. Shared helpers from
 * KanjiScreens and the unitedkanjisearch package draw strokes, await views and answer result
 * requests. Most tests start from a fresh MainActivity and call the launch method under test. open
 * then builds the target screen from the intent that was started, after checking its class.
 * Screens that need the subscription are first tried without it and must show the nag and start
 * nothing; paid(true) then unlocks them for the rest of the test.
 */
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
import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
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
import sk.quabevan.aedict3.unitedkanjisearch.KanjiScreens
import sk.quabevan.aedict3.unitedkanjisearch.answer
import sk.quabevan.aedict3.unitedkanjisearch.await
import sk.quabevan.aedict3.unitedkanjisearch.draw
import sk.quabevan.aedict3.unitedkanjisearch.paid
import sk.quabevan.aedict3.unitedkanjisearch.text
import sk.quabevan.aedict3.unitedkanjisearch.views
import sk.quabevan.aedict3.util.KanjiPadEnum
import sk.quabevan.aedict3.util.android.ImageCheckBox
import sk.quabevan.aedict3.util.android.SodImageView
import sk.quabevan.aedict3.util.android.Views
import sk.quabevan.aedictkanjidrawpractice.KanjiDrawPracticeActivity
import sk.quabevan.aedictkanjidrawpractice.TutorialActivity
import sk.quabevan.aedictkanjidrawpractice.util.android.KanjiDrawView
import sk.quabevan.aedictkanjidrawpractice.util.android.VectorSODView

/** The kanji pad, parts and stroke-order screens, the diagrams, the practice screen and the kana table. */
@RunWith(RobolectricTestRunner::class)
class KanjiDrawScreensTest : KanjiScreens() {
    private fun main() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The started intent is checked to target screen and then passed to the new activity, so
     * extras set by the launch method reach it. A launch must come first, or nextStartedActivity
     * is null.
     */
    private fun <T : Activity> open(host: Activity, screen: Class<T>): T =
        Robolectric.buildActivity(screen, shadowOf(host).nextStartedActivity.also { assertEquals(screen.name, it.component!!.className) }).setup().get()

    /**
     * The subscription nag must be the latest dialog, and no screen may have been started.
     */
    private fun assertNag(host: Activity) {
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("requires the 'Aedict Ultimate' subscription"))
        assertNull(shadowOf(host).nextStartedActivity)
    }

    /**
     * Throws if the activity started nothing, so a missing navigation fails here.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity.component!!.className

    @Test
    fun kanjiPadPicksAKanjiForTheCaller() {
        val main = main()
        KanjiPadEnum.Internal.launch(main)
        assertEquals(KanjiDrawActivity::class.java.name, started(main))
        // The calling activity is set on the shadow before setup, so the pad already sees a caller
        // while it is created and hands its pick back as a result.
        val controller = Robolectric.buildActivity(KanjiDrawActivity::class.java, Intent("sk.quabevan.aedict3.action.ACTION_SEARCH_KANJI_PAD"))
        shadowOf(controller.get()).setCallingActivity(main.componentName)
        val pad = controller.setup().get()
        val painter = pad.requireViewById<StrokePainterView>(R.id.strokesDraw)
        draw(painter, painter, *KI)
        assertEquals("Strokes: 4", pad.requireViewById<TextView>(R.id.strokes).text)
        // Tapping the first candidate, which must be 木, moves it to the scratchpad and clears the
        // drawn strokes.
        views(pad.supportFragmentManager.findFragmentById(R.id.kanjiList)!!.view!!).filterIsInstance<TextView>()[0].apply { assertEquals("木", text) }.performClick()
        assertEquals("木", pad.requireViewById<TextView>(R.id.quickScratchpadContents).text.toString())
        assertEquals(0, painter.strokeCount)
        pad.requireViewById<View>(R.id.quickScratchPadSearch).performClick()
        // The search is started for a result; once it answers 木, the pad finishes and hands 木 back
        // in the "kanji" extra.
        val search = shadowOf(pad).nextStartedActivityForResult
        assertEquals(ResultActivity::class.java.name, search.intent.component!!.className)
        answer(pad, search, "木")
        assertTrue(pad.isFinishing)
        assertEquals("木", shadowOf(pad).resultIntent.getStringExtra("kanji"))
    }

    @Test
    fun partsScreenNarrowsAndSearches() {
        val parts = Robolectric.buildActivity(KanjiSearchRadicalActivity::class.java).setup().get()
        // The radicals appear only after loading, so the test waits for the 人 button before
        // tapping it.
        await({ "radicals" }) { parts.views().filterIsInstance<TextView>().firstOrNull { it.text == "人" } }.performClick()
        // The result text separates kanji with spaces, which are filtered out before comparing as
        // a set.
        assertEquals(setOf('人', '大', '休', '体'), parts.requireViewById<TextView>(R.id.result).text.filter { it != ' ' }.toSet())
        assertTrue(parts.requireViewById<TextView>(R.id.lastPartClicked).text.endsWith(": person"))
        // After 人 is picked, 二 must be disabled while 木 stays enabled.
        assertFalse(parts.text("二").isEnabled)
        assertTrue(parts.text("木").isEnabled)
        parts.requireViewById<View>(R.id.btnRadicalsSearch).performClick()
        assertEquals(KanjidicEntryRefListActivity::class.java.name, started(parts))
    }

    @Test
    fun partsScreenPicksAKanjiForTheCaller() {
        val controller = Robolectric.buildActivity(KanjiSearchRadicalActivity::class.java, Intent("sk.quabevan.aedict3.action.ACTION_SEARCH_KANJI_PARTS"))
        shadowOf(controller.get()).setCallingActivity(main().componentName)
        val parts = controller.setup().get()
        await({ "radicals" }) { parts.views().filterIsInstance<TextView>().firstOrNull { it.text == "人" } }.performClick()
        parts.requireViewById<View>(R.id.btnRadicalsSearch).performClick()
        // The result search answers 休, which the screen returns to its caller before finishing.
        answer(parts, shadowOf(parts).nextStartedActivityForResult, "休")
        assertTrue(parts.isFinishing)
        assertEquals("休", shadowOf(parts).resultIntent.getStringExtra("kanji"))
    }

    @Test
    fun strokeOrderScreenShowsTheBitmapAndTracesTheKanji() {
        Dictionaries.server.publish(DictionaryID.SOD) // the bitmaps are a download of their own
        // The downloader is awaited so the stroke bitmap for 木 exists before the screen opens.
        DownloaderService().apply { downloadAll(setOf(DictionaryID.SOD), false) }.await()
        val main = main()
        StrokeOrderActivity.launch(main, Kanji("木"))
        val sod = open(main, StrokeOrderActivity::class.java)
        val image = sod.requireViewById<SodImageView>(R.id.sodImageView)
        assertTrue(image.isShown)
        // The bitmap width is checked exactly, so any change in the downloaded image's size fails
        // here.
        assertEquals(4 * 109, image.bitmap!!.width)
        val painter = sod.requireViewById<StrokePainterView>(R.id.strokePaint)
        draw(painter, painter, *KI)
        assertEquals("Strokes: 4", sod.requireViewById<TextView>(R.id.textStrokes).text)
        shadowOf(sod).clickMenuItem(R.id.action_search)
        assertEquals(KanjidicEntryRefListActivity::class.java.name, started(sod))
    }

    @Test
    fun vectorDiagramsOnKanjiRowsAndInTheTutorial() {
        val main = main()
        EdictEntryDetailActivity.launch(main, KanjidicQuery.resolve(listOf(Kanji("木")), null, null).search(AtomicBoolean())[0].ref)
        val detail = open(main, EdictEntryDetailActivity::class.java)
        // Waits for a diagram that is shown and laid out with a height, since without the
        // subscription a tap on it must only nag.
        await({ "the diagram" }) { detail.views().filterIsInstance<VectorSODView>().firstOrNull { it.isShown && it.height > 0 } }.performClick()
        assertNag(detail)

        paid(true)
        val tutorial = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        // Idling the main looper lets the tutorial lay out its diagrams before their heights are
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        val diagrams = tutorial.views().filterIsInstance<VectorSODView>()
        assertEquals(listOf(11), diagrams.indices.filter { diagrams[it].height > 0 }) // the samples hold only 人
        diagrams[11].performClick()
        // The char extra defaults to a space, so a missing extra fails the comparison.
        assertEquals('人', shadowOf(tutorial).nextStartedActivity.getCharExtra("kanji", ' '))
    }

    @Test
    fun practiceAnimatesTheStrokesAndChecksTheDrawnOnes() {
        val main = main()
        Views.showKanjiDrawPractice(main, '木')
        assertNag(main)
        paid(true)
        Views.showKanjiDrawPractice(main, '木')
        val practice = open(main, KanjiDrawPracticeActivity::class.java)
        val kanji = practice.views().filterIsInstance<KanjiDrawView>().single()
        val sod = practice.views().filterIsInstance<VectorSODView>().single()
        // the diagram of each stroke is highlighted while it is animated
        val screen = kanji.animationListener!!
        val highlighted = mutableListOf<Int?>()
        kanji.animationListener = object : KanjiDrawView.AnimationListener by screen {
            override fun onStrokeAnimated(stroke: Int) = screen.onStrokeAnimated(stroke).also { highlighted += sod.selectedDiagramWindowIndex }
        }
        // The play and practise buttons are siblings of the first check box and are picked by
        // their order in that row.
        val buttons = views(practice.views().filterIsInstance<CheckBox>()[0].parent as View)
        buttons.filterIsInstance<ImageView>()[0].performClick() // play
        // Advancing the looper clock by 15 seconds runs the whole animation without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        // A stroke may report more than once; distinct turns, say, 0, 0, 1, 2, 2, 3 into 0, 1, 2,
        // 3, one highlight per stroke in order.
        assertEquals(listOf(0, 1, 2, 3), highlighted.distinct())
        assertNull(sod.selectedDiagramWindowIndex)
        assertFalse(kanji.isStrokeAnimationPlaying)

        val practise = buttons.filterIsInstance<ImageCheckBox>()[2]
        // Drawing the toggle refreshes its drawable state, so current returns the icon for its
        // present checked state; assertNotSame compares these by identity.
        fun icon() = practise.apply { draw(Canvas(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))) }.drawable!!.current
        val unchecked = icon()
        practise.performClick()
        // a checked toggle shows its checked icon
        assertNotSame(unchecked, icon())
        kanji.draw(Canvas(Bitmap.createBitmap(kanji.width, kanji.height, Bitmap.Config.ARGB_8888)))
        val size = minOf(kanji.width, kanji.height)
        // Maps points given on a 109-unit grid onto the largest centred square of the view, with
        // even indices as x and odd indices as y. For a 480×800 view the square is 480, so (54,
        // 98) lands at x = 0 + 54·480/109 = 237 and y = 160 + 98·480/109 = 591.
        fun stroke(vararg p: Int) = draw(kanji, kanji, IntArray(4) { (if (it % 2 == 0) kanji.width - size else kanji.height - size) / 2 + p[it] * size / 109 })
        // A horizontal stroke drawn left to right is accepted as the first stroke.
        stroke(14, 36, 94, 36)
        assertFalse(kanji.isLastStrokeBad)
        stroke(54, 98, 54, 12) // the second stroke, drawn upwards
        assertTrue(kanji.isLastStrokeBad)
    }

    @Test
    fun kanaTableOpensFromTheDrawer() {
        val main = main()
        (views(NavigationDrawerFragment.get(main).view!!).filterIsInstance<TextView>().single { it.text == "Show kana table" }.parent as View).performClick()
        val table = open(main, KanaTableActivity::class.java)
        assertTrue(table.text("か").isShown)
        // A menu item titled Katakana switches the table, after which カ is shown; tapping it needs
        // the subscription.
        table.onOptionsItemSelected(RoboMenuItem().setTitle("Katakana"))
        table.text("カ").apply { assertTrue(isShown) }.performClick()
        assertNag(table)
    }
}
