/*
 * Forwards every map operation to a wrapped map so subclasses can override single reads; puts
 * still go through the typed helpers before reaching the delegate.
 */
package sk.quabevan.aedict.util.typedmap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Passes reads and writes on to another map; subclasses change what some reads return.
 */
public class DelegatingTypedMap extends AbstractTypedMap<DelegatingTypedMap> {
	@NotNull
	protected final AbstractTypedMap<?> delegate;

	public DelegatingTypedMap(@NotNull AbstractTypedMap<?> delegate) {
		this.delegate = delegate;
	}

	@NotNull
	@Override
	public Value<Object> get(@NotNull String key) {
		return delegate.get(key);
	}

	@Override
	protected DelegatingTypedMap put(@NotNull String key, @Nullable Object value) {
		// The delegate's own return value is dropped, so chained puts keep the wrapper's type.
		delegate.put(key, value);
		return this;
	}

	@Override
	public boolean contains(@NotNull String key) {
		return delegate.contains(key);
	}

	@Override
	public int size() {
		return delegate.size();
	}
}
