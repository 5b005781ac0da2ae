package com.android.internal.util;

/**
 * Stands in for the framework's internal Predicate interface, which ACRA 4.9.2 (IOUtils,
 * LogCatCollector) uses and which the Android 15 framework jar no longer has.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
