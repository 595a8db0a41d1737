/*
 * Shows a message with a spinning progress bar while a task runs off the UI thread. launch passes
 * the message and the task as Intent extras. onCreate reads them, builds the layout, then runs the
 * task with doAsync. On the UI thread it then reports either Done or the error, and hides the bar.
 */
package sk.quabevan.aedict3.util

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import java.io.Serializable

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.progressBar
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.slf4j.LoggerFactory

import sk.quabevan.aedict3.AedictApp
import sk.quabevan.aedict3.util.android.expectStringExtra
import sk.quabevan.aedictkanjidrawpractice.util.android.postUI

class ProgressActivity : AppCompatActivity() {
    companion object {
        private val log = LoggerFactory.getLogger(ProgressActivity::class.java)

        @JvmStatic
        fun launch(ctx: Activity?, message: String, task: ()->Unit) {
            // Falls back to the current activity, then to the application context, which needs
            // FLAG_ACTIVITY_NEW_TASK to start an activity.
            val activity = ctx ?: AedictApp.getCurrentActivity()
            val appcontext = activity ?: AedictApp.getApp().applicationContext
            val intent = Intent(appcontext, ProgressActivity::class.java)
            if (appcontext !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            intent.putExtra("message", message)
            // The task must be Serializable to travel in the Intent; otherwise this cast throws.
            intent.putExtra("task", task as Serializable)
            appcontext.startActivity(intent)
        }
    }

    private lateinit var message: String
    private lateinit var messageView: TextView
    private lateinit var progress: ProgressBar
    override fun onCreate(savedInstanceState: Bundle?) {
        AedictApp.preActivityCreate(this)
        super.onCreate(savedInstanceState)

        message = intent.expectStringExtra("message")
        @Suppress("UNCHECKED_CAST")
        val task = (intent.getSerializableExtra("task") ?: throw IllegalStateException("Intent $intent lacks Function0 extra task")) as () -> Unit

        verticalLayout {
            gravity = Gravity.CENTER
            messageView = textView(message).lparams()
            progress = progressBar(){
                isIndeterminate = true
            }.lparams()
        }

        // The first lambda handles any exception thrown by the task: it logs it and shows it in
        // place of the result. onCreate runs again when the activity is recreated from the same
        // intent, and each run invokes the task.
        doAsync({ t ->
                    log.error("Failed $message: $t", t)
                    runOnUiThread {
                        messageView.text = "$message\n\nError encountered: $t"
                        progress.visibility = View.GONE
                    }
        }) {
            task.invoke()
            postUI {
                messageView.text = "$message: Done!"
                progress.visibility = View.GONE
            }
        }
    }

}
