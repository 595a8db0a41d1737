/*
 * Connects to a proxy server over an OkHttp websocket and presents that connection as a
 * GlobalLogClient. The username, password and a rewind value travel as request headers. Outgoing
 * records are sent as AddAsync messages, and incoming OnLogRecord and OnAdded messages go to the
 * callbacks. Callbacks and rewind must be set before start. start opens the socket and blocks on
 * startFuture until the server's first expected message completes it, or until a close, a text
 * frame or a failure completes it with an error. close takes effect once and cancels a start that
 * is still waiting.
 */
package com.gitlab.galnora.umn.proxyclient

import com.gitlab.galnora.umn.sync.GlobalLogClient
import com.gitlab.galnora.umn.sync.InvalidUsernamePasswordException
import java.io.IOException
import java.util.concurrent.ExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.slf4j.LoggerFactory

internal class ProxyClient(
        val client: OkHttpClient,
        val requestBuilder: Request.Builder,
        val username: String,
        private val password: String): GlobalLogClient {
    /**
     * header() replaces any earlier value, so the default rewind of 0 set here is overridden by
     * setReceiverCallback.
     */
    init {
        requestBuilder
                .header("username", username)
                .header("password", password)
                .header("rewind", "0")
    }

    private var ws: WebSocket? = null
    private val listener = Listener()
    private val closed = AtomicBoolean()
    private val started = AtomicBoolean()
    /**
     * The no-op defaults let messages arrive safely when no callback was set; the callbacks are
     * invoked from the Listener on OkHttp's delivery thread.
     */
    private var addCallback: () -> Unit = {}
    private var receiveCallback: (ByteArray)->Unit = {}
    private val startFuture = CompletableFutureCompat<Unit>()
    /**
     * started stays true after close, so closed must be checked as well.
     */
    override fun isStarted(): Boolean = started.get() && !closed.get()

    private fun checkNotClosed() {
        check(!closed.get()) { "Already closed" }
    }
    private fun checkNotStarted() {
        check(!started.get()) { "Already started" }
    }

    override fun setReceiverCallback(rewind: Long, callback: (ByteArray) -> Unit) {
        require(rewind >= 0L) { "Parameter rewind: invalid value $rewind - must be 0 or greater" }
        checkNotStarted()
        requestBuilder.header("rewind", rewind.toString())
        this.receiveCallback = callback
    }

    override fun setAddCallback(callback: () -> Unit) {
        checkNotStarted()
        this.addCallback = callback
    }

    @Throws(InterruptedException::class)
    override fun start() {
        checkNotClosed()
        // compareAndSet lets only one of several concurrent start calls proceed; started stays
        // true even if the start fails, so an instance cannot be started again.
        check(started.compareAndSet(false, true)) { "Already started" }
        val request = requestBuilder.build()
        log.debug("Sending request to ${request.url()} with headers ${request.headers().names()}")
        ws = client.newWebSocket(request, listener)
        try {
            // There is no timeout here; a close from another thread cancels startFuture, and get
            // then throws CancellationException.
            startFuture.get()
        } catch (e: ExecutionException) {
            // The credential failure is rethrown unwrapped, keeping the ExecutionException as
            // cause, so callers can catch InvalidUsernamePasswordException directly.
            if (e.cause is InvalidUsernamePasswordException) {
                throw InvalidUsernamePasswordException(e.cause!!.message!!, e)
            } else {
                throw e
            }
        }
        log.info("Connected to Proxy Server at ${request.url()}")
    }

    @Throws(IOException::class)
    override fun addAsync(record: ByteArray) {
        check(started.get()) { "Not yet started" }
        checkNotClosed()
        // The send extension from ProxyClientKt serializes the message into a single binary frame.
        ws!!.send(AbstractMessage.AddAsync(record))
    }

    override fun close() {
        if (closed.compareAndSet(false, true)) {
            log.info("Closing connection")
            startFuture.cancel(false)
            // 1000 is the normal-closure code.
            ws?.close(1000, "CLOSED BY USER")
            ws = null
        }
    }

    inner class Listener : WebSocketListener() {

        override fun onOpen(webSocket: WebSocket, response: Response) {
            log.debug("Connected to ${webSocket.request().url()}")
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            val rec = AbstractMessage.fromByteArray(bytes.toByteArray())
            log.debug("Received message $rec")
            if (rec is AbstractMessage.OnLogRecord) {
                // Any expected message confirms the start; complete returns false after the first
                // time, so later messages only reach the callbacks.
                startFuture.complete(Unit)
                // A record sent with length zero decodes as null and is not passed to the
                // callback.
                rec.record?.let(receiveCallback)
            } else if (rec is AbstractMessage.OnAdded) {
                startFuture.complete(Unit)
                addCallback()
            } else if (rec == AbstractMessage.Started) {
                startFuture.complete(Unit)
            } else {
                // 1002 signals a protocol error, for example when the server sends an AddAsync.
                webSocket.close(1002, "Unexpected message: $rec")
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            log.error("Received text message $text which is unexpected, MITM?!?")
            webSocket.close(1003, "Encountered unexpected Text Message")
            startFuture.completeExceptionally(RuntimeException("1003: encountered unexpected Text Message"))
        }

        /**
         * Once the start has completed, these calls return false and have no effect; before that,
         * they make start throw.
         */
        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            log.debug("Closing, code=$code reason=$reason")
            if (code == AbstractMessage.WS_INVALID_USERNAME_PASSWORD) {
                startFuture.completeExceptionally(InvalidUsernamePasswordException(reason))
            } else {
                startFuture.completeExceptionally(RuntimeException("$code: $reason"))
            }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            log.error("$username: websocket failed: $t", t)
            startFuture.completeExceptionally(RuntimeException(t.message, t))
        }
    }

    companion object {
        private val log = LoggerFactory.getLogger(ProxyClient::class.java)
    }
}
