/*
 * Writable objects serialize themselves into a DataOutput. The stream and byte helpers wrap output
 * in a buffered DataOutputStream, file output goes through Writables, and cloneByWrite makes a
 * copy by serializing to bytes and reading them back.
 */
package sk.quabevan.aedict.util

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutput
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream

interface Writable {

    @Throws(IOException::class)
    fun writeTo(out: DataOutput)
}

fun Writable.writeToFile(target: File, gzip: Boolean = false) {
    Writables.write(this, target, gzip)
}

fun Writable.writeToStream(stream: OutputStream) {
    val buffered = if (stream is BufferedOutputStream) stream else BufferedOutputStream(stream, 8192)
    val dataOutput = DataOutputStream(buffered)
    writeTo(dataOutput)
    // Flushing pushes the buffered tail to the stream. The caller's stream is not closed.
    dataOutput.flush()
}

fun Writable.writeToBytes() : ByteArray {
    return ByteArrayOutputStream().use {
        writeToStream(it)
        it.toByteArray()
    }
}



inline fun <reified T:Writable> T.cloneByWrite():T {
    return Writables.read(T::class.java, this.writeToBytes())
}
