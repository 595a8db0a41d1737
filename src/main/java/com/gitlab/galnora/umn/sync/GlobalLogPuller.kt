package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.DocumentSerializer
import com.gitlab.galnora.umn.core.LogRecord
import com.gitlab.galnora.umn.core.TypeToClassResolver
import com.gitlab.galnora.umn.core.UMN
import com.gitlab.galnora.umn.core.UtilityMap

/**
 * Listens on the global log and applies the records to a given [umn] instance. Automatically keeps
 * track of which records were already applied.
 * @param umn the UMN to apply records to.
 * @param forceRestartSync if true, the pointer to the global log will be changed to zero - so all global records will be applied all over again.
 */
internal class GlobalLogPuller(
    val umn: UMN,
    private val globalLogClient: GlobalLogClient,
    val documentSerializer: DocumentSerializer,
    val typeToClassResolver: TypeToClassResolver,
    forceRestartSync: Boolean
) {

    /**
     * Keeps track of which log record has been already pulled and applied.
     */
    private val currentLogPointer: UtilityMap<Boolean, Long> = umn.openUtilityMap("CURRENT_LOG_PTR")

    init {
        // FIXME handle failure to apply a log record

        if (forceRestartSync) {
            // Writing null drops the stored pointer, so the lookup below falls back to 0 and
            // replays the whole global log.
            currentLogPointer.put(false, null)
        }
        // A single fixed key holds the count of records already applied; false is just that key.
        var currentPtr: Long = currentLogPointer.find(false) ?: 0L
        globalLogClient.setReceiverCallback(currentPtr) { bs ->
            if (bs != null) {
                LogRecord.fromByteArray(bs, documentSerializer, typeToClassResolver)!!.applyTo(umn)
            }

            // the pointer is incremented only after the record has been applied: if applying fails,
            // the sync resumes from the failing record.
            currentLogPointer.put(false, ++currentPtr)
        }
    }
}
