/*
 * Holds the app's preferences as properties backed by KConfig's prefs store. Several are stored in
 * a raw form, such as comma- or newline-separated strings and language codes, and exposed through
 * parsing getters and setters. The query builders read these settings at call time, so each new
 * query reflects the current values. box() and unbox() carry the preferences into and out of a
 * config backup.
 */
package sk.quabevan.aedict3.util

import android.content.Context
import sk.quabevan.aedict.dict.JLPTLevel
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryClass
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.search.ExamplesQuery
import sk.quabevan.aedict.search.ITermQuery
import sk.quabevan.aedict.search.JMDictQuery
import sk.quabevan.aedict.search.KanjidicQuery
import sk.quabevan.aedict.util.Language
import sk.quabevan.aedict.util.default_
import sk.quabevan.aedict.util.getKotlin
import sk.quabevan.aedict.util.key
import sk.quabevan.aedict.util.typedmap.Box
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.cloud.DropboxBackupBackend
import sk.quabevan.aedict3.cloud.FileBackupBackend
import sk.quabevan.aedict3.cloud.IBackupBackend
import sk.quabevan.aedict3.cloud.OwnCloudBackupBackend
import sk.quabevan.aedict3.listitems.KanjiAdditionalInfo
import sk.quabevan.aedict3.listitems.SwipeSupport.SwipeAction
import java.io.File
import java.util.EnumSet

/**
 * The app's settings: the KConfig settings plus the search filter, the query builders made from
 * them, backup and font settings.
 */
class Config(context: Context) : KConfig(context) {
    /**
     * The key is fixed explicitly, and the default is the app's private files folder.
     */
    var dictionarySdcardLocation: String by prefs.key<String>("DictionarySdcardLocation").default_(context.filesDir.absolutePath)
    var searchIn: DictionaryClass by prefs.default_(DictionaryClass.JMDICT)
    var filterJLPT: JLPTLevel? by prefs.getKotlin()
    var filterGrade: Int? by prefs.getKotlin()
    var quizFilterTagColor: Int? by prefs.getKotlin()
    var flashcardFormat: FlashcardFormat by prefs.default_(FlashcardFormat.KanjiToReadingEnglish)
    private var dictLangInt: String by prefs.key<String>("dictLang").default_(Language.ENGLISH.lang3)
    private var samplesDictLangInt: String by prefs.key<String>("samplesDictLang").default_(Language.ENGLISH.lang3)
    /**
     * Stored as a three-letter code, with a new Language built on each read.
     */
    val dictLang: Language get() = Language(dictLangInt)
    val samplesDictLang: Language get() = Language(samplesDictLangInt)
    private var jmDictSubclassInt: String? by prefs.key<String?>("jmDictSubclass")
    private var swipeActionsInt: String? by prefs.key<String?>("swipeActions")
    private var prefillOmnisearchInt: PrefillOmnisearchEnum by prefs.key<PrefillOmnisearchEnum>("prefillOmnisearch").default_(PrefillOmnisearchEnum.Nothing)
    private var prefillOmnisearchNotifInt: PrefillOmnisearchEnum by prefs.key<PrefillOmnisearchEnum>("prefillOmnisearchNotif").default_(PrefillOmnisearchEnum.Nothing)
    private var customJPFont: String? by prefs.getKotlin()
    private var customJPFontLargeCharacters: String? by prefs.getKotlin()
    /** Minutes after a data change until the automatic backup; unset or not positive means off. */
    private var autoBackupDelayMinutes: Int? by prefs.getKotlin()
    private var checkForDictionaryUpdatesEachDays: Int? by prefs.getKotlin()
    private var lastCheckedForDictionaryUpdates: Long? by prefs.getKotlin()
    var backupBackend: BackupBackend by prefs.default_(BackupBackend.File)
    var ownCloudUrl: String? by prefs.getKotlin()
    var ownCloudUsername: String? by prefs.getKotlin()
    var ownCloudPassword: String? by prefs.getKotlin()
    private var recentlySearchedInt: String by prefs.key<String>("recentlySearched").default_("")
    var scratchPad: String by prefs.default_("")

