package sk.quabevan.aedict.util

import java.util.concurrent.Executor

/**
 * Runs commands on the UI thread.
 */
interface UIHandler : Executor {
    /**
     * Throws IllegalStateException when not called on the UI thread.
     */
    fun checkUIThread()
}
