/*
 * Shows the About screen. launch starts it from any Activity, and onCreate builds its content from
 * AboutUI.
 */
package sk.quabevan.aedict3

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity

import kotlin.jvm.JvmStatic

import org.jetbrains.anko.setContentView

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate.
        AedictApp.preActivityCreate(this)
        super.onCreate(savedInstanceState)
        AboutUI().setContentView(this)
    }

    companion object {
        /**
         * Lets Java callers write AboutActivity.launch(activity) without going through Companion.
         */
        @JvmStatic
        fun launch(a: Activity) =
            a.startActivity(Intent(a, AboutActivity::class.java))
    }
}
