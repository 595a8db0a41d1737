/*
 * Makes a fixed query that returns one built-in entry instead of searching a database. The
 * examples flag chooses between an example sentence and a dictionary entry. That flag sets both
 * the reported dictionary class and the shape of the single result. The query has no delegates, no
 * database query and no deinflections. Its highlight set holds both spellings that isHodor
 * accepts.
 */
package sk.quabevan.aedict.search

import java.util.EnumSet
import java.util.concurrent.atomic.AtomicBoolean

import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.ExamplesEntry
import sk.quabevan.aedict.dict.Gloss
import sk.quabevan.aedict.dict.JMDictEntry
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.inflection.Deinflections
import sk.quabevan.aedict.kanji.PitchAccent
import sk.quabevan.aedict.search.lucene.DBQuery
import sk.quabevan.aedict.util.Language

/**
 * When no term is given, term is "ホドル".
 */
data class HodorQuery @JvmOverloads constructor(private val examples:Boolean, override val term:String="ホドル") : ITermQuery {
    companion object {
        /**
         * && binds tighter than ||, so any letter case of "hodor" matches, and "ホドル" matches only
         * exactly. A null term gives false.
         */
        @JvmStatic fun isHodor(enjpterm:String?) = enjpterm!=null && enjpterm.equals("hodor",ignoreCase = true) || enjpterm=="ホドル"
        private val HIGHLIGHT = setOf("hodor","ホドル")
    }
    override val delegates: List<ITermQuery>
        get() = emptyList()
    override fun producesKanjidicEntriesOnly() = false

    override val dictionaryClass: DictionaryMeta.DictionaryClass
        get(){
            return if(examples) DictionaryMeta.DictionaryClass.EXAMPLE_SENTENCES else DictionaryMeta.DictionaryClass.JMDICT
        }
    override val dbQuery: DBQuery?
        get() = null
    override val deinflections: Deinflections?
        get() = null
    override val displayableQuery:String get() = term
    override val highlight get() = HIGHLIGHT
    /**
     * Ignores canceled and always returns exactly one EntryInfo.
     */
    override fun search(canceled:AtomicBoolean):List<EntryInfo>{
        val ref = if(examples) {
            // The example has an English gloss and the same katakana text in two fields, with no
            // links or dictionary metadata.
            EntryRef.of(ExamplesEntry(
                Gloss().add(Language.ENGLISH, "Hodor, hodor hodor."),
                "ホドル, ホドル ホドル.",
                "ホドル, ホドル ホドル.",
                listOf(),
                null,
                null
            ), null as DictionaryMeta?)
        }else{
            // The single kanji form sets every DictCode and every Pri flag. The reading sets no
            // DictCode but every Pri flag.
            val entry = JMDictEntry(
                        listOf(JMDictEntry.KanjiData("ホドル",true,EnumSet.allOf(DictCode::class.java),0,0,EnumSet.allOf(JMDictEntry.Pri::class.java),-1)),
                        listOf({
                            val r = JMDictEntry.ReadingData("ホドル",null,EnumSet.noneOf(DictCode::class.java),true,0,0,EnumSet.allOf(JMDictEntry.Pri::class.java),-1)
                            // The accent is set after construction, so it comes from a block
                            // lambda called in place.
                            r.accent = PitchAccent.parse("ホドル","","200")
                            r
                        }()),
                        listOf(
                            JMDictEntry.Sense(
                                null,
                                null,
                                null,
                                null,
                                null,
                                Gloss().add(Language.ENGLISH,"Hodor"),
                                listOf(),
                                "Hodor",
                                listOf(),
                                listOf()
                        )),
                    null,
                    null,
                )
            EntryRef.of(entry, null)
        }
        // The EntryInfo carries no values beyond the entry ref.
        return listOf(EntryInfo(ref,null,null))
    }
}
