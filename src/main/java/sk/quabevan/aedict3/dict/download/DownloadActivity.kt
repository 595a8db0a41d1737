/*
 * Shows dictionary download status and lets the user manage dictionaries from the options menu.
 * onCreate builds the DownloadUI and fills the status once. When launched with the autoUpdate
 * extra set, it also queues required and upgradable dictionaries for download. Between onStart and
 * onStop a Handler reruns update every second to mirror the downloader's state, queue and
 * progress, while onResume and several menu actions refresh the dictionary list. Cleanup deletes
 * the dictionary root while holding LuceneCache's exclusive section and DictionaryFS.LOCK, and
 * SortBy supplies the comparators the list can be ordered by.
 */
package sk.quabevan.aedict3.dict.download

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem

import java.io.IOException

import org.jetbrains.anko.setContentView
import org.slf4j.LoggerFactory

import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.search.impl.LuceneCache
import sk.quabevan.android.DirUtils
import sk.quabevan.aedict.util.MiscUtils
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.WelcomeActivity
import sk.quabevan.aedict3.util.android.DialogUtils
import sk.quabevan.aedict3.util.android.IHasCaption
import sk.quabevan.aedict3.util.android.Option
import sk.quabevan.aedict3.util.android.getLabels
import sk.quabevan.aedict3.util.android.Snack

class DownloadActivity : AppCompatActivity() {
    companion object {
        private val log = LoggerFactory.getLogger(DownloadActivity::class.java)

        @JvmStatic
        fun launch(a: Activity, autoUpdate: Boolean) {
            // The flag is read back by the autoUpdate property under the same "autoUpdate" key; if
            // the keys ever differ, the property silently falls back to false.
            a.startActivity(Intent(a, DownloadActivity::class.java).apply {
                putExtra("autoUpdate", autoUpdate)
            })
        }
    }

