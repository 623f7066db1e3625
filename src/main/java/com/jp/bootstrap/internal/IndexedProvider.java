/*
 * Kotlin no-argument provider whose id, fixed at construction, selects what invoke returns; id 10
 * returns the paint made by FilmEnhancementPaint.createPaint.
 */
package com.jp.bootstrap.internal;

import com.jp.runtime.shell.FilmEnhancementPaint;

import kotlin.jvm.functions.Function0;

/** Merged value providers; the id picks which one. */
public final class IndexedProvider implements Function0<Object> {
    private final int id;

    public IndexedProvider(int id) {
        this.id = id;
    }

    @Override
    public Object invoke() {
        if (id == 10) {
            return FilmEnhancementPaint.createPaint();
        }
        // Other ids are accepted by the constructor but throw on each invoke.
        throw new IllegalStateException("Unknown lambda " + id);
    }
}
