/*
 * Encodes and decodes the binary messages sent over the proxy websocket. Each message starts with
 * one type byte, and the two record-carrying kinds follow it with a four-byte length and that many
 * bytes. Writing goes through asByteArray, which runs the subclass's writeTo on an in-memory
 * stream. Reading goes through fromByteArray, which picks the decoder from the type byte. Every
 * length is checked against the bytes left before an array is allocated.
 */
package com.gitlab.galnora.umn.proxyclient

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException

internal sealed class AbstractMessage {

    /**
     * Log lines in ProxyClient therefore show only the message kind, never the record bytes.
     */
    final override fun toString(): String = javaClass.simpleName

    @Throws(IOException::class)
    fun asByteArray(): ByteArray {
        val stream = ByteArrayOutputStream()
        writeTo(DataOutputStream(stream))
        return stream.toByteArray()
    }

    @Throws(IOException::class)
    abstract fun writeTo(dout: DataOutputStream)

    object Started: AbstractMessage() {
        @Throws(IOException::class)
        override fun writeTo(dout: DataOutputStream) {
            dout.writeByte(TYPE_STARTED)
        }
    }

    class AddAsync(val record: ByteArray): AbstractMessage() {
        @Throws(IOException::class)
        override fun writeTo(dout: DataOutputStream) {
            dout.writeByte(TYPE_ADD_ASYNC)
            dout.writeInt(record.size)
            dout.write(record)
        }

        companion object {
            @Throws(IOException::class)
            fun read(din: DataInputStream): AddAsync {
                // readLength has already limited the size to the bytes left, so readFully cannot
                // run off the end and the allocation is bounded by the input.
                val arr = ByteArray(readLength(din))
                din.readFully(arr)
                return AddAsync(arr)
            }
        }
    }

    object OnAdded: AbstractMessage() {
        @Throws(IOException::class)
        override fun writeTo(dout: DataOutputStream) {
            dout.writeByte(TYPE_ON_ADDED)
        }
    }

    class OnLogRecord(val record: ByteArray?): AbstractMessage() {
        @Throws(IOException::class)
        override fun writeTo(dout: DataOutputStream) {
            dout.writeByte(TYPE_ON_LOG_RECORD)
            // A null record is written as length 0, so an empty non-null array decodes back as
            // null: OnLogRecord(ByteArray(0)) is written as the type byte plus four zero bytes,
            // and it reads back as OnLogRecord(null).
            if (record == null) {
                dout.writeInt(0)
            } else {
                dout.writeInt(record.size)
                dout.write(record)
            }
        }

        companion object {
            @Throws(IOException::class)
            fun read(din: DataInputStream): OnLogRecord {
                val size = readLength(din)
                val arr = if (size == 0) null else {
                    val arr = ByteArray(size)
                    din.readFully(arr)
                    arr
                }
                return OnLogRecord(arr)
            }
        }
    }

    companion object {
        private val TYPE_STARTED = 1
        private val TYPE_ADD_ASYNC = 2
        private val TYPE_ON_ADDED = 3
        private val TYPE_ON_LOG_RECORD = 4

        @Throws(IOException::class)
        private fun readLength(din: DataInputStream): Int {
            val size = din.readInt()
            // Over a ByteArrayInputStream, available() is the exact count left inside the
            // offset/length window. For example, a 9-byte message has 4 bytes left after its type
            // byte and the length int, so a declared size of 5 throws.
            val remaining = din.available()
            if (size < 0 || size > remaining) {
                throw IOException("Invalid length $size, $remaining bytes remaining")
            }
            return size
        }

        fun fromByteArray(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size): AbstractMessage {
            // Also fails when length is zero, since a message needs at least its type byte.
            require(bytes.isNotEmpty() && length > 0) { "Empty array: ${bytes.size}, offset=$offset length=$length" }
            val stream = DataInputStream(ByteArrayInputStream(bytes, offset, length))
            // The byte is read signed, so values above 127 become negative and fall through to the
            // else branch.
            val type = stream.readByte().toInt()
            return when (type) {
                TYPE_STARTED -> Started
                TYPE_ADD_ASYNC -> AddAsync.read(stream)
                TYPE_ON_ADDED -> OnAdded
                TYPE_ON_LOG_RECORD -> OnLogRecord.read(stream)
                else -> throw IllegalArgumentException("Invalid type received: $type")
            }
        }

        /**
         * These are WebSocket close codes in the application-defined 4000 range. ProxyClient turns
         * 4000 into InvalidUsernamePasswordException.
         */
        val WS_INVALID_USERNAME_PASSWORD = 4000
        val WS_SERVER_ERROR = 4001
    }
}
