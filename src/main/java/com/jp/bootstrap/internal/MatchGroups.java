package com.jp.bootstrap.internal;

import java.util.regex.Matcher;

/** The groups of a match, by index; get gives the text of a group. */
public final class MatchGroups {
    private final Matcher matcher;

    MatchGroups(Matcher matcher) {
        this.matcher = matcher;
    }

    public String get(int index) {
        return matcher.group(index);
    }
}
