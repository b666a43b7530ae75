// Stand-in for the host's Option: a value or nothing; get() on nothing throws.
package com.atlassian.upm.api.util;

import java.util.NoSuchElementException;

public final class Option<A> {
    private static final Option<?> NONE = new Option<>(null);
    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> some(A value) {
        if (value == null) {
            throw new NullPointerException("Option.some(null)");
        }
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null) {
            throw new NoSuchElementException("Option is empty");
        }
        return value;
    }
}
