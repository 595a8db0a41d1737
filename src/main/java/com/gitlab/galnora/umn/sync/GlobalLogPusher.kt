/*
 * Drains an AckFIFOBuffer into a GlobalLogClient from a daemon thread started during construction.
 * Each loop pass either starts the client, if it is not started, or sends one polled record
 * through addAsync; the client's add callback then acks the lowest buffered entry. close sets a
 * flag and waits for the loop to exit.
 */
package com.gitlab.galnora.umn.sync

import java.io.Closeable
import kotlin.concurrent.thread
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Pushes the records from [buffer] to the global log via [globalLogClient]. A record is acked in the [buffer]
 * once the client reports it has been added.
 */
internal class GlobalLogPusher(
    private val globalLogClient: GlobalLogClient, private val buffer: AckFIFOBuffer<ByteArray>
) : Closeable {

    init {
        // Registered before the thread property initializer runs, since setAddCallback may reject
        // a client that is already started.
        globalLogClient.setAddCallback {
            buffer.ackLowest()
        }
    }

    private var closed = false

    private val pusherThread: Thread = thread(isDaemon = true, name = "UMN Remote Log Pusher") {
        fun startClient() {
            try {
                globalLogClient.start()
            } catch (ex: Exception) {
                log.error("Failed to re-start the log client", ex)
            }
            Thread.sleep(1000)
        }

        var pending: ByteArray? = null
        try {
            while (!closed) {
                try {
                    if (!globalLogClient.isStarted()) {
                        startClient()
                    } else {
                        val poll: ByteArray? = pending ?: buffer.poll()
                        if (poll == null) {
                            Thread.sleep(100)
                        } else {
                            // A record that addAsync throws on stays in pending and is sent again
                            // on the next pass instead of a newly polled one.
                            pending = poll
                            globalLogClient.addAsync(poll)
                            pending = null
                        }
                    }
                } catch (ex: Throwable) {
                    log.error("Pusher Thread failure", ex)
                    Thread.sleep(5000)
                }
            }
        } catch (ex: Throwable) {
            log.error("Pusher Thread fatal failure", ex)
        }
    }

    override fun close() {
        closed = true
        pusherThread.join()
    }

    companion object {
        @JvmStatic
        internal val log: Logger = LoggerFactory.getLogger(GlobalLogPusher::class.java)
    }
}
