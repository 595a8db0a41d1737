/*
 * Holds an ordered list of label/value pairs for a choice widget, filled by add() or, for enums
 * that carry captions, by of(). Positions are shared between getLabels, get and indexOf, so a
 * value's index is also its spinner position. fillTo loads the labels into a Spinner and forwards
 * selection events to the caller's listener, swallowing the first event for the preselected
 * position.
 */
package sk.quabevan.aedict3.util.android;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.util.MiscUtils;

public class Options<T> {
  @NotNull
  private final List<Option<T>> options = new ArrayList<>();

  public void clear() {
    options.clear();
  }

  public boolean isEmpty() {
    return options.isEmpty();
  }

  @Override
  public String toString() {
    return "Options{" + options + '}';
  }

  @NotNull
  public Options<T> add(@NotNull final String label, @Nullable T value) {
    options.add(new Option<>(label, value));
    return this;
  }

  @NotNull
  public String[] getLabels() {
    // Labels keep insertion order, so position i here matches get(i).
    final String[] result = new String[options.size()];
    for (int i = 0; i < options.size(); i++) {
      result[i] = options.get(i).label;
    }
    return result;
  }

  @Nullable
  public T get(final int index) {
    return options.get(index).value;
  }

  public static <T extends Enum<T> & IHasCaption> Options<T> of(@NotNull final T... options) {
    return of(Arrays.asList(options));
  }

  public static <T extends Enum<T> & IHasCaption> Options<T> of(@NotNull final List<T> options) {
    final Options<T> result = new Options<>();
    for (final T option : options) {
      // Each enum constant's caption becomes its label, in the order given.
      result.add(option.getCaption(), option);
    }
    return result;
  }

  public int indexOf(@Nullable final T value) {
    for (int i = 0; i < options.size(); i++) {
      // The first match wins, so with duplicate values the earliest index is returned; -1 means
      // not found.
      if (MiscUtils.equals(options.get(i).value, value)) {
        return i;
      }
    }
    return -1;
  }

  public void fillTo(@NotNull final Spinner spinner, @Nullable final Integer preselect, @NotNull final AdapterView.OnItemSelectedListener listener) {
    // Detached while the adapter and selection are replaced so the caller's listener isn't fed
    // intermediate changes.
    spinner.setOnItemSelectedListener(null);

    final ArrayAdapter<String> adapter = new ArrayAdapter<>(spinner.getContext(), android.R.layout.simple_spinner_item, getLabels());
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);

    if (preselect != null) {
      spinner.setSelection(preselect);
    }

    // Position of the one selection event to swallow: the spinner reports the preselected item
    // after layout. For example, with preselect 2 the first event for position 2 is dropped and
    // ignore resets to -50, so a later user pick of 2 is forwarded. -50 is never a valid position,
    // so with no preselect nothing is swallowed.
    final AtomicInteger ignore = new AtomicInteger(preselect == null ? -50 : preselect);
    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        if (position == ignore.get()) {
          ignore.set(-50);
        } else {
          listener.onItemSelected(parent, view, position, id);
        }
      }

      @Override
      public void onNothingSelected(final AdapterView<?> parent) {
        listener.onNothingSelected(parent);
      }
    });
  }

  private static final class Option<T> {
    @NotNull
    public final String label;
    @Nullable
    public final T value;

    private Option(@NotNull final String label, @Nullable final T value) {
      this.label = label;
      this.value = value;
    }

    @Override
    public String toString() {
      return label + ":" + value;
    }
  }
}
