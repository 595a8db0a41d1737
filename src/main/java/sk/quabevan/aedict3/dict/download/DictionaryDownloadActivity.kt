/*
 * Screen for managing dictionary downloads. It shows the downloader's current state, refreshed
 * once a second, together with a dictionary list and menu actions. onCreate draws the UI, creates
 * the Handler and updates once, and starts an update when the intent asks for one. onStart and
 * onStop start and stop the one-second polling loop. onResume reloads the list. Menu actions go to
 * the shared downloader, the health-check dialog, a sort-order picker backed by SortBy, a cleanup
 * that deletes the whole dictionary root under locks, and an override of the dictionary location.
 */
package sk.quabevan.aedict3.dict.download

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import org.jetbrains.anko.setContentView
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.formatHumanReadableFileSize
import sk.quabevan.aedict.search.impl.LuceneCache
import sk.quabevan.aedict.util.computeLength
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.WelcomeActivity
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.IHasCaption
import sk.quabevan.aedict3.util.android.Option
import sk.quabevan.aedict3.util.android.getLabels
import sk.quabevan.aedict3.util.android.snack
import sk.quabevan.android.DirUtils
import java.io.IOException

class DictionaryDownloadActivity : AppCompatActivity() {
    private val ui = DownloadUI()
    /**
     * Must be set in onCreate before onStart posts updater, because updater uses it to reschedule
     * itself.
     */
    private lateinit var handler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        AedictApp.preActivityCreate(this)
        super.onCreate(savedInstanceState)
        ui.setContentView(this)
        // The no-argument Handler binds to the current thread's Looper, here the main thread, so
        // update() runs where it can touch views.
        handler = Handler()
        update()
        if (isAutoUpdate()) {
            updateDictionaries()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_refresh -> {
                refreshDictionaryList()
                true
            }
            R.id.action_cancel_download -> {
                AedictApp.getDownloader().cancelAllDownloads()
                true
            }
            R.id.action_update_all -> {
                updateDictionaries()
                true
            }
            R.id.action_emergency_dict_location_override -> {
                emergencyDictLocationOverride()
                true
            }
            R.id.action_sdcard_cleanup -> {
                cleanup()
                true
            }
            R.id.action_dictionary_health_check -> {
                DictHealthCheckDialog.show(this)
                true
            }
            R.id.action_sort_by -> {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Sort dictionaries by")
                // The labels follow SortBy.values() order, so `which` maps back to a constant by
                // index, and the current choice is checked through its ordinal.
                builder.setSingleChoiceItems(SortBy.values().map { Option(it.caption, it) }.getLabels(),
                        AedictApp.getConfig().downloadDictSortBy.ordinal
                ) { d: DialogInterface, which: Int ->
                    AedictApp.getConfig().downloadDictSortBy = SortBy.values()[which]
                    // Refreshes the list so it is re-sorted with the new comparator right away.
                    refreshDictionaryList()
                    d.dismiss()
                }
                builder.show()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun updateDictionaries() {
        // The HashSet removes duplicates. Example: required {A} and upgradable {A, B} give the set
        // {A, B}.
        val updateSet = HashSet(WelcomeActivity.getRequiredDictionaries())
        updateSet.addAll(ui.dictionaryList.getUpgradables())
        AedictApp.getDownloader().downloadAll(updateSet, true)
    }

    internal fun refreshDictionaryList() {
        ui.dictionaryList.refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.download, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onStart() {
        super.onStart()
        // Removing first keeps a single polling chain even if onStart runs again without a
        // matching onStop.
        handler.removeCallbacks(updater)
        handler.post(updater)
    }

    override fun onStop() {
        handler.removeCallbacks(updater)
        super.onStop()
    }

    private val updater = object : Runnable {
        override fun run() {
            // Reschedules before updating, which gives a one-second loop until onStop removes the
            // callback.
            handler.postDelayed(this, 1000)
            update()
        }
    }

    private fun update() {
        val downloader = AedictApp.getDownloader()
        val st = downloader.getState()

        if (st == null) {
            ui.statusMessage.text = "No active download"
        } else {
            ui.statusMessage.text = "Downloading " + st.id
        }

        // The bar shows 0 when nothing is downloading or the download failed; otherwise it shows
        // the downloader's completeness value.
        ui.progress.progress = if (st == null || st.isError()) 0 else st.getCompleteness()
        ui.queue.text = "Queued for download: " + downloader.getDownloadQueue()
        // Three cases: "-" when idle, the error message on failure, otherwise downloaded / total
        // in human-readable sizes.
        ui.progressText.text =
                if (st == null)
                    "-"
                else if (st.isError())
                    "Error downloading dictionary " + st.id + ": " + st.errorMsg
                else
                    (st.downloaded.formatHumanReadableFileSize() + " / " + st.total.formatHumanReadableFileSize())
    }

    /**
     * False when the extra is absent, for example when the activity is opened from the
     * notification intent.
     */
    private fun isAutoUpdate(): Boolean {
        return intent.getBooleanExtra("autoUpdate", false)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every return to the screen, so changes made elsewhere appear.
        refreshDictionaryList()
    }

    private fun cleanup() {
        val dict = DictionaryFS.getRoot()
        val utils = DialogUtils(this)
        // Integer division truncates: 1,536,500 bytes are shown as 1500 kb.
        utils.showYesNoDialog("Dictionary data files are currently taking up to "
                + dict.computeLength() / 1024
                + " kb at " + DictionaryFS.getRoot()
                + ". Do you wish to delete the files? "
                + "Note that Notepad nor other user data will NOT be deleted.",
                DialogInterface.OnClickListener { d, _ ->
                    d.dismiss()
                    try {
                        // Locks are taken with LuceneCache exclusive access on the outside and
                        // DictionaryFS.LOCK inside. The cache is invalidated before the files are
                        // deleted, while both locks are held.
                        LuceneCache.runExclusive {
                            synchronized(DictionaryFS.LOCK) {
                                LuceneCache.invalidate()
                                try {
                                    DirUtils.deleteRecursively(dict)
                                } catch (e: IOException) {
                                    // Wrapped because the lambda cannot throw a checked
                                    // IOException; the outer catch turns it into the error dialog.
                                    throw RuntimeException(e)
                                }
                            }
                        }
                        log.info("Dictionaries were deleted from " + dict)
                        snack("Dictionaries were deleted from " + dict).short()
                    } catch (e: Exception) {
                        log.error("Failed to delete dictionaries from " + dict, e)
                        utils.showErrorDialog(e.message + ". Perhaps Android no longer grants Aedict the right to write to SDCard? Please read http://dictapp.example/faq.html for more info.")
                    }

                    // Runs whether or not the deletion succeeded.
                    refreshDictionaryList()
                })
    }


    private fun emergencyDictLocationOverride() {
        DialogUtils(this).showYesNoDialog(
                "Emergency SDCard fix",
                "For some reason Android may suddenly disallow Aedict to write to the directory with dictionaries. Please read http://dictapp.example/faq.html for more details. Do you really wish to abandon old dictionary files and set the new dictionary files directory location?"
        ) { _, _ -> doEmergencyDictLocationOverride() }
    }

    /**
     * The path dialog is prefilled with the current location. WelcomeActivity is relaunched only
     * when setNewDictionaryLocation reports success.
     */
    private fun doEmergencyDictLocationOverride() {
        val utils = DialogUtils(this)
        val config = AedictApp.getConfig()
        utils.showFilenameEditDialog("New Dictionary Path", "Provide new path for dictionaries", false, config.dictionarySdcardLocation) { s ->
            if (WelcomeActivity.setNewDictionaryLocation(s)) {
                WelcomeActivity.launch(this)
            }
        }
    }

    /**
     * Each constant is both a list comparator and a picker caption. The picker selects and stores
     * a constant by its position in values(), so reordering the constants changes that mapping.
     */
    enum class SortBy : Comparator<DictionaryListView.Tag>, IHasCaption {
        DictionaryName {
            override fun compare(o1: DictionaryListView.Tag, o2: DictionaryListView.Tag): Int {
                return o1.dictionaryMeta.dictionaryDisplayableName.compareTo(o2.dictionaryMeta.dictionaryDisplayableName)
            }

            override fun getCaption(): String {
                return "name"
            }
        },
        Status {
            override fun compare(o1: DictionaryListView.Tag, o2: DictionaryListView.Tag): Int {
                // Sorts by status first and breaks ties by name. String.compareTo is
                // case-sensitive, so "Zeta" sorts before "alpha".
                var i = o1.status.compareTo(o2.status)
                if (i == 0) {
                    i = o1.dictionaryMeta.dictionaryDisplayableName.compareTo(o2.dictionaryMeta.dictionaryDisplayableName)
                }
                return i
            }

            override fun getCaption(): String {
                return "status, then name"
            }
        };

        /**
         * Neither sort option has a description.
         */
        override fun getDescription(): String? {
            return null
        }
    }

    companion object {

        internal val log = LoggerFactory.getLogger(DictionaryDownloadActivity::class.java)

        @JvmStatic
        fun launch(a: Activity, autoUpdate: Boolean) {
            val i = Intent(a, DictionaryDownloadActivity::class.java)
            i.putExtra("autoUpdate", autoUpdate)
            a.startActivity(i)
        }
    }
}
