package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.AnnouncingUMN
import com.gitlab.galnora.umn.core.DocumentSerializer
import com.gitlab.galnora.umn.core.UMN
import com.gitlab.galnora.umn.core.closeQuietly
import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

/**
 * Syncs the underlying UMN with a remote server. All sync work is run on a single-threaded event loop.
 * See the [SyncingUMN] class for more details.
 * @param underlyingUMN the underlying UMN.
 * @param serializer see [MutationLog.serializer] for more details.
 * @param clientProvider returns the sync remote client.
 * @param forceRestartSync see [GlobalLogPuller.restartSync] for more details.
 */
public class Syncer(
    private val underlyingUMN: UMN,
    serializer: DocumentSerializer,
    private val clientProvider: () -> GlobalLogClient,
    forceRestartSync: Boolean
) : Closeable {
    private var client: GlobalLogClient? = null
    private var pusher: GlobalLogPusher? = null
    private val mutationLog: MutationLog = MutationLog(underlyingUMN, "OUTGOING_BUFFER", serializer, forceRestartSync)

    private val eventLoop: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Announces mutations of this UMN to the outgoing mutation log.
     */
    private val announcingUMN: AnnouncingUMN = AnnouncingUMN(underlyingUMN, mutationLog)

    public val syncingUMN: SyncingUMN = SyncingUMN(announcingUMN, this)

    private var forceRestartSyncOnFirstStart: Boolean = forceRestartSync

    /**
     * Starts the sync. Does nothing if already running. Creates the sync client in case it was not created yet.
     */
    public fun start() {
        event {
            // A non-null client marks a running sync, so a second start() queued before stop()
            // does nothing.
            if (client == null) {
                client = clientProvider()
                // The puller is not kept in a field, so stop() never closes it.
                GlobalLogPuller(underlyingUMN, client!!, mutationLog.serializer, underlyingUMN.typeToClassResolver, forceRestartSyncOnFirstStart)
                // The restart flag applies only to the first start; later restarts after stop()
                // resume normally.
                forceRestartSyncOnFirstStart = false
                pusher = GlobalLogPusher(client!!, mutationLog.fifolog)
            }
        }
    }

    private fun event(forceRun: Boolean = false, block: () -> Unit) {
        eventLoop.submit(Runnable {
            try {
                // Tasks queued before shutdown still run, but a plain block is skipped once
                // shutdown has begun; stop() passes forceRun so cleanup runs even after close()
                // shut the loop down.
                if (forceRun || !eventLoop.isShutdown) {
                    block()
                }
            } catch (t: Throwable) {
                // Failures are only logged so one failing task never kills the single event-loop
                // thread or aborts later queued tasks.
                log.error("Syncer failed", t)
            }
        })
    }

    /**
     * Stops the sync and releases all resources. Does nothing if already stopped.
     */
    public fun stop() {
        // Submitted before shutdown() in close(), so it runs as the last queued task and releases
        // pusher and client on the loop thread.
        event(forceRun = true) {
            pusher?.closeQuietly()
            pusher = null
            client?.closeQuietly()
            client = null
        }
    }

    override fun close() {
        try {
            stop()
        } catch (ignored: RejectedExecutionException) {
            // the stop() execution has not been scheduled - that's fine
        }
        // Already queued tasks still run after this; new submissions are rejected.
        eventLoop.shutdown()
    }

    /**
     * Waits until the syncer eventloop is properly closed.
     */
    public fun awaitClose() {
        // Returns after at most one second even if tasks are still running; the result is ignored.
        eventLoop.awaitTermination(1, TimeUnit.SECONDS)
    }

    public companion object {
        @JvmStatic
        private val log = LoggerFactory.getLogger(Syncer::class.java)
    }
}
