package sk.quabevan.aedict3.util

import android.content.SharedPreferences
import android.graphics.Color
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.userdatastorage.EntryRefSort
import sk.quabevan.aedict.util.KSharedPreferences

/**
 * The app's preferences: each one is stored in SharedPreferences under the preference's key,
 * or under the property name when the preference has no key.
 */
open class KConfig(prefs: SharedPreferences) {
    /**
     * A null key means the value is stored under the property name, so renaming a property orphans
     * its saved value.
     */
    var searchWordType: WordTypeEnum by KSharedPreferences(prefs, WordTypeEnum.Japanese, null)

    /**
     * The default is an empty array, not null, though the property type allows null.
     */
    var progressReviewKanjiLevel: BooleanArray? by KSharedPreferences(prefs, booleanArrayOf(), null)

    var verbInflectionFragmentShowingBasicOnly: Boolean by KSharedPreferences(prefs, false, null)

    /**
     * Where user data is stored
     */
    private var userDataStorageType2: StorageType? by KSharedPreferences(prefs, StorageType.File, null)

    var aedictOnlineCblUser: String? by KSharedPreferences(prefs, "", null)

    var aedictOnlineCblPassword: String? by KSharedPreferences(prefs, "", null)

    var notepadSort: EntryRefSort by KSharedPreferences(prefs, EntryRefSort.SearchRelevance, null)

    var isShowEntryCommonality: Boolean by KSharedPreferences(prefs, true, null)

    var isAnkiDroidAllowDuplicateEntries: Boolean by KSharedPreferences(prefs, false, null)

    /**
     * Defaults to null until a word of the day has been stored.
     */
    var wordOfTheDay: EntryRef? by KSharedPreferences(prefs, null, null)

    var isAnkiDroidExportPitch: Boolean by KSharedPreferences(prefs, false, null)

    var isOpenWOTD: Boolean by KSharedPreferences(prefs, false, null)

    var isShowStrokeOrder: Boolean by KSharedPreferences(prefs, true, null)

    var isShowKanjiContours: Boolean by KSharedPreferences(prefs, false, null)

    /**
     * Each constant holds a factory rather than a span, so every call builds fresh span objects;
     * one span instance set on a second Spannable is moved, not copied. None yields an empty list.
     */
    enum class MarkMidPitch(spans: () -> List<Any>) {
        Overline({ listOf<Any>(OverlineSpan()) }),
        Strikethrough({ listOf<Any>(StrikethroughSpan()) }),
        RedColor({ listOf<Any>(ForegroundColorSpan(Color.RED)) }),
        None({ emptyList<Any>() });

        /**
         * Creates the spans which mark the mid pitch.
         */
        @JvmField
        val spans: () -> List<Any> = spans
    }

    /**
     * Nasal marks are only shown together with pitch; no constant has showNasal without showPitch.
     */
    enum class ShowPitchAccent(@JvmField val showPitch: Boolean, @JvmField val showNasal: Boolean) { None(false, false), Pitch(true, false), PitchNasal(true, true) }

    enum class KanjiSearchEnum { KanjiPad, Parts, Skip, Reading }
}
