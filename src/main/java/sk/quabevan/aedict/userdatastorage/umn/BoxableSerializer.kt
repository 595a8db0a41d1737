/*
 * Converts Boxable documents to and from binary streams by writing each one as a Box and
 * rebuilding it with Boxables.read.
 */
package sk.quabevan.aedict.userdatastorage.umn

import com.gitlab.galnora.umn.core.DocumentSerializer
import sk.quabevan.aedict.util.Boxable
import sk.quabevan.aedict.util.Boxables
import sk.quabevan.aedict.util.typedmap.Box
import java.io.DataInputStream
import java.io.DataOutputStream
import kotlin.reflect.KClass

/**
 * Serializes/deserializes [Boxable] instances.
 */
object BoxableSerializer : DocumentSerializer {
    /**
     * asSubclass throws ClassCastException when the requested class is not a Boxable subtype, so
     * the unchecked cast back to T only runs on a Boxable result.
     */
    override fun <T : Any> deserialize(clazz: KClass<T>, din: DataInputStream): T {
        @Suppress("UNCHECKED_CAST")
        return Boxables.read(clazz.java.asSubclass(Boxable::class.java), Box.readFrom(din)) as T
    }

    /**
     * A document that is not Boxable fails this cast; the bytes written are the Box that
     * deserialize reads back.
     */
    override fun serialize(document: Any, dout: DataOutputStream) {
        (document as Boxable).box().writeTo(dout)
    }
}
