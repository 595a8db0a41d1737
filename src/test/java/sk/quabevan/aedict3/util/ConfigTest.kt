/*
 * Tests how Config turns search settings into queries, stores the word-dictionary choice, keeps
 * recent searches and decides when dictionary updates are due. Settings changed on one Config
 * carry into the later steps of the same test, so each assertion depends on the settings made
 * before it. One test reads the stored preferences through a second Config, and another writes a
 * preference directly, bypassing Config.
 */
package sk.quabevan.aedict3.util

import android.app.Application
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import sk.quabevan.aedict.dict.JLPTLevel
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryClass
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.search.words

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(application = Application::class)
class ConfigTest {
    /**
     * JUnit builds a new instance for each test, so every test method starts with its own Config
     * object.
     */
    private val config = Config(RuntimeEnvironment.getApplication())

    @Test
    fun newQuerySearchesTheDictionaryChosenInTheSearchFilter() {
        Dictionaries.use()
        // With no filter changed, the default search returns these two words, in this order.
        assertEquals(listOf("木", "大木"), config.newQuery("tree")!!.search(AtomicBoolean()).words())
        // searchIn stays KANJIDIC2 for the rest of this test, so the JLPT filter below applies to
        // a kanji search.
        config.searchIn = DictionaryClass.KANJIDIC2
        val kanjis = config.newQuery("hito")!!
        assertTrue(kanjis.producesKanjidicEntriesOnly())
        assertEquals("一人", kanjis.search(AtomicBoolean()).joinToString("") { it.ref.kanjidicEntry!!.kanji.kanji() })
        config.filterJLPT = JLPTLevel.N5
        assertEquals(emptyList<Any>(), config.newQuery("body")!!.search(AtomicBoolean()))
    }

    @Test
    fun wordDictionariesAreJMDictUntilChosenAndKeepTheirOrder() {
        assertEquals(linkedSetOf(DictionaryID.EDICT_JB), config.jmDictSubclass)
        config.setJMDictSubclass(linkedSetOf(DictionaryID.JMNEDICT, DictionaryID.EDICT_JB))
        // A second Config on the same application reads back what the setter stored. toList()
        // makes the check include order, which set equality would ignore.
        assertEquals(listOf(DictionaryID.JMNEDICT, DictionaryID.EDICT_JB), Config(RuntimeEnvironment.getApplication()).jmDictSubclass.toList())
        // none chosen: JMDict again, not an empty set that would search no dictionary
        config.setJMDictSubclass(emptySet())
        assertEquals(linkedSetOf(DictionaryID.EDICT_JB), config.jmDictSubclass)
    }

    @Test
    fun recentSearchesAreNewestFirstWithoutRepeatsAndLimited() {
        config.recentEntriesCount = 3
        // Trace with a limit of 3: [a], [b,a], the blank is skipped, the repeated a moves to the
        // front giving [a,b], then [c,a,b], then [d,c,a,b], which is cut to [d,c,a].
        listOf("a", "b", " ", "a", "c", "d").forEach { config.addToRecentlySearched(it) }
        assertEquals(listOf("d", "c", "a"), config.recentlySearched)
    }

    @Test
    fun dictionaryUpdatesAreCheckedOnlyWhenConfiguredAndAfterTheInterval() {
        // This is the default shared-preferences file of the package, opened in private mode.
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().packageName + "_preferences", 0)
        // The result is null while no interval is set.
        assertNull(config.getCheckForDictionaryUpdatesDelay())
        prefs.edit().putInt("checkForDictionaryUpdatesEachDays", 2).commit()
        // Once an interval is set but no check has been recorded, the delay is zero.
        assertEquals(0L, config.getCheckForDictionaryUpdatesDelay())
        config.markCheckedForDictionaryUpdates()
        // After a check is marked, the delay is the two-day interval (172,800,000 ms), less up to
        // a minute of slack for the time the test takes.
        assertTrue(config.getCheckForDictionaryUpdatesDelay()!! > 2 * 86_400_000L - 60_000L)
    }
}
