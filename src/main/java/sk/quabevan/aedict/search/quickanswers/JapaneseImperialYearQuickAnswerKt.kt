/*
 * Runs every registered quick answer on the same input, in list order, and wraps each entry it
 * returns as an EntryInfo labelled with that answer's name.
 */
@file:JvmName("JapaneseImperialYearQuickAnswerKt")

package sk.quabevan.aedict.search.quickanswers

import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef

/**
 * Only answers listed here are ever consulted.
 */
private val quickAnswers: List<QuickAnswer> = listOf(
        JapaneseImperialYearQuickAnswer,
        JapaneseMeasuresQuickAnswer)

fun getQuickAnswers(rawTrimmedInput: String): List<EntryInfo> {
    return quickAnswers
        .map { it to it.analyze(rawTrimmedInput) }
        .flatMap { (qa, parts) -> parts.map { EntryInfo(EntryRef.synthetic(it, qa.name), null, qa.name) } }
}
