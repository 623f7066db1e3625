/*
 * Static helpers for Kotlin-style code: null-tolerant equality, the lateinit failure, closing a
 * resource while a throwable is pending, and enum entry lists.
 */
package com.jp.bootstrap.internal;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import java.io.Closeable;
import java.io.IOException;
import java.util.Objects;
import java.util.Set;

/** Equality, closing and enum helpers. */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean areEqual(Object first, Object second) {
        // Two nulls are equal; a null and a non-null value are not.
        return Objects.equals(first, second);
    }

    public static boolean equal(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static void throwUninitialized(String propertyName) {
        // Gives the message text Kotlin uses, e.g. "lateinit property foo has not been
        // initialized".
        throw new kotlin.UninitializedPropertyAccessException("lateinit property " + propertyName + " has not been initialized");
    }

    public static boolean equals(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static boolean setsEqual(Set<?> first, Set<?> second) {
        // The first set must not be null, or the call throws NullPointerException.
        return first.equals(second);
    }

    /**
     * Closes the resource; a failure to close is added to the pending throwable, if any, else
     * thrown undeclared, as in Kotlin.
     */
    public static void closeFinally(Closeable resource, Throwable cause) {
        // A null resource is skipped, with nothing thrown.
        if (resource == null) {
            return;
        }
        // With no pending throwable, a close failure is the only error, so it is thrown
        // undeclared.
        if (cause == null) {
            try {
                resource.close();
            } catch (IOException e) {
                throw JsonArray.rethrow(e);
            }
            return;
        }
        try {
            resource.close();
        } catch (Throwable closeFailure) {
            // Any Throwable from close, not only IOException, is attached to cause and not thrown,
            // so cause stays the primary error.
            cause.addSuppressed(closeFailure);
        }
    }

    public static void closeSuppressed(Closeable resource, Throwable cause) {
        closeFinally(resource, cause);
    }

    public static <E extends Enum<E>> EnumEntries<E> enumEntries(E[] values) {
        return EnumEntriesKt.enumEntries(values);
    }
}
