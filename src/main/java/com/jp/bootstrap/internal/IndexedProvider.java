package com.jp.bootstrap.internal;

import com.jp.runtime.shell.FilmEnhancementPaint;

import kotlin.jvm.functions.Function0;

/** The shell's value providers, by id. */
public final class IndexedProvider implements Function0<Object> {
    private final int id;

    public IndexedProvider(int id) {
        this.id = id;
    }

    @Override
    public Object invoke() {
        switch (id) {
            case 10:
                return FilmEnhancementPaint.createPaint();
            default:
                throw new IllegalArgumentException("provider " + id);
        }
    }
}
