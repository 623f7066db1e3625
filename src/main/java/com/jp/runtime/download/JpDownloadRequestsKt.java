/*
 * Recognizes deferred-access download requests by their URI scheme and checks candidate download
 * URLs before use. parseHttpDownloadUri reports a diagnostic code and returns null for rejected
 * input. A syntax error from new URI is not turned into null; it escapes as the original
 * URISyntaxException through sneakyThrow.
 */
package com.jp.runtime.download;

import com.jp.bootstrap.internal.CollectionHelpers;
import androidx.media3.exoplayer.offline.DownloadRequest;
import com.jp.bootstrap.internal.SetFactory;
import kotlin.text.StringsKt;
import com.jp.bootstrap.internal.StringTrimmer;

import java.net.URI;
import java.util.Locale;

public final class JpDownloadRequestsKt {

    public static final String DEFERRED_DOWNLOAD_SCHEME = "jp-download-intent";
    public static final String DEFERRED_DOWNLOAD_URI = "jp-download-intent://media/access";

    public static final boolean isDeferredAccessRequest(DownloadRequest request) {
        request.getClass();
        String scheme = request.uri.getScheme();
        // This is a prefix match on the scheme, so any scheme that begins with jp-download-intent
        // also counts.
        return scheme != null && StringsKt.startsWith(scheme, "jp-download-intent", false);
    }

    // 仅接受带非空 host、无 userinfo/fragment 的绝对 http(s) URI
    public static final URI parseHttpDownloadUri(String candidate) {
        try {
            candidate.getClass();
            int len = candidate.length();
            // Length must be 1 to 8192 characters, so an empty string or one of 8193 characters is
            // reported as url_invalid.
            if (!(1 <= len ? len < 8193 : false)) {
                throw new IllegalArgumentException("url_invalid");
            }
            int i = 0;
            // A carriage return or line feed anywhere rejects the candidate before any URI
            // parsing.
            while (i < candidate.length()) {
                char ch = candidate.charAt(i);
                if ((ch == '\r') || (ch == '\n')) {
                    throw new IllegalArgumentException("url_invalid");
                }
                i = (i + 1);
            }
            URI uri = new URI(candidate);
            if (uri.isAbsolute()) {
                Iterable schemes = (Iterable) SetFactory.setOf(new String[]{"http", "https"});
                String schemeRaw = uri.getScheme();
                String schemeLower;
                if (schemeRaw != null) {
                    schemeLower = schemeRaw.toLowerCase(Locale.ROOT);
                    schemeLower.getClass();
                } else schemeLower = null;
                if (CollectionHelpers.contains(schemes, schemeLower)) {
                    String host = uri.getHost();
                    if (host != null && !StringTrimmer.isBlank(host)
                            && uri.getRawUserInfo() == null && uri.getRawFragment() == null) {
                        return uri;
                    }
                }
            }
            // Structural rejections use a different code from the length and newline checks, so
            // diagnostics can tell them apart.
            throw new IllegalArgumentException("download_url_invalid");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // 不声明地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable is thrown as-is without wrapping, and the
        // RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
