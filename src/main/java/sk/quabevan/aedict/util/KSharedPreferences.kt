/*
 * Each delegated property reads the whole preference map, takes its entry and converts it to the
 * property's declared class; any failure in conversion falls back to default. A write runs the
 * validator first, then picks the editor call by the value's runtime type and applies. key,
 * default_ and validator each return a new delegate with one setting changed and leave the
 * receiver as it was.
 */
package sk.quabevan.aedict.util

import android.content.SharedPreferences
import net.iharder.Base64
import sk.quabevan.aedict.util.typedmap.Box
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import kotlin.reflect.KClass
import kotlin.reflect.KProperty

/**
 * A property delegate over one setting in [prefs], stored under [key] or else the property's
 * name. An absent or unreadable setting reads as [default]; [validator] throws on a value that
 * may not be stored. Enums are stored by name, arrays as comma-separated text and Boxables as
 * Base64 text.
 */
class KSharedPreferences(val prefs: SharedPreferences, val default: Any? = null, val key: String? = null,
                         val validator: ((Any) -> Unit)? = null) {

    fun <T> key(key: String) = KSharedPreferences(prefs, default, key, validator)
    fun <T> default_(default: T) = KSharedPreferences(prefs, default, key, validator)
    fun validator(validator: (Any) -> Unit) = KSharedPreferences(prefs, default, key, validator)

    @Suppress("UNCHECKED_CAST")
    operator fun <T> getValue(thisRef: Any?, property: KProperty<*>): T {
        // prefs.all returns the stored object whatever type it was saved as, so a value saved as
        // text can still be read as an Int through convert.
        val raw = prefs.all[key ?: property.name] ?: return default as T
        // For a Kotlin Int this is the primitive int class, which is why convert checks primitive
        // and wrapper classes alike.
        val type = (property.returnType.classifier as KClass<*>).java
        return try {
            convert(raw, type) as T
        } catch (e: Exception) {
            // A bad stored value, such as "abc" for an Int or an unknown enum name, reads as
            // default instead of throwing.
            default as T
        }
    }

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
        val name = key ?: property.name
        val editor = prefs.edit()
        if (value == null) {
            // Assigning null deletes the setting, so the next read yields default.
            editor.remove(name)
        } else {
            // Runs before anything is put into the editor; if it throws, no editor change is
            // applied and the stored setting stays as it was.
            validator?.invoke(value)
            when (value) {
                is Boolean -> editor.putBoolean(name, value)
                is Int -> editor.putInt(name, value)
                is Long -> editor.putLong(name, value)
                is Float -> editor.putFloat(name, value)
                is Enum<*> -> editor.putString(name, value.name)
                is IntArray -> editor.putString(name, value.joinToString(","))
                is BooleanArray -> editor.putString(name, value.joinToString(","))
                is Boxable -> editor.putString(name, value.boxToString())
                else -> editor.putString(name, value.toString())
            }
        }
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        editor.apply()
    }

    @Suppress("UNCHECKED_CAST")
    private fun convert(raw: Any, type: Class<*>): Any = when {
        // Any text other than "true", ignoring case, reads as false.
        type == java.lang.Boolean::class.java || type == Boolean::class.javaPrimitiveType -> raw as? Boolean ?: raw.toString().toBoolean()
        type == java.lang.Integer::class.java || type == Int::class.javaPrimitiveType -> (raw as? Number)?.toInt() ?: raw.toString().toInt()
        type == java.lang.Long::class.java || type == Long::class.javaPrimitiveType -> (raw as? Number)?.toLong() ?: raw.toString().toLong()
        type == java.lang.Float::class.java || type == Float::class.javaPrimitiveType -> (raw as? Number)?.toFloat() ?: raw.toString().toFloat()
        type.isEnum -> java.lang.Enum.valueOf(type as Class<out Enum<*>>, raw.toString())
        // intArrayOf(1, 2, 3) is stored as "1,2,3". An empty array is stored as "" and reads back
        // empty, because empty pieces are dropped.
        type == IntArray::class.java -> raw.toString().split(',').filter { it.isNotEmpty() }.map { it.toInt() }.toIntArray()
        type == BooleanArray::class.java -> raw.toString().split(',').filter { it.isNotEmpty() }.map { it.toBoolean() }.toBooleanArray()
        // The text is Base64 of a serialized Box; it is decoded, parsed and then built through the
        // class's static unbox.
        Boxable::class.java.isAssignableFrom(type) -> Boxables.read(type as Class<Boxable>,
                Box.readFrom(DataInputStream(Base64.InputStream(ByteArrayInputStream(raw.toString().toByteArray(Charsets.US_ASCII))))))
        else -> raw.toString()
    }
}