    private val ui = DownloadUI()
    private val dictionaryList: DictionaryListView get() = ui.dictionaryList
    /**
     * Assigned in onCreate; onStart and the updater both use it, so it must be set before either
     * of them runs.
     */
    private lateinit var handler: Handler
    override fun onCreate(savedInstanceState: Bundle?) {
        AedictApp.preActivityCreate(this)
        super.onCreate(savedInstanceState)
        ui.setContentView(this)
        // A Handler created without a looper binds to the current thread's looper, which is the
        // main thread during onCreate, so updater runs can touch the views.
        handler = Handler()
        // Fills the status views right away instead of leaving them empty until the first updater
        // tick after onStart.
        update()
        if (autoUpdate) {
            updateDictionaries()
        }
        AedictApp.postActivityCreate(this)
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        R.id.action_refresh ->  {
            refreshDictionaryList()
            true
        }
        R.id.action_update_all -> {
            updateDictionaries()
            true
        }
        R.id.action_cancel_download -> {
            AedictApp.getDownloader().cancelAllDownloads()
            true
        }
        R.id.action_sort_by -> {
            AlertDialog.Builder(this).apply {
                setTitle("Sort dictionaries by")
                val opts = SortBy.values().map { Option(it.getCaption(), it) }
                // The stored setting's ordinal preselects the radio item, and which indexes
                // SortBy.values() in the same order as opts, so picking the second item stores
                // Status.
                setSingleChoiceItems(getLabels(opts), AedictApp.getConfig().downloadDictSortBy.ordinal, { dialog, which ->
                    AedictApp.getConfig().downloadDictSortBy = SortBy.values()[which]
                    refreshDictionaryList()
                    dialog.dismiss()
                })
                show()
            }
            true
        }
        R.id.action_sdcard_cleanup -> {
            cleanup()
            true
        }
        R.id.action_emergency_dict_location_override -> {
            emergencyDictLocationOverride()
            true
        }
        R.id.action_dictionary_health_check -> {
            DictHealthCheckDialog.show(this)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    private fun updateDictionaries() {
        // Using a hash set merges duplicates, so a dictionary that is both required and upgradable
        // is queued only once.
        val set = WelcomeActivity.requiredDictionaries.toHashSet().apply {
            addAll(dictionaryList.upgradables)
        }
        AedictApp.getDownloader().downloadAll(set, true)
    }

    fun refreshDictionaryList() {
        dictionaryList.refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.download, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onStart() {
        super.onStart()
        // Removing pending runs first means only one updater chain is active, even if onStart runs
        // again before onStop.
        handler.removeCallbacks(updater)
        handler.post(updater)
    }

    override fun onStop() {
        handler.removeCallbacks(updater)
        super.onStop()
    }

    // Refreshes the download status once per second while the activity is started.
    private val updater = object : Runnable {
        override fun run() {
            // The next tick is posted before updating, so the loop keeps rescheduling itself every
            // second until onStop removes it.
            handler.postDelayed(this, 1000)
            update()
        }
    }

    private fun update() {
        val service = AedictApp.getDownloader()
        val state = service.state
        if (state == null)
            ui.statusMessage.text = "No active download"
        else
            ui.statusMessage.text = "Downloading " + state.id
        // The bar drops to 0 when nothing is downloading or the download failed; otherwise it
        // shows the state's completeness as is.
        ui.progress.progress = if (state == null || state.isError) 0 else state.completeness
        ui.queue.text = "Queued for download: " + service.downloadQueue
        ui.progressText.text = when {
            state == null -> "-"
            state.isError -> "Error downloading dictionary " + state.id + ": " + state.errorMsg
            else -> "${state.downloaded}kb / ${state.total}kb"
        }
    }

    /**
     * Defaults to false when the activity is started without the extra, for instance by something
     * other than launch.
     */
    private val autoUpdate get() = intent.getBooleanExtra("autoUpdate", false)

    override fun onResume() {
        super.onResume()
        refreshDictionaryList()
    }

    private fun cleanup() {
        // Captured once, so the dialog message, the deletion and the log lines all refer to the
        // same directory object.
        val dictionaries = DictionaryFS.getRoot()
        val utils = DialogUtils(this)
        // The length is integer-divided by 1024 for the kb figure, so 5,242,880 shows as 5120.
        utils.showYesNoDialog("Dictionary data files are currently taking up to " +
                        MiscUtils.getLength(dictionaries) / 1024 + " kb at " + DictionaryFS.getRoot() +
                        ". Do you wish to delete the files? Note that Notepad nor other user data will NOT be deleted.") { dialog, which ->
            dialog.dismiss()
            try {
                // The cache is invalidated and the directory deleted only while both LuceneCache's
                // exclusive section and DictionaryFS.LOCK are held.
                LuceneCache.runExclusive {
                    synchronized(DictionaryFS.LOCK) {
                        LuceneCache.invalidate()
                        try {
                            DirUtils.deleteRecursively(dictionaries)
                        } catch (e: IOException) {
                            // The checked exception is wrapped so it can leave the lambda and
                            // reach the outer catch, which shows the error dialog.
                            throw RuntimeException(e)
                        }
                    }
                }
                log.info("Dictionaries were deleted from " + dictionaries)
                Snack.snack("Dictionaries were deleted from " + dictionaries).short()
            } catch (e: Exception) {
                log.error("Failed to delete dictionaries from $dictionaries", e)
                utils.showErrorDialog(e.message + ". Perhaps Android no longer grants Aedict the right to write to SDCard? Please read http://dictapp.example/faq.html for more info.")
            }
            // Runs after both success and failure, so the list reflects whatever files remain.
            refreshDictionaryList()
        }
    }

    private fun emergencyDictLocationOverride() {
        DialogUtils(this).showYesNoDialog("Emergency SDCard fix", "For some reason Android may suddenly disallow Aedict to write to the directory with dictionaries. Please read http://dictapp.example/faq.html for more details. Do you really wish to abandon old dictionary files and set the new dictionary files directory location?") { dialog, which ->
            doEmergencyDictLocationOverride()
        }
    }

    private fun doEmergencyDictLocationOverride() {
        DialogUtils(this).showFilenameEditDialog("New Dictionary Path", "Provide new path for dictionaries", false,
                AedictApp.getConfig().dictionarySdcardLocation, object: DialogUtils.OnValueSubmit {
            override fun submit(value: String) {
                // WelcomeActivity is launched only when setNewDictionaryLocation returns true;
                // otherwise the dialog simply closes without further action.
                if (WelcomeActivity.setNewDictionaryLocation(value)) {
                    WelcomeActivity.launch(this@DownloadActivity)
                }
            }
        })
    }

    /**
     * Each constant serves both as a comparator for list entries and as a caption source for the
     * sort dialog. The declaration order matters because the dialog maps the chosen index back
     * through values() and preselects by ordinal.
     */
    enum class SortBy : Comparator<DictionaryListView.Tag>, IHasCaption {
        DictionaryName {
            override fun getCaption() = "name"
            override fun getDescription(): String? = null
            override fun compare(lhs: DictionaryListView.Tag, rhs: DictionaryListView.Tag): Int {
                return lhs.dictionaryMeta.dictionaryDisplayableName.compareTo( rhs.dictionaryMeta.dictionaryDisplayableName )
            }
        },
        Status {
            override fun getCaption() = "status, then name"
            override fun getDescription(): String? = null
            override fun compare(lhs: DictionaryListView.Tag, rhs: DictionaryListView.Tag): Int {
                // Ties on status fall back to the displayable name, so entries with equal status
                // are ordered alphabetically.
                var result = lhs.status.compareTo( rhs.status )
                if (result == 0) {
                    result = lhs.dictionaryMeta.dictionaryDisplayableName.compareTo( rhs.dictionaryMeta.dictionaryDisplayableName )
                }
                return result
            }
        },
    }
}
