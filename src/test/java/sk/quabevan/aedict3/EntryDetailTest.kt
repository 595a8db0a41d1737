/*
 * Tests the entry detail screen for a word, a kanji and an example sentence, using the
 * dictionaries that Dictionaries.use prepares. The top-level helpers look up entries and return
 * their refs. open launches the detail screen through its own launch method from a throwaway host.
 * The private helpers read tabs, fill and fire menus, click dialog items and pop the intents an
 * activity started. Several steps depend on order: each started call consumes one intent, and each
 * clickItem acts on the newest dialog.
 */
package sk.quabevan.aedict3

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.support.v4.view.MenuItemCompat
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.widget.SearchView
import android.view.ContextMenu
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowTextToSpeech
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.search.ExamplesQuery
import sk.quabevan.aedict.search.ITermQuery
import sk.quabevan.aedict.search.JMDictQuery
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict3.dict.AntonymsView
import sk.quabevan.aedict3.dict.JMDictItemEn
import sk.quabevan.aedict3.dict.JMDictItemJP
import sk.quabevan.aedict3.listitems.KanjidicListItemView
import sk.quabevan.aedict3.search.ResultActivity
import sk.quabevan.aedict3.util.android.Badges

/**
 * Exact Japanese lookup in EDICT_JB only; the first result's ref is returned, and an empty result
 * throws on [0].
 */
fun word(w: String) = JMDictQuery.forJpTerm(w, MatcherEnum.Exact, linkedSetOf(DictionaryID.EDICT_JB)).search(AtomicBoolean())[0].ref
fun kanji(k: String) = KanjidicQuery.resolve(listOf(Kanji(k)), null, null).search(AtomicBoolean())[0].ref
/**
 * The !! fails the test if the builder returns null; otherwise the first sentence found for the
 * term is used.
 */
fun sentence() = ExamplesQuery.Builder(IRomanization.HEPBURN, Language.ENGLISH).forGenericEnJpTerm("taberu")!!.search(AtomicBoolean())[0].ref

/** Entry detail: the tabs of a word, a kanji and a sentence, and the actions on them. */
@RunWith(RobolectricTestRunner::class)
class EntryDetailTest {
    /**
     * A getter, so each use reads the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Clearing AedictApp.config before each test drops any config an earlier test changed,
        // such as the analysis-tab or column settings set below.
        Dictionaries.use()
        AedictApp.config = null
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    /**
     * Going through launch from a plain host tests the intent that launch builds. visible()
     * attaches the window so isShown and clicks behave, and idling the main looper runs work the
     * screen posted while starting.
     */
    private fun open(entry: EntryRef): EdictEntryDetailActivity {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        EdictEntryDetailActivity.launch(host, entry)
        val a = Robolectric.buildActivity(EdictEntryDetailActivity::class.java, shadowOf(host).nextStartedActivity).setup().visible().get()
        shadowOf(Looper.getMainLooper()).idle()
        return a
    }

    private fun tabs(a: EdictEntryDetailActivity) = a.supportActionBar!!.let { bar -> (0 until bar.tabCount).map { bar.getTabAt(it)!!.text.toString() } }

    /**
     * A new MenuBuilder is filled by the activity's own onCreateOptionsMenu on every call, so its
     * items reflect the current config.
     */
    private fun menu(a: Activity) = MenuBuilder(a).also { a.onCreateOptionsMenu(it) }

    /**
     * Fails unless the activity reports the item as handled.
     */
    private fun select(a: Activity, id: Int) = assertTrue(a.onOptionsItemSelected(menu(a).findItem(id)!!))

