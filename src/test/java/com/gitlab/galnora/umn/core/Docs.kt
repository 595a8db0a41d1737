/*
 * Shared test fixtures: a serializable document, a resolver that maps it to and from type id 1 and
 * fails with an error for any other type or class, and a polling wait.
 */
package com.gitlab.galnora.umn.core

import java.io.Serializable
import kotlin.reflect.KClass

/**
 * The document the UMN tests store, with type id 1.
 */
data class Doc(val name: String, val tags: Set<String> = setOf()) : Serializable

object DocTypes : TypeToClassResolver {
    override fun toClass(type: Short): KClass<*> = if (type.toInt() == 1) Doc::class else error("type $type")
    override fun toType(clazz: KClass<*>): Short = if (clazz == Doc::class) 1 else error("$clazz")
}

fun waitUntil(condition: () -> Boolean) {
    // Polls every 50 ms and fails with IllegalStateException "timed out" once 20 seconds pass
    // without the condition holding.
    val end = System.currentTimeMillis() + 20000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        Thread.sleep(50)
    }
}
