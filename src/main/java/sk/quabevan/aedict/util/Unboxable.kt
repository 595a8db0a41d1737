/*
 * Turns serialized data back into a typed Boxable. The byte, file and Base64-string entry points
 * each build an InputStream, optionally gunzipped, and pass it to unboxFromStream. That method
 * buffers the stream, reads one Box and hands it to unbox.
 */
package sk.quabevan.aedict.util

import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.zip.GZIPInputStream

import net.iharder.Base64

import sk.quabevan.aedict.util.typedmap.Box

interface Unboxable<out T : Boxable> {

    fun unbox(box: Box): T

    fun unboxFromStream(stream: InputStream): T {
        // The passed stream is closed after reading, even on failure, so the file and string
        // variants close the whole stream chain they built.
        return stream.use {
            val buffered = if (it is BufferedInputStream) it else BufferedInputStream(it, 8192)
            val dataInput = DataInputStream(buffered)
            val box = Box.readFrom(dataInput)
            unbox(box)
        }
    }

    fun unboxFromBytes(bytes: ByteArray):T {
        return unboxFromStream(ByteArrayInputStream(bytes))
    }

    fun unboxFromFile(file: File, gunzip: Boolean = false) : T {
        val unzipped:InputStream = if (gunzip) GZIPInputStream(FileInputStream(file)) else FileInputStream(file)
        return unboxFromStream(unzipped)
    }

    fun unboxFromString(string: String, gunzip: Boolean = false) : T {
        // The string is Base64-decoded while it is read, and gunzipping is applied on top of the
        // decoded bytes.
        val stream: InputStream = Base64.InputStream(ByteArrayInputStream(string.toByteArray(Charsets.US_ASCII)))
        return unboxFromStream(if (gunzip) GZIPInputStream(stream) else stream)
    }

}
