/*
 * Text helpers for HLS playlists and download folders. directoryName turns any key into a name
 * that is safe for the filesystem. attributeUri, rawKeyUrl and firstNestedPlaylist pull URIs out
 * of playlist lines. localPlaylist rewrites a playlist to point at a local key file and numbered
 * segment files. uriWithDomain resolves relative URIs against the playlist URL.
 */
package com.jp.runtime.download;

import com.jp.bootstrap.internal.ByteArrayOps;
import com.jp.bootstrap.internal.CollectionOps;
import com.jp.bootstrap.internal.DownloadSequence;
import com.jp.bootstrap.internal.Failure;
import com.jp.bootstrap.internal.FilteringSequence;
import com.jp.bootstrap.internal.KeySelector;
import com.jp.bootstrap.internal.LineIterator;
import com.jp.bootstrap.internal.SequenceOps;
import kotlin.text.StringsKt;
import com.jp.bootstrap.internal.StringTrimmer;
import com.jp.bootstrap.internal.TextCharsets;

import java.net.URI;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

public final class JpFileDownloadsKt {
    /**
     * Replaces every character other than letters, digits, dot, underscore and hyphen with an
     * underscore. Names of up to 80 characters are returned as they are. Longer ones keep the
     * first 48 cleaned characters, then an underscore, then the first 16 hex characters of the
     * key's SHA-256, at most 65 characters in all. The hash keeps apart long keys that share a
     * prefix.
     */
    static final String directoryName(final String key) {
        try {
            final String raw = Pattern.compile("[^A-Za-z0-9._-]").matcher(key).replaceAll("_");
            if (raw.length() <= 80) return raw;
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            final byte[] keybytes = key.getBytes(TextCharsets.DEFAULT);
            final String stableKey = ByteArrayOps.toHex(digest.digest(keybytes), new KeySelector(10));
            return StringTrimmer.take(48, raw) + "_" + StringTrimmer.take(16, stableKey);
        } catch (final Throwable t) {
            // A checked exception from MessageDigest.getInstance passes through unwrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * Picks the first comma-separated part that contains URI, or an empty string when no part
     * does. It then removes = signs and quote marks through the helpers and trims the result.
     */
    public static final String attributeUri(final String tag) {
        final List<String> attributes = StringTrimmer.split(tag, new String[]{","});
        String uriAttribute = null;
        final Iterator<String> it = attributes.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            final String candidate = it.next();
            if (StringTrimmer.contains(candidate, "URI", false)) {
                uriAttribute = candidate;
                break;
            }
        }
        final String atTag = uriAttribute;
        final String beforeAttr = atTag != null ? atTag : "";
        final String value = StringTrimmer.replace(beforeAttr, "=", "");
        final String trimmedUri = StringTrimmer.trim(value).toString();
        return StringsKt.replace(trimmedUri, "\"", "", false);
    }

    private static final String trimmed(final String string) {
        return StringTrimmer.trim(string).toString();
    }

    // Entry point for the lambda classes of this file.
    public static String trimLine(final String string) {
        return trimmed(string);
    }

    /**
     * A line counts as a segment when it is not empty and does not start with #.
     */
    private static final boolean isSegmentUrl(final String line) {
        return line.length() > 0 && !StringsKt.startsWith(line, "#", false);
    }

    // Entry point for the lambda classes of this file.
    public static boolean isSegmentLine(final String line) {
        return isSegmentUrl(line);
    }

    /**
     * Returns the first trimmed line that mentions m3u8 in any case. A plain line is returned
     * whole, while a # tag line counts only if its URI attribute mentions m3u8; if nothing
     * matches, the result is null.
     */
    public static final String firstNestedPlaylist(final String text) {
        final LineIterator it = new LineIterator(text);
        while (it.hasNext()) {
            final String line = StringTrimmer.trim((String) it.next()).toString();
            if (StringTrimmer.contains(line, "m3u8", true)) {
                if (!StringsKt.startsWith(line, "#", false)) {
                    return line;
                }
                final String attr = attributeUri(line);
                if (StringTrimmer.contains(attr, "m3u8", true)) return attr;
            }
        }
        return null;
    }

    /**
     * Replaces the first occurrence of the EXT-X-KEY URI with key.key, then rebuilds the playlist
     * line by line. # lines are kept, blank lines dropped, and every other line becomes a numbered
     * segment followed by a discontinuity tag. For example, two URL lines become 0.ts,
     * #EXT-X-DISCONTINUITY, 1.ts, #EXT-X-DISCONTINUITY.
     */
    public static final String localPlaylist(final String text) {
        final String key = rawKeyUrl(text);
        String value = text;
        // An empty key, meaning no EXT-X-KEY line, leaves the text as it is, so no empty match at
        // index 0 inserts key.key.
        if (key.length() > 0) {
            final int index = StringTrimmer.indexOf(text, key, 0, false, 2);
            if (index >= 0) {
                value = StringTrimmer.replaceRange(text, index, index + key.length(), "key.key").toString();
            }
        }
        final List<String> lines = new ArrayList<String>();
        int segment = 0;
        final LineIterator it = new LineIterator(value);
        while (it.hasNext()) {
            final String line = StringTrimmer.trim((String) it.next()).toString();
            if (line.length() == 0) {
                continue;
            }
            if (StringsKt.startsWith(line, "#", false)) {
                lines.add(line);
                continue;
            }
            // Segment numbers start at 0 and count only URL lines, not tags.
            lines.add(segment + ".ts");
            lines.add("#EXT-X-DISCONTINUITY");
            segment++;
        }
        return CollectionOps.joinToString(lines, "\n", null, null, null, 62);
    }

    /**
     * Returns the URI of the first line containing EXT-X-KEY, or an empty string when no line
     * does.
     */
    public static final String rawKeyUrl(final String text) {
        final LineIterator it = new LineIterator(text);
        while (it.hasNext()) {
            final String line = (String) it.next();
            if (StringTrimmer.contains(line, "EXT-X-KEY", false)) {
                return attributeUri(line);
            }
        }
        return "";
    }

    /**
     * True when the text contains .m3u8, ignoring case.
     */
    static final boolean looksLikePlaylist(final String contentType) {
        return StringTrimmer.contains(contentType, ".m3u8", true);
    }

    public static final String uriWithDomain(final String localUrl, final String uri) {
        if (StringsKt.startsWith(uri, "http://", false) || StringsKt.startsWith(uri, "https://", false) || uri.length() == 0) {
            return uri;
        }
        final List<String> split = StringTrimmer.split(localUrl, new String[]{"/"});
        final List<String> listOf = new ArrayList<String>(split);
        if (!listOf.isEmpty()) listOf.remove(listOf.size() - 1);
        final String local = CollectionOps.joinToString(listOf, "/", null, null, null, 62);
        String root = local;
        if (StringsKt.startsWith(uri, "/", false)) {
            Object urlCatching;
            // If localUrl cannot be parsed, root stays the directory path and the call does not
            // fail.
            try {
                final URI url = new URI(localUrl);
                urlCatching = url.getScheme() + "://" + url.getRawAuthority();
            }
            catch (final Throwable t) {
                urlCatching = new Failure(t);
            }
            if (!(urlCatching instanceof Failure)) {
                String str = (String) urlCatching;
                if (str != null && !StringTrimmer.isBlank(str)) {
                    root = str;
                }
            }
        }
        return root + "/" + (StringsKt.startsWith(uri, "/", false) ? uri.substring(1) : uri);
    }

    public static final List<String> segmentUrls(final String text) {
        return SequenceOps.toList(new FilteringSequence(SequenceOps.map(new DownloadSequence(3, text), new KeySelector(8)), true, new KeySelector(9)));
    }

    /**
     * Formats one byte as two lowercase hex digits; a negative Byte prints its unsigned value, so
     * -1 gives ff.
     */
    private static final CharSequence formatHexByte(final byte x) {
        return String.format("%02x", Arrays.copyOf(new Object[]{x}, 1));
    }

    // Entry point for the lambda classes of this file.
    public static CharSequence hexByte(final byte x) {
        return formatHexByte(x);
    }

    // Rethrows checked exceptions unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
