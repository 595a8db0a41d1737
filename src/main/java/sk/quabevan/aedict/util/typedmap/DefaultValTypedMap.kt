package sk.quabevan.aedict.util.typedmap

import java.io.Serializable

/**
 * Typed map that returns value from underlying dictionary but returns defaultValue
 * if requested key is absent.
 */
class DefaultValTypedMap(delegate: AbstractTypedMap<*>, private val defaultValue: Any) : DelegatingTypedMap(delegate), Serializable {
    override operator fun get(key: String): AbstractTypedMap.Value<Any> {
        val value = super.get(key)
        // A stored value is returned unchanged, so the default never replaces a value that is
        // present; only an absent key gets defaultValue, wrapped under the requested key.
        return if (value.isPresent) value else AbstractTypedMap.Value(key, defaultValue)
    }
}
