/*
 * Wraps another UMN so that writes are announced: every member goes to the delegate, and create,
 * update and delete also hand the listener a LogRecord built from the document, its TypeId and its
 * id, after the delegate call returns.
 */
package com.gitlab.galnora.umn.core

import java.util.UUID

/**
 * Passes every call to [delegate] and tells [listener] of each create, update and delete as a [LogRecord].
 */
class AnnouncingUMN(override val delegate: UMN, private val listener: Listener) : UMN by delegate {
    interface Listener {
        fun onRecord(logRecord: LogRecord)
    }

    private fun typeOf(document: Any): TypeId = typeToClassResolver.toType(document::class)

    /**
     * Only a true result is announced, so a create the delegate turned down sends nothing.
     */
    override fun create(document: Any, id: UUID): Boolean = delegate.create(document, id).also { created ->
        if (created) listener.onRecord(LogRecord.DocumentCreated(document, typeOf(document), id))
    }

    override fun create(document: Any): UUID = delegate.create(document).also { id ->
        listener.onRecord(LogRecord.DocumentCreated(document, typeOf(document), id))
    }

    override fun update(id: UUID, document: Any) {
        delegate.update(id, document)
        listener.onRecord(LogRecord.DocumentUpdated(document, typeOf(document), id))
    }

    override fun delete(id: UUID) {
        delegate.delete(id)
        listener.onRecord(LogRecord.DocumentDeleted(id))
    }
}
