package sk.quabevan.aedict3.cloud

import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.kanji.Kanji
import sk.quabevan.aedict.userdatastorage.SrsDB
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.SimpleSRS

/**
 * Filesystem implementation of SRS. A static single instance.
 *
 * See [SrsDB] for detailed documentation.
 */
internal object SrsFS : SrsDB {
	private val srs: FileStorage.SRS get() = AedictApp.getFS().srs2

	override fun shuffle(kanjiList: MutableList<Any>) = srs.shuffle(kanjiList)

	override fun guess(ref: EntryRef, guessedRight: Boolean) = srs.guess(ref, guessedRight)

	override fun getBoxFor(ref: EntryRef) = srs.getBoxFor(ref)

	/**
	 * Get SRS position of a kanji.
	 */
	override fun getBoxFor(kanji: Kanji) = getBoxesFor(listOf(kanji))[0]

	/**
	 * Removes entire SRS information, resets everything to a newly created state
	 */
	override fun clear() = srs.clear()

	override fun getBoxesFor(kanjis: List<Kanji>) = srs.getBoxesFor(kanjis)

	/**
	 * Exports SRS content.
	 */
	override fun export() = AedictApp.getFS().getOrEmpty(UserFile.SimpleSRS, true) as SimpleSRS

	/**
	 * Populates SRS with given content.
	 *
	 * @param other SRS content to import
	 */
	override fun copyFrom(other: SimpleSRS) = srs.copyFrom(other)
}
