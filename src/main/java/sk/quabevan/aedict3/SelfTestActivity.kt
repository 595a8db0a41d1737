/*
 * Hosts the self-test screen, whose layout comes from SelfTestUI at creation. Each time the screen
 * resumes, its list restarts its loader, and this reruns the sanity tests.
 */
package sk.quabevan.aedict3

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import kotlin.jvm.JvmStatic

import org.jetbrains.anko.setContentView

class SelfTestActivity : AppCompatActivity() {
    private val ui = SelfTestUI()

    override fun onCreate(savedInstanceState: Bundle?) {
        AedictApp.preActivityCreate(this)
        super.onCreate(savedInstanceState)
        // This must run before onResume, because it assigns ui.selfTestView, which onResume reads.
        ui.setContentView(this)
    }

    override fun onResume() {
        super.onResume()

        // The tests run in onResume rather than onCreate, so they run again every time the user
        // comes back to the screen.
        ui.selfTestView.runSanityTests()
    }

    companion object {
        @JvmStatic fun launch(activity : Context) {
            activity.startActivity(Intent(activity, SelfTestActivity::class.java))
        }
    }
}
