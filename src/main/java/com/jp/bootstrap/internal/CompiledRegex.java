package com.jp.bootstrap.internal;

import java.util.regex.Pattern;

/** A compiled regular expression. */
public final class CompiledRegex {
    public final Pattern pattern;

    public CompiledRegex(String regex) {
        pattern = Pattern.compile(regex);
    }

    /** Whether the whole input matches. */
    public boolean matches(CharSequence input) {
        return pattern.matcher(input).matches();
    }
}
