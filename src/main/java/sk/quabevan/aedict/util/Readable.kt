/*
 * Deserialises a value from a DataInput, the counterpart of Writable.writeTo.
 */
package sk.quabevan.aedict.util

import java.io.DataInput

/**
 * Reads a [Writable] back; companions implement it with a @JvmStatic readFrom, which
 * [Writables.read] calls by reflection.
 */
interface Readable<out T> {
    fun readFrom(di: DataInput): T
}
