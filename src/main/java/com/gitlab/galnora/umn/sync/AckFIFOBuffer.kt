package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.UtilityMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * A FIFO buffer which keeps all items inside a persistent [log]. The state of items within the buffer
 * is kept in-memory. The events are stored by the auto-generated sequential IDs. Items are keyed
 * by the generated IDs to the provided [log]; the ID is incremented for each item appended, keeping the items sorted in the [log]
 * by the incremental ID. There are three tracking IDs here:
 *
 * * [idOfItemToPoll] - the next item to poll. Initially [UtilityMap.smallestKey].
 * * [idOfItemToAck] - the next item to ack. Items are always acked in order, [ackLowest] acks the lowest
 *   not-yet-acked ID. Initially [UtilityMap.smallestKey].
 * * [idToAddTo] - id to which the next item will be added into [log].
 *
 * Remote log item syncing works in the following way: [append] will always add a new record into the log. Items are taken
 * by [poll] and acknowledged as soon as the remote log reports they have been successfully stored.
 * If the pusher is too quick, some items might be polled but not yet acked. Acked items are removed from the [log].
 *
 * @param T type of items to store
 * @property log the log where the items are being stored.
 */
public class AckFIFOBuffer<T : Any>(private val log: UtilityMap<Long, T>) {
    /**
     * ID of the item to add to the log.
     */
    private var idToAddTo: Long = -1

    /**
     * ID of the item to poll.
     */
    private var idOfItemToPoll: Long = -1

    /**
     * ID of the next item to ack.
     */
    private var idOfItemToAck: Long = -1

    /**
     * Rebuilds the three IDs from whatever the log already holds, so a reopened persistent log
     * picks up where it stopped.
     */
    init {
        resetStatus()
    }

    /**
     * Appends an [item] to this queue. To be called from threads.
     */
    public fun append(item: T) {
        lock.withLock {
            // The ID is taken before the increment, so keys stay dense and ascending, which poll
            // and ackLowest both depend on.
            log.put(idToAddTo++, item)
        }
    }

    /**
     * Acknowledges the lowest yet-unacked log entry.
     */
    public fun ackLowest() {
        lock.withLock {
            // Acking past the last appended item is a no-op, so stray acks never run ahead of the
            // log.
            if (idOfItemToAck < idToAddTo) {
                val id: Long = idOfItemToAck++
                log.put(id, null)
            }
        }
    }

    /**
     * Gets the lowest yet-unpolled log entry, and marks such entry as polled.
     */
    public fun poll(): T? = lock.withLock {
        // Returns null once every appended item has been polled; the caller is expected to wait
        // and retry.
        if (idOfItemToPoll >= idToAddTo) {
            return null
        }
        // Polling does not remove the item; it stays in the log until acked, so a restart can
        // resend it.
        val id: Long = idOfItemToPoll++
        log.find(id)!!
    }

    /**
     * Completely clears the buffer and the underlying [log] by calling [UtilityMap.clear] on the [log].
     */
    public fun clear() {
        lock.withLock {
            log.clear()
            // After clearing, the log is empty, so all three IDs go back to 0.
            resetStatus()
        }
    }

    private fun resetStatus() {
        // The next append goes one past the largest stored key, so an empty log starts at 0; a log
        // holding keys 3..7 resumes appending at 8 and polling at 3.
        idToAddTo = (log.largestKey ?: -1) + 1
        idOfItemToPoll = log.smallestKey ?: 0L
        // Items left in the log after a restart count as neither polled nor acked, so they are
        // pushed again from the lowest key.
        idOfItemToAck = idOfItemToPoll
    }

    /**
     * Guards all three IDs together with the log, since append is called from other threads than
     * poll and ack.
     */
    private val lock = ReentrantLock()
}
