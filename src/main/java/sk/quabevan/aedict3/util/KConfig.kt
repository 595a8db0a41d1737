package sk.quabevan.aedict3.util

import android.content.SharedPreferences
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.util.KSharedPreferences

/**
 * Settings live in the given SharedPreferences; the class adds no storage of its own, so callers
 * sharing that prefs instance see the same values.
 */
open class KConfig(protected val prefs: SharedPreferences) {

	// Backing holders for the settings stored in the shared preferences.
	private lateinit var inputRomanizationDelegate: KSharedPreferences
	private lateinit var isDisplayRomajiDelegate: KSharedPreferences
	private lateinit var isAlwaysAvailableDelegate: KSharedPreferences
	private lateinit var isUseRomajiDelegate: KSharedPreferences
	private lateinit var quizLengthDelegate: KSharedPreferences
	private lateinit var themeDelegate: KSharedPreferences
	private lateinit var matcherJPDelegate: KSharedPreferences
	private lateinit var matcherSenseDelegate: KSharedPreferences
	private lateinit var quizTypeDelegate: KSharedPreferences
	private lateinit var recentEntriesCountDelegate: KSharedPreferences
	private lateinit var maxEntryActivityColumnsDelegate: KSharedPreferences
	private lateinit var isAdvancedPanelVisibleDelegate: KSharedPreferences
	private lateinit var isLiveSearchDelegate: KSharedPreferences
	private lateinit var ankiDroidDeckNameDelegate: KSharedPreferences
	private lateinit var customExportFormatDelegate: KSharedPreferences
	private lateinit var customExportSeparatorDelegate: KSharedPreferences
	private lateinit var pinyinRomanizationDelegate: KSharedPreferences
	private lateinit var isShowRomajiButtonDelegate: KSharedPreferences
	private lateinit var isShowTTSButtonDelegate: KSharedPreferences
	private lateinit var lastOmnisearchDelegate: KSharedPreferences
	private lateinit var isShowEntryOriginDelegate: KSharedPreferences
	private lateinit var isExportFuriganaDelegate: KSharedPreferences
	private lateinit var isShowExamplesInFirstTabDelegate: KSharedPreferences
	private lateinit var isShowEntryPreviewDelegate: KSharedPreferences
	private lateinit var isSRSDelegate: KSharedPreferences
	private lateinit var isOmnisearchShowSoftInputDelegate: KSharedPreferences
	private lateinit var isShowSpeechRecognitionMicDelegate: KSharedPreferences
	private lateinit var heisigEditionDelegate: KSharedPreferences
	private lateinit var isDontUseJPFontDelegate: KSharedPreferences
	private lateinit var aedictOnlineUsernameDelegate: KSharedPreferences
	/**
	 * Held in the same SharedPreferences as every other setting here, so it is stored with the
	 * same handling as the plain options.
	 */
	private lateinit var aedictOnlinePasswordDelegate: KSharedPreferences
	private lateinit var aedictOnlineSyncDelegate: KSharedPreferences
	private lateinit var isAutomaticVowelProlongingDelegate: KSharedPreferences
	private lateinit var isDeinflectDelegate: KSharedPreferences
	private lateinit var isFilterCommonWordsOnlyDelegate: KSharedPreferences
	private lateinit var isMainActivityKanjiPadDelegate: KSharedPreferences
	private lateinit var isShowFuriganaDelegate: KSharedPreferences
	private lateinit var isFullwidthToAsciiDelegate: KSharedPreferences
	private lateinit var isPredictStrokesDelegate: KSharedPreferences
	private lateinit var isQuizFilteringTagColorDelegate: KSharedPreferences
	private lateinit var ankiDroidLastExportedDeckNameDelegate: KSharedPreferences
	private lateinit var isShowFirstTagLineOnlyDelegate: KSharedPreferences
	/**
	 * Unlike its neighbours this field holds an EntryTag.Format value directly rather than a
	 * KSharedPreferences holder, so nothing here ties it to a stored preference.
	 */
	private lateinit var tagFormat: EntryTag.Format
	private lateinit var isMoveOmnisearchToBottomDelegate: KSharedPreferences
	private lateinit var markMidPitchDelegate: KSharedPreferences
	private lateinit var downloadDictSortByDelegate: KSharedPreferences
	private lateinit var showPitchAccentDelegate: KSharedPreferences
	private lateinit var isShowPitchAccentInListsDelegate: KSharedPreferences
	private lateinit var isShowDictCodeBadgesDelegate: KSharedPreferences
	private lateinit var downstepCharDelegate: KSharedPreferences
	private lateinit var isAutoDictionaryUpdateDelegate: KSharedPreferences
	private lateinit var isKanjipadEnlargeDelegate: KSharedPreferences
	private lateinit var isKeepScreenOnDelegate: KSharedPreferences
	private lateinit var isNotepadAddUniqueOnlyDelegate: KSharedPreferences
	private lateinit var isAutoEvictDelegate: KSharedPreferences
	private lateinit var kanjipadLineThicknessDpDelegate: KSharedPreferences
	private lateinit var isEnableNavMenuWithKanjipadDelegate: KSharedPreferences
	private lateinit var isShowExampleSentenceReadingDelegate: KSharedPreferences
	private lateinit var isShowAnalysisInFirstTabDelegate: KSharedPreferences
	private lateinit var isProperDrawCheckDelegate: KSharedPreferences
	private lateinit var isAudioQuizAutomaticDelegate: KSharedPreferences
	private lateinit var isSearchHistoryDelegate: KSharedPreferences
	private lateinit var kanjiSearchDelegate: KSharedPreferences
	private lateinit var isHideNavMenuFABDelegate: KSharedPreferences
	private lateinit var notepadActivityGlobalStateIntDelegate: KSharedPreferences
	private lateinit var selectedQuizCategoriesIntDelegate: KSharedPreferences
	private lateinit var searchWordTypeDelegate: KSharedPreferences
	private lateinit var progressReviewKanjiLevelDelegate: KSharedPreferences
	private lateinit var verbInflectionFragmentShowingBasicOnlyDelegate: KSharedPreferences
	/**
	 * Every field here is lateinit: reading one before it is assigned throws
	 * UninitializedPropertyAccessException, so subclasses must assign a holder before any getter
	 * that uses it runs.
	 */
	private lateinit var userDataStorageType2Delegate: KSharedPreferences
	private lateinit var aedictOnlineCblUserDelegate: KSharedPreferences
	private lateinit var aedictOnlineCblPasswordDelegate: KSharedPreferences
	private lateinit var notepadSortDelegate: KSharedPreferences
	private lateinit var isShowEntryCommonalityDelegate: KSharedPreferences
	private lateinit var isAnkiDroidAllowDuplicateEntriesDelegate: KSharedPreferences
	private lateinit var wordOfTheDayDelegate: KSharedPreferences
	private lateinit var isAnkiDroidExportPitchDelegate: KSharedPreferences
	private lateinit var isOpenWOTDDelegate: KSharedPreferences
	private lateinit var isQuizSpeakAnswerDelegate: KSharedPreferences
	private lateinit var isStickySearchFilterDelegate: KSharedPreferences
	private lateinit var isShowStrokeOrderDelegate: KSharedPreferences
	private lateinit var isShowKanjiContoursDelegate: KSharedPreferences
	private lateinit var isAnimationPauseBetweenStrokesDelegate: KSharedPreferences
	private lateinit var animationSpeedDelegate: KSharedPreferences
	private lateinit var animateDelegate: KSharedPreferences

	/**
	 * Kept in the companion so one logger is shared by all instances, including subclasses,
	 * instead of one per object.
	 */
	companion object {
		/**
		 * Makes the logger a static field on KConfig for Java callers; being private, it is still
		 * reachable only from inside this class.
		 */
		@JvmStatic
		private val log: Logger = LoggerFactory.getLogger(KConfig::class.java)
	}
}
