/*
 * Backs a delegated property with the property-map entry named after the property. Reads convert
 * stored numbers to the declared Int, Float or Double type; writes store the value unchanged.
 */
package sk.quabevan.aedict.userdatastorage.couchbaselite

import java.io.Serializable
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

internal class ConvertingProperty<T>(val clazz: Class<*>, val props: MutableMap<String, Any?>) : ReadWriteProperty<Any, T>, Serializable {

    override fun getValue(thisRef: Any, property: KProperty<*>): T {
        var o = props[property.name];
        if (o is Number) {
            // Any other target class, for example Long, makes a numeric read throw.
            o = when (clazz) {
                Int::class.javaObjectType -> o.toInt();
                Float::class.javaObjectType -> o.toFloat()
                Double::class.javaObjectType -> o.toDouble()
                else -> throw IllegalArgumentException("Unsupported conversion of ${thisRef}.${property} to ${clazz} from $o")
            }
        }
        // Non-numbers pass through the cast, which throws on a type mismatch and returns null for
        // null.
        return clazz.cast(o) as T;
    }

    override fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        props[property.name] = value;
    }
}
