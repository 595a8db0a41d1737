/*
 * Chains comparators so the first one reporting a difference decides the order and later ones only
 * break ties; the static factory of builds the chain.
 */
package sk.quabevan.aedict.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CompoundComparator<T> implements Comparator<T> {

    private final List<Comparator<? super T>> comparators = new ArrayList<Comparator<? super T>>();

    private CompoundComparator<T> addAll(List<Comparator<? super T>> comparator) {
        this.comparators.addAll(comparator);
        return this;
    }

    private static <T> Comparator<T> empty() {
        return new Comparator<T>() {
            @Override
            public int compare(T o1, T o2) {
                return 0;
            }
        };
    }

    @NotNull
    public static <T> Comparator<T> of(@Nullable Comparator<? super T>... comparators) {
        // Null or no arguments give a comparator that finds everything equal, a single argument is
        // returned itself without wrapping, and two or more are copied into a new chain.
        return comparators == null || comparators.length == 0
                ? CompoundComparator.<T>empty()
                : comparators.length == 1 ? (Comparator<T>) comparators[0] : new CompoundComparator<T>().addAll(Arrays.<Comparator<? super T>>asList(comparators));
    }

    @Override
    public int compare(@NotNull final T o1, @NotNull final T o2) {
        // Yields 0 only when every comparator in turn reports equality; e.g. name gives 0, then
        // age gives -1, so the result is -1.
        for (final Comparator<? super T> comparator : comparators) {
            final int compare = comparator.compare(o1, o2);
            if (compare != 0) {
                return compare;
            }
        }
        return 0;
    }
}
