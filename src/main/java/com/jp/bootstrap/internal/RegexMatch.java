package com.jp.bootstrap.internal;

import java.util.regex.Matcher;

/** A match of a regular expression in an input. */
public final class RegexMatch {
    private final Matcher matcher;

    public RegexMatch(Matcher matcher, CharSequence input) {
        this.matcher = matcher;
    }

    public MatchGroups groups() {
        return new MatchGroups(matcher);
    }
}
