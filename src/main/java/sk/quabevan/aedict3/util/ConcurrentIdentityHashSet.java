/*
 * Keeps a thread-safe set of objects in which membership depends on the exact instance, not on
 * equals. Each item is wrapped in an IdentityKey whose equality and hash use reference identity,
 * and the wrapper maps to the item itself in a ConcurrentHashMap.
 */
package sk.quabevan.aedict3.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jetbrains.annotations.NotNull;

/**
 * Concurrent set that compares objects by identity and offers thread-safe access.
 */
public class ConcurrentIdentityHashSet<T> {
    private final ConcurrentMap<IdentityKey<T>, T> map = new ConcurrentHashMap<IdentityKey<T>, T>();

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Copies the current items into a new list, so later changes to the set don't touch the
     * returned list; items changed concurrently may or may not appear.
     */
    public List<T> keys() {
        List<T> r = new ArrayList<T>(map.size());
        for (IdentityKey<T> e : map.keySet()) {
            r.add(e.key);
        }
        return r;
    }

    /**
     * Adding the same instance twice keeps one entry, while two distinct but equal objects are
     * both kept.
     */
    public void add(@NotNull T item) {
        map.put(new IdentityKey<T>(item), item);
    }

    public void remove(@NotNull T item) {
        map.remove(new IdentityKey<T>(item));        
    }

    private static final class IdentityKey<T> {
        @NotNull
        private final T key;

        public IdentityKey(@NotNull T key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key.toString();
        }

        /**
         * Matches only when both wrappers hold the very same instance, consistent with hashCode
         * using System.identityHashCode.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;

            if (o == null || getClass() != o.getClass()) return false;

            @SuppressWarnings("unchecked")
            IdentityKey that = (IdentityKey) o;

            if (key != that.key) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(key);
        }
    }
}
