/*
 * Adds to IEntry a reading rendered through a given romanization and a one-line sense text in a
 * preferred language.
 */
package sk.quabevan.aedict.dict

import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict.util.Language

interface IDisplayableEntry : IEntry {
    fun getJapaneseReading(romanization: IRomanization): String
    fun getSenseOneLiner(preferLang: Language, includeFlags: Boolean): String
}
