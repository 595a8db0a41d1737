/*
 * Holds a 16-byte MD5 digest as a value: equality and hash go by content. It can be written to a
 * DataOutput, read back from exactly 16 bytes, or stored in a Box under "md5"; getMd5 computes it
 * from a byte array.
 */
package sk.quabevan.aedict.util

import java.io.DataInput
import java.io.DataOutput
import java.io.Serializable
import java.security.MessageDigest
import sk.quabevan.aedict.util.typedmap.Box

/**
 * An MD5 sum, 16 bytes.
 */
class MD5(val bytes: ByteArray) : Writable, Boxable, Serializable {
    init {
        // readFrom and unbox both construct through here, so a Box holding another length fails
        // with this message.
        require(bytes.size == 16) { "Parameter bytes: invalid length ${bytes.size}: must be 16" }
    }

    override fun writeTo(out: DataOutput) = out.write(bytes)

    override fun box(): Box = Box().putByteArray("md5", bytes)

    override fun equals(other: Any?) = other is MD5 && bytes.contentEquals(other.bytes)
    override fun hashCode() = bytes.contentHashCode()
    override fun toString() = bytes.toHex()

    companion object : Readable<MD5>, Unboxable<MD5> {
        @JvmStatic
        override fun readFrom(di: DataInput) = MD5(ByteArray(16).also { di.readFully(it) })

        @JvmStatic
        override fun unbox(box: Box) = MD5(box["md5"].byteArray().get())
    }
}

fun ByteArray.getMd5() = MD5(MessageDigest.getInstance("MD5").digest(this))

/** The bytes in hex, for example "0aff", or "0a:ff" with the separator ":". */
@JvmOverloads
fun ByteArray.toHex(separator: String = ""): String = joinToString(separator) { String.format("%02x", it) }