    /** The word dictionaries searched; JMDict itself when none were chosen. */
    @get:JvmName("getJMDictSubclass")
    val jmDictSubclass: LinkedHashSet<DictionaryID>
        get() = jmDictSubclassInt?.split(',')?.filter { it.isNotBlank() }?.map { DictionaryID.parse(it) }?.toCollection(LinkedHashSet())?.takeIf { it.isNotEmpty() }
                ?: linkedSetOf(DictionaryID.EDICT_JB)

    fun setJMDictSubclass(dicts: Set<DictionaryID>) {
        // An empty set stores an empty string, which the getter reads back as EDICT_JB.
        jmDictSubclassInt = dicts.joinToString(",")
    }

    fun getSwipeActions(): Set<SwipeAction> {
        // Unset means every action. A stored empty string gives no actions, and names that match
        // no SwipeAction are skipped.
        val names = swipeActionsInt ?: return EnumSet.allOf(SwipeAction::class.java)
        return names.split(',').filter { it.isNotBlank() }.mapNotNull { n -> SwipeAction.values().firstOrNull { it.name == n } }.toSet()
    }

    fun setSwipeActions(actions: Set<SwipeAction>) {
        swipeActionsInt = actions.joinToString(",") { it.name }
    }

    fun getPrefillOmnisearch(notification: Boolean): PrefillOmnisearchEnum =
            if (notification) prefillOmnisearchNotifInt else prefillOmnisearchInt

    /** The font file for large characters falls back to the general one when not set. */
    fun getCustomJPFont(fontForLargeCharacters: Boolean): String? {
        val large = customJPFontLargeCharacters
        // A blank large-character value also falls back.
        return if (fontForLargeCharacters && !large.isNullOrBlank()) large else customJPFont
    }

    /**
     * For example, 5 minutes gives 300000 ms; 0, a negative value or an unset value gives null.
     */
    val autoBackupDelayMillis: Long?
        get() = autoBackupDelayMinutes?.takeIf { it > 0 }?.let { it * 60_000L }

