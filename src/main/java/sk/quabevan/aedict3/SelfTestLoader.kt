/*
 * Runs three searches against the installed data through a Tests object, each paired with an
 * integer range: an exact word lookup in the configured word dictionaries, a kanji lookup, and a
 * general query built from the current search settings. The result list is the object's summary
 * followed by its messages.
 */
package sk.quabevan.aedict3

import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.search.JMDictQuery
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict.util.LoaderEx

/**
 * Runs the self-test checks against the installed dictionaries: the summary line first, then one
 * line per check.
 */
internal class SelfTestLoader : LoaderEx.LoaderImpl<String, Void?> {
    override fun loadItemsInBackground(canceled: AtomicBoolean): LoaderEx.LoadableItems<String, Void?> {
        val tests = Tests()
        val config = AedictApp.getConfig()
        tests.test(JMDictQuery.forJpTerm("日本", MatcherEnum.Exact, config.jmDictSubclass), 1..200)
        tests.test(KanjidicQuery.resolve(Kanji("本")), 1..1)
        // A conjugated verb is only found through deinflection.
        tests.test(config.newQuery("食べました")!!, 1..200)
        return LoaderEx.LoadableItems(listOf(tests.summary) + tests.messages)
    }
}
