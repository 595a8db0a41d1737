/*
 * Serializes documents with standard Java serialization, wrapping the given data streams in fresh
 * object streams on every call.
 */
package com.gitlab.galnora.umn.core

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import kotlin.reflect.KClass

/**
 * Uses [ObjectInputStream] and [ObjectOutputStream].
 */
object JavaDocumentSerializer : DocumentSerializer {
    override fun serialize(document: Any, dout: DataOutputStream) {
        // Documents must implement Serializable, or writeObject throws NotSerializableException.
        ObjectOutputStream(dout).writeObject(document)
    }

    override fun <T : Any> deserialize(clazz: KClass<T>, din: DataInputStream): T =
        clazz.java.cast(ObjectInputStream(din).readObject())
}
