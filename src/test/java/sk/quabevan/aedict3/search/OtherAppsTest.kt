/*
 * Checks the ways other apps reach the dictionary, and the screens those entry points open.
 * `start` first proves that the app's manifest routes an intent to the expected activity, and only
 * then builds that activity. `result` waits for a headless handler to finish and reads its
 * "result" extra. `searchServiceMessages` binds `SearchService` and talks to it through
 * `Messenger`s, one request and one reply per call. `listed` waits for the first entry list of a
 * screen to fill.
 */
package sk.quabevan.aedict3.search

import android.app.Activity
import android.app.SearchManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.leafdigital.kanji.KanjiList
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.util.Writables
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.EdictEntryDetailActivity
import sk.quabevan.aedict3.KanjidicEntryRefListActivity
import sk.quabevan.aedict3.dict.AbstractEntryRefListView
import sk.quabevan.aedict3.kanji
import sk.quabevan.aedict3.listitems.EntryRefListActivity
import sk.quabevan.aedict3.views
import sk.quabevan.aedict3.waitForValue
import sk.quabevan.aedict3.word
import sk.quabevan.aedictkanjipadext.Searcher

/** Searches that other apps start: intents, the bound SearchService, and the lists they open. */
@RunWith(RobolectricTestRunner::class)
class OtherAppsTest {
    @Before
    fun setUp() {
        Dictionaries.use()
        AedictApp.config = null
        // Marks write access to external storage as granted for the app under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
    }

    /** Starts the activity that the manifest routes [intent] to, which must be [screen]. */
    private fun <T : Activity> start(screen: Class<T>, intent: Intent): T {
        val app = RuntimeEnvironment.getApplication()
        // `setPackage` restricts resolution to this app. `MATCH_DEFAULT_ONLY` matches only intent
        // filters that carry the DEFAULT category, as a real launch needs.
        val info = app.packageManager.resolveActivity(intent.setPackage(app.packageName), PackageManager.MATCH_DEFAULT_ONLY)!!.activityInfo
        assertEquals(screen.name, info.name)
        return Robolectric.buildActivity(screen, intent).setup().get()
    }

    private fun handle(intent: Intent): Activity = start(GlobalSearchHandler::class.java, intent)

    private fun result(a: Activity): String {
        // The handler answers asynchronously, so this waits until it has finished itself before
        // reading the result.
        waitForValue { a.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        return shadowOf(a).resultIntent.getSerializableExtra("result").toString()
    }

    private fun listed(a: Activity): List<EntryRef> =
        waitForValue { views(a.window.decorView).filterIsInstance<AbstractEntryRefListView>()[0].data?.items?.takeIf { it.isNotEmpty() } }

    @Test
    fun globalSearchHandler() {
        // A plain text query is handed on to `ResultActivity`, and the handler finishes itself.
        var a = handle(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "book"))
        assertEquals(ResultActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        val entry = word("本").jmDictEntry!!
        // An entry serialised with `Writables` and base64-encoded in `EXTRA_DATA_KEY` opens that
        // exact entry's detail screen instead of a search.
        a = handle(Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.EXTRA_DATA_KEY, AedictApp.base64Encode(Writables.write(entry))))
        val detail = shadowOf(a).nextStartedActivity
        assertEquals(EdictEntryDetailActivity::class.java.name, detail.component!!.className)
        assertEquals(entry, (detail.getSerializableExtra("entry") as EntryRef).jmDictEntry)

        // The kanji string contains 休 twice. The result must still name both 休 and 本.
        val kanjis = result(handle(Intent("sk.quabevan.aedict3.action.ACTION_RESOLVE_KANJIDIC2").putExtra("kanji", "休本休")))
        assertTrue(kanjis, kanjis.contains("休") && kanjis.contains("本"))
        val words = result(handle(Intent("sk.quabevan.aedict3.action.ACTION_SEARCH_JMDICT_NOUI").putExtra("kanji", "book")))
        assertTrue(words, words.contains("本"))
    }

    @Test
    fun searchServiceMessages() {
        // Builds the service, binds it, and wraps the returned binder so messages can be sent to
        // it.
        val service = Messenger(Robolectric.setupService(SearchService::class.java).onBind(Intent()))
        val replies = mutableListOf<Pair<Int, String>>()
        // Replies arrive on the main looper. Each is recorded as its `what` code and either its
        // "kanjis" string or its "result" extra as text.
        val client = Messenger(Handler(Looper.getMainLooper()) { replies += it.what to (it.data.getString("kanjis") ?: it.data.getSerializable("result").toString()); true })
        // Sends one request with the kanji text and optional strokes, waits for the first reply,
        // and checks that the reply's `what` equals the request's.
        fun ask(what: Int, kanji: String?, strokes: ShortArray? = null): String {
            replies.clear()
            val data = Bundle().apply { putString("kanji", kanji); putShortArray("strokes", strokes) }
            service.send(Message.obtain(null, what, 7, 0).apply { this.data = data; replyTo = client })
            return waitForValue { replies.firstOrNull() }.also { assertEquals(what, it.first) }.second
        }
        assertTrue(ask(0, "book").contains("本"))
        assertTrue(ask(1, "休本").let { it.contains("休") && it.contains("本") })
        assertTrue(ask(2, "私は日本の学校に行く").contains("学校"))
        // kanji-pad recognition over a stroke list of two kanji: 十 is a horizontal and a vertical stroke, 一 the horizontal one
        val list = ByteArrayOutputStream().also { b -> DataOutputStream(b).run {
            writeUTF("十"); writeByte(2); write(byteArrayOf(0, 127, -1, 127, 127, 0, 127, -1))
            writeUTF("一"); writeByte(1); write(byteArrayOf(0, 127, -1, 127)) } }.toByteArray()
        // Replaces the static `kanjiList` of `Searcher` by reflection with the parsed two-kanji
        // list, so recognition runs against exactly these entries.
        Searcher::class.java.getDeclaredField("kanjiList").apply { isAccessible = true }.set(null, KanjiList.parseBinary(list.inputStream()))
        // A single stroke must be recognised with 一 as the first candidate.
        assertTrue(ask(3, null, shortArrayOf(10, 50, 90, 50)).startsWith("一"))
    }

    @Test
    fun listsOfKanjisAndEntries() {
        val kanjis = start(KanjidicEntryRefListActivity::class.java, Intent("sk.quabevan.aedict3.action.ACTION_RESOLVE_KANJIS").putExtra("kanjis", "休本休"))
        // The duplicate 休 in the input appears only once, and order of first appearance is kept.
        assertEquals(listOf("休", "本"), listed(kanjis).map { it.kanjidicEntry!!.kanji.kanji() })

        // A plain host activity only launches the list, and the intent it starts is then used to
        // build the list screen.
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        EntryRefListActivity.launch(host, "Mine", arrayListOf(word("本"), kanji("休")))
        val list = Robolectric.buildActivity(EntryRefListActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // The title passed to `launch` becomes the action bar title, and the items come back in
        // the order given.
        assertEquals("Mine", list.supportActionBar!!.title)
        assertEquals(listOf(word("本"), kanji("休")), listed(list))
    }
}
