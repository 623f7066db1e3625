package com.jp.bootstrap.internal;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import kotlin.text.StringsKt;

/** A sequence over a source: kind 0 iterates an Iterable, kind 3 the lines of a text. */
public final class DownloadSequence implements Sequence<Object> {
    private final int kind;
    private final Object source;

    public DownloadSequence(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Iterator<Object> iterator() {
        if (kind == 3) {
            return (Iterator<Object>) (Iterator<?>) StringsKt.lineSequence((CharSequence) source).iterator();
        }
        return ((Iterable<Object>) source).iterator();
    }
}
