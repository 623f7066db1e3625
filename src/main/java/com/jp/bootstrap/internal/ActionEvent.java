/*
 * Throws an IllegalArgumentException whose message joins four parts and ends with a period.
 */
package com.jp.bootstrap.internal;

/** Failed requirements with composed messages. */
public final class ActionEvent {
    private ActionEvent() {
    }

    public static void throwIllegalArgument(String first, Object second, String third, Object fourth, int unused) {
        // For example, ("id ", 7, " is ", "bad") gives "id 7 is bad.".
        throw new IllegalArgumentException(first + second + third + fourth + '.');
    }
}
