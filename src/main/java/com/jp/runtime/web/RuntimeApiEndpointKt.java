package com.jp.runtime.web;

import com.jp.runtime.shell.internal.ArrayUtils3;
import com.jp.runtime.shell.internal.ContractChecks;
import com.jp.runtime.shell.internal.FailureResult;
import com.jp.runtime.shell.internal.LongParser;
import com.jp.runtime.shell.internal.StringUtils;

import java.net.URI;
import java.util.Locale;

public final class RuntimeApiEndpointKt {

    public static final String normalizeApiOrigin(String raw) {
        Object value;
        try {
            String trim;
            String s = raw != null ? StringUtils.trim(raw).toString() : null;
            if (s == null) {
                s = "";
            }
            URI uri = new URI(s);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || StringUtils.isBlank(uri.getHost()) || uri.getRawUserInfo() != null || uri.getRawQuery() != null || uri.getRawFragment() != null || !ArrayUtils3.setOf(new String[]{"", "/"}).contains(uri.getPath() != null ? uri.getPath() : "") || "localhost".equalsIgnoreCase(uri.getHost())) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String host = uri.getHost();
            host.getClass();
            if (LongParser.endsWith(host, ".localhost", true)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            String host2 = uri.getHost();
            host2.getClass();
            Locale locale = Locale.US;
            locale.getClass();
            String lowerCase = host2.toLowerCase(locale);
            lowerCase.getClass();
            // When no port is given, the URI has port -1 and the rebuilt string omits it.
            trim = StringUtils.removeSuffix(new URI("https", (String) null, lowerCase, uri.getPort(), (String) null, (String) null, (String) null).toString(), '/');
            value = trim;
        } catch (Throwable t) {
            value = new FailureResult(t);
        }
        return value instanceof FailureResult ? null : (String) value;
    }

    /**
     * Blank names, and names containing '/' or ':', are rejected so the name cannot change the
     * content URI's shape. For example, "com.app" gives "com.app.runtime.endpoint".
     */
    public static final String runtimeEndpointAuthority(String packageName) {
        packageName.getClass();
        if (StringUtils.isBlank(packageName)) {
            ContractChecks.require("Failed requirement.");
            return null;
        }
        int i = 0;
        int length = packageName.length();
        while (i < length) {
            char charAt = packageName.charAt(i);
            i++;
            if (charAt == '/' || charAt == ':') {
                ContractChecks.require("Failed requirement.");
                return null;
            }
        }
        return packageName + ".runtime.endpoint";
    }
}
