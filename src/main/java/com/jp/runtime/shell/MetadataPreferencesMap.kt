/*
 * Caches the last metadata attempt for each playback key.
 */
package com.jp.runtime.shell

// Access-ordered map that keeps at most 16 entries, dropping the least recently used one.
class MetadataPreferencesMap : LinkedHashMap<String, CastDlnaXml.MetadataAttempt>(16, .75f, true) {
    /**
     * Checked after each insertion, so a 17th entry evicts one.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CastDlnaXml.MetadataAttempt>?) = size > 16
}
