package com.gitlab.galnora.umn.core

import kotlin.reflect.KClass

/**
 * Resolves [Short] type IDs to classes and vice versa.
 */
interface TypeToClassResolver {
    /**
     * Must be the inverse of toType, since the type ID stored with each document picks the class
     * used to decode it.
     */
    fun toClass(type: Short): KClass<*>
    fun toType(clazz: KClass<*>): Short
}
