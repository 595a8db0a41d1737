/*
 * Runs the app's first start end to end under Robolectric and records each screen. The test points
 * DictionaryFS at a local StandInDictionaryServer and opens MainActivity, then follows the intent
 * that MainActivity starts to WelcomeActivity. It then downloads the default dictionaries and
 * opens MainActivity again. show lays out, draws and saves each screen, using views and texts to
 * walk its view tree. The server fields must be set before any download starts, and the download
 * must end before the second MainActivity is built.
 */
package sk.quabevan.aedict3

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import java.io.File
import kotlin.system.exitProcess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import sk.quabevan.aedict.dict.download.DictionaryFS
import sk.quabevan.aedict.dict.download.DictionaryMeta
import sk.quabevan.aedict.dict.download.server.StandInDictionaryServer
import sk.quabevan.aedict.search.await
import sk.quabevan.aedict3.search.MainActivity

/**
 * The app's start under Robolectric, its host here: the first run goes to the welcome screen, and
 * once the dictionaries are downloaded from the stand-in server the main screen stays. Each screen
 * is saved as a PNG under target/screens and its texts are printed. The README's start command
 * runs this through [main].
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @Test
    fun firstRunWelcomesThenTheMainScreenOpens() {
        val server = StandInDictionaryServer()
        // Both fields are set before any activity or download runs, so every dictionary URL is
        // built for the local server over plain HTTP.
        DictionaryFS.PROTOCOL = "http"
        DictionaryFS.REMOTE_HOST = server.host
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")

        // With nothing downloaded yet, MainActivity must finish itself, and the intent it started
        // is then used to build the welcome screen.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(first.isFinishing)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, shadowOf(first).nextStartedActivity).setup().get()
        show(welcome, "welcome")

        AedictApp.getDownloader().downloadAll(DictionaryMeta.DEFAULT_DOWNLOAD, false)
        // Blocks until the downloads end, so the next MainActivity finds the dictionaries and
        // stays open.
        AedictApp.getDownloader().await()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(main.isFinishing)
        // the search box
        assertEquals(View.VISIBLE, views(main.window.decorView).filterIsInstance<AutoCompleteTextView>().single().visibility)
        show(main, "main")
        server.close()
    }

    private fun show(activity: Activity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)
        // Measuring and laying out at exactly 480×800 makes the view tree match the bitmap before
        // it is drawn into it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 480, 800)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("$name (${activity.javaClass.simpleName}), screenshot $file:")
        texts(root).forEach { println("  $it") }
    }

    /**
     * Depth-first walk that keeps a view only if it is VISIBLE and skips its whole subtree
     * otherwise. For a visible layout holding a GONE TextView and a visible button, it returns the
     * layout and the button.
     */
    private fun views(v: View): List<View> =
        if (v.visibility != View.VISIBLE) emptyList() else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Blank texts, such as empty labels, are left out of the printed list.
     */
    private fun texts(v: View) = views(v).filterIsInstance<TextView>().map { it.text.toString() }.filter { it.isNotBlank() }

    companion object {
        /** The README's start command. */
        @JvmStatic
        fun main(args: Array<String>) {
            // Prints each failure's stack trace and exits with 0 on success and 1 otherwise, so
            // the calling shell sees the result.
            val result = JUnitCore.runClasses(AppStartTest::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
