/*
 * Holds the app's user settings on top of a single SharedPreferences store, where nearly every
 * setting is a delegated property built from an optional key, a default and sometimes a validator,
 * so each read or assignment goes through a delegate bound to that store. A few properties are
 * derived rather than stored. Display romanization and the light theme combine stored values with
 * other state, while the notepad state, quiz categories and storage type convert between richer
 * types and a raw stored form. Read-then-write helpers lock on the preferences object. Nested
 * enums carry the choices for pitch marking, word-type filters, flashcard templates and user-data
 * backends, and the top-level lambdas supply the pitch-marking spans and the column-count check.
 */
package sk.quabevan.aedict3.util

import android.app.Activity
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.Context
import sk.quabevan.aedict3.util.android.OverlineSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import java.util.EnumSet
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.EntryVariable
import sk.quabevan.aedict.dict.DictCode
import sk.quabevan.aedict.dict.EntryInfo
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.UserDataDB
import sk.quabevan.aedict.userdatastorage.umn.UserDataUMN
import sk.quabevan.aedict3.cloud.Synchronizer
import sk.quabevan.aedict3.cloud.UserDataFS
import sk.quabevan.aedict3.util.android.IHasCaption
import sk.quabevan.aedict3.util.export.Exporter2
import sk.quabevan.android.mkdirp
import sk.quabevan.aedict.dict.MatcherEnum
import sk.quabevan.aedict.kanji.IRomanization
import sk.quabevan.aedict3.util.PinyinRomanizationEnum
import sk.quabevan.aedict.kanji.RomanizationEnum
import sk.quabevan.aedict.userdatastorage.EntryRefSort
import sk.quabevan.aedict.util.default_
import sk.quabevan.aedict.util.getKotlin
import sk.quabevan.aedict.util.key
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.NotepadActivity
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.dict.download.DictionaryDownloadActivity
import sk.quabevan.aedict3.dict.external.ExternalDictionary
import sk.quabevan.aedict3.dict.external.toConfigString
import sk.quabevan.aedict3.jlptquiz.QuizType
import sk.quabevan.aedict3.util.android.nightMode
import sk.quabevan.aedictkanjidrawpractice.util.android.KanjiDrawView

/**
 * Settings follow one pattern: a private delegate field made from prefs and a public property that
 * delegates to it. Where key(...) is given it names the stored key explicitly. A subclass reaches
 * the same store through the protected prefs.
 */
