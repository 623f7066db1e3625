/*
 * Wraps a Spannable so that reads go straight to the wrapped text while span writes first pass
 * through ensureCopied. On the first setSpan or removeSpan, a check chosen by API level decides
 * whether the wrapped text must be replaced by a new SpannableString copy. After that call the
 * copied flag stays set, so later writes go to the current text without checking again. chars and
 * codePoints build backport streams over the text and convert them to platform IntStreams.
 */
package com.jp.runtime.shell.internal;

import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;

import j$.util.stream.IntStream$Wrapper;

import java.util.stream.IntStream;

public final class CopyOnWriteSpannable implements Spannable {
    public Spannable spannable;
    /**
     * Set after the first write has run the check, whether or not a copy was made; nothing here
     * clears it.
     */
    public boolean copied = false;

    public CopyOnWriteSpannable(Spannable spannable) {
        this.spannable = spannable;
    }

    @Override
    public final char charAt(int index) {
        return this.spannable.charAt(index);
    }

    @Override
    public IntStream chars() {
        return IntStream$Wrapper.convert(charsIntStream());
    }

    @Override
    public IntStream codePoints() {
        return IntStream$Wrapper.convert(codePointsIntStream());
    }

    // Replaces the wrapped text with a modifiable copy before the first write when required.
    public final void ensureCopied() {
        Spannable spannable = this.spannable;
        // From API 28 up the check is TextKindCheckV28, below it TextKindCheck, both built with
        // the same argument.
        if (!this.copied && (Build.VERSION.SDK_INT < 28 ? new TextKindCheck(13) : new TextKindCheckV28(13)).requiresCopy(spannable)) {
            // Once copied, later writes never touch the text passed to the constructor.
            this.spannable = new SpannableString(spannable);
        }
        this.copied = true;
    }

    @Override
    public final int getSpanEnd(Object tag) {
        return this.spannable.getSpanEnd(tag);
    }

    @Override
    public final int getSpanFlags(Object tag) {
        return this.spannable.getSpanFlags(tag);
    }

    @Override
    public final <T> T[] getSpans(int start, int end, Class<T> type) {
        return (T[]) this.spannable.getSpans(start, end, type);
    }

    @Override
    public final int getSpanStart(Object tag) {
        return this.spannable.getSpanStart(tag);
    }

    @Override
    public final int length() {
        return this.spannable.length();
    }

    @Override
    public final int nextSpanTransition(int start, int limit, Class type) {
        return this.spannable.nextSpanTransition(start, limit, type);
    }

    @Override
    public final void removeSpan(Object what) {
        ensureCopied();
        this.spannable.removeSpan(what);
    }

    @Override
    public final void setSpan(Object what, int start, int end, int flags) {
        ensureCopied();
        this.spannable.setSpan(what, start, end, flags);
    }

    @Override
    public final CharSequence subSequence(int startIndex, int endIndex) {
        return this.spannable.subSequence(startIndex, endIndex);
    }

    @Override
    public final String toString() {
        return this.spannable.toString();
    }

    public final j$.util.stream.IntStream charsIntStream() {
        return CharSequenceStreams.chars(this.spannable);
    }

    public final j$.util.stream.IntStream codePointsIntStream() {
        return CharSequenceStreams.codePoints(this.spannable);
    }

    /**
     * The no-argument constructor leaves spannable null, so it must be assigned before any method
     * here is called.
     */
    public CopyOnWriteSpannable() {
    }
}
