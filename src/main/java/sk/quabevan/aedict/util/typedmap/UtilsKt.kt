/*
 * Lets Kotlin properties of AbstractTypedMap subclasses be backed by map entries. Reads look the
 * property name up and convert the stored value to the declared type, and writes store it under
 * the same name. Enums are written as their ordinal byte and read back by indexing the enum's
 * constants with that byte, so the two operators must stay in step. default wraps a map so that
 * absent keys read as one fixed value.
 */
@file:JvmName("UtilsKt")

package sk.quabevan.aedict.util.typedmap

import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

import sk.quabevan.aedict.util.BitSet

/**
 * Returns the Java class backing this [KClass].
 */
val KClass<*>.internalJava: Class<*>
        get() = (this as ClassBasedDeclarationContainer).jClass

/**
 * Enables properties like
 *
 *      open var translate: Boolean? by map
 *
 * in [AbstractTypedMap] subclasses.
 */
@Suppress("UNCHECKED_CAST")
inline operator fun <reified R> AbstractTypedMap<*>.getValue(thisRef: Any?, property: KProperty<*>): R? {
    // The key is the property name, so renaming a property changes which entry it reads and
    // writes.
    val value = this[property.name]
    val javaClass = R::class.internalJava
    if (javaClass.isEnum) {
        if (!value.isPresent)
            return null
        // An enum may be stored either as the constant itself or as the ordinal byte that setValue
        // writes; for example, a stored byte 3 returns enumConstants[3].
        if (javaClass.isInstance(value.value))
            return value.value as R
        else
            return javaClass.enumConstants[value.byteValue().get().toInt()] as R
    }
    // The match is on the exact class, so any other property type compiles but throws on its first
    // read.
    return when (R::class) {
        Int::class -> value.integer().orNull() as R?
        Float::class -> value.floatValue().orNull() as R?
        String::class -> value.string().orNull() as R?
        Short::class -> value.shortValue().orNull() as R?
        Byte::class -> value.byteValue().orNull() as R?
        Boolean::class -> value.bool().orNull() as R?
        Long::class -> value.longValue().orNull() as R?
        ByteArray::class -> value.byteArray().orNull() as R?
        BitSet::class -> value.bitSet().orNull() as R?
        else -> throw RuntimeException("AbstractTypedMap.getValue(): Unsupported type ${R::class}")
    }
}

/** Name of the Java getter method of this property. */
val KProperty<*>.getterMethodName: String
    get() = if (name.startsWith("is")) name else "get" + name[0].toUpperCase() + name.substring(1)

/**
 * Enables properties like
 *
 *      var bitset: BitSet by map
 *
 * in [AbstractTypedMap] subclasses.
 */
operator fun AbstractTypedMap<*>.setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
    // serialization quirks
    if (value is Enum<*>) {
        // The ordinal must fit a signed byte: ordinal 128 would become -128, which getValue could
        // not use as an index.
        require(value.ordinal <= 127, { "Parameter value: invalid value $value: has ordinal of ${value.ordinal}" })
        putByte(property.name, value.ordinal.toByte())
    } else {
        // Null values and all non-enum values take this path.
        putSupportedObject(property.name, value)
    }
}

/**
 * Present values pass through unchanged, and absent keys yield defaultValue.
 */
fun AbstractTypedMap<*>.default(defaultValue: Any) = DefaultValTypedMap(this, defaultValue)
