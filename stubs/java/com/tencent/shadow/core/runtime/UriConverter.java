/*
 * Stand-in for Tencent Shadow's UriConverter (Shadow is served by no registry here). Shadow's build
 * rewrites the plugin's Uri calls to this class so that plugin authorities map onto the host; with
 * the plugin running in the host's own package nothing needs mapping, and parse is Uri.parse.
 */
package com.tencent.shadow.core.runtime;

import android.net.Uri;

public final class UriConverter {
    private UriConverter() {
    }

    public static Uri parse(String uriString) {
        return Uri.parse(uriString);
    }
}
