package com.jp.bootstrap.internal;

import com.jp.runtime.download.JpDownloadSchedulerKt;

import java.util.LinkedHashSet;

/** Admission predicate 15: the id is not selected yet. */
public final class ManagerLookup implements Mapper {
    private final int id;
    private final LinkedHashSet<String> selected;

    public ManagerLookup(int id, java.util.Set<String> selected) {
        this.id = id;
        this.selected = (LinkedHashSet<String>) selected;
    }

    @Override
    public Object invoke(Object value) {
        if (id != 15) {
            throw new IllegalArgumentException("manager lookup " + id);
        }
        return JpDownloadSchedulerKt.idNotSelected(selected, (String) value);
    }
}
