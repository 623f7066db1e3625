package com.jp.runtime.shell.internal;

/** One queued entry of the progress outbox: its preference key and its JSON text. */
public final class OutboxItem {
    public final String key;
    public final String value;

    public OutboxItem(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
