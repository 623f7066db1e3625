/*
 * Checks string formats with regular expressions that must match the whole value. A failure code
 * allows 1 to 64 characters from lowercase letters, digits, dot, underscore and hyphen; a runtime
 * identifier also allows uppercase letters and runs to 128.
 */
package com.jp.runtime.contract;

import java.util.regex.Pattern;

public final class RuntimeContractKt {

    /**
     * Example: "net.timeout" passes, while "Net" fails here but passes isRuntimeIdentifier. The
     * pattern is recompiled on each call.
     */
    static final boolean isFailureCode(final String value) {
        final var pattern = Pattern.compile("[a-z0-9._-]{1,64}");
        return pattern.matcher(value).matches();
    }

    static final boolean isRuntimeIdentifier(final String value) {
        final var pattern = Pattern.compile("[A-Za-z0-9._-]{1,128}");
        return pattern.matcher(value).matches();
    }
}
