/*
 * Tests ProxyClient against StandInSyncServer, which serves an MVStore global log holding one
 * user. The convergence scenario from SyncTest runs here over HTTP, and a wrong password must make
 * start fail. AbstractMessage framing is checked with round trips and with malformed input. After
 * each test the server and the OkHttp client are closed.
 */
package com.gitlab.galnora.umn.proxyclient

import com.gitlab.galnora.umn.proxyserver.StandInSyncServer
import com.gitlab.galnora.umn.sync.InvalidUsernamePasswordException
import com.gitlab.galnora.umn.sync.MVStoreGlobalLog
import com.gitlab.galnora.umn.sync.converge
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request
import org.h2.mvstore.MVStore
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class ProxyClientTest {
    private val log = MVStoreGlobalLog(MVStore.open(null)).apply { createOrUpdateUser("u", "secret") }
    private val server = StandInSyncServer(log)
    private val http = OkHttpClient()

    /**
     * Every call builds a new client for the server's URL, because converge asks its factory for
     * one client per UMN.
     */
    private fun client(password: String) = ProxyClient(http, Request.Builder().url(server.url), "u", password)

    @After
    fun close() {
        server.close()
        http.destroy()
    }

    @Test
    fun twoUMNsConvergeThroughTheStandInServer() {
        converge { client("secret") }
        // converge makes two creates, one update and one delete, so four records end up in the
        // user's log.
        assertEquals(4L, log.getLogSizes()["u"])
    }

    @Test
    fun wrongPasswordEndsInInvalidUsernamePassword() {
        assertThrows(InvalidUsernamePasswordException::class.java) { client("wrong").start() }
    }

    @Test
    fun messagesReadBackAndBadFramesAreRefused() {
        val bytes = byteArrayOf(5, 6, 7)
        assertArrayEquals(bytes, (AbstractMessage.fromByteArray(AbstractMessage.AddAsync(bytes).asByteArray()) as AbstractMessage.AddAsync).record)
        assertNull((AbstractMessage.fromByteArray(AbstractMessage.OnLogRecord(null).asByteArray()) as AbstractMessage.OnLogRecord).record)
        assertEquals(AbstractMessage.OnAdded, AbstractMessage.fromByteArray(AbstractMessage.OnAdded.asByteArray()))
        // a message read from the middle of a larger buffer: length counts from offset
        assertArrayEquals(bytes, (AbstractMessage.fromByteArray(ByteArray(8) + AbstractMessage.AddAsync(bytes).asByteArray(), 8, 8) as AbstractMessage.AddAsync).record)
        // Malformed input fails in two different ways: this frame throws IOException, and the
        // single byte below throws IllegalArgumentException, so a reader has to handle both.
        assertThrows(IOException::class.java) { AbstractMessage.fromByteArray(byteArrayOf(2, 0, 0, 0, 9, 1)) }
        assertThrows(IllegalArgumentException::class.java) { AbstractMessage.fromByteArray(byteArrayOf(9)) }
    }
}
