/*
 * Implementations supply the two stream methods; the ByteArray overload wraps the array in a
 * DataInputStream and reads from its start.
 */
package com.gitlab.galnora.umn.core

import java.io.DataInputStream
import java.io.DataOutputStream
import kotlin.reflect.KClass

/**
 * Converts documents to bytes and back. The bytes hold no type: the reader passes the class.
 */
interface DocumentSerializer {
    /**
     * Must write exactly what deserialize of the same class reads back.
     */
    fun serialize(document: Any, dout: DataOutputStream)

    fun <T : Any> deserialize(clazz: KClass<T>, din: DataInputStream): T

    /**
     * Reads a document from the bytes that [serialize] wrote.
     */
    fun <T : Any> deserialize(clazz: KClass<T>, bytes: ByteArray): T = deserialize(clazz, DataInputStream(bytes.inputStream()))
}