open class KConfig(protected val prefs: SharedPreferences) {
    /**
     * The app's default preferences file: the package name plus "_preferences".
     */
    constructor(context: Context) : this(context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE))

    /**
     * Returns IRomanization.IDENTITY while romaji display is off, otherwise the romanization of
     * the chosen input scheme. The lock keeps the two reads consistent against other blocks
     * synchronized on prefs.
     */
    val displayRomanization: IRomanization
        get() {
            synchronized(prefs) {
                return if (!isDisplayRomaji) IRomanization.IDENTITY else inputRomanization.r
            }
        }
    /**
     * An explicit "Holo Light" or "Holo Dark" choice wins. Any other stored theme follows the
     * system: light unless the app's night mode is UI_MODE_NIGHT_YES. With the default "Holo
     * Light" this returns true without consulting the app.
     */
    val isLightTheme: Boolean
        get() {
            if (theme == "Holo Light") return true else if (theme == "Holo Dark") return false
            // Only reached when the stored theme is neither of the two Holo names.
            val app = AedictApp.getApp()
            return app.nightMode != Configuration.UI_MODE_NIGHT_YES
        }
    /**
     * Default Hepburn; displayRomanization also uses this scheme when romaji display is on.
     */
    private val inputRomanizationDelegate = prefs.key<RomanizationEnum>("romanization").default_(RomanizationEnum.Hepburn)
    var inputRomanization: RomanizationEnum by inputRomanizationDelegate
    /**
     * Reads and writes the same "useRomaji" key as isUseRomaji below, so assigning either property
     * changes both.
     */
    private val isDisplayRomajiDelegate = prefs.key<Boolean>("useRomaji").default_(false)
    var isDisplayRomaji: Boolean by isDisplayRomajiDelegate
    private val isAlwaysAvailableDelegate = prefs.key<Boolean>("alwaysAvailable").default_(false)
    var isAlwaysAvailable: Boolean by isAlwaysAvailableDelegate
    private val isUseRomajiDelegate = prefs.key<Boolean>("useRomaji").default_(false)
    var isUseRomaji: Boolean by isUseRomajiDelegate
    private val quizLengthDelegate = prefs.default_<Int>(20)
    var quizLength: Int by quizLengthDelegate
    private val themeDelegate = prefs.default_("Holo Light")
    private var theme: String by themeDelegate
    private val matcherJPDelegate = prefs.key<MatcherEnum>("matcherJp").default_(MatcherEnum.StartsWith)
    var matcherJP: MatcherEnum by matcherJPDelegate
    private val matcherSenseDelegate = prefs.default_(MatcherEnum.Exact)
    var matcherSense: MatcherEnum by matcherSenseDelegate
    private val quizTypeDelegate = prefs.default_(QuizType.ShowKanjiOnly)
    var quizType: QuizType by quizTypeDelegate
    private val recentEntriesCountDelegate = prefs.key<Int>("recentEntriesLength").default_(15)
    var recentEntriesCount: Int by recentEntriesCountDelegate
    /**
     * The validator rejects anything outside 1..4 with IllegalArgumentException; the default 4 is
     * the top of that range.
     */
    private val maxEntryActivityColumnsDelegate = prefs.default_<Int>(4).validator(maxEntryActivityColumnsValidator)
    var maxEntryActivityColumns: Int by maxEntryActivityColumnsDelegate
    private val isAdvancedPanelVisibleDelegate = prefs.key<Boolean>("advancedPanelVisible").default_(false)
    var isAdvancedPanelVisible: Boolean by isAdvancedPanelVisibleDelegate
    private val isLiveSearchDelegate = prefs.key<Boolean>("liveSearch").default_(true)
    var isLiveSearch: Boolean by isLiveSearchDelegate
    private val ankiDroidDeckNameDelegate = prefs.default_("")
    var ankiDroidDeckName: String by ankiDroidDeckNameDelegate
    private val customExportFormatDelegate = prefs.default_("")
    var customExportFormat: String by customExportFormatDelegate
    private val customExportSeparatorDelegate = prefs.key<String>("customExportSentenceSeparator").default_(" - ")
    var customExportSeparator: String by customExportSeparatorDelegate
    private val pinyinRomanizationDelegate = prefs.default_(PinyinRomanizationEnum.ToneDiacritics)
    var pinyinRomanization: PinyinRomanizationEnum by pinyinRomanizationDelegate
    private val isShowRomajiButtonDelegate = prefs.key<Boolean>("showRomajiButton").default_(true)
    var isShowRomajiButton: Boolean by isShowRomajiButtonDelegate
    private val isShowTTSButtonDelegate = prefs.key<Boolean>("showTTSButton").default_(true)
    var isShowTTSButton: Boolean by isShowTTSButtonDelegate
    private val lastOmnisearchDelegate = prefs.default_("")
    var lastOmnisearch: String by lastOmnisearchDelegate
    private val isShowEntryOriginDelegate = prefs.key<Boolean>("showEntryOrigin").default_(true)
    var isShowEntryOrigin: Boolean by isShowEntryOriginDelegate
    private val isExportFuriganaDelegate = prefs.key<Boolean>("exportFurigana").default_(false)
    var isExportFurigana: Boolean by isExportFuriganaDelegate
    private val isShowExamplesInFirstTabDelegate = prefs.key<Boolean>("showExamplesInFirstTab").default_(false)
    var isShowExamplesInFirstTab: Boolean by isShowExamplesInFirstTabDelegate
    private val isShowEntryPreviewDelegate = prefs.key<Boolean>("showEntryPreview").default_(true)
    var isShowEntryPreview: Boolean by isShowEntryPreviewDelegate
    private val isSRSDelegate = prefs.key<Boolean>("simpleSRS").default_(false)
    var isSRS: Boolean by isSRSDelegate
    private val isOmnisearchShowSoftInputDelegate = prefs.key<Boolean>("omnisearchShowSoftInput").default_(false)
    var isOmnisearchShowSoftInput: Boolean by isOmnisearchShowSoftInputDelegate
    private val isShowSpeechRecognitionMicDelegate = prefs.key<Boolean>("showSpeechRecognitionMic").default_(true)
    var isShowSpeechRecognitionMic: Boolean by isShowSpeechRecognitionMicDelegate
    private val heisigEditionDelegate = prefs.default_(6)
    var heisigEdition: Int by heisigEditionDelegate
    private val isDontUseJPFontDelegate = prefs.key<Boolean>("dontUseJPFont").default_(false)
    var isDontUseJPFont: Boolean by isDontUseJPFontDelegate
    /**
     * Username and password have no default and read as null until stored; aedictOnlineUserPass
     * combines the two.
     */
    var aedictOnlineUsername: String? by prefs.getKotlin()
    var aedictOnlinePassword: String? by prefs.getKotlin()
    private val aedictOnlineSyncDelegate = prefs.key<Boolean>("aedictOnlineSync2").default_(false)
    var aedictOnlineSync: Boolean by aedictOnlineSyncDelegate
    private val isAutomaticVowelProlongingDelegate = prefs.key<Boolean>("automaticVowelProlonging").default_(true)
    var isAutomaticVowelProlonging: Boolean by isAutomaticVowelProlongingDelegate
    private val isDeinflectDelegate = prefs.default_(true)
    var isDeinflect: Boolean by isDeinflectDelegate
    private val isFilterCommonWordsOnlyDelegate = prefs.key<Boolean>("commonWordsOnly").default_(false)
    var isFilterCommonWordsOnly: Boolean by isFilterCommonWordsOnlyDelegate
    private val isMainActivityKanjiPadDelegate = prefs.key<Boolean>("mainActivityKanjiPad").default_(false)
    var isMainActivityKanjiPad: Boolean by isMainActivityKanjiPadDelegate
    private val isShowFuriganaDelegate = prefs.key<Boolean>("showFurigana").default_(true)
    var isShowFurigana: Boolean by isShowFuriganaDelegate
    private val isFullwidthToAsciiDelegate = prefs.key<Boolean>("fullwidthToAscii").default_(false)
    var isFullwidthToAscii: Boolean by isFullwidthToAsciiDelegate
    private val isPredictStrokesDelegate = prefs.key<Boolean>("predictStrokes").default_(false)
    var isPredictStrokes: Boolean by isPredictStrokesDelegate
    private val isQuizFilteringTagColorDelegate = prefs.key<Boolean>("isQuizFilterTagColor").default_(false)
    var isQuizFilteringTagColor: Boolean by isQuizFilteringTagColorDelegate
    var ankiDroidLastExportedDeckName: String? by prefs.getKotlin()
    private val isShowFirstTagLineOnlyDelegate = prefs.key<Boolean>("showFirstTagLineOnly").default_(false)
    /**
     * Private because callers read the derived tagFormat instead. Since tagFormat is computed at
     * construction, a later change to this flag only shows in a newly created KConfig.
     */
    private var isShowFirstTagLineOnly: Boolean by isShowFirstTagLineOnlyDelegate
    // evaluated once, when the config is created
    val tagFormat: EntryTag.Format =
        if (isShowFirstTagLineOnly) EntryTag.Format.FirstLineOnly else EntryTag.Format.NoNewLines40CharsMost
    private val isMoveOmnisearchToBottomDelegate = prefs.key<Boolean>("moveOmnisearchToBottom").default_(false)
    var isMoveOmnisearchToBottom: Boolean by isMoveOmnisearchToBottomDelegate
    private val markMidPitchDelegate = prefs.default_(MarkMidPitch.Overline)
    var markMidPitch: MarkMidPitch by markMidPitchDelegate
    private val downloadDictSortByDelegate = prefs.key<DictionaryDownloadActivity.SortBy>("DownloadDictSortBy").default_(DictionaryDownloadActivity.SortBy.Status)
    var downloadDictSortBy: DictionaryDownloadActivity.SortBy by downloadDictSortByDelegate
    private val showPitchAccentDelegate = prefs.key<ShowPitchAccent>("showPitchAccent2").default_(ShowPitchAccent.Pitch)
    var showPitchAccent: ShowPitchAccent by showPitchAccentDelegate
    private val isShowPitchAccentInListsDelegate = prefs.key<Boolean>("isShowPitchAccentInLists").default_(false)
    var isShowPitchAccentInLists: Boolean by isShowPitchAccentInListsDelegate
    private val isShowDictCodeBadgesDelegate = prefs.key<Boolean>("showDictCodeBadges").default_(true)
    var isShowDictCodeBadges: Boolean by isShowDictCodeBadgesDelegate
    private val downstepCharDelegate = prefs.default_("\uA71C")
    var downstepChar: String by downstepCharDelegate
    private val isAutoDictionaryUpdateDelegate = prefs.key<Boolean>("autoDictionaryUpdate").default_(false)
    var isAutoDictionaryUpdate: Boolean by isAutoDictionaryUpdateDelegate
    private val isKanjipadEnlargeDelegate = prefs.key<Boolean>("kanjipadEnlarge").default_(false)
    var isKanjipadEnlarge: Boolean by isKanjipadEnlargeDelegate
    private val isKeepScreenOnDelegate = prefs.key<Boolean>("keepScreenOn").default_(false)
    var isKeepScreenOn: Boolean by isKeepScreenOnDelegate
    private val isNotepadAddUniqueOnlyDelegate = prefs.key<Boolean>("notepadAddUniqueOnly").default_(true)
    var isNotepadAddUniqueOnly: Boolean by isNotepadAddUniqueOnlyDelegate
    private val isAutoEvictDelegate = prefs.key<Boolean>("autoEvict").default_(true)
    var isAutoEvict: Boolean by isAutoEvictDelegate
    private val kanjipadLineThicknessDpDelegate = prefs.key<Int>("kanjipadLineThickness").default_(12)
    var kanjipadLineThicknessDp: Int by kanjipadLineThicknessDpDelegate
    private val isEnableNavMenuWithKanjipadDelegate = prefs.key<Boolean>("enableNavMenuWithKanjipad").default_(false)
    var isEnableNavMenuWithKanjipad: Boolean by isEnableNavMenuWithKanjipadDelegate
    private val isShowExampleSentenceReadingDelegate = prefs.key<Boolean>("showExampleSentenceReading").default_(true)
    var isShowExampleSentenceReading: Boolean by isShowExampleSentenceReadingDelegate
    private val isShowAnalysisInFirstTabDelegate = prefs.key<Boolean>("showAnalysisInFirstTab").default_(true)
    var isShowAnalysisInFirstTab: Boolean by isShowAnalysisInFirstTabDelegate
    private val isProperDrawCheckDelegate = prefs.key<Boolean>("properDrawCheck").default_(false)
    var isProperDrawCheck: Boolean by isProperDrawCheckDelegate
    private val isAudioQuizAutomaticDelegate = prefs.key<Boolean>("audioQuizAutomatic").default_(true)
    var isAudioQuizAutomatic: Boolean by isAudioQuizAutomaticDelegate
    private val isSearchHistoryDelegate = prefs.key<Boolean>("searchHistory").default_(false)
    var isSearchHistory: Boolean by isSearchHistoryDelegate
    private val kanjiSearchDelegate = prefs.default_(KanjiSearchEnum.KanjiPad)
    var kanjiSearch: KanjiSearchEnum by kanjiSearchDelegate
    private val isHideNavMenuFABDelegate = prefs.key<Boolean>("hideNavMenuFAB").default_(false)
    var isHideNavMenuFAB: Boolean by isHideNavMenuFABDelegate
    /**
     * Raw "<item> <id>" string behind notepadActivityGlobalState; null until the state is first
     * saved.
     */
    private val notepadActivityGlobalStateIntDelegate = prefs.key<String?>("notepadActivityGlobalState2")
    private var notepadActivityGlobalStateInt: String? by notepadActivityGlobalStateIntDelegate
    /**
     * Raw array behind selectedQuizCategories; null means nothing has been selected yet.
     */
    private val selectedQuizCategoriesIntDelegate = prefs.key<IntArray?>("selectedQuizCategories")
    private var selectedQuizCategoriesInt: IntArray? by selectedQuizCategoriesIntDelegate
    private val searchWordTypeDelegate = prefs.default_(WordTypeEnum.All)
    var searchWordType: WordTypeEnum by searchWordTypeDelegate
    private val progressReviewKanjiLevelDelegate = prefs.key<BooleanArray?>("ProgressReviewKanjiLevel")
    var progressReviewKanjiLevel: BooleanArray? by progressReviewKanjiLevelDelegate
    private val verbInflectionFragmentShowingBasicOnlyDelegate = prefs.key<Boolean>("VerbInflectionFragmentShowingBasicOnly").default_(true)
    var verbInflectionFragmentShowingBasicOnly: Boolean by verbInflectionFragmentShowingBasicOnlyDelegate
    /**
     * The stored value as written; callers go through userDataStorageType, which remaps
     * EmbeddedDB.
     */
    private val userDataStorageType2Delegate = prefs.key<StorageType>("userDataStorageType").default_(StorageType.UMN)
    private var userDataStorageType2: StorageType by userDataStorageType2Delegate
    private val aedictOnlineCblUserDelegate = prefs.default_("user1")
    var aedictOnlineCblUser: String by aedictOnlineCblUserDelegate
    /**
     * Nullable with no default, unlike the user name above it, which falls back to "user1".
     */
    private val aedictOnlineCblPasswordDelegate = prefs.getKotlin()
    var aedictOnlineCblPassword: String? by aedictOnlineCblPasswordDelegate
    /** The UMN sync server; blank means [UMNProxyRemote.URL]. */
    var aedictOnlineSyncUrl: String? by prefs.getKotlin()
    private val notepadSortDelegate = prefs.default_(EntryRefSort.ByOrdinal)
    var notepadSort: EntryRefSort by notepadSortDelegate
    private val isShowEntryCommonalityDelegate = prefs.key<Boolean>("showEntryCommonality").default_(true)
    var isShowEntryCommonality: Boolean by isShowEntryCommonalityDelegate
    private val isAnkiDroidAllowDuplicateEntriesDelegate = prefs.default_(false)
    var isAnkiDroidAllowDuplicateEntries: Boolean by isAnkiDroidAllowDuplicateEntriesDelegate
    private val wordOfTheDayDelegate = prefs.key<EntryRef?>("wordOfTheDay2")
    var wordOfTheDay: EntryRef? by wordOfTheDayDelegate
    private val isAnkiDroidExportPitchDelegate = prefs.default_(false)
    var isAnkiDroidExportPitch: Boolean by isAnkiDroidExportPitchDelegate
    private val isOpenWOTDDelegate = prefs.default_(true)
    var isOpenWOTD: Boolean by isOpenWOTDDelegate
    private val isQuizSpeakAnswerDelegate = prefs.default_(false)
    var isQuizSpeakAnswer: Boolean by isQuizSpeakAnswerDelegate
    private val isStickySearchFilterDelegate = prefs.default_(true)
    var isStickySearchFilter: Boolean by isStickySearchFilterDelegate
    private val isShowStrokeOrderDelegate = prefs.key<Boolean>("showStrokeOrder").default_(true)
    var isShowStrokeOrder: Boolean by isShowStrokeOrderDelegate
    private val isShowKanjiContoursDelegate = prefs.key<Boolean>("showKanjiContours").default_(true)
    var isShowKanjiContours: Boolean by isShowKanjiContoursDelegate
    private val isAnimationPauseBetweenStrokesDelegate = prefs.key<Boolean>("animationPauseBetweenStrokes").default_(true)
    var isAnimationPauseBetweenStrokes: Boolean by isAnimationPauseBetweenStrokesDelegate
    private val animationSpeedDelegate = prefs.default_(20)
    var animationSpeed: Int by animationSpeedDelegate
    private val animateDelegate = prefs.default_(KanjiDrawView.Animate.ToEnd)
    var animate: KanjiDrawView.Animate by animateDelegate
    private val isRemoveHtmlTagsDelegate = prefs.default_(false)
    var isRemoveHtmlTags: Boolean by isRemoveHtmlTagsDelegate
    private val clearOmnisearchOnBackDelegate = prefs.default_(false)
    var clearOmnisearchOnBack: Boolean by clearOmnisearchOnBackDelegate

    /**
     * Activity.setTheme only affects views inflated after it, so this belongs before
     * setContentView. The choice follows isLightTheme, including its night-mode fallback.
     */
    fun applyTheme(target: Activity) {
        target.setTheme(if (isLightTheme) R.style.Aedict_Theme_Light else R.style.Aedict_Theme_Dark)
    }

    /**
     * The lock keeps the read and the inverted write together, so two concurrent calls cannot both
     * read the same old value and lose one toggle.
     */
    fun flipAdvancedPanelVisible() {
        synchronized(prefs) {
            isAdvancedPanelVisible = !isAdvancedPanelVisible
        }
    }

    /**
     * The getter hands both stored halves to UsernamePassword.create. Assigning null clears both
     * username and password, since each half is taken from value with a safe call.
     */
    var aedictOnlineUserPass: UsernamePassword?
        get() = UsernamePassword.create(aedictOnlineUsername, aedictOnlinePassword)
        set(value) {
            aedictOnlineUsername = value?.username
            aedictOnlinePassword = value?.password
        }

    // stored as "<selectedCategoryItem> <selectedCategoryId>"
    var notepadActivityGlobalState: NotepadActivity.GlobalState
        get() {
            // A state that was never saved comes back as a fresh GlobalState with its own
            // defaults.
            val state = NotepadActivity.GlobalState()
            val stateInt = notepadActivityGlobalStateInt
            if (stateInt != null) {
                // With limit = 2 the string is split only at the first space, so the id keeps any
                // spaces of its own: "3 my list" gives item 3 and id "my list".
                val list = stateInt.split(' ', limit = 2)
                state.selectedCategoryId = list[1]
                var item = 0
                // A non-numeric item part, as in "x abc", is logged and falls back to item 0,
                // while the id is still restored.
                try {
                    item = list[0].toInt()
                } catch (e: NumberFormatException) {
                    log.info("Failed to parse", e)
                }
                state.selectedCategoryItem = item
            }
            return state
        }
        set(value) {
            // Writes the item first and the id second, the order the getter's split expects.
            notepadActivityGlobalStateInt = "${value.selectedCategoryItem} ${value.selectedCategoryId}"
        }

    /**
     * Null storage reads as an empty set, and duplicate ints in the stored array collapse into one
     * element. The setter stores the set's elements in its iteration order.
     */
    var selectedQuizCategories: Set<Int>
        get() = selectedQuizCategoriesInt?.toSet() ?: emptySet()
        set(value) {
            selectedQuizCategoriesInt = value.toIntArray()
        }

    /**
     * Same locked read-then-invert pattern as flipAdvancedPanelVisible, so concurrent toggles are
     * not lost.
     */
    fun toggleShowFurigana() {
        synchronized(prefs) {
            isShowFurigana = !isShowFurigana
        }
    }

    /**
     * True only when SRS is on and the separate "ShowSRSProgressInLists" flag is also set; that
     * flag is read straight from prefs with false as its default. With SRS off the second key is
     * not read at all.
     */
    val isShowSRSProgressInLists: Boolean
        get() = synchronized(prefs) {
            isSRS && prefs.getBoolean("ShowSRSProgressInLists", false)
        }

    // EmbeddedDB is reported as File
    var userDataStorageType: StorageType
        get() {
            val type = userDataStorageType2
            // Callers therefore never receive EmbeddedDB from this getter, and EmbeddedDB's
            // createUserData throws.
            return if (type == StorageType.EmbeddedDB) StorageType.File else type
        }
        set(value) {
            // The value is stored unchanged, so writing EmbeddedDB reads back as File.
            userDataStorageType2 = value
        }

    /**
     * Stored as one string under "externalDictionaryList". A missing key yields
     * ExternalDictionary.default rather than an empty list.
     */
    var externalDictionaryList: List<ExternalDictionary>
        get() = synchronized(prefs) {
            val string = prefs.getString("externalDictionaryList", null)
            if (string == null) ExternalDictionary.default else ExternalDictionary.fromConfigString(string)
        }
        set(value) {
            synchronized(prefs) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so a following read already sees the new list.
                prefs.edit().putString("externalDictionaryList", value.toConfigString()).apply()
            }
        }

    /**
     * Each pitch-marking choice holds a factory rather than spans. Every call to spans therefore
     * yields new span objects, and separate texts never share one span instance.
     */
    enum class MarkMidPitch(spans: () -> List<Any>) {
        Overline(markMidPitch1),
        Strikethrough(markMidPitch2),
        RedColor(markMidPitch3),
        None(markMidPitch4);

        /**
         * Creates the spans which mark the mid pitch.
         */
        @JvmField
        val spans: () -> List<Any> = spans
    }

    /**
     * showNasal is set only together with showPitch, so the three values form levels: nothing,
     * pitch, and pitch plus nasal.
     */
    enum class ShowPitchAccent(@JvmField val showPitch: Boolean, @JvmField val showNasal: Boolean) { None(false, false), Pitch(true, false), PitchNasal(true, true) }

    /**
     * The kanji search methods; kanjiSearch defaults to KanjiPad.
     */
    enum class KanjiSearchEnum { KanjiPad, Parts, Skip, Reading }

    /**
     * Each word-type filter pairs a display caption with a set of DictCode values; All carries
     * null instead of a set.
     */
    enum class WordTypeEnum(
        private val caption: String,
        codes: Set<DictCode>?
    ) : IHasCaption {
        All("All words", null),
        Nouns("Nouns", DictCode.NOUNS),
        AllVerbs("Verbs", DictCode.VERBS),
        GodanVerbs("Verbs - Godan only", DictCode.GODAN_VERBS),
        IchidanVerbs("Verbs - Ichidan only", DictCode.ICHIDAN_VERBS),
        Adjectives("Adjectives", DictCode.ADJECTIVES),
        IAdjectives("Adjectives i", DictCode.I_ADJECTIVES),
        NaAdjectives("Adjectives na", DictCode.NA_ADJECTIVES);

        override fun getCaption(): String = caption
        override fun getDescription(): String? = null
        /**
         * The codes are copied into a new EnumSet, and All's null stays null.
         */
        val dictCodes: EnumSet<DictCode>? = codes?.let { EnumSet.copyOf(it) };
    }

    /**
     * Each format supplies front and back templates of %name% placeholders, which getFrontBack
     * fills in from one entry.
     */
    enum class FlashcardFormat(@JvmField val caption: String) {
        KanjiToReadingEnglish("Kanji, Reading+English") {
            override val front: String = "%kanji%"
            // A getter, not a stored value, so isExportFurigana is read at each export. With it
            // on, the back is "%furigana_anki%: %sense%"; with it off, it is "%reading%: %sense%".
            override val back: String
                get() = "${if (AedictApp.getConfig().isExportFurigana) "%furigana_anki%" else "%reading%"}: %sense%"
        },
        KanjiReadingToEnglish("Kanji+Reading, English") {
            override val front: String = "%furigana_anki%"
            override val back: String = "%sense%"
        },
        EnglishToKanjiReading("English, Kanji+Reading") {
            override val front: String = "%sense%"
            override val back: String = "%furigana_anki%"
        },
        KanjiToSense("Kanji, English") {
            override val front: String = "%kanji%"
            override val back: String = "%sense%"
        },
        // Exporter sends this one as a note with all fields; its front and back are the note's
        // SOURCE_TEXT and TARGET_TEXT, the kanji and the sense
        Custom("Custom") {
            override val front: String = "%kanji%"
            override val back: String = "%sense%"
        };

        protected abstract val front: String
        protected abstract val back: String
        /**
         * Builds one variable cache for the entry using the current display romanization and fills
         * both templates from it, returning [front, back]. Both templates are parsed again on
         * every call.
         */
        fun getFrontBack(entry: EntryRef): Array<String> {
            val processor = EntryVariable.Processor(AedictApp.getConfig().displayRomanization, null,  Exporter2.EntryVariableContext())
            val cache = processor.toCache(EntryInfo(entry, null, null))
            var front = this.front
            var back = this.back
            front = EntryVariable.Formatter.parse(front).format(cache)
            back = EntryVariable.Formatter.parse(back).format(cache)
            return arrayOf(front, back)
        }
    }

    /**
     * Backends for user data; each constant builds its store through createUserData.
     */
    enum class StorageType {
        File {
            override fun createUserData(): UserDataDB {
                // File hands back the UserDataFS instance rather than constructing a new store.
                return UserDataFS as UserDataDB
            }
        },
        EmbeddedDB {
            override fun createUserData(): UserDataDB {
                // Reads through userDataStorageType map a stored EmbeddedDB to File, so they do
                // not lead here.
                throw RuntimeException("Unsupported")
            }
        },
        UMN {
            override fun createUserData(): UserDataDB {
                val umndbDir: java.io.File = getUMNDBPath()
                umndbDir.mkdirp()
                // The directory must exist before the store is opened, hence the mkdirp above; the
                // sync remote is made from the settings only when sync starts.
                return UserDataUMN(Synchronizer.httpClient, umndbDir, createUMNProxyRemote)
            }
        };

        /**
         * Declared on the enum so every constant can call it. It resolves to the absolute path of
         * umn/dbfiles under the app's files directory.
         */
        fun getUMNDBPath(): java.io.File {
            val app = AedictApp.getApp()
            val umndbDir = java.io.File(app.filesDir, "umn/dbfiles").absoluteFile
            return umndbDir
        }

        abstract fun createUserData(): UserDataDB
    }

    /**
     * Shared logger, used when the stored notepad state cannot be parsed.
     */
    companion object {
        @JvmStatic
        internal val log: Logger = LoggerFactory.getLogger(KConfig::class.java)
    }
}

// Marks the middle pitch with an overline.
internal val markMidPitch1: () -> List<Any> = { listOf(OverlineSpan()) }

// Marks the middle pitch with a strike-through.
internal val markMidPitch2: () -> List<Any> = { listOf(StrikethroughSpan()) }

// Marks the middle pitch with a text color.
internal val markMidPitch3: () -> List<Any> = { listOf(ForegroundColorSpan(0xFFEC407A.toInt())) }

// Leaves the middle pitch unmarked.
internal val markMidPitch4: () -> List<Any> = { emptyList() }

// Validates the maximum number of entry activity columns.
internal val maxEntryActivityColumnsValidator: (Any?) -> Unit = { value ->
    if ((value as Int) !in 1..4) {
        // For example, 1 and 4 pass, while 0 or 5 throw with the offending value in the message.
        throw IllegalArgumentException("Parameter maxEntryActivityColumns: invalid value $value: must be 1..4")
    }
}
