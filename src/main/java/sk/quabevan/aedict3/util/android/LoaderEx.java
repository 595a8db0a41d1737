/*
 * Runs at most one background load per instance and delivers its result on the UI thread. load()
 * cancels any previous load, wraps the implementation and callback in a Loader and hands it to
 * AedictApp.submitLoader. The Loader runs on a worker thread, passes its canceled flag into the
 * implementation so it can stop early, and posts the outcome back with AedictApp.postUI. A
 * canceled load always reports a null result instead of failing, and failures raised while it is
 * still live go to onFailure.
 */
package sk.quabevan.aedict3.util.android;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.quabevan.aedict.util.Check;
import sk.quabevan.aedict.util.Timing;
import sk.quabevan.aedict3.AedictApp;

public class LoaderEx implements Closeable {
  private static final Logger log = LoggerFactory.getLogger(LoaderEx.class);

  /**
   * The load in flight; touched only on the UI thread, which cancel() enforces.
   */
  private Loader current;

  public void cancel() {
    Views.checkUIThread();
    if (current != null) {
      current.cancel();
      current = null;
    }
  }

  public <T> void load(@NotNull final LoaderImpl<T> loader, @NotNull final OnResultCallback<T> callback) {
    // Cancelling first makes any result the previous loader still produces arrive as null, so
    // stale data never reaches the caller.
    cancel();

    current = new Loader<>(loader, callback);

    AedictApp.submitLoader(current);
  }

  /**
   * Implementations should poll the canceled flag and may stop by throwing CancellationException,
   * which is then logged at debug level only.
   */
  public static interface LoaderImpl<T> extends Serializable {
    @NotNull
    public LoadableItems<T> loadItemsInBackground(@NotNull final AtomicBoolean canceled) throws CancellationException, Exception;
  }

  public static final class LoadableItems<T> {
    @NotNull
    public final List<T> items;

    @NotNull
    public final Map<T, ?> tags;

    public LoadableItems(@NotNull final List<T> items, @Nullable final Map<T, ?> tags) {
      this.items = Check.requireNotNull(items);
      // A null map becomes an empty map so getTag and toString never need a null check.
      this.tags = tags == null ? Collections.<T, Object>emptyMap() : tags;
    }

    public LoadableItems() {
      this(new ArrayList<T>(), null);
    }

    @Nullable
    public Object getTag(@NotNull final T item) {
      return tags.get(item);
    }

    @Override
    public String toString() {
      return "LoadableItems{" +
          "items=" + items.size() +
          ", tags=" + tags.size() +
          '}';
    }
  }

  public static interface OnResultCallback<T> {
    void onResult(@Nullable LoadableItems<T> items);

    void onFailure(@NotNull Throwable t);
  }

  @Override
  public void close() throws IOException {
    cancel();
  }

  private static class Loader<T> implements Runnable {
    private static final AtomicInteger idgen = new AtomicInteger();

    /**
     * Written by cancel() on the UI thread and read by the worker for logging, hence volatile.
     */
    private volatile Long canceledAt;
    private final int id = idgen.incrementAndGet();
    private final Timing t = new Timing("scheduled");

    private final AtomicBoolean canceled = new AtomicBoolean();

    @NotNull
    private final LoaderImpl<T> loader;
    @NotNull
    private final OnResultCallback<T> callback;

    public Loader(@NotNull final LoaderImpl<T> loader, @NotNull final OnResultCallback<T> callback) {
      this.loader = Check.requireNotNull(loader);
      this.callback = Check.requireNotNull(callback);
    }

    private long getCancelationDurationMs() {
      // Returns -1 when cancel() was never called.
      return canceledAt == null ? -1 : System.currentTimeMillis() - canceledAt;
    }

    public void run() {
      try {
        t.mark("running");
        LoadableItems<T> result;
        // Skips the work entirely when canceled before the worker got to it.
        if (!canceled.get()) {
          result = loader.loadItemsInBackground(canceled);
        } else {
          result = null;
        }
        // Re-read after loading, because cancel may have happened while the implementation ran.
        final boolean canceled = this.canceled.get();
        if (canceled) {
          // a loader canceled meanwhile delivers no result, even if loading finished
          result = null;
        }
        String logText = this + ": returned " + (result == null ? "null" : result.items.size() + " item(s)") + " in " + t.finish();
        if (canceled) {
          logText += ", canceled, cancelation took " + getCancelationDurationMs() + "ms";
        }
        log.info(logText);
        onResult(result);
      } catch (final Throwable t) {
        // Once canceled, any exception is treated as the cancel taking effect and reported as a
        // null result, not a failure.
        if (canceled.get()) {
          if (t instanceof CancellationException) {
            log.debug(this + ": Loader was canceled by CancellationException, cancelation took " + getCancelationDurationMs() + "ms; " + this.t.finish());
          } else {
            log.info(this + ": Loader was canceled but threw an exception different than CancellationException, cancelation took " + getCancelationDurationMs() + "ms; " + this.t.finish(), t);
          }
          onResult(null);
        } else {
          log.error(this + ": failed; " + this.t.finish(), new RuntimeException(t));
          // Posted to the UI thread because onFailure asserts it is running there.
          AedictApp.postUI(new Runnable() {
            @Override
            public void run() {
              onFailure(t);
            }
          });
        }
      }
    }

    private void onResult(@Nullable final LoadableItems<T> items) {
      AedictApp.postUI(new Runnable() {
        @Override
        public void run() {
          try {
            // Checked again on the UI thread since a cancel can land between postUI and this run;
            // an exception from the callback itself is routed to onFailure.
            callback.onResult(canceled.get() ? null : items);
          } catch (final Throwable t) {
            onFailure(t);
          }
        }
      });
    }

    private void onFailure(@NotNull final Throwable t) {
      Views.checkUIThread();
      callback.onFailure(t);
    }

    public void cancel() {
      // The timestamp is stored before the flag is set, so a thread that sees the flag also sees
      // the time.
      canceledAt = System.currentTimeMillis();
      canceled.set(true);
      log.debug(this + ": canceled");
    }

    @Override
    public String toString() {
      return "Loader #" + id + " " + loader + (canceled.get() ? " canceled" : "");
    }
  }
}
