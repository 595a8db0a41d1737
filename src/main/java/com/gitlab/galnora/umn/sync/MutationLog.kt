package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.AnnouncingUMN
import com.gitlab.galnora.umn.core.DocumentSerializer
import com.gitlab.galnora.umn.core.LogRecord
import com.gitlab.galnora.umn.core.UMN
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Listens to the mutation of an underlying UMN; stores the updates in a FIFOBuffer. Data can later
 * be fetched using [drain].
 */
class MutationLog(val umn: UMN, bufferName: String, val serializer: DocumentSerializer, val forceRepopulate: Boolean) : AnnouncingUMN.Listener {
    val fifolog: AckFIFOBuffer<ByteArray>
    init {
        val map = umn.openUtilityMap<Long, ByteArray>(bufferName)
        val marker = umn.openUtilityMap<String, Boolean>("$bufferName-marker")
        fifolog = AckFIFOBuffer(map)
        // The marker records that the buffer has been seeded, so the seeding runs once unless
        // forceRepopulate is set.
        if (forceRepopulate || marker.find("isPopulated") == null) {
            // first drop any possible mess in there
            fifolog.clear()
            log.info("log history missing in $bufferName, creating fake from all current documents")
            // After clear() the map must be empty; otherwise seeded records would mix with
            // leftover entries.
            if (!map.isEmpty()) {
                error("The FIFOBuffer was expected to be empty but it contains keys ${map.keyIterator(Long.MIN_VALUE .. Long.MAX_VALUE).toList()}!!!")
            }
            @Suppress("DEPRECATION")
            var records = 0
            // Each existing document is logged as created, so a reader of the buffer can rebuild
            // the current state.
            umn.sequenceOfSerializedDocs.forEach { (id, doc) ->
                fifolog.append(LogRecord.DocumentCreated2(doc, id).toByteArray(FailingSerializer))
                records++
            }
            // The marker is set only after seeding, so a failure partway through is seeded again
            // on the next start.
            marker.put("isPopulated", true)
            log.info("log history faked, FIFOBuffer should now have $records records")
        }
    }

    override fun onRecord(logRecord: LogRecord) {
        fifolog.append(logRecord.toByteArray(serializer))
    }

    /**
     * Drains the FIFO buffer, returns all records and clears the FIFO buffer.
     */
    fun drain(): List<LogRecord> = generateSequence {
        // each polled item is acknowledged right away; the sequence ends once poll() returns null
        val item = fifolog.poll()
        // Acknowledging right after poll means drained records are gone even if decoding below
        // throws.
        fifolog.ackLowest()
        item
    }.map {
        // The non-null assertion makes a record that cannot be decoded fail the whole drain.
        LogRecord.fromByteArray(it, serializer, umn.typeToClassResolver)!!
    }.toList()

    companion object {
        private val log: Logger = LoggerFactory.getLogger(MutationLog::class.java)
    }
}
