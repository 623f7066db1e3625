/*
 * Owns one LinkedHashMap, which keeps its entries in insertion order.
 */
package com.jp.runtime.shell.internal;

import java.util.LinkedHashMap;

public final class LinkedMapHolder {
    public final LinkedHashMap entries = new LinkedHashMap();
}
