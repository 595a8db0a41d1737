package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.AnnouncingUMN
import com.gitlab.galnora.umn.core.UMN

/**
 * An UMN which syncs changes using the given [syncer].
 * @property syncer the syncer, coordinating the [Syncer.start]/[Syncer.stop] operations.
 */
public class SyncingUMN internal constructor(override val delegate: AnnouncingUMN, public val syncer: Syncer) : UMN by delegate {
    /**
     * Closes the syncer, waits for its event loop to finish, then closes the delegate.
     */
    override fun close() {
        // Order matters: the syncer must finish pusher and client cleanup before the delegate UMN
        // it writes to is closed.
        syncer.close()
        // Bounded by one second, so the delegate may be closed while a slow sync task is still
        // running.
        syncer.awaitClose()
        delegate.close()
    }
}
