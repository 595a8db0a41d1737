package sk.quabevan.aedict3.util

import android.content.SharedPreferences
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.util.KSharedPreferences
import sk.quabevan.aedict.userdatastorage.UserDataDB
import sk.quabevan.aedict.userdatastorage.umn.UserDataUMN
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.cloud.Synchronizer
import sk.quabevan.aedict3.cloud.UserDataFS
import sk.quabevan.android.mkdirp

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

	enum class StorageType {
		File {
			override fun createUserData(): UserDataDB {
				// File storage returns one shared object rather than creating a new store on each
				// call.
				return UserDataFS as UserDataDB
			}
		},
		EmbeddedDB {
			override fun createUserData(): UserDataDB {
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

		fun getUMNDBPath(): java.io.File {
			val app = AedictApp.getApp()
			// Absolute path under the app's private files directory, so the result doesn't depend
			// on the working directory.
			val umndbDir = java.io.File(app.filesDir, "umn/dbfiles").absoluteFile
			return umndbDir
		}

		abstract fun createUserData(): UserDataDB
	}

	/**
	 * Kept in the companion so one logger is shared by all instances, including subclasses,
	 * instead of one per object.
	 */
	companion object {
		/**
		 * Makes the logger a static field on KConfig for Java callers; internal, so the settings'
		 * top-level helpers (createUMNProxyRemote) log through it too.
		 */
		@JvmStatic
		internal val log: Logger = LoggerFactory.getLogger(KConfig::class.java)
	}
}
