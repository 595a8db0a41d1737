/*
 * Posts Runnables to the main looper's queue and rejects calls where isUIThread reports false.
 */
package sk.quabevan.aedict.util

import android.os.Handler
import android.os.Looper

object AndroidUI: UIHandler {
    val handler = Handler(Looper.getMainLooper())

    override fun execute(command: Runnable) {
        // post only enqueues, so the command runs later on the main thread, never inside this
        // call.
        handler.post(command)
    }

    override fun checkUIThread() {
        if (!isUIThread()) {
            throw IllegalStateException("Invalid state: not invoked in the UI thread")
        }
    }
}
