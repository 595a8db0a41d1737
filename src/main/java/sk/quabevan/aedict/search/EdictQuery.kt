/*
 * Builds a database query for a word: the word is converted to hiragana and matched on its
 * reading, combined with a filter on the given word classes.
 */
package sk.quabevan.aedict.search

import java.util.EnumSet

import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.inflection.InflectableWordClass
import sk.quabevan.aedict.kanji.RomanizationEnum
import sk.quabevan.aedict.search.lucene.DBQuery

internal class EdictQuery(private val match: MatcherEnum): (String, EnumSet<InflectableWordClass>) -> DBQuery {
  override fun invoke(verb: String, wc: EnumSet<InflectableWordClass>): DBQuery {
    // Any matcher other than EndsWith is reduced to Exact for the reading, while the word-class
    // filter still gets the original matcher.
    val me = if (match == MatcherEnum.EndsWith) MatcherEnum.EndsWith else MatcherEnum.Exact
		return DBQuery.and(DBQuery.jp(RomanizationEnum.NihonShiki.r.toHiragana(verb), me), DBQuery.wordClass(wc, match));
  }

}
