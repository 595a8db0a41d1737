/*
 * Runs the online sync against an in-process StandInSyncServer whose log holds one user, u, with
 * the password secret. The test points the settings at the server, logs in through the account
 * dialog, adds a word to the notepad and resumes NotepadActivity. It then opens a second
 * UserDataUMN store in its own folder on the same account and waits until the word reaches it.
 */
package sk.quabevan.aedict3.cloud

import android.app.AlertDialog
import android.preference.CheckBoxPreference
import android.preference.EditTextPreference
import android.widget.EditText
import com.gitlab.galnora.umn.core.waitUntil
import com.gitlab.galnora.umn.proxyserver.StandInSyncServer
import com.gitlab.galnora.umn.sync.MVStoreGlobalLog
import java.io.File
import org.h2.mvstore.MVStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import sk.quabevan.aedict.userdatastorage.umn.UMNProxyRemote
import sk.quabevan.aedict.userdatastorage.umn.UserDataUMN
import sk.quabevan.aedict.userdatastorage.word
import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.ConfigActivity
import sk.quabevan.aedict3.NotepadActivity
import sk.quabevan.aedict3.click
import sk.quabevan.aedict3.settings
import sk.quabevan.aedict3.views
import sk.quabevan.aedict3.waitFor

@RunWith(RobolectricTestRunner::class)
class OnlineSyncTest {
    /** Enters the account in the settings' dialog and returns what the login answered. */
    private fun login(settings: ConfigActivity, password: String): String {
        // The toast is cleared first, so the wait below sees only this login's answer.
        ShadowToast.reset()
        settings.click("aedictOnlineAccount")
        ShadowAlertDialog.getLatestAlertDialog().apply {
            // The dialog's first two edit texts are the user and the password, in that order.
            val (user, pass) = views(window!!.decorView).filterIsInstance<EditText>()
            user.setText("u")
            pass.setText(password)
            getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        // The login answers with a toast after its network call, and that text is the result.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun theAccountLogsInAndTheDataSyncsWhileAUserDataScreenIsResumed() {
        // MVStore.open(null) keeps the log in memory, so each run starts with only this user.
        val server = StandInSyncServer(MVStoreGlobalLog(MVStore.open(null)).apply { createOrUpdateUser("u", "secret") })
        try {
            val settings = settings()
            (settings.findPreference("aedictOnlineSyncUrl") as EditTextPreference).text = server.url
            (settings.findPreference("aedictOnlineSync2") as CheckBoxPreference).isChecked = true
            assertEquals("Online sync login failed: Invalid password for u", login(settings, "wrong"))
            assertEquals("Logged in as u", login(settings, "secret"))
            val ka = word("か")
            AedictApp.getUserData().notepad.categories.single().addEntries(listOf(ka), false)
            // The notepad screen is built and resumed after the word is added, with the server set
            // in the settings.
            Robolectric.buildActivity(NotepadActivity::class.java).setup()
            // A second store in its own folder under filesDir plays another device on the same
            // account.
            val tablet = UserDataUMN(Synchronizer.httpClient, File(AedictApp.getApp().filesDir, "tablet").absoluteFile.apply { mkdirs() }) {
                UMNProxyRemote(server.url, "u", "secret")
            }
            tablet.syncer.start()
            // Returns once the word added on the app's store appears in this one.
            waitUntil { tablet.notepad.findEntry(ka, false).isNotEmpty() }
            // Closed before the server, which the finally block closes.
            tablet.close(false)
        } finally {
            server.close()
        }
    }
}
