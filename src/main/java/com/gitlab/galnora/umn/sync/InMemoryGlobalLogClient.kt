/*
 * Connects one consumer to an InMemoryGlobalLog: callbacks and the starting position are set
 * first, then start replays stored records from that position and registers the client for live
 * records, and addAsync appends records through the owner. currentLogPointer counts records
 * delivered via onNewItem. A client can be started once and closed once; a failed start
 * unregisters it and allows another start.
 */
package com.gitlab.galnora.umn.sync

import java.util.concurrent.atomic.AtomicBoolean

/**
 * In-memory implementation of the GlobalLogClient based on an [InMemoryGlobalLog].
 */
public class InMemoryGlobalLogClient(public val owner: InMemoryGlobalLog) : GlobalLogClient {

    override fun isStarted(): Boolean = started.get() && !closed.get()

    private var currentLogPointer: Long = 0L
    private val closed = AtomicBoolean()
    private fun checkNotClosed() {
        if (closed.get()) {
            throw IllegalStateException("Already closed")
        }
    }
    private val started = AtomicBoolean()
    private fun checkNotStarted() {
        if (started.get()) {
            throw IllegalStateException("Already started")
        }
    }

    override fun start() {
        checkNotClosed()
        if (started.compareAndSet(false, true)) {
            // Replays earlier records before going live, holding the log's lock (as startClient and
            // add do), so no new record is missed, delivered twice or delivered mid-replay.
            try {
                synchronized(owner) {
                    owner.startClient(this, currentLogPointer).forEach {
                        onNewItem(it)
                    }
                }
            } catch (e: Throwable) {
                // On failure the client is unregistered and the started flag cleared, so start can
                // be called again; currentLogPointer keeps counting records already delivered, so
                // a retry resumes after them.
                owner.close(this)
                started.set(false)
                throw e
            }
        } else {
            throw IllegalStateException("Already started")
        }
    }

    internal var addCallback: () -> Unit = {}
    override fun setAddCallback(callback: () -> Unit) {
        checkNotStarted()
        addCallback = callback
    }

    internal var receiveCallback: (ByteArray) -> Unit = {}
    override fun setReceiverCallback(rewind: Long, callback: (ByteArray) -> Unit) {
        require(rewind >= 0L) { "Parameter rewind: invalid value $rewind - must be 0 or greater" }
        checkNotStarted()
        currentLogPointer = rewind
        receiveCallback = callback
    }

    @Synchronized
    internal fun onNewItem(record: ByteArray) {
        receiveCallback(record)
        // The count advances only after the callback returns, so a record whose callback throws is
        // not counted.
        currentLogPointer++
    }

    override fun addAsync(record: ByteArray) {
        if (!started.get()) {
            throw IllegalStateException("Not yet started")
        }
        checkNotClosed()
        owner.add(this, record)
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            owner.close(this)
        }
    }
}
