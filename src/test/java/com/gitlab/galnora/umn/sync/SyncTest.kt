/*
 * Tests UMNs wrapped by syncing that exchange changes through a global log. It covers the
 * in-memory log, a client whose first send fails, the MVStore log with per-user passwords, several
 * clients creating one user's log at once, and a syncer that starts late and is stopped for a
 * while. converge is the shared scenario, also used by the proxy client tests. It takes a factory
 * so that each UMN gets its own client.
 */
package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.Doc
import com.gitlab.galnora.umn.core.DocTypes
import com.gitlab.galnora.umn.core.InMemoryUMN
import com.gitlab.galnora.umn.core.JavaDocumentSerializer
import com.gitlab.galnora.umn.core.UMN
import com.gitlab.galnora.umn.core.waitUntil
import org.h2.mvstore.MVStore
import java.io.IOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CyclicBarrier
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Two UMNs syncing through [client]'s log converge on each other's creates, updates and deletes.
 */
fun converge(client: () -> GlobalLogClient) {
    // With autoStart the syncer runs at once, unlike the UMN a in the last test, which needs
    // syncer.start.
    val a = InMemoryUMN(DocTypes, JavaDocumentSerializer).syncing(client, JavaDocumentSerializer, autoStart = true)
    val b = InMemoryUMN(DocTypes, JavaDocumentSerializer).syncing(client, JavaDocumentSerializer, autoStart = true)
    val idA = a.create(Doc("a"))
    val idB = b.create(Doc("b"))
    // Sync runs asynchronously, so each side waits for the other's create to arrive before it
    // changes that document.
    waitUntil { b.exists(idA) && a.exists(idB) }
    a.update(idB, Doc("b2"))
    b.delete(idA)
    // Waits for both changes to cross over: a sees b's delete, and b sees a's update.
    waitUntil { !a.exists(idA) && b.find(idB, Doc::class) == Doc("b2") }
    a.close()
    b.close()
}

class SyncTest {
    /**
     * Reads the value stored under the key false in the CURRENT_LOG_PTR utility map; it is null
     * until one has been stored.
     */
    private fun pointer(umn: UMN): Long? = umn.openUtilityMap<Boolean, Long>("CURRENT_LOG_PTR").find(false)

    @Test
    fun inMemoryGlobalLogSyncsTwoUMNs() {
        val log = InMemoryGlobalLog()
        converge { log.newClient() }
    }

    @Test
    fun aRecordWhoseSendFailsIsSentAgain() {
        val log = InMemoryGlobalLog()
        val failNext = AtomicBoolean(true)
        converge {
            val client = log.newClient()
            // Delegates everything to the real client except addAsync. failNext is shared by both
            // UMNs' clients, so exactly one send fails in the whole run, and convergence shows
            // that record was sent again.
            object : GlobalLogClient by client {
                override fun addAsync(record: ByteArray) {
                    if (failNext.getAndSet(false)) throw IOException("connection lost")
                    client.addAsync(record)
                }
            }
        }
    }

    @Test
    fun mvstoreGlobalLogSyncsTwoUMNsOfOneUser() {
        val log = MVStoreGlobalLog(MVStore.open(null))
        log.createOrUpdateUser("u", "secret")
        log.createOrUpdateUser("v", "other")
        converge { log.newClient("u", "secret") }
        // Only u's log grows, to four records, while v keeps its own empty log.
        assertEquals(mapOf("u" to 4L, "v" to 0L), log.getLogSizes())
        log.deleteUser("u")
        assertEquals(listOf("v"), log.listUsers())
        log.close()
    }

    @Test
    fun wrongPasswordOrUnknownUserIsRefused() {
        val log = MVStoreGlobalLog(MVStore.open(null))
        log.createOrUpdateUser("u", "secret")
        assertThrows(InvalidUsernamePasswordException::class.java) { log.newClient("u", "wrong").start() }
        // a refused client is not started, so it may be started again once the user exists
        val early = log.newClient("nobody", "secret")
        assertThrows(InvalidUsernamePasswordException::class.java) { early.start() }
        assertFalse(early.isStarted())
        log.createOrUpdateUser("nobody", "secret")
        early.start()
        // Changing the password makes the old one fail from then on, as the next line shows.
        log.createOrUpdateUser("u", "new")
        assertThrows(InvalidUsernamePasswordException::class.java) { log.newClient("u", "secret").start() }
        log.newClient("u", "new").start()
    }

    @Test
    fun clientsStartingAtOnceOnANewUserShareItsLog() {
        val log = MVStoreGlobalLog(MVStore.open(null))
        // Sixty rounds, each with a new user, give the race many chances to show.
        repeat(60) { user ->
            val start = CyclicBarrier(2)
            // The barrier releases both threads together, so both call getLogMap for a user that
            // has no log yet; assertSame shows they share one map instead of each creating their
            // own.
            val maps = List(2) { CompletableFuture.supplyAsync { start.await(); log.getLogMap("u$user") } }.map { it.get() }
            assertSame(maps[0], maps[1])
        }
        log.close()
    }

    @Test
    fun changesMadeWhileStoppedArePushedAndThePullerResumes() {
        val log = InMemoryGlobalLog()
        val base = InMemoryUMN(DocTypes, JavaDocumentSerializer)
        val before = base.create(Doc("before sync"))
        // Without autoStart the syncer stays stopped, so before and offline both exist before any
        // sync runs.
        val a = base.syncing({ log.newClient() }, JavaDocumentSerializer)
        val b = InMemoryUMN(DocTypes, JavaDocumentSerializer).syncing({ log.newClient() }, JavaDocumentSerializer, autoStart = true)
        val offline = a.create(Doc("offline"))
        a.syncer.start()
        // Both documents, made before a's syncer started, still reach b.
        waitUntil { b.exists(before) && b.exists(offline) }
        b.syncer.stop()
        val later = a.create(Doc("while b stopped"))
        // Waits until a's pointer reaches 3, one for each document a created, while b is stopped.
        waitUntil { pointer(a) == 3L }
        b.syncer.start()
        waitUntil { b.exists(later) }
        // Gives b time to move past 3 if it were going to, so the check below sees a settled
        // value: b resumed from 3 rather than reading the log again.
        Thread.sleep(200)
        assertEquals(3L, pointer(b))
        a.close()
        b.close()
    }
}
