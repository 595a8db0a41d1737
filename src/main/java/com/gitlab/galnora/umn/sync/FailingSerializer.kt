/*
 * Provides a DocumentSerializer whose deserialize and serialize both throw a RuntimeException
 * whenever called.
 */
package com.gitlab.galnora.umn.sync

import com.gitlab.galnora.umn.core.DocumentSerializer
import java.io.DataInputStream
import java.io.DataOutputStream
import kotlin.reflect.KClass

internal object FailingSerializer: DocumentSerializer {
    /**
     * Serialize is typed Nothing, so callers see that it never returns normally.
     */
    override fun <T : Any> deserialize(clazz: KClass<T>, din: DataInputStream): T = throw RuntimeException("not expected to be called")
    override fun serialize(document: Any, dout: DataOutputStream): Nothing = throw RuntimeException("not expected to be called")
}
