package com.gitlab.galnora.umn.sync

import org.h2.mvstore.MVMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The log client tracking the [MVStoreGlobalLog].
 *
 * Stops listening (and stops sending) when [close] is called.
 * @param owner notified when we want to listen to the log or when a record is sent.
 * @param username the username to use to login to MVStore DB.
 * @param password the user's password to log-in to the MVStore DB.
 */
class MVStoreGlobalLogClient(val owner: MVStoreGlobalLog, val username: String, private val password: String): GlobalLogClient {
    private lateinit var log: MVMap<Long, ByteArray>
    /**
     * Key of the next log entry to deliver; after delivering key 4 it becomes 5.
     */
    private var currentLogPointer: Long = 0L
    private val closed = AtomicBoolean()
    private val started = AtomicBoolean()

    internal var addCallback: () -> Unit = {}
    internal var receiveCallback: (logRecord: ByteArray) -> Unit = {}

    /**
     * `true` if [start] has been invoked and the client hasn't been [close]d; `false`
     * otherwise.
     */
    override fun isStarted(): Boolean = started.get() && !closed.get()

    private fun checkNotClosed() {
        if (closed.get()) throw IllegalStateException("Already closed")
    }

    private fun checkNotStarted() {
        if (started.get()) throw IllegalStateException("Already started")
    }

    override fun start() {
        checkNotClosed()
        val passwordHash = owner.db.openMap<String, String>("users")[username] ?: throw InvalidUsernamePasswordException("No such user: $username")
        if (!PasswordHash.validatePassword(password, passwordHash)) {
            throw InvalidUsernamePasswordException("Invalid password for $username")
        }
        // Set only once the credentials pass, so a client whose login fails can be started again.
        check(started.compareAndSet(false, true)) { "Already started" }
        // Registered before the log is read so that records appended meanwhile still trigger
        // onNewItems.
        owner.startClient(this)
        log = owner.getLogMap(username)
        // Delivers everything already in the log from the rewind position, so a rewind of 0
        // replays the full history.
        onNewItems()
    }

    override fun setAddCallback(callback: () -> Unit) {
        checkNotStarted()
        this.addCallback = callback
    }

    override fun setReceiverCallback(rewind: Long, callback: (logRecord: ByteArray) -> Unit) {
        require(rewind >= 0) { "Parameter rewind: invalid value $rewind - must be 0 or greater" }
        checkNotStarted()
        // Rewind is the first log key to deliver; it is only applied before start.
        currentLogPointer = rewind
        this.receiveCallback = callback
    }

    override fun addAsync(record: ByteArray) {
        check(started.get()) { "Not yet started" }
        checkNotClosed()
        // The callbacks run only after append returns, so the record is already in the log when
        // listeners see it.
        log.append(record)
        addCallback()
        owner.fireNewItemNotification(username)
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            owner.close(this)
        }
    }

    /**
     * Pushes all log items from the current log pointer onwards
     * to the [receiveCallback].
     */
    @Synchronized
    internal fun onNewItems() {
        // Synchronized because both start and other clients' appends call this; without it a
        // record could be delivered twice or the pointer could move backwards.
        log.keyIterator(currentLogPointer).forEach { index ->
            receiveCallback(log[index] ?: error("Required value was null."))
            currentLogPointer = index + 1
        }
    }
}
