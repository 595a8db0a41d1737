/*
 * Runs cancellable background loads and hands their outcome back on the UI thread. load first
 * cancels any previous task, then wraps the LoaderImpl in a FutureTask paired with its own
 * canceled flag and submits it to the executor. The task times the load, then posts either the
 * result through deliver or the failure to the callback via ui. The flag, not the future, decides
 * delivery: it is checked again inside the posted command, so a load canceled after it finished
 * but before the UI ran that command still delivers nothing. cancel and load must be called on the
 * UI thread, the only thread that touches current.
 */
package sk.quabevan.aedict.util

import org.slf4j.LoggerFactory
import java.io.Closeable
import java.io.Serializable
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Runs at most one background load at a time on [executor]; starting a new one cancels the
 * previous, whose result is then dropped. Results and failures reach the callback through [ui].
 * With [mayInterruptIfRunning] a cancel also interrupts the running load.
 */
class LoaderEx(private val executor: Executor, private val mayInterruptIfRunning: Boolean, private val ui: UIHandler) : Closeable {
    /**
     * The running task and its flag; null when nothing runs or after cancel.
     */
    private var current: Pair<FutureTask<Unit>, AtomicBoolean>? = null

    fun cancel() {
        ui.checkUIThread()
        current?.let {
            // Sets the flag before cancelling the future, so the posted delivery sees it even when
            // the future has already completed and cancel has no effect.
            it.second.set(true)
            it.first.cancel(mayInterruptIfRunning)
        }
        current = null
    }

    fun <I, T> load(loader: LoaderImpl<I, T>, callback: OnResultCallback<I, T>) {
        cancel()
        // A fresh flag per load, so cancelling this load never touches a later one.
        val canceled = AtomicBoolean()
        val timing = Timing(loader.toString())
        val task = FutureTask<Unit> {
            try {
                val result = if (canceled.get()) null else loader.loadItemsInBackground(canceled)
                log.debug(timing.finish())
                // Checked again on the UI thread, since cancel may run between posting this
                // command and running it.
                ui.execute { if (!canceled.get()) deliver(result, callback) }
            } catch (t: Throwable) {
                // a canceled load delivers nothing, whatever it threw
                if (!canceled.get()) {
                    log.error("$loader failed", t)
                    ui.execute { callback.onFailure(t) }
                } else if (t !is CancellationException && t !is InterruptedException) {
                    log.info("$loader was canceled and threw", t)
                }
            }
        }
        current = task to canceled
        executor.execute(task)
    }

    private fun <I, T> deliver(result: LoadableItems<I, T>?, callback: OnResultCallback<I, T>) {
        try {
            callback.onResult(result)
        } catch (t: Throwable) {
            callback.onFailure(t)
        }
    }

    override fun close() = cancel()

    interface LoaderImpl<I, T> : Serializable {
        /**
         * Runs in the background; it may stop early when [canceled] is set.
         */
        fun loadItemsInBackground(canceled: AtomicBoolean): LoadableItems<I, T>
    }

    /**
     * The items, and optionally a tag for each item by its index.
     */
    class LoadableItems<I, T> @JvmOverloads constructor(val items: List<I> = ArrayList(), val tags: Map<Int, T>? = null) {
        /**
         * Gives null for an index without a tag, or when there are no tags at all.
         */
        @Suppress("UNCHECKED_CAST")
        fun getTag(index: Int): T = tags?.get(index) as T

        override fun toString() = "LoadableItems{items=${items.size}, tags=${tags?.size}}"
    }

    interface OnResultCallback<I, T> {
        /**
         * Called on the UI thread with the items; an exception thrown here goes to onFailure.
         */
        fun onResult(result: LoadableItems<I, T>?)

        /**
         * Called on the UI thread when the load fails.
         */
        fun onFailure(t: Throwable)
    }

    companion object {
        private val log = LoggerFactory.getLogger(LoaderEx::class.java)

        /**
         * The executor the app runs its loads on: one background thread, so a new load waits for a
         * canceled one to stop.
         */
        @JvmStatic
        fun createExecutor(): ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "Aedict-loader").apply { isDaemon = true } }
    }
}
