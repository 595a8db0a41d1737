/*
 * Predicate that matches a part tree whose part equals the given character.
 */
package sk.quabevan.aedict.kanji

internal class RemovePartFilter(private val part: JpCharacter) : (Kanji.PartTree) -> Boolean {
    override fun invoke(it: Kanji.PartTree): Boolean {
        return it.part == part
    }
}
