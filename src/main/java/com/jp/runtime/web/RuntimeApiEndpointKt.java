/*
 * Holds two string helpers for the endpoint: one reduces an origin to a canonical https,
 * lower-case host and optional port form or null, the other derives the content provider authority
 * from a package name.
 */
package com.jp.runtime.web;

import com.jp.runtime.shell.internal.ContractChecks;
import com.jp.runtime.shell.internal.FailedResult;

import java.net.URI;
import java.util.Locale;

import kotlin.collections.SetsKt;
import kotlin.text.StringsKt;

public final class RuntimeApiEndpointKt {

    /**
     * Accepts only https URIs with a non-blank host, no user info, query or fragment, a path of ""
     * or "/", and a host other than localhost or a name ending in ".localhost". Each rejection,
     * and any parse error, returns null. The host is lower-cased with Locale.US and the URI is
     * rebuilt from scheme, host and port alone, so an upper-case host with a trailing "/" comes
     * back lower-case without the slash.
     */
    public static final String normalizeApiOrigin(String raw) {
        Object value;
        try {
            String trim;
            String s = raw != null ? StringsKt.trim((CharSequence) raw).toString() : null;
            if (s == null) {
                s = "";
            }
            URI uri = new URI(s);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || StringsKt.isBlank(uri.getHost()) || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null || !SetsKt.setOf(new String[]{"", "/"}).contains(uri.getPath() != null ? uri.getPath() : "") || "localhost".equalsIgnoreCase(uri.getHost())) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String host = uri.getHost();
            host.getClass();
            if (StringsKt.endsWith(host, ".localhost", true)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String host2 = uri.getHost();
            host2.getClass();
            Locale locale = Locale.US;
            locale.getClass();
            String lowerCase = host2.toLowerCase(locale);
            lowerCase.getClass();
            trim = StringsKt.removeSuffix(new URI("https", (String) null, lowerCase, uri.getPort(), (String) null, (String) null, (String) null).toString(), (CharSequence) "/");
            value = trim;
        } catch (Throwable t) {
            value = new FailedResult(t);
        }
        return value instanceof FailedResult ? null : (String) value;
    }

    public static final String runtimeEndpointAuthority(String packageName) {
        packageName.getClass();
        if (StringsKt.isBlank(packageName)) {
            ContractChecks.fail("Failed requirement.");
            return null;
        }
        int i = 0;
        int length = packageName.length();
        while (i < length) {
            char charAt = packageName.charAt(i);
            i++;
            if (charAt == '/' || charAt == ':') {
                ContractChecks.fail("Failed requirement.");
                return null;
            }
        }
        return packageName + ".runtime.endpoint";
    }
}
