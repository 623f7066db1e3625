/*
 * Decides how a downloaded stream is exported. HLS sources, matched by MIME type
 * case-insensitively and ignoring parameters after ';', force a transcode to AVC video and
 * AAC-LATM audio; any other type gets null output types. The cache flags and the
 * no-upstream-network answer are fixed values.
 */
package com.jp.runtime.download;

import com.jp.bootstrap.internal.StringTrimmer;

import java.util.Locale;

public final class JpDownloadExportPolicyKt {

    public static final int exportCacheFlags() {
        return 1;
    }

    public static final boolean exportUsesUpstreamNetwork() {
        return false;
    }

    public static final String exportOutputVideoMimeType(String mimeType) {
        return exportForcesTranscode(mimeType) ? "video/avc" : null;
    }

    public static final String exportOutputAudioMimeType(String mimeType) {
        return exportForcesTranscode(mimeType) ? "audio/mp4a-latm" : null;
    }

    // HLS 源导出时强制转码
    public static final boolean exportForcesTranscode(String mimeType) {
        if (mimeType != null) {
            // Parameters are dropped before comparing, so "application/vnd.apple.mpegurl;
            // codecs=x" is compared as "application/vnd.apple.mpegurl".
            String before = StringTrimmer.substringBefore(mimeType, ';');
            String trimmed = StringTrimmer.trim(before).toString();
            if (trimmed != null) {
                String lower = trimmed.toLowerCase(Locale.ROOT);
                lower.getClass();
                String hls1 = "application/x-mpegURL".toLowerCase(Locale.ROOT);
                hls1.getClass();
                String hls2 = "application/vnd.apple.mpegurl";
                String hls3 = "application/x-mpegurl";
                // A null or non-HLS type falls through to false, which makes both output MIME
                // methods return null.
                if (lower.equals(hls1) || lower.equals(hls2) || lower.equals(hls3)) {
                    return true;
                }
            }
        }
        return false;
    }
}
