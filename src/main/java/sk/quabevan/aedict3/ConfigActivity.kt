/*
 * Builds the settings screen from the preferences XML, fills the choice lists in code and wires
 * click entries to other screens and dialogs. While it lives, it sets
 * AedictApp.configActivityCreated and listens for preference changes, so a storage type change
 * made here calls onUserDataStorageTypeChanged. onDestroy undoes both in reverse order.
 */
package sk.quabevan.aedict3

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.ListPreference
import android.preference.PreferenceActivity

import sk.quabevan.aedict.kanji.RomanizationEnum
import sk.quabevan.aedict.userdatastorage.umn.createUMNProxyClient
import sk.quabevan.aedict3.cloud.BackupActivity
import sk.quabevan.aedict3.cloud.LoadSaveActivity
import sk.quabevan.aedict3.cloud.Synchronizer
import sk.quabevan.aedict3.cloud.UserDataInfoDialog
import sk.quabevan.aedict3.dict.download.DictionaryDownloadActivity
import sk.quabevan.aedict3.dict.external.EditExternalDictionaryListActivity
import sk.quabevan.aedict3.util.KConfig
import sk.quabevan.aedict3.util.UsernamePasswordDialog
import sk.quabevan.aedict3.util.Config
import sk.quabevan.aedict3.util.createUMNProxyRemote

/**
 * The settings screen: the preferences behind the KConfig keys (res/xml/preferences.xml), and
 * entries that open the other settings screens. While it exists, AedictApp leaves a change of the
 * storage type to this screen, which runs the switch itself.
 */
class ConfigActivity : PreferenceActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first, so AedictApp sees the screen as present before any preference can change.
        AedictApp.configActivityCreated = true
        addPreferencesFromResource(R.xml.preferences)
        list("romanization", RomanizationEnum.values().map { it.name })
        list("theme", listOf("Holo Light", "Holo Dark"))
        list("kanjiSearch", KConfig.KanjiSearchEnum.values().map { it.name })
        // EmbeddedDB is reported as File, so it is not offered.
        list("userDataStorageType", listOf(KConfig.StorageType.File.name, KConfig.StorageType.UMN.name))
        // ListPreference stores the chosen entry value as a string, so numeric choices are given
        // as text.
        list("recentEntriesLength", listOf("15", "30", "50", "100"))
        list("backupBackend", Config.BackupBackend.values().map { it.name })
        list("checkForDictionaryUpdatesEachDays", listOf("0", "1", "7", "30"))
        onClick("dictionaries") { DictionaryDownloadActivity.launch(this, false) }
        onClick("externalDictionaries") { startActivity(Intent(this, EditExternalDictionaryListActivity::class.java)) }
        onClick("userDataInfo") { UserDataInfoDialog.show(this) }
        onClick("backup") { BackupActivity.launch(this) }
        onClick("loadSaveNotepad") { LoadSaveActivity.notepad(this) }
        onClick("loadSaveConfig") { LoadSaveActivity.config(this) }
        onClick("aedictOnlineAccount") {
            // The callback gets the entered username and password, stores them, then tries the
            // login in a background job.
            UsernamePasswordDialog(this, "Online sync account") {
                AedictApp.config.aedictOnlineUserPass = it
                // the UMN sync server logs in with these
                AedictApp.config.aedictOnlineCblUser = it.username
                AedictApp.config.aedictOnlineCblPassword = it.password
                // The toast is reached only after client.start() returns, so a failed login never
                // shows it.
                AedictApp.submitBgjob("Online sync login failed") {
                    createUMNProxyClient(Synchronizer.httpClient, createUMNProxyRemote()).use { client -> client.start() }
                    AedictApp.toast("Logged in as ${it.username}")
                }
            }.usernamePassword = AedictApp.config.aedictOnlineUserPass
        }
        onClick("purchase") { PurchaseActivity.launch(this) }
        onClick("selfTest") { SelfTestActivity.launch(this) }
        onClick("about") { AboutActivity.launch(this) }
        // Paired with the unregister in onDestroy, so a destroyed screen no longer reacts to
        // changes.
        preferenceManager.sharedPreferences!!.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onDestroy() {
        preferenceManager.sharedPreferences!!.unregisterOnSharedPreferenceChangeListener(this)
        // Cleared after unregistering, so no change reaches this screen once AedictApp stops
        // deferring to it.
        AedictApp.configActivityCreated = false
        super.onDestroy()
    }

    override fun onSharedPreferenceChanged(prefs: SharedPreferences, key: String?) {
        // Only the storage type reacts here; any other key, or a null one, is ignored.
        if (key == "userDataStorageType") {
            AedictApp.getApp().onUserDataStorageTypeChanged()
        }
    }

    private fun list(key: String, values: List<String>) {
        // The cast fails if the key is missing or is not a list preference, so the keys here must
        // match the XML.
        val pref = findPreference(key) as ListPreference
        // The same strings serve as labels and as stored values, for example choosing "30" stores
        // "30".
        pref.entries = values.toTypedArray()
        pref.entryValues = values.toTypedArray()
    }

    private fun onClick(key: String, block: () -> Unit) {
        findPreference(key)!!.setOnPreferenceClickListener { block(); true }
    }
}
