/*
 * Holds objects by weak reference and compares them by identity, not by equals, so being in the
 * set does not keep an object alive. add and remove first drop entries whose object has been
 * collected. The read-only views skip cleared entries but do not remove them. Each lookup scans
 * the linked list.
 */
package sk.quabevan.aedict3.util

import java.lang.ref.WeakReference
import java.util.LinkedList

// helper data structure for keeping weak references
class WeakIdentitySet<T: Any> {
    private val items: LinkedList<IdentityWeakRef<T>> = LinkedList()

    fun add(item: T) {
        expunge()
        val ref = IdentityWeakRef(item)
        if (!items.contains(ref)) items.add(ref)
    }

    fun remove(item: T) {
        expunge()
        items.remove(IdentityWeakRef(item))
    }

    private fun expunge() {
        items.removeAll { it.get() == null }
    }

    val keys: List<T>
        get() = items.mapNotNullTo(mutableListOf()) { it.get() }

    val randomItem: T?
        get() = items.asSequence()
            .map { it.get() }
            .firstOrNull()

    override fun toString() = keys.toString()

    val isEmpty: Boolean
        get() = items.none { it.get() != null }

    val isNotEmpty: Boolean
        get() = !isEmpty

    private class IdentityWeakRef<T>(ref: T) : WeakReference<T>(ref) {
        /**
         * The hash is taken at construction because get() may later return null, and it matches
         * any other reference to the same object.
         */
        private val identityHash = System.identityHashCode(ref)

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is IdentityWeakRef<*>) return false

            return this.get() === other.get()
        }

        override fun hashCode() = identityHash

        override fun toString(): String {
            return "${this.get()}"
        }
    }
}
