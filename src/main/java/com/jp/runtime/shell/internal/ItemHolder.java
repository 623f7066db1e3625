/*
 * Wraps one ItemData reference in a final field set once at construction.
 */
package com.jp.runtime.shell.internal;

public final class ItemHolder {
    public final ItemData dataHolder;

    public ItemHolder(ItemData itemData) {
        this.dataHolder = itemData;
    }
}
