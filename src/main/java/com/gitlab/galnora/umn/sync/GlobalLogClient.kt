package com.gitlab.galnora.umn.sync

import java.io.Closeable
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.security.spec.InvalidKeySpecException
import java.util.concurrent.CancellationException

/**
 * The UMN operation log is broadcasted across all client and server instances. Implementing this
 * interface allows you to publish and catch-up the log across an external storage.
 */
public interface GlobalLogClient : Closeable {
    /**
     * A callback which gets notified whenever a log item is added via [addAsync].
     */
    public fun setAddCallback(callback: () -> Unit)

    /**
     * Sets the callback which receives the log items once the client is started.
     *
     * @param rewind what number of the log item to start receiving the log from.
     * @param callback the callback to be called every time a new log item is appended, or an old one is replayed.
     * @throws IllegalArgumentException if [rewind] is negative.
     */
    public fun setReceiverCallback(rewind: Long, callback: (ByteArray) -> Unit)

    /**
     * Adds [record] to the global log asynchronously. The method returns immediately,
     * while the log addition may work in the background.
     */
    @Throws(IOException::class)
    public fun addAsync(record: ByteArray)

    /**
     * Starts the client. An error is thrown if the client is already started ([isStarted] returns `true` in such case)
     * or already closed (via [close]).
     * @throws IllegalStateException if the client is already started (or closed).
     */
    @Throws(
        IOException::class,
        InvalidUsernamePasswordException::class,
        CancellationException::class,
        InterruptedException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class
    )
    /**
     * May be called again by the pusher after failure, so implementations should leave isStarted
     * false when start throws.
     */
    public fun start()

    /**
     * True if this client is started. Note that closed/stopped clients can not be started again.
     */
    public fun isStarted(): Boolean
}