    /**
     * Acts on the newest dialog only, so two calls in a row pick an item in one dialog and then in
     * the dialog that choice opened.
     */
    private fun clickItem(i: Int) = shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).clickOnItem(i)

    /**
     * Pops the next started intent; every call consumes one, so calls must follow the order in
     * which the activity started them.
     */
    private fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity

    private inline fun <reified T : View> find(a: Activity) = views(a.window.decorView).filterIsInstance<T>()

    /**
     * getDeclaredField sees only fields declared by the object's own class, not inherited ones,
     * and throws if the name is not found.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    @Test
    fun tabsOfWordKanjiAndSentenceAndRecentlyViewed() {
        // Fetched once so both opens of the sentence use the same ref, which the recently viewed
        // check at the end compares.
        val sentence = sentence()
        assertEquals(listOf("Dict", "Kanji", "Buddies", "Examples", "Inflections"), tabs(open(word("休む"))))
        assertEquals(listOf("Kanji", "Radical", "Parts", "Junctures", "Words", "Examples"), tabs(open(kanji("休"))))
        assertEquals(listOf("Sentence", "Kanji"), tabs(open(sentence)))
        // With analysis kept out of the first tab, the sentence gets a third Analysis tab.
        AedictApp.getConfig().isShowAnalysisInFirstTab = false
        assertEquals(listOf("Sentence", "Kanji", "Analysis"), tabs(open(sentence)))
        // Four opens were made, the sentence twice; comparing as a set ignores how a repeated view
        // is stored.
        assertEquals(setOf(word("休む"), kanji("休"), sentence), AedictApp.getUserData().recentlyViewed.get().toSet())
    }

    @Test
    fun wordActions() {
        val a = open(word("高い"))
        select(a, R.id.action_copy_to_clipboard)
        clickItem(0)
        assertEquals("高い", (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString())

        // Two dialogs follow in turn, each answered with its first item, before a VIEW intent for
        // a web page is started.
        select(a, R.id.action_external)
        clickItem(0)
        clickItem(0)
        val browse = started(a)
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertTrue(browse.dataString!!.startsWith("http"))

        // long-press a sense and search it
        val senseMenu = Class.forName("com.android.internal.view.menu.ContextMenuBuilder").getConstructor(Context::class.java).newInstance(a) as ContextMenu
        find<JMDictItemEn>(a)[0].createContextMenu(senseMenu)
        // Item id 1 of the sense's context menu starts a search, which the ResultActivity check
        // below confirms.
        assertTrue((senseMenu as android.view.Menu).performIdentifierAction(1, 0))
        assertEquals(ResultActivity::class.java.name, started(a).component!!.className)

        val jp = find<JMDictItemJP>(a)[0]
        views(jp).filterIsInstance<AntonymsView>()[0].performClick()
        assertEquals(ResultActivity::class.java.name, started(a).component!!.className)
        jp.field<ImageView>("showEntryInfo").performClick()
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString().contains("Smit"))
        val badges = views(jp).filterIsInstance<Badges>()[0]
        assertEquals(View.VISIBLE, badges.visibility)
        badges.performClick()
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString().contains("(P) Common word"))

        ShadowTextToSpeech.addLanguageAvailability(Locale.JAPANESE)
        jp.field<ImageView>("tts").performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine may not have called its init listener yet. In that case the test
        // reports SUCCESS itself and idles again, so the spoken text is checked either way.
        if (tts.lastSpokenText == null) {
            tts.onInitListener.onInit(TextToSpeech.SUCCESS)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("高い", tts.lastSpokenText)

        // toolbar quick search
        val sv = MenuItemCompat.getActionView(menu(a).findItem(R.id.action_search)) as SearchView
        // Passing true submits the query, which fires the search view's submit listener and starts
        // ResultActivity.
        sv.setQuery("book", true)
        assertEquals(ResultActivity::class.java.name, started(a).component!!.className)

        select(a, R.id.action_set_max_columns)
        // The second choice sets two columns; the screen then finishes and starts itself again to
        // show the new layout.
        clickItem(1)
        assertEquals(2, AedictApp.getConfig().maxEntryActivityColumns)
        assertTrue(a.isFinishing)
        assertEquals(EdictEntryDetailActivity::class.java.name, started(a).component!!.className)
    }

    @Test
    fun pitchCodeBadges() {
        // The unconfigured builder's generic query finds the entry for the term. Its kanji text
        // must hold ホ followed by the marker character in the assertion.
        val a = open(AedictApp.getConfig().unconfiguredJMDictBuilder().forGenericEnJpTerm("hodor")!!.search(AtomicBoolean())[0].ref)
        val jp = find<JMDictItemJP>(a)[0]
        assertTrue(jp.field<TextView>("kanji").text.contains("ホ\uA71C"))
        val badges = views(jp.field<Badges>("infBadges")).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(badges.toString(), badges.containsAll(listOf("Kanji:", "Common", "Reading:")))
    }

    /** Clicks the link row [link] and returns the words of the results it opens. */
    private fun results(a: Activity, link: AntonymsView): List<List<String>> {
        link.performClick()
        // The started intent carries the query as a serializable "query" extra; running it here
        // lists each result's kanji writings.
        return (started(a).getSerializableExtra("query") as ITermQuery).search(AtomicBoolean()).map { it.ref.kanjis.toList() }
    }

    @Test
    fun antonymAndRelatedLinksListAndFindEachWordOnce() {
        val big = open(word("大きい"))
        val antonyms = views(find<JMDictItemJP>(big)[0]).filterIsInstance<AntonymsView>()[0]
        assertEquals(listOf("Antonyms: 小さい"), texts(antonyms))
        // One result holding one writing shows that the link found the antonym exactly once.
        assertEquals(listOf(listOf("小さい")), results(big, antonyms))

        val eat = open(word("食べる"))
        val related = views(find<JMDictItemEn>(eat)[0]).filterIsInstance<AntonymsView>()[0]
        // isShown also needs every parent to be visible, which open's visible() makes possible.
        assertTrue(related.isShown)
        assertEquals(listOf("Related: 飲む・のむ"), texts(related))
        assertEquals(listOf(listOf("飲む")), results(eat, related))
    }

    @Test
    fun kanjiInfoPinAndSentenceActions() {
        val k = open(kanji("休"))
        // the default quick list shows the stroke count
        val item = waitForValue { find<KanjidicListItemView>(k).firstOrNull { it.additionalInfo.text.contains("Stroke: 6") } }
        item.field<ImageView>("showKanjiInfo").performClick()
        val pin = waitForValue { views(ShadowAlertDialog.getLatestDialog().window!!.decorView).filterIsInstance<ImageButton>().firstOrNull() }
        // The first tap on the pin adds onyomi to the shown info ids, and the second removes it
        // again.
        pin.performClick()
        assertTrue(AedictApp.getConfig().shownKanjiAdditionalInfoIds.contains("onyomi"))
        pin.performClick()
        assertFalse(AedictApp.getConfig().shownKanjiAdditionalInfoIds.contains("onyomi"))

        // the sentence with its analysis in the first tab, as set by default
        val s = open(sentence())
        val furigana = AedictApp.getConfig().isShowFurigana
        // The menu item flips the furigana setting whatever its starting value.
        select(s, R.id.action_furigana)
        assertEquals(!furigana, AedictApp.getConfig().isShowFurigana)
        select(s, R.id.action_tatoeba)
        val page = started(s)
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertTrue(page.dataString!!.contains("1002"))
    }
}
