/*
 * Fragment added without a view container that puts a romaji/kana toggle in the options menu and
 * notifies RomajiListener implementations when the romanization setting changes. It keeps a
 * snapshot of the setting in lastRomanization, which is saved across recreation. onResume and the
 * toggle compare a fresh snapshot with it and, if it differs, notify the activity and every
 * listener view under the activity root. The first onResume after a fresh creation only records
 * the snapshot.
 */
package sk.quabevan.aedict3.util

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem

import java.io.Serializable

import sk.quabevan.aedict.kanji.RomanizationEnum
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.R
import sk.quabevan.aedict3.util.android.Snack
import sk.quabevan.aedictkanjidrawpractice.util.android.root
import sk.quabevan.aedictkanjidrawpractice.util.android.walk

/**
 * Fragment used for handling switching between Romaji and Kana.
 *
 * Sends message to container:
 * - Implements checking for changed configuration
 * - Sends RomajiListener message down the hierarchy to listeners
 *
 * Implements UI to switch between romaji and kana.
 *
 * Optionally (if RomajiListener implemented), also handles for detecting
 * romaji status change at resume.
 */
class RomajiKanaFragment : Fragment() {
    interface RomajiListener {
        fun updateRomajiStatus()
    }

    private var menu: Menu? = null
    private var lastRomanization: RomanizationConfig? = null


    /**
     * Data-class equality makes this a comparison by value, so unchanged settings fire nothing.
     */
    private fun updateRomajiStatus() {
        val currentRomanization = RomanizationConfig.fromConfig()
        if (currentRomanization == lastRomanization) {
            log.debug("Romanization settings not changed, not invoking listeners; $lastRomanization")
        } else {
            log.info("Romanization settings changed from $lastRomanization to $currentRomanization")
            lastRomanization = currentRomanization
            // The activity is told first, then every view in its tree that implements
            // RomajiListener.
            if (activity is RomajiListener) {
                (activity as RomajiListener).updateRomajiStatus()
            }
            // send the info also to our children
            activity!!.root.walk().filterIsInstance<RomajiListener>().forEach { it.updateRomajiStatus() }
        }
    }

    private fun updateMenuItemsVisibility() {
        // Does nothing before onCreateOptionsMenu has stored the menu; the visibility is
        // re-checked on each resume.
        menu?.findItem(R.id.action_showromaji)?.setVisible(AedictApp.getConfig().isShowRomajiButton)
    }

    override fun onResume() {
        super.onResume()

        updateMenuItemsVisibility()

        // Null only on a fresh creation, because onCreate restores the saved snapshot after
        // recreation, so changes made across a recreation are still detected.
        if (lastRomanization == null) {
            // first resume after activity creation
            lastRomanization = RomanizationConfig.fromConfig()
            log.debug("First onResume() after activity create, not firing listeners but remembering settings $lastRomanization")
        } else {
            updateRomajiStatus()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        if (savedInstanceState != null) {
            lastRomanization = savedInstanceState.getSerializable("RKF::lastRomanization") as RomanizationConfig?
        }
    }

    //
    // Impl of Menu Creation and Romaji/Kana switcher

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("RKF::lastRomanization", lastRomanization)
    }


    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        this.menu = menu
        inflater.inflate(R.menu.showromaji_menu, menu)
        updateMenuItemsVisibility()
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.getItemId()) {
            R.id.action_showromaji -> {
                // The new value is the opposite of the displayed state. Notifying at once
                // refreshes listeners without waiting for onResume, which then sees an equal
                // snapshot and fires nothing.
                AedictApp.getConfig().isUseRomaji = !AedictApp.getConfig().isDisplayRomaji
                Snack.snack("Showing ${if (AedictApp.getConfig().isDisplayRomaji) "romaji" else "kana"}").short()
                updateRomajiStatus()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }


    /**
     * Null means romaji is displayed; otherwise the input romanization is kept. With kana
     * displayed, a change of input romanization therefore counts as a change; with romaji
     * displayed, it does not.
     */
    private data class RomanizationConfig(private val romanization: RomanizationEnum?) : Serializable {
        override fun toString() = "romanization:${romanization?.name ?: "romaji"}"

        companion object {
            fun fromConfig(): RomanizationConfig {
                return RomanizationConfig(if (AedictApp.getConfig().isDisplayRomaji) null else AedictApp.getConfig().inputRomanization)
            }
        }
    }

    companion object {
        private const val FRAGMENT_TAG = "showromaji"
        private val log = org.slf4j.LoggerFactory.getLogger(RomajiKanaFragment::class.java)

        /**
         * Reuses a fragment already registered under FRAGMENT_TAG, so calling this again for the
         * same activity does not add a second one once the first commit has run.
         */
        fun addToActivity(activity: FragmentActivity): RomajiKanaFragment {
            val fragmentManager = activity.supportFragmentManager
            var rkf = fragmentManager.findFragmentByTag(FRAGMENT_TAG) as RomajiKanaFragment?
            if (rkf == null) {
                rkf = RomajiKanaFragment()
                fragmentManager.beginTransaction().add(rkf, FRAGMENT_TAG).commit()
            }
            return rkf
        }

    }
}
