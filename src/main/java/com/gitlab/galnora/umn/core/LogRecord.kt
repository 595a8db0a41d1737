/*
 * Defines the records of a document change log and their binary form: each record can replay
 * itself against a UMN and write itself to a DataOutputStream. Every record starts with a one-byte
 * kind tag and the id as two longs, least significant half first, 17 bytes in all. Created and
 * updated records then add a short type id and the document as written by the DocumentSerializer.
 * Reading goes through fromByteArray to the private readFrom, which decodes the header and
 * dispatches on the tag to the matching kind's readFrom.
 */
package com.gitlab.galnora.umn.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.UUID

sealed class LogRecord(open val id: UUID) {
    abstract fun applyTo(umn: UMN): Unit

    /**
     * Builds the bytes by passing writeTo to serializeData; fromByteArray reads the result back.
     */
    fun toByteArray(serializer: DocumentSerializer): ByteArray = serializeData { writeTo(it, serializer) }

    /**
     * Each implementation must write its tag, then the least and most significant id bits, because
     * the private readFrom expects that exact header.
     */
    abstract fun writeTo(dout: DataOutputStream, serializer: DocumentSerializer)

    /**
     * Stores a new document.
     */
    data class DocumentCreated(val document: Any, val type: TypeId, override val id: UUID) : LogRecord(id) {
        override fun applyTo(umn: UMN) {
            umn.create(document, id)
        }

        override fun writeTo(dout: DataOutputStream, serializer: DocumentSerializer) {
            dout.writeByte(TYPE_DOCUMENT_CREATED.toInt())
            dout.writeLong(id.leastSignificantBits)
            dout.writeLong(id.mostSignificantBits)
            // Only the low 16 bits of the type id are written, matching readShort on the read
            // side.
            dout.writeShort(type.toInt())
            serializer.serialize(document, dout)
        }

        companion object {
            internal fun readFrom(id: UUID, din: DataInputStream, serializer: DocumentSerializer, typeToClassResolver: TypeToClassResolver): DocumentCreated {
                // The stream sits just past the 17-byte header, so the next two bytes are the type
                // id, which selects the class to deserialize into.
                val type = din.readShort()
                val doc = serializer.deserialize(typeToClassResolver.toClass(type), din)
                return DocumentCreated(doc, type, id)
            }
        }
    }

    /**
     * Like [DocumentCreated], but stores the already serialized document together with its type id,
     * so that writing it does not go through the [DocumentSerializer].
     */
    class DocumentCreated2(val serializedDocumentWithType: ByteArray, override val id: UUID) : LogRecord(id) {
        override fun applyTo(umn: UMN) {
            // Throws IllegalStateException; this kind is only written, and when read back its tag
            // decodes as a DocumentCreated.
            error("Should not be called")
        }

        override fun writeTo(dout: DataOutputStream, serializer: DocumentSerializer) {
            dout.writeByte(TYPE_DOCUMENT_CREATED.toInt())
            dout.writeLong(id.leastSignificantBits)
            dout.writeLong(id.mostSignificantBits)
            // Written as is, so the bytes must already hold the short type id followed by the
            // serialized document, as DocumentCreated.writeTo would produce them.
            dout.write(serializedDocumentWithType)
        }
    }

    /**
     * Updates the document. If the document with given [id] does not exist, this record will
     * be ignored.
     */
    data class DocumentUpdated(val document: Any, val type: TypeId, override val id: UUID) : LogRecord(id) {
        override fun applyTo(umn: UMN) {
            // A missing id makes this a no-op rather than a failure, so an update replayed after a
            // delete passes without error.
            if (umn.exists(id)) {
                umn.update(id, document)
            }
        }

        override fun writeTo(dout: DataOutputStream, serializer: DocumentSerializer) {
            dout.writeByte(TYPE_DOCUMENT_UPDATED.toInt())
            dout.writeLong(id.leastSignificantBits)
            dout.writeLong(id.mostSignificantBits)
            dout.writeShort(type.toInt())
            serializer.serialize(document, dout)
        }

        companion object {
            internal fun readFrom(id: UUID, din: DataInputStream, serializer: DocumentSerializer, typeToClassResolver: TypeToClassResolver): DocumentUpdated {
                val type = din.readShort()
                val doc = serializer.deserialize(typeToClassResolver.toClass(type), din)
                return DocumentUpdated(doc, type, id)
            }
        }
    }

    /**
     * Deletes given document from the database.
     */
    data class DocumentDeleted(override val id: UUID) : LogRecord(id) {
        override fun applyTo(umn: UMN) {
            umn.delete(id)
        }

        override fun writeTo(dout: DataOutputStream, serializer: DocumentSerializer) {
            dout.writeByte(TYPE_DOCUMENT_DELETED.toInt())
            dout.writeLong(id.leastSignificantBits)
            dout.writeLong(id.mostSignificantBits)
        }

        companion object {
            /**
             * No payload follows the header, so nothing more is read.
             */
            internal fun readFrom(id: UUID): DocumentDeleted = DocumentDeleted(id)
        }
    }

    companion object {
        /**
         * These tag values are part of the written bytes, so changing one makes earlier logs
         * decode as another kind or fail.
         */
        private const val TYPE_DOCUMENT_CREATED: Byte = 0
        private const val TYPE_DOCUMENT_DELETED: Byte = 1
        private const val TYPE_DOCUMENT_UPDATED: Byte = 2

        private fun readFrom(din: DataInputStream, serializer: DocumentSerializer, typeToClassResolver: TypeToClassResolver): LogRecord {
            val type = din.readByte()
            // the id is written least significant bits first
            val leastSignificantBits = din.readLong()
            val mostSignificantBits = din.readLong()
            // UUID takes the most significant half first, the reverse of the read order.
            val id = UUID(mostSignificantBits, leastSignificantBits)
            // An unknown tag throws only after the 17 header bytes are consumed; input shorter
            // than needed fails with EOFException from DataInputStream.
            return when (type) {
                TYPE_DOCUMENT_CREATED -> DocumentCreated.readFrom(id, din, serializer, typeToClassResolver)
                TYPE_DOCUMENT_DELETED -> DocumentDeleted.readFrom(id)
                TYPE_DOCUMENT_UPDATED -> DocumentUpdated.readFrom(id, din, serializer, typeToClassResolver)
                else -> throw RuntimeException("Unsupported document type: $type")
            }
        }

        fun fromByteArray(bytes: ByteArray?, serializer: DocumentSerializer, typeToClassResolver: TypeToClassResolver): LogRecord? {
            // A null array yields null rather than an exception.
            if (bytes == null) return null
            val din = DataInputStream(bytes.inputStream())
            return readFrom(din, serializer, typeToClassResolver)
        }
    }
}
