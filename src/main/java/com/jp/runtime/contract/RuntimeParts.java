/*
 * Names two runtime parts with fixed strings: "app-shell" and "shorts-runtime".
 */
package com.jp.runtime.contract;

public final class RuntimeParts {

    public static final RuntimeParts INSTANCE = new RuntimeParts();

    public static final String SHELL = "app-shell";

    public static final String SHORTS = "shorts-runtime";

    private RuntimeParts() {
    }
}
