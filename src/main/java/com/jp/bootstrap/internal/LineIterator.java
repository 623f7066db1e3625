package com.jp.bootstrap.internal;

import java.util.Iterator;

import kotlin.text.StringsKt;

/** The lines of a text, split at CRLF, LF or CR. */
public final class LineIterator implements Iterator<Object> {
    private final Iterator<String> lines;

    public LineIterator(CharSequence text) {
        lines = StringsKt.lineSequence(text).iterator();
    }

    @Override
    public boolean hasNext() {
        return lines.hasNext();
    }

    @Override
    public Object next() {
        return lines.next();
    }
}
