/*
 * Wraps a serializable value with a display label and an optional description; equality and
 * hashing look only at the value, never at the label or description.
 */
package sk.quabevan.aedict3.util.android

import java.io.Serializable

class Option<T: Serializable?> @JvmOverloads constructor(val label: String, val value: T, val description: String? = null) : Serializable
{
    override fun toString(): String = "$label:" + value + if (description == null) "" else " ($description)"
    override fun equals(other: Any?): Boolean = (other as? Option<*>)?.let { it.value == value } ?: false
    override fun hashCode(): Int = value?.hashCode() ?: 0

    companion object {
        @JvmStatic
        fun <T: Serializable?> of(value: T): Option<T>
            = Option<T>(value.toString(), value)
    }
}
