/*
 * Lets a future be settled exactly once from another thread. The first of complete,
 * completeExceptionally or cancel to get into the one-slot queue stores its outcome, and every
 * later call returns false. Waiting get callers receive that outcome through a FutureTask whose
 * callable reads the stored result back. An Ok result returns its value, an Error rethrows its
 * throwable, wrapped by FutureTask in an ExecutionException, and a Cancel result cancels the task.
 */
package com.gitlab.galnora.umn.proxyclient

import java.util.concurrent.Callable
import java.util.concurrent.CancellationException
import java.util.concurrent.Future
import java.util.concurrent.FutureTask
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A minimal [Future] which can be completed manually, similar to [java.util.concurrent.CompletableFuture].
 */
internal class CompletableFutureCompat<V> : Future<V> {
    /**
     * Capacity 1 makes offer the once-only gate: only the first offer succeeds.
     */
    private val completion = LinkedBlockingQueue<Result<V>>(1)
    /**
     * The task runs only after an offer has succeeded, so peek finds the stored result.
     */
    private val result = FutureTask<V>(Callable { completion.peek()!!.value })

    fun completeExceptionally(ex: Throwable): Boolean {
        val b = completion.offer(Result.Error(ex))
        if (b) {
            result.run()
        }
        return b
    }

    override fun cancel(mayInterruptIfRunning: Boolean): Boolean {
        val b = completion.offer(Result.Cancel)
        if (b) {
            result.cancel(mayInterruptIfRunning)
        }
        return b
    }

    fun complete(value: V): Boolean {
        val b = completion.offer(Result.Ok(value))
        if (b) {
            result.run()
        }
        return b
    }

    /**
     * This becomes true as soon as an outcome is stored, before run has finished publishing it to
     * get.
     */
    override fun isDone(): Boolean = completion.isNotEmpty()
    override fun get(): V = result.get()
    override fun get(timeout: Long, unit: TimeUnit): V = result.get(timeout, unit)
    /**
     * Cancel is a singleton, so this equality check identifies a cancelled outcome.
     */
    override fun isCancelled(): Boolean = completion.peek() == Result.Cancel

    private sealed class Result<out V> {
        class Ok<V>(override val value: V): Result<V>()
        class Error(val e: Throwable): Result<Nothing>() {
            override val value: Nothing
                get() = throw e
        }

        object Cancel: Result<Nothing>() {
            override val value: Nothing
                get() = throw CancellationException()
        }

        abstract val value: V
    }
}
