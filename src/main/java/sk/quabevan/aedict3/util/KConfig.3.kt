package sk.quabevan.aedict3.util

import android.content.Context
import sk.quabevan.aedict.util.KSharedPreferences

/**
 * Open, so subclasses may extend this configuration.
 */
open class KConfig(context: Context) {

    /**
     * The file name is the package name plus "_preferences", so these settings share one file with
     * other code that reads the app's default preferences.
     */
    private val sp = context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)

    // Typed settings stored in the shared preferences; each value is decoded into its declared type on read.
    private var selectedQuizCategoriesInt: IntArray? by KSharedPreferences(sp)

    private var theme: String by KSharedPreferences(sp)

    private var notepadActivityGlobalStateInt: String? by KSharedPreferences(sp)

    private var userDataStorageType2: StorageType by KSharedPreferences(sp)

}