    /** Time left until the next check for dictionary updates; null when the check is off. */
    fun getCheckForDictionaryUpdatesDelay(): Long? {
        val days = checkForDictionaryUpdatesEachDays?.takeIf { it > 0 } ?: return null
        // For example, a 7-day interval adds 604800000 ms to the last check. If the check has
        // never run, the count starts at 0, so the delay comes out as 0.
        val next = (lastCheckedForDictionaryUpdates ?: 0L) + days * 86_400_000L
        // Clamped so an overdue check reports 0 rather than a negative delay.
        return (next - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    fun markCheckedForDictionaryUpdates() {
        lastCheckedForDictionaryUpdates = System.currentTimeMillis()
    }

    /**
     * Builds a new backend on each call; an unset ownCloud URL becomes the empty string.
     */
    fun newBackupBackend(): IBackupBackend = when (backupBackend) {
        BackupBackend.File -> FileBackupBackend()
        BackupBackend.Dropbox -> DropboxBackupBackend()
        BackupBackend.OwnCloud -> OwnCloudBackupBackend(ownCloudUrl ?: "", ownCloudUsername, ownCloudPassword)
    }

    enum class BackupBackend { File, Dropbox, OwnCloud }

    /** Most recent first, at most recentEntriesCount items. */
    val recentlySearched: List<String>
        get() = recentlySearchedInt.split('\n').filter { it.isNotBlank() }

    fun addToRecentlySearched(text: String) {
        if (text.isBlank()) return
        synchronized(prefs) {
            // For example, with [b, a] stored, adding " a " puts the trimmed "a" first and drops
            // its old copy, giving [a, b], then cuts the list to recentEntriesCount. The lock on
            // prefs serializes this read-modify-write with other callers that lock prefs.
            recentlySearchedInt = (listOf(text.trim()) + recentlySearched.filter { it != text.trim() }).take(recentEntriesCount).joinToString("\n")
        }
    }

    fun addToScratchPad(kanji: String) {
        synchronized(prefs) {
            // contains matches substrings, so a kanji already present anywhere in the pad is not
            // added again.
            if (!scratchPad.contains(kanji)) scratchPad += kanji
        }
    }

    /**
     * The getter returns a copy of the stored set, or KanjiAdditionalInfo.DEFAULT_ITEM_IDS when
     * unset. The setter's apply() writes asynchronously.
     */
    var shownKanjiAdditionalInfoIds: Set<String>
        get() = prefs.getStringSet("shownKanjiAdditionalInfoIds", null)?.toSet() ?: KanjiAdditionalInfo.DEFAULT_ITEM_IDS
        set(value) {
            prefs.edit().putStringSet("shownKanjiAdditionalInfoIds", value).apply()
        }

    /** A JMDict query builder with the romanization, language and dictionaries only. */
    fun unconfiguredJMDictBuilder(): JMDictQuery.Builder =
            JMDictQuery.Builder(inputRomanization.r, dictLang, searchIn = jmDictSubclass, removeHtmlTags = isRemoveHtmlTags)

    /**
     * Adds the match, deinflection and vowel settings, but not the search filter.
     */
    private fun jmDictBuilder(): JMDictQuery.Builder = unconfiguredJMDictBuilder().apply {
        matchJP = matcherJP
        matchSense = matcherSense
        deinflect = isDeinflect
        prolongVowels = isAutomaticVowelProlonging
    }

    /** Searches the word dictionaries with the match settings but without the search filter. */
    fun newQuickQuery(text: String): ITermQuery? = jmDictBuilder().forGenericEnJpTerm(text)

    /** Searches the dictionary chosen in the search filter, with all its settings. */
    fun newQuery(text: String): ITermQuery? = when (searchIn) {
        // Only kanji searches take the grade filter.
        DictionaryClass.KANJIDIC2 -> KanjidicQuery.search(text, matcherJP, matcherSense, inputRomanization.r, filterJLPT, filterGrade)
        DictionaryClass.EXAMPLE_SENTENCES -> ExamplesQuery.Builder(inputRomanization.r, samplesDictLang).apply {
            matchJP = matcherJP
            matchSense = matcherSense
        }.forGenericEnJpTerm(text)
        else -> jmDictBuilder().apply {
            // Any class other than KANJIDIC2 and EXAMPLE_SENTENCES, JMDICT included, searches the
            // word dictionaries with the filter applied.
            inf = searchWordType.dictCodes
            jlpt = filterJLPT
            commonOnly = isFilterCommonWordsOnly
        }.forGenericEnJpTerm(text)
    }

    /** All settings, for the config backup. */
    fun box(): Box = Box().putMapOfBasics("prefs", prefs.all.filterValues { it !is Set<*> })

    companion object {
        @JvmStatic
        fun getExternalStorageDirectory(context: Context): File? = context.getExternalFilesDir(null)

        /** Restores the settings of a config backup made by box(). */
        @JvmStatic
        fun unbox(box: Box) {
            // box() leaves out set-valued preferences such as shownKanjiAdditionalInfoIds, so they
            // are not restored. Keys absent from the backup keep their current values.
            val map = box.get("prefs").map().get()
            val editor = AedictApp.getConfig().prefs.edit()
            for ((k, v) in map) {
                val key = k.toString()
                when (v) {
                    is Boolean -> editor.putBoolean(key, v)
                    is Int -> editor.putInt(key, v)
                    is Long -> editor.putLong(key, v)
                    is Float -> editor.putFloat(key, v)
                    // A null value removes the key, and any type not listed is stored as its
                    // string form.
                    null -> editor.remove(key)
                    else -> editor.putString(key, v.toString())
                }
            }
            // A single apply() commits all the restored values together.
            editor.apply()
        }
    }
}
