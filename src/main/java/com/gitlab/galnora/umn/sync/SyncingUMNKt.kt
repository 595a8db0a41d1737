@file:JvmName("SyncingUMNKt")

package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.DocumentSerializer
import com.gitlab.galnora.umn.core.UMN
import java.io.IOException

/**
 * Invokes the [block] action, in case of [IOException] sleeps a bit and runs the [block] again.
 * Never gives up; the thread must be interrupted to stop it.
 */
internal inline fun <T> retryIO(activityName: String, block: ()->T): T {
    // Only IOException is retried; any other exception propagates out at once.
    while (true) {
        try {
            return block()
        } catch (e: IOException) {
            // retry
            GlobalLogPusher.log.info("Failed to $activityName", e)
            // Interruption during the sleep throws InterruptedException, which is not an
            // IOException and so ends the loop.
            Thread.sleep(1000L)
        }
    }
}

/**
 * If you want the document mutations to be synced, take your [UMN] and wrap it using this method.
 *
 * The mutations will be synced with the server assigned by [clientProvider]; [GlobalLogClient] will be used to
 * talk to the server.
 * @param clientProvider returns the sync remote client.
 * @param serializer see [MutationLog.serializer] for more details.
 * @param autoStart if true, [Syncer.start] will be called.
 * @param forceRestartSync see [GlobalLogPuller.restartSync] for more details.
 */
public fun UMN.syncing(clientProvider: () -> GlobalLogClient, serializer: DocumentSerializer, autoStart: Boolean = false, forceRestartSync: Boolean = false): SyncingUMN {
    val syncer = Syncer(this, serializer, clientProvider, forceRestartSync)
    if (autoStart) {
        // Start only queues work on the event loop, so the client may not exist yet when this
        // returns.
        syncer.start()
    }
    return syncer.syncingUMN
}
