/*
 * Immutable non-negative integer range stored as start and length, with end derived as start +
 * length - 1. Factories build one from a single number or from two bounds given in either order,
 * and equality and hashing use both fields.
 */
package sk.quabevan.aedict.util;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Integer based range {@code [start, start + length - 1]}, length >= 0.
 */
public final class IntRange implements Serializable {

    /**
     * Start of the range (inclusive)
     */
    public final int start;

    /**
     * Length
     */
    public final int length;

    public IntRange(final int start, final int length) {
        if (start < 0) {
            throw new IllegalArgumentException("Parameter start: invalid value " + start + ": must be 0 or greater");
        }

        if (length < 0) {
            throw new IllegalArgumentException("Parameter length: invalid value " + length + ": must be 0 or greater");
        }

        this.start = start;
        this.length = length;
    }

    public boolean isEmpty() {
        return length == 0;
    }

    @NotNull
    @Override
    public String toString() {
        // Empty ranges print as EMPTY whatever their start, one-element ranges as the bare number,
        // and others as start..end; e.g. (3, 4) prints "3..6".
        if (length == 0) {
            return "EMPTY";
        }

        if (length == 1) {
            return start + "";
        }

        return start + ".." + end();
    }

    public static final IntRange EMPTY = new IntRange(0, 0);

    @Override
    public boolean equals(@Nullable final Object o) {

        if (this == o)
            return true;

        if ((o == null) || (getClass() != o.getClass()))
            return false;

        final IntRange intRange = (IntRange) o;

        if (length != intRange.length)
            return false;

        //noinspection RedundantIfStatement
        if (start != intRange.start)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = start;
        result = 31 * result + length;
        return result;
    }

    public int end() {
        // For an empty range this is start - 1, so contains is false for every number.
        return start + length - 1;
    }

    public static IntRange minMax(int min, int max) {
        if (min > max) {
            // Bounds may come in either order: minMax(7, 4) and minMax(4, 7) both give start 4,
            // length 4. A negative lower bound is rejected by the constructor.
            return new IntRange(max, min - max + 1);
        } else {
            return new IntRange(min, max - min + 1);
        }
    }

    public boolean contains(int number) {
        return number >= start && number <= end();
    }

    @NotNull
    public static IntRange of(int number) {
        return new IntRange(number, 1);
    }
}
