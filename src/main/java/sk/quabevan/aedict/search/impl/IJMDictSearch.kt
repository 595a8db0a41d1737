/*
 * Contract for JMDict searches, where findByJapanese is a default helper built on findByQuery.
 */
package sk.quabevan.aedict.search.impl

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.kanji.halfwidthToKatakana
import sk.quabevan.aedict.search.lucene.DBQuery

interface IJMDictSearch {

    @Throws(IOException::class)
    fun findByJapanese(kana: String, matcher: MatcherEnum, maxResults: Int, canceled: AtomicBoolean): List<EntryRef> {
        // The input goes through halfwidthToKatakana and then trim before DBQuery.jp builds the
        // query with the given matcher.
        return findByQuery(DBQuery.jp(kana.halfwidthToKatakana().trim(), matcher), maxResults, canceled)
    }

    @Throws(IOException::class)
    fun findByQuery(query: DBQuery, maxResults: Int, canceled: AtomicBoolean): List<EntryRef>

}
