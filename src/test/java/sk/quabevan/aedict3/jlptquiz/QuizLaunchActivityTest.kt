package sk.quabevan.aedict3.jlptquiz

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import com.anjlab.android.iab.v3.BillingProcessor
import java.util.concurrent.atomic.AtomicBoolean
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict.EntryVariable
import sk.quabevan.aedict3.util.android.InAppPurchases

/** Prepares a quiz test: the default dictionaries, fresh settings and an unpaid app. */
internal fun quizSetUp() {
    Dictionaries.use()
    AedictApp.config = null
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
    BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, false)
}

internal fun views(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

@Suppress("UNCHECKED_CAST")
internal fun <T> Any.field(name: String): T = generateSequence<Class<*>>(javaClass) { it.superclass }
    .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == name } }.apply { isAccessible = true }.get(this) as T

internal fun kanjiRef(kanji: String): EntryRef = KanjidicQuery.resolve(listOf(Kanji(kanji)), null, null).search(AtomicBoolean())[0].ref

internal fun latestDialogText() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

@Suppress("UNCHECKED_CAST")
internal fun quizOf(intent: Intent) = intent.getSerializableExtra("entryRefList") as List<EntryRef>

/** Drawer -> JLPT Quiz: the categories, the quiz type, the launch and its purchase check, the notepad and the export. */
@RunWith(RobolectricTestRunner::class)
class QuizLaunchActivityTest {
    @Before
    fun setUp() = quizSetUp()

    private fun start() = Robolectric.buildActivity(QuizLaunchActivity::class.java).setup()
    private val Activity.ui get() = field<QuizLaunchUI>("ui")
    private fun Activity.box(caption: String) = views(window.decorView).filterIsInstance<CheckBox>().single { it.text == caption }
    private fun Activity.categories() = views(ui.checkboxes).filterIsInstance<CheckBox>()

    @Test
    fun categoriesAreCheckedAllOrNoneFilteredByColourAndSaved() {
        AedictApp.getUserData().notepad.createCategoryAfter("Verbs", null)
        val c = start()
        val a = c.get()
        val captions = a.categories().map { it.text.toString() }
        assertTrue(captions.containsAll(listOf("JLPT N5", "JLPT N1", "500 most frequent in newspapers", "Grade 1", "Junior high school", "Lesson 1", "Lesson 56", "Verbs")))
        a.ui.checkAllNone.performClick()
        assertTrue(a.categories().all { it.isChecked })
        a.ui.checkAllNone.performClick()
        assertTrue(a.categories().none { it.isChecked })
        a.box("JLPT N4").performClick()
        assertEquals("Checked: 1 category", a.ui.checkedCount.text.toString())
        a.ui.filterTagColor.performClick()
        a.ui.colors.checkedColor = EntryVariable.Context.COLOR_TAG_RED
        c.pause().stop().destroy()

        val b = start().get()
        assertTrue(b.box("JLPT N4").isChecked)
        assertFalse(b.box("JLPT N5").isChecked)
        assertTrue(b.ui.filterTagColor.isChecked)
        assertEquals(EntryVariable.Context.COLOR_TAG_RED, b.ui.colors.checkedColor)
    }

    @Test
    fun theQuizTypeIsChosenFromTheMenu() {
        val a = start().get()
        shadowOf(a).clickMenuItem(R.id.action_quiz_type)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // the contour types need the drawing practice screen, which comes with Ultimate
        assertEquals(QuizType.values().size - 2, dialog.listView.adapter.count)
        shadowOf(dialog).clickOnItem(QuizType.GuessReading.ordinal)
        assertEquals(QuizType.GuessReading, AedictApp.getConfig().quizType)
        assertEquals(QuizType.GuessReading.caption, a.supportActionBar!!.title)
    }

    @Test
    fun onlyN5AndN4AreFreeAndTheColourFilterNarrowsTheQuiz() {
        val a = start().get()
        a.box("JLPT N3").performClick()
        a.ui.launch.performClick()
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(latestDialogText().contains("requires the 'Aedict Ultimate' subscription"))

        a.box("JLPT N5").performClick()
        BillingProcessor.setPaidForTest(InAppPurchases.AEDICT_ULTIMATE, true)
        a.ui.launch.performClick()
        // the sample kanji dictionary holds eight N5 kanji and no N3 ones
        assertEquals("一人休口大日木本", quizOf(shadowOf(a).nextStartedActivity).map { it.kanjidicEntry!!.kanji.kanji() }.sorted().joinToString(""))

        AedictApp.getUserData().tags.save(listOf(kanjiRef("日")), EntryVariable.Context.COLOR_TAG_RED, null)
        a.ui.filterTagColor.performClick()
        a.ui.colors.checkedColor = EntryVariable.Context.COLOR_TAG_RED
        a.ui.launch.performClick()
        assertEquals(listOf("日"), quizOf(shadowOf(a).nextStartedActivity).map { it.kanjidicEntry!!.kanji.kanji() })
    }

    @Test
    fun theQuizSetIsAddedToTheNotepadOrExported() {
        val a = start().get()
        a.box("JLPT N4").performClick()
        shadowOf(a).clickMenuItem(R.id.action_add_to_notepad)
        val notepad = AedictApp.getUserData().notepad
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        assertEquals(listOf("体", "林"), notepad.categories[0].getContent().map { it.first.kanjidicEntry!!.kanji.kanji() }.sorted())

        val send = Intent(Intent.ACTION_SEND).setType("text/csv")
        shadowOf(a.packageManager).addResolveInfoForIntent(send, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "anki"; name = "Import" } })
        shadowOf(a).clickMenuItem(R.id.action_export_anki_csv)
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        var sent: Intent? = null
        val end = System.currentTimeMillis() + 10000
        while (sent == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            sent = shadowOf(a).nextStartedActivity
            Thread.sleep(10)
        }
        val csv = sent!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(csv, csv.contains("体") && csv.contains("林"))
    }
}
