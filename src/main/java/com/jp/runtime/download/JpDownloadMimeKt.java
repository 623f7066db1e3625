/*
 * Maps a stored download state to a resume action, and normalizes the MIME type recorded for a
 * download from its URL and the type declared by the feed.
 */
package com.jp.runtime.download;

import com.jp.bootstrap.internal.ObjectUtils;
import com.jp.bootstrap.internal.StringTrimmer;

import java.util.Locale;

public final class JpDownloadMimeKt {

    public static final DownloadResumeAction downloadResumeAction(Integer state) {
        if (state == null) {
            return DownloadResumeAction.REJECT_MISSING;
        }
        // State 4 is added again as a download; every other non-null state only has its stop
        // reason cleared.
        return (state.intValue() == 4) ? DownloadResumeAction.RE_ADD : DownloadResumeAction.CLEAR_STOP_REASON;
    }

    public static final String normalizedDownloadMimeType(String url, String feedMime) {
        url.getClass();
        String lowerUrl = url.toLowerCase(Locale.ROOT);
        lowerUrl.getClass();
        String feed = ((feedMime != null) ? (StringTrimmer.trim(feedMime).toString()) : null);
        if (feed != null && feed.length() <= 0) feed = null;
        // feedBase drops parameters after ';', so "application/x-mpegurl; charset=x" still counts
        // as HLS, but the fallback return keeps the full trimmed feed string.
        String feedBase = ((feed != null) ? (StringTrimmer.trim(StringTrimmer.substringBefore(feed, ';')).toString()) : null);
        String feedLower = ((feedBase != null) ? (feedBase.toLowerCase(Locale.ROOT)) : null);
        // HLS：按 URL 后缀或声明类型归一
        boolean hls = ObjectUtils.equal(feedLower, "application/x-mpegurl") || ObjectUtils.equal(feedLower, "application/vnd.apple.mpegurl");
        if (StringTrimmer.endsWith(lowerUrl, ".m3u8", false) || hls) return "application/x-mpegURL";
        // DASH 落库归一
        if (StringTrimmer.endsWith(lowerUrl, ".mpd", false) || ((feedLower != null) && StringTrimmer.endsWith(feedLower, "dash", false))) {
            return "application/dash+xml";
        }
        if (StringTrimmer.endsWith(lowerUrl, ".flv", false) || ((feedLower != null) && StringTrimmer.endsWith(feedLower, "flv", false))) {
            return "video/x-flv";
        }
        return feed;
    }
}
