package com.jp.runtime.shell.internal;

public interface ScrollConsumer {
    /**
     * With two abstract methods, this interface cannot be implemented by a lambda.
     */
    void dispatchScroll(f50 source, int delta, int[] input, int[] output);

    float getScrollScale();
}
