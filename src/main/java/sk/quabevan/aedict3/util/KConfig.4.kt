package sk.quabevan.aedict3.util

import java.io.IOException
import sk.quabevan.aedict.util.KSharedPreferences

/**
 * Each property is backed by its own KSharedPreferences delegate, so every read and write goes
 * through that delegate rather than a field held in this class.
 */
open class KConfig {
    private val ankiDroidDeckNameDelegate: KSharedPreferences

    private val customExportFormatDelegate: KSharedPreferences

    private val ankiDroidLastExportedDeckNameDelegate: KSharedPreferences

    private val clearOmnisearchOnBackDelegate: KSharedPreferences

    // Typed values read from shared preferences through the delegates above.
    @get:Throws(IOException::class)
    val ankiDroidDeckName: String by ankiDroidDeckNameDelegate
    public var customExportFormat: String by customExportFormatDelegate
    /**
     * The getter is declared to throw IOException, so Java callers must handle it; the value may
     * be null.
     */
    @get:Throws(IOException::class)
    public var ankiDroidLastExportedDeckName: String? by ankiDroidLastExportedDeckNameDelegate
    public var clearOmnisearchOnBack: Boolean by clearOmnisearchOnBackDelegate

}
