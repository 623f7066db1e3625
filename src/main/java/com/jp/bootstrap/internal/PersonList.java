package com.jp.bootstrap.internal;

import java.util.LinkedHashSet;

/** The people of a notification, each once, in order. */
public final class PersonList extends LinkedHashSet<String> {
    public PersonList(int capacity) {
        super(capacity);
    }
}
