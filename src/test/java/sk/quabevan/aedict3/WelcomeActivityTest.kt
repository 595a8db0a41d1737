package sk.quabevan.aedict3

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import sk.quabevan.aedict.dict.EntryRef
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta.DictionaryID
import sk.quabevan.aedict.search.Dictionaries
import sk.quabevan.aedict.search.await
import sk.quabevan.aedict.search.impl.LuceneCache
import sk.quabevan.aedict3.dict.download.DictionaryDownloadActivity
import sk.quabevan.aedict3.search.MainActivity
import sk.quabevan.aedict3.util.android.MyFileChooserDialog

/** The first run: Welcome's download location, download, permission prompt, health check and delete. */
@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val write = "android.permission.WRITE_EXTERNAL_STORAGE"

    @Before
    fun setUp() {
        AedictApp.config = null
        Dictionaries.use()
        // the app's own folder, empty on the first run
        LuceneCache.invalidate()
        DictionaryFS.ROOT = File(AedictApp.getConfig().dictionarySdcardLocation, "aedict3/dictionaries")
    }

    /** Main goes to Welcome, which is returned set up. */
    private fun welcome(): WelcomeActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(main.isFinishing)
        return Robolectric.buildActivity(WelcomeActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
    }

    /** The downloaded dictionaries, copied to the app's folder. */
    private fun copyDictionaries() {
        val root = DictionaryFS.ROOT
        Dictionaries.use()
        DictionaryFS.ROOT!!.copyRecursively(root!!)
        LuceneCache.invalidate()
        DictionaryFS.ROOT = root
    }

    @Test
    fun firstRunDownloadsToTheChosenFolderThenWordsAreFound() {
        shadowOf(app).grantPermissions(write)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val controller = Robolectric.buildActivity(WelcomeActivity::class.java, shadowOf(main).nextStartedActivity).setup()
        val welcome = controller.get()
        val location = welcome.findViewById<EditText>(R.id.sdcardLocation)!!
        welcome.findViewById<View>(R.id.useSdcard)!!.performClick()
        assertEquals(app.getExternalFilesDir(null)!!.path, location.text.toString())
        welcome.findViewById<View>(R.id.useInternalMemory)!!.performClick()
        assertEquals(app.filesDir.path, location.text.toString())

        val folder = File(app.filesDir, "dicts").apply { mkdirs() }
        welcome.findViewById<View>(R.id.sdcardBrowse)!!.performClick()
        val chooser = ShadowDialog.getLatestDialog() as MyFileChooserDialog
        val list = views(chooser.window!!.decorView).filterIsInstance<ListView>().single()
        list.performItemClick(null, (0 until list.count).first { list.adapter.getItem(it) == "dicts/" }, 0)
        views(chooser.window!!.decorView).filterIsInstance<Button>().first { it.text == "Select this folder" }.performClick()
        assertEquals(folder.path, location.text.toString())

        welcome.findViewById<View>(R.id.download)!!.performClick()
        assertEquals(folder.path, AedictApp.getConfig().dictionarySdcardLocation)
        assertEquals(File(folder, "aedict3/dictionaries"), DictionaryFS.ROOT)
        assertEquals(DictionaryDownloadActivity::class.java.name, shadowOf(welcome).nextStartedActivity.component!!.className)
        AedictApp.getDownloader().await()
        controller.pause().resume()
        assertTrue(welcome.isFinishing)
        val search = Robolectric.buildActivity(MainActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
        views(search.window.decorView).filterIsInstance<AutoCompleteTextView>().single().setText("hon")
        idleUntil {
            views(search.window.decorView).filterIsInstance<ListView>()
                .any { l -> (0 until l.adapter.count).any { "本" in (l.adapter.getItem(it) as? EntryRef)?.kanjis.orEmpty() } }
        }
    }

    @Test
    fun withoutStoragePermissionWelcomeAsksForItAndDeletesDictionaries() {
        copyDictionaries()
        shadowOf(app).denyPermissions(write)
        val welcome = welcome()
        assertFalse(welcome.isFinishing)
        assertArrayEquals(arrayOf(write), shadowOf(welcome).lastRequestedPermission.requestedPermissions)

        welcome.findViewById<View>(R.id.expertSettingsCheckbox)!!.performClick()
        assertEquals(View.VISIBLE, welcome.findViewById<View>(R.id.expertSettingsLayout)!!.visibility)
        val root = DictionaryFS.ROOT!!
        welcome.findViewById<View>(R.id.deleteDictionaries)!!.performClick()
        assertFalse(root.exists())
        idleUntil { "Dictionaries were deleted from $root" in texts(welcome.window.decorView) }
    }

    @Test
    fun healthCheckReportsAnIncompleteDictionary() {
        copyDictionaries()
        shadowOf(app).grantPermissions(write)
        DictionaryFS.getLocalDir(DictionaryID.SOD_SVG).deleteRecursively()
        val welcome = welcome()
        assertEquals("Aedict has been upgraded", welcome.findViewById<TextView>(R.id.textCaption)!!.text.toString())
        welcome.findViewById<View>(R.id.dictionaryHealthCheck)!!.performClick()
        val report = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        listOf("Expected Dictionary location directory:\n${DictionaryFS.ROOT}\n", "Free space:\n",
            "${DictionaryFS.getLocalMetaFilename().absolutePath}:  exists, is a file", "Missing:\nnone - OK",
            "${DictionaryID.SOD_SVG}\nPresent in meta\nExpected location:\n${DictionaryFS.getLocalDir(DictionaryID.SOD_SVG)}\nError: ",
            "${DictionaryID.EDICT_JB}\nPresent in meta\nExpected location:\n${DictionaryFS.getLocalDir(DictionaryID.EDICT_JB)}\nPresent, using ")
            .forEach { assertTrue(it, it in report) }
    }

    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun views(v: View): List<View> =
        if (v.visibility != View.VISIBLE) emptyList() else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }
}
