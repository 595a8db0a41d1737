/*
 * Each set resolves its kanji through KanjidicFields on every call, and that object's cache serves
 * repeated calls.
 */
package sk.quabevan.aedict.kanji

/**
 * The sets of kanji a quiz can draw from, each read from the kanji dictionary: by its jlpt or grade
 * field, or by newspaper frequency.
 */
enum class KanjiQuiz(val caption: String, private val field: String, private val value: Int) {
    JlptN5("JLPT N5", "jlpt", 5),
    JlptN4("JLPT N4", "jlpt", 4),
    JlptN3("JLPT N3", "jlpt", 3),
    JlptN2("JLPT N2", "jlpt", 2),
    JlptN1("JLPT N1", "jlpt", 1),
    MostFrequentKanjisInNewspaper("500 most frequent in newspapers", "freq", 500),
    JoyoGrade1("Grade 1", "grade", 1),
    JoyoGrade2("Grade 2", "grade", 2),
    JoyoGrade3("Grade 3", "grade", 3),
    JoyoGrade4("Grade 4", "grade", 4),
    JoyoGrade5("Grade 5", "grade", 5),
    JoyoGrade6("Grade 6", "grade", 6),
    JoyoJuniorHighSchool("Junior high school", "grade", 8);

    /**
     * freq asks for ranks 1 to value, most frequent first. Any other field is searched with value
     * as text, so JoyoGrade3 finds the documents whose grade is 3.
     */
    fun kanjis(): String = if (field == "freq") KanjidicFields.mostFrequent(value) else KanjidicFields.kanjis(field, value.toString())
}
