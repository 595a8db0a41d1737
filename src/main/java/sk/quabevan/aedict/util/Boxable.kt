/*
 * Boxable objects produce a Box, and these extensions write that Box to a file, a stream, bytes or
 * a Base64 string, or clone it.
 */
package sk.quabevan.aedict.util

import net.iharder.Base64
import sk.quabevan.aedict.util.typedmap.Box
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.zip.GZIPOutputStream

interface Boxable {
    fun box(): Box
}

fun Boxable.boxToFile(target: File, gzip: Boolean = false) {
    if (gzip) Boxables.writeGzipped(this, target) else Boxables.write(this, target)
}
fun Boxable.boxToStream(stream: OutputStream) = box().writeToStream(stream)
fun Boxable.boxToBytes() = ByteArrayOutputStream().use { bos -> boxToStream(bos); bos.toByteArray() }
/**
 * Bytes pass through the optional GZIP layer, then Base64, into bos, and use must close the chain
 * before bos is read so the final bytes get flushed.
 */
fun Boxable.boxToString(gzip: Boolean = false) = ByteArrayOutputStream().let { bos ->
    (Base64.OutputStream(bos).maybe(gzip) {
        GZIPOutputStream(it)
    }).use {
        boxToStream(it)
    }
    // Base64 output contains only ASCII characters.
    bos.toString(Charsets.US_ASCII.name())
}
/**
 * Copies the Box and reads it back as T, and !! throws if the clone returns null.
 */
inline fun <reified T : Boxable> T.cloneByBoxing(): T = Boxables.read(T::class.java, Writables.clone(box())!!)
