@file:JvmName("UMNKt")

package com.gitlab.galnora.umn.core

import kotlin.reflect.KClass

/**
 * Tries to find an instance of a [clazz] in this UMN by recursively iterating the [UMN.delegate] chain.
 *
 * @throws IllegalArgumentException if such an instance doesn't exist.
 */
fun <T : UMN> UMN.umnfacet(clazz: KClass<T>): T {
    // Checks this UMN before its delegate, so the closest matching layer of the chain wins.
    if (clazz.java.isInstance(this)) return clazz.java.cast(this)
    val d = delegate
    // Reaching the end of the chain without a match throws IllegalArgumentException.
    require(d != null) { "This UMN chain contains no instance of $clazz" }
    return d.umnfacet(clazz)
}

/**
 * Tries to find an instance of a [T] in this UMN by recursively iterating the [UMN.delegate] chain.
 *
 * @throws IllegalArgumentException if such an instance doesn't exist.
 */
inline fun <reified T : UMN> UMN.facet(): T = umnfacet(T::class)

/**
 * The same as [facet].
 */
inline fun <reified T : UMN> UMN.umnfacet(): T = umnfacet(T::class)
