/*
 * Tracks which resumed activities show user data and starts or stops background sync of UMN user
 * data to match, always on the main thread. Resume and pause callbacks add or remove the activity
 * from a set and schedule the shared syncStartStop runnable on a main-looper handler. A resume
 * runs it at once; a pause runs it after 3 seconds. The runnable works out the wanted state and
 * calls the syncer only when that differs from `started`. updateLazily and stop reuse the same
 * handler, so every change to `started` happens on one thread.
 */
package sk.quabevan.aedict3.cloud

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.support.v7.app.AppCompatActivity
import com.gitlab.galnora.umn.proxyclient.destroy
import java.io.Closeable
import okhttp3.OkHttpClient
import org.slf4j.LoggerFactory
import sk.quabevan.aedict.userdatastorage.umn.UserDataUMN
import sk.quabevan.aedict.userdatastorage.umn.createHttpClient
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.ConfigActivity
import sk.quabevan.aedict3.SelfTestActivity
import sk.quabevan.aedict3.dict.download.DictionaryDownloadActivity
import sk.quabevan.aedict3.util.KConfig
import sk.quabevan.aedict3.util.ProgressActivity
import sk.quabevan.aedict3.util.WeakIdentitySet

/**
 * Class that monitors if any user data activity is resumed, and then synchronizes the data via network to Aedict Online
 *
 * @see TagsFS
 *
 * @see NotepadFS
 *
 * @see SrsFS
 */
object Synchronizer : Closeable {
    @JvmStatic
    private val log = LoggerFactory.getLogger(Synchronizer::class.java)
    /**
     * Holds the currently resumed user-data activities; syncStartStop only asks whether it is
     * non-empty.
     */
    private val resumedActivities = WeakIdentitySet<Activity>()

    /**
     * Posting every runnable to the main looper runs them one at a time, so `started` needs no
     * locking.
     */
    private val handler = Handler(Looper.getMainLooper())

    val httpClient: OkHttpClient = createHttpClient()

    /**
     * Returns false for the settings, self-test, dictionary download and progress screens and for
     * any activity that is not an AppCompatActivity; every other activity counts.
     */
    private fun showsUserData(activity: Activity): Boolean =
            when (activity) {
                is ConfigActivity,
                !is AppCompatActivity,
                is SelfTestActivity,
                is DictionaryDownloadActivity,
                is ProgressActivity -> false
                else -> true
            }

    fun onActivityResumed(activity: Activity) {
        if (showsUserData(activity)) {
            resumedActivities.add(activity)
            handler.apply {
                // Removing before posting merges any pending run, including a delayed one from a
                // just-paused activity, into a single immediate run.
                removeCallbacks(syncStartStop)
                post(syncStartStop)
            }
            log.debug("Posting syncStartStop, activities=${resumedActivities.keys}")
        } else {
            log.debug("Activity $activity does not show user data, ignoring")
        }
    }

    fun onActivityPaused(activity: Activity) {
        if (showsUserData(activity)) {
            resumedActivities.remove(activity)
            handler.apply {
                removeCallbacks(syncStartStop)
                // The next activity's onActivityResumed cancels this delayed run, so moving
                // between two user-data screens never stops the sync.
                postDelayed(syncStartStop, 3000)
            }
            log.debug("Posting syncStartStop in 3s, activities=${resumedActivities.keys}")
        } else {
            log.debug("Activity $activity does not show user data, ignoring")
        }
    }

    /**
     * null means nothing has run yet, so the first syncStartStop always differs from
     * shouldBeStarted and acts.
     */
    internal var started: Boolean? = null
    private val syncStartStop = Runnable {
        val shouldBeStarted = resumedActivities.isNotEmpty
                && AedictApp.config.aedictOnlineSync
                && AedictApp.config.userDataStorageType == KConfig.StorageType.UMN
        // we are updating if we should be started and we are not, or we should not and we are
        if (shouldBeStarted != started) {
            (AedictApp.userData as? UserDataUMN).also {
                if (it != null) {
                    if (shouldBeStarted) {
                        try {
                            it.syncer.start()
                            // Set only after start() succeeds, so a failed start leaves the flag
                            // unchanged and the next run tries again.
                            started = true
                            log.info("Sync started successfully")
                        } catch (e: Throwable) {
                            log.error("Sync failed to start", e)
                        }
                    } else {
                        try {
                            // Set before stop(), so a stop that throws still counts as stopped and
                            // is not retried.
                            started = false
                            it.syncer.stop()
                            log.info("Sync stopped successfully")
                        } catch (e: Throwable) {
                            log.error("Sync failed to stop", e)
                        }
                    }
                } else {
                    log.error("Not starting sync since user data is not UMN: ${AedictApp.userData}")
                    // Runs that want sync off now do nothing, while runs that want it on log this
                    // error again.
                    started = false
                }
            }
        }
    }

    /**
     * Re-checks the config conditions without changing the activity set.
     */
    fun updateLazily() {
        handler.post(syncStartStop)
    }

    override fun close() {
        httpClient.destroy()
    }

    /**
     * Stop automatic sync
     */
    fun stop() {
        // Posted so it runs in order with syncStartStop; because `started` becomes false, a later
        // syncStartStop can start sync again if its conditions hold.
        handler.post {
            log.info("Sync stopped successfully")
            started = false
            (AedictApp.userData as? UserDataUMN)?.syncer?.stop()
        }
    }
}
