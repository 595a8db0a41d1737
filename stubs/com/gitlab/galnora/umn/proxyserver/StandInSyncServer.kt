// Stand-in for the UMN sync proxy server (wss://userdata.example:10146), which can't be had: a WebSocket server on
// localhost speaking the protocol of com.gitlab.galnora.umn.proxyclient, backed by the project's own MVStoreGlobalLog.
package com.gitlab.galnora.umn.proxyserver

import com.gitlab.galnora.umn.proxyclient.AbstractMessage
import com.gitlab.galnora.umn.proxyclient.send
import com.gitlab.galnora.umn.sync.GlobalLogClient
import com.gitlab.galnora.umn.sync.InvalidUsernamePasswordException
import com.gitlab.galnora.umn.sync.MVStoreGlobalLog
import java.io.Closeable
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.h2.mvstore.MVStore

/**
 * Serves [log] on localhost at [port] (0 picks a free one). Each WebSocket logs in with the `username`, `password` and
 * `rewind` headers and gets one [GlobalLogClient] of [log]; bad credentials close it with 4000, other failures with 4001.
 */
class StandInSyncServer(val log: MVStoreGlobalLog, port: Int = 0) : Closeable {
    private val server = MockWebServer()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = MockResponse().withWebSocketUpgrade(
                Session(request.getHeader("username") ?: "", request.getHeader("password") ?: "", request.getHeader("rewind")?.toLong() ?: 0L))
        }
        server.start(port)
    }

    /**
     * The URL for the proxy client, e.g. `ws://localhost:10146/`.
     */
    val url: String get() = server.url("/").toString().replaceFirst("http", "ws")

    private inner class Session(val username: String, val password: String, val rewind: Long) : WebSocketListener() {
        private val client = log.newClient(username, password)

        override fun onOpen(webSocket: WebSocket, response: Response) {
            client.setAddCallback { webSocket.send(AbstractMessage.OnAdded) }
            client.setReceiverCallback(rewind) { webSocket.send(AbstractMessage.OnLogRecord(it)) }
            try {
                client.start()
                webSocket.send(AbstractMessage.Started)
            } catch (e: InvalidUsernamePasswordException) {
                webSocket.close(AbstractMessage.WS_INVALID_USERNAME_PASSWORD, e.message)
            } catch (e: Exception) {
                webSocket.close(AbstractMessage.WS_SERVER_ERROR, e.toString())
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val msg = AbstractMessage.fromByteArray(bytes.toByteArray())
            if (msg is AbstractMessage.AddAsync) client.addAsync(msg.record) else webSocket.close(1002, "Unexpected message: $msg")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            client.close()
            webSocket.close(1000, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            client.close()
        }
    }

    override fun close() {
        server.shutdown()
        log.close()
    }
}

/**
 * Starts the stand-in server. Arguments: port (default 10146), the MVStore file (default sync-server.db), then any
 * number of `username:password` pairs to create or update.
 */
fun main(args: Array<String>) {
    val log = MVStoreGlobalLog(MVStore.Builder().fileName(args.getOrElse(1) { "sync-server.db" }).open())
    args.drop(2).forEach { val (user, password) = it.split(':', limit = 2); log.createOrUpdateUser(user, password) }
    val server = StandInSyncServer(log, args.getOrElse(0) { "10146" }.toInt())
    println("Stand-in sync server at ${server.url}, users ${log.listUsers()}")
    Runtime.getRuntime().addShutdownHook(Thread { server.close() })
}
