/*
 * Builds a text report on dictionary storage and shows it in an info dialog. The report runs top
 * to bottom: the root directory, its free space, the state of the local meta file, the required
 * dictionary ids, the required ids missing from local meta, and then a per-dictionary section.
 * That section is written first for each required id and then for each id in local meta. Failures
 * are caught and appended in the error color with their stack trace, so the dialog is always
 * shown, even when part of the report is missing.
 */
package sk.quabevan.aedict3.dict.download

import android.support.v4.app.FragmentActivity
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.util.computeLength
import sk.quabevan.aedict3.WelcomeActivity
import sk.quabevan.aedict3.util.getStackTraceAsString
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.SpanStringBuilder
import java.io.File

object DictHealthCheckDialog {
    private val log = LoggerFactory.getLogger(DictHealthCheckDialog::class.java)

    @JvmStatic
    fun show(activity: FragmentActivity) {
        val s = SpanStringBuilder(activity)

        s.append("Dictionary Health Check Report\n\n", s.bold())

        s.append("Expected Dictionary location directory:\n", s.bold())
        s.append(DictionaryFS.getRoot().toString()).append("\n")
        s.append("Free space:\n", s.bold())
        s.append("${DownloaderService.getFreeSpace(DictionaryFS.getRoot())} bytes\n")
        s.append("Dictionary Meta location directory:\n", s.bold())
        s.append(getVerboseInfo(DictionaryFS.getLocalMetaFilename())).append("\n\n")
        s.append("Dictionaries which must be present before Aedict can be started:\n", s.bold())
        val requiredDictionaries = WelcomeActivity.getRequiredDictionaries()
        s.append("${requiredDictionaries}").append("\n")

        try {
            // Copies the required set so removing ids does not touch the original. Example:
            // required {A, B} with meta keys {B, C} leaves missing = {A}.
            val missing = HashSet(requiredDictionaries)
            val localMeta = DictionaryFS.loadLocalMeta().toMap()
            missing.removeAll(localMeta.keys)
            s.append("Missing:\n", s.bold())
            if (missing.isEmpty()) {
                s.append("none - OK")
            } else {
                // The literal is above Int.MAX_VALUE, so Kotlin types it as a Long and it needs
                // toInt() to become a packed ARGB color.
                s.append("$missing", s.newForegroundColor(0xFFFF8888.toInt()))
            }
            s.append("\n\n")

            // run only scopes the loop; it has no other effect.
            run {
                for (dictionaryID in requiredDictionaries) {
                    healthCheck(s, dictionaryID)
                }
            }

            s.append("Locally available directories:\n", s.bold())
            run {
                // Required dictionaries that are present in meta are reported a second time here.
                for (dictionaryID in localMeta.keys) {
                    healthCheck(s, dictionaryID)
                }
            }

        } catch (e: Exception) {
            // Catches failures from loading local meta, so the missing list and all per-dictionary
            // sections are skipped, but the dialog still opens.
            log.error("Failed to load meta", e)
            s.append("Failure! $e", s.newForegroundColor(0xFFFF8888.toInt()))
            s.append(e.getStackTraceAsString())
        }

        DialogUtils(activity).showInfoDialog("Health Check", s)
    }

    /**
     * Returns the absolute path plus "does not exist", or "exists" with "is a directory" or "is a
     * file" added when one of those checks holds.
     */
    private fun getVerboseInfo(f: File): String {
        val exists = f.exists()

        return f.absolutePath + ": " + if (!exists) {
            "does not exist"
        } else {
            buildString {
                append(" exists")
                if (f.isDirectory) {
                    append(", is a directory")
                } else if (f.isFile) {
                    append(", is a file")
                }
            }
        }
    }

    /**
     * Reloads local meta on every call instead of reusing the caller's copy. It has its own try
     * block, so a failure in one dictionary does not stop the checks on the others.
     */
    private fun healthCheck(s: SpanStringBuilder, dictionaryID: DictionaryMeta.DictionaryID) {
        try {
            s.append(dictionaryID.toString(), s.bold()).append('\n')

            if (DictionaryFS.loadLocalMeta().toMap().containsKey(dictionaryID)) {
                s.append("Present in meta")
            } else {
                s.append("Not present in meta", s.newForegroundColor(0xFFFF8888.toInt()))
            }
            s.append("\n")

            val localdir = DictionaryFS.getLocalDir(dictionaryID)
            s.append("Expected location:\n", s.bold()).append(localdir.toString()).append('\n')
            // A null result means the directory is complete; anything else is the message shown in
            // red.
            val errorMessageIfNotChomplete = DownloaderService.getErrorMessageIfNotComplete(localdir)

            if (errorMessageIfNotChomplete == null) {
                // computeLength gives the bytes used by the directory on disk.
                s.append("Present, using ${localdir.computeLength()} bytes")
            } else {
                s.append("Error: $errorMessageIfNotChomplete", s.newForegroundColor(0xFFFF8888.toInt()))
            }
            s.append("\n\n")
        } catch (e: Exception) {
            log.error("Failed to health-check " + dictionaryID, e)
            s.append("Failure! $e", s.newForegroundColor(0xFFFF8888.toInt()))
            s.append(e.getStackTraceAsString())
        }
    }
}
