/*
 * Loads a value lazily through a loader and keeps it behind a soft reference, so the garbage
 * collector may drop it and the next get reloads it. With auto eviction turned off, an extra
 * strong reference pins the value.
 */
package sk.quabevan.aedict3.cloud;

import java.lang.ref.SoftReference;
import java.util.concurrent.Callable;

import sk.quabevan.aedict.util.Check;

final class Cache<T> {
    private SoftReference<T> cache;
    /**
     * Set only while autoEvict is false.
     */
    private T strongReferenceCache;
    private final Callable<T> loader;
    private boolean autoEvict = true;

    Cache(Callable<T> loader) {
        super();
        this.loader = Check.requireNotNull(loader);
    }

    public void set(T ptr) {
        Check.requireNotNull(ptr);
        this.cache = new SoftReference<>(ptr);
        if (!autoEvict) {
            strongReferenceCache = ptr;
        }
    }

    public T getNull() {
        final SoftReference<T> cache = this.cache;
        return cache == null ? null : cache.get();
    }

    /**
     * Synchronized, so two threads that both find the value gone do not both run the loader.
     */
    public synchronized T get() throws Exception {
        T result = getNull();
        if (result == null) {
            result = loader.call();
            set(result);
        }
        return result;
    }

    public void invalidate() {
        cache = null;
        strongReferenceCache = null;
    }

    public void setAutoEvict(boolean b) {
        autoEvict = b;
        // Turning auto eviction off pins the current value if it is still reachable; turning it on
        // drops the pin.
        strongReferenceCache = autoEvict ? null : getNull();
    }
}
