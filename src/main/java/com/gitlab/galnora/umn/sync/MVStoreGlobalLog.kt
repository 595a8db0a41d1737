package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.closeQuietly
import org.h2.mvstore.MVMap
import org.h2.mvstore.MVStore
import java.io.Closeable
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A global log backed by a MVStore. [db] will be closed during a call to [close].
 */
class MVStoreGlobalLog(val db: MVStore): Closeable {
    /**
     * Started clients are grouped by username so a new record notifies only clients reading that
     * user's log.
     */
    private val startedClients = ConcurrentHashMap<String, BlockingQueue<MVStoreGlobalLogClient>>()
    private val closed = AtomicBoolean()

    fun newClient(username: String, password: String): GlobalLogClient =
        MVStoreGlobalLogClient(this, username, password)

    internal fun startClient(client: MVStoreGlobalLogClient) {
        // A user may have several started clients at once; each is added to the queue for its
        // username.
        startedClients.getOrPut(client.username) { LinkedBlockingQueue() }.add(client)
    }
    internal fun close(client: MVStoreGlobalLogClient) {
        startedClients[client.username]?.remove(client)
    }
    internal fun fireNewItemNotification(username: String) {
        // Runs on the thread that appended the record, so every client of that user drains new
        // entries synchronously before addAsync returns.
        startedClients[username]?.forEach { it.onNewItems() }
    }

    /**
     * Creates new user or resets the password of the existing user.
     */
    fun createOrUpdateUser(username: String, password: String) {
        val users = db.openMap<String, String>("users")
        users[username] = PasswordHash.createHash(password)
    }

    /**
     * Lists all usernames that this log is aware of.
     */
    fun listUsers(): List<String> = db.openMap<String, String>("users").keyList().filterNotNull()

    /**
     * Deletes user by username.
     */
    fun deleteUser(username: String) {
        val users = db.openMap<String, String>("users")
        users.remove(username)
        // The log map name is derived from the username, so deleting a user also drops its whole
        // log.
        db.removeMap(getLogMap(username))
    }

    /**
     * Returns the MVMap holding all log entries for given user. Synchronized, so that clients
     * starting at once on a new user open the same map.
     */
    @Synchronized
    fun getLogMap(username: String): MVMap<Long, ByteArray> = db.openMap("${username}__log")

    /**
     * Deletes all users along with their logs.
     */
    fun deleteAllUsers() {
        // listUsers returns a fresh list, so removing users while iterating over it is fine.
        for (user in listUsers()) deleteUser(user)
    }

    /**
     * Closes the underlying [db] store as well as all started clients.
     */
    override fun close() {
        // Only the first close does anything; later calls return without touching the closed
        // store.
        if (closed.compareAndSet(false, true)) {
            // Clients are closed before the store so none of them reads from it after db.close().
            startedClients.values.flatten().forEach { it.closeQuietly() }
            startedClients.clear()
            db.close()
        }
    }

    /**
     * Returns sizes of each log. The result is a map
     * keyed by the user and whose value is the size of the log.
     */
    fun getLogSizes(): Map<String, Long> = listUsers().associateWith { getLogMap(it).sizeAsLong() }

    /**
     * The current count of started clients.
     */
    fun getActiveClientCount(): Int = startedClients.values.sumBy { it.size }
}
