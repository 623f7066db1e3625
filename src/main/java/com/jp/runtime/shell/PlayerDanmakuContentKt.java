/*
 * Turns danmaku (on-screen comments) from two sources into capped lists of PlayerDanmakuCue. An
 * external feed is fetched as a JSON document, read up to a byte cap, gunzipped when it starts
 * with the gzip signature, decoded as UTF-8, then sampled and filtered entry by entry. Comments
 * that arrive as a JSON array of objects are filtered the same way without sampling. Both paths
 * run every text through danmakuPlainText and require a #RRGGBB colour. The HTTP fetch hands its
 * result to a cancellable continuation and yields an empty list on any failure.
 */
package com.jp.runtime.shell;

import com.jp.bootstrap.internal.Failure;
import com.jp.bootstrap.internal.ObjectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import kotlin.collections.SetsKt;
import kotlin.math.MathKt;
import kotlin.ranges.IntProgression;
import kotlin.ranges.RangesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;
import kotlin.text.RegexOption;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CancellableContinuation;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayerDanmakuContentKt {
    /**
     * Replaces a <br> tag with a space so the words on either side of it stay separate once markup
     * is stripped.
     */
    private static final Regex DANMAKU_BREAK;
    private static final Regex DANMAKU_COLOR;
    private static final Regex DANMAKU_GT;
    private static final Regex DANMAKU_HIDDEN;
    private static final Regex DANMAKU_LT;
    private static final Regex DANMAKU_MARKUP;
    /**
     * Byte cap of 8 MiB (8 * 1024 * 1024). It is checked against a response's declared length and
     * again while its bytes are read.
     */
    private static final int DANMAKU_MAX_BYTES = 8388608;
    public static final long DANMAKU_ATTEMPT_MS = 8000L;
    /**
     * Shared client for every external fetch. It makes one attempt per request, because
     * retryOnConnectionFailure is off, and the whole call is limited to 8000 ms, the same value as
     * DANMAKU_ATTEMPT_MS.
     */
    private static final OkHttpClient externalDanmakuHttp;
    private static final Regex SEGMENT_INDEX;

    static {
        // Matches "<", an optional "/", then a lowercase letter, up to the next ">". A tag with no
        // closing ">" is matched up to the end of the text, so it is removed as well. There is no
        // ignore-case option, so a tag such as "<B>" is left in place.
        DANMAKU_MARKUP = new Regex("<\\s*/?\\s*[a-z][^>]*(?:>|$)");
        Set hiddenOptions = SetsKt.setOf(new RegexOption[]{RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL});
        // The \1 back-reference means a block is removed only up to a closing tag with the same
        // name, and the text inside it is removed too. DOT_MATCHES_ALL lets one block span several
        // lines.
        DANMAKU_HIDDEN = new Regex("<(script|style)\\b[^>]*>.*?</\\1\\s*>", hiddenOptions);
        DANMAKU_BREAK = new Regex("<br\\s*/?\\s*>");
        // Accepts &lt;, a decimal form with any number of leading zeros such as &#060;, and the
        // lowercase hex form such as &#x3c;.
        DANMAKU_LT = new Regex("&(?:lt|#0*60|#x0*3c);");
        DANMAKU_GT = new Regex("&(?:gt|#0*62|#x0*3e);");
        externalDanmakuHttp = new OkHttpClient.Builder()
                .retryOnConnectionFailure(false)
                .callTimeout(8000L, TimeUnit.MILLISECONDS)
                .build();
        // Captures the digits after "/segments/", but only when they are followed by "?", "#" or
        // the end of the string. A path such as "/segments/3/x" therefore does not match.
        SEGMENT_INDEX = new Regex("/segments/(\\d+)(?:[?#]|$)");
        // Requires exactly "#" and six hex digits, so an empty string or a three-digit form like
        // "#FFF" is rejected.
        DANMAKU_COLOR = new Regex("^#[0-9A-Fa-f]{6}$");
    }

    /**
     * Input longer than 4096 characters is dropped outright rather than cleaned. The steps run in
     * a fixed order: entities are decoded first, then markup is stripped, then the remaining
     * entities are decoded.
     */
    public static final String danmakuPlainText(String str) {
        if (str.length() > 4096) {
            return "";
        }
        String text = StringsKt.trim((CharSequence) str).toString();
        if (StringsKt.contains(text, '&', false)) {
            // &amp; is decoded before the &lt;/&gt; patterns run, so double-escaped markup also
            // becomes real tags. For example, "&amp;lt;b&amp;gt;hi" becomes "<b>hi", and the
            // markup pass then turns it into "hi".
            String unescaped = StringsKt.replace(text, "&amp;", "&", true);
            text = DANMAKU_GT.replace(DANMAKU_LT.replace(unescaped, "<"), ">");
        }
        // The three tag regexes run only when a "<" is present, which skips them for most plain
        // comments.
        if (StringsKt.contains(text, '<', false)) {
            String withoutHidden = DANMAKU_HIDDEN.replace(text, "");
            String withBreaks = DANMAKU_BREAK.replace(withoutHidden, " ");
            text = DANMAKU_MARKUP.replace(withBreaks, "");
        }
        String withSpaces = StringsKt.replace(text, "&nbsp;", " ", true);
        String withQuotes = StringsKt.replace(withSpaces, "&quot;", "\"", true);
        String withApostrophes = StringsKt.replace(withQuotes, "&apos;", "'", true);
        String decoded = StringsKt.replace(withApostrophes, "&#39;", "'", false);
        // The result is trimmed again, because removing tags can leave spaces at either end, and
        // then cut to 100 characters.
        return StringsKt.take(StringsKt.trim((CharSequence) decoded).toString(), 100);
    }

    /**
     * Keeps the segment URLs for the playback minute and the minutes on each side of it. At
     * positionMs 125000 the minute is 2, so indices 1 to 3 are kept. At 30000 the minute is 0, and
     * the lower bound is clamped at 0, so indices 0 to 1 are kept. A negative position is treated
     * as 0. URLs with no index, or with digits too long to fit in an int, are left out. The input
     * order is kept.
     */
    public static final List<String> danmakuSegmentWindow(List<String> list, long positionMs) {
        int minute = (int) ((positionMs < 0L ? 0L : positionMs) / 60000L);
        ArrayList<String> segments = new ArrayList<>();
        for (String segment : list) {
            MatchResult match = SEGMENT_INDEX.find(segment, 0);
            Integer segmentIndex = null;
            if (match != null) {
                String group = match.getGroupValues().get(1);
                if (group != null) {
                    segmentIndex = StringsKt.toIntOrNull(group);
                }
            }
            if (segmentIndex != null) {
                int lowest = minute - 1;
                if (lowest < 0) {
                    lowest = 0;
                }
                if (segmentIndex.intValue() >= lowest && segmentIndex.intValue() <= minute + 1) {
                    segments.add(segment);
                }
            }
        }
        return segments;
    }

    /**
     * Returns the body as UTF-8 text. Only data starting with the two gzip signature bytes is
     * decompressed, and the decompressed bytes are read with the same size cap.
     */
    public static final String decodeDanmakuBody(byte[] bytes) throws IOException {
        // gzip magic bytes 0x1f 0x8b
        if (bytes.length >= 2 && (bytes[0] & 255) == 31 && (bytes[1] & 255) == 139) {
            GZIPInputStream gzipStream = new GZIPInputStream(new ByteArrayInputStream(bytes));
            try {
                bytes = readDanmakuBytes(gzipStream);
            } catch (Throwable th) {
                // Closes the gzip stream while the original throwable is being propagated, so a
                // failure inside the read still releases the stream.
                ObjectUtils.closeFinally(gzipStream, th);
                throw th;
            }
            gzipStream.close();
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Reads 8 KiB chunks until end of stream. Before each read it checks whether the thread has
     * been interrupted, and if so it throws InterruptedIOException. If the next chunk would take
     * the total past DANMAKU_MAX_BYTES, it throws "danmaku_too_large" instead of returning a
     * partial array.
     */
    private static final byte[] readDanmakuBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!Thread.currentThread().isInterrupted()) {
            int read = inputStream.read(buffer);
            if (read < 0) {
                return output.toByteArray();
            }
            // The size is widened to long before the chunk length is added, so the sum cannot
            // overflow.
            if ((long) output.size() + read > DANMAKU_MAX_BYTES) {
                throw new IllegalStateException("danmaku_too_large");
            }
            output.write(buffer, 0, read);
        }
        throw new InterruptedIOException();
    }

    /**
     * Builds the fetch URL from a template and a media URL. Both are trimmed, and null or blank
     * input yields null. The URL is form-encoded, so "a b" becomes "a+b". Every "{url}" in the
     * template is replaced by the encoded value. A template without "{url}" gets the value
     * appended, so "T?u=" and "a b" give "T?u=a+b".
     */
    public static final String externalDanmakuUrl(String template, String url) {
        try {
            String base = template != null ? StringsKt.trim((CharSequence) template).toString() : null;
            if (base == null) {
                base = "";
            }
            String trimmedUrl = url != null ? StringsKt.trim((CharSequence) url).toString() : null;
            String rawValue = "";
            if (trimmedUrl != null) {
                rawValue = trimmedUrl;
            }
            if (base.length() == 0 || rawValue.length() == 0) {
                return null;
            }
            String encoded = URLEncoder.encode(rawValue, "UTF-8");
            if (StringsKt.contains(base, "{url}", false)) {
                return StringsKt.replace(base, "{url}", encoded, false);
            }
            return base + encoded;
        } catch (Throwable th) {
            // Encoding failures are rethrown unchanged, even though the method declares no checked
            // exceptions.
            throw rethrow(th);
        }
    }

    /**
     * Starts an asynchronous GET on the shared client and completes the continuation exactly once
     * with a list of cues. The list is empty if the URL cannot be built into a request, if the
     * call fails, or if the body is rejected or cannot be parsed. Kotlin callers wait for it with
     * suspendCancellableCoroutine.
     */
    public static final void fetchExternalPlayerDanmaku(String url, final CancellableContinuation<? super List<PlayerDanmakuCue>> cancellableContinuation) {
        Object builtRequest;
        try {
            builtRequest = new Request.Builder().url(url).build();
        } catch (Throwable th) {
            builtRequest = new Failure(th);
        }
        // A URL the request builder rejects is captured as a Failure and ends the fetch at once
        // with an empty list, without any network call.
        Request request = (Request) (builtRequest instanceof Failure ? null : builtRequest);
        if (request == null) {
            cancellableContinuation.resumeWith(Collections.emptyList());
        } else {
            final Call call = externalDanmakuHttp.newCall(request);
            // Cancelling the waiting coroutine cancels the HTTP call, which then ends in onFailure
            // and resumes with the empty list.
            cancellableContinuation.invokeOnCancellation(cause -> {
                call.cancel();
                return kotlin.Unit.INSTANCE;
            });
            Callback callback = new Callback() {
                @Override
                public void onFailure(Call failedCall, IOException e) {
                    cancellableContinuation.resumeWith(Collections.emptyList());
                }

                @Override
                public void onResponse(Call finishedCall, Response response) {
                    try {
                        Object result = Collections.emptyList();
                        try {
                            ResponseBody body = response.body();
                            int code = response.code();
                            boolean successful = 200 <= code && code < 300;
                            // The body is parsed only for a 2xx status, a present body, a declared
                            // length within the cap, and a continuation that is still active. A
                            // cancelled wait therefore skips reading the body.
                            if (successful && body != null
                                    && body.contentLength() <= DANMAKU_MAX_BYTES && cancellableContinuation.isActive()) {
                                Object parsed;
                                try {
                                    InputStream stream = body.source().inputStream();
                                    try {
                                        parsed = PlayerDanmakuContentKt.parseExternalDanmaku(PlayerDanmakuContentKt.decodeDanmakuBody(PlayerDanmakuContentKt.readDanmakuBytes(stream)));
                                    } catch (Throwable th) {
                                        ObjectUtils.closeFinally(stream, th);
                                        throw th;
                                    }
                                    stream.close();
                                } catch (Throwable th) {
                                    // Any throwable from reading, gunzipping or parsing is turned
                                    // into a Failure, which leaves the result as the empty list.
                                    parsed = new Failure(th);
                                }
                                if (!(parsed instanceof Failure)) {
                                    result = parsed;
                                }
                            }
                        } catch (Throwable th) {
                            ObjectUtils.closeFinally(response, th);
                            throw th;
                        }
                        // The response is always closed before resuming, on both the success and
                        // the error path.
                        response.close();
                        cancellableContinuation.resumeWith(result);
                    } catch (Throwable th) {
                        throw rethrow(th);
                    }
                }
            };
            // Each call may be started only once; the client's dispatcher queues it and runs it
            // within its per-host limits.
            call.enqueue(callback);
        }
    }

    /**
     * Exposes the colour pattern so that other code can apply the same #RRGGBB rule.
     */
    public static final Regex getDANMAKU_COLOR() {
        return DANMAKU_COLOR;
    }

    /**
     * Expects a JSON object whose "danmuku" array holds entries laid out as [seconds, type,
     * colour, unused, text]. Text that is not a JSON object, or has no such array, yields an empty
     * list.
     */
    public static final List<PlayerDanmakuCue> parseExternalDanmaku(String str) {
        Object parsed;
        try {
            parsed = new JSONObject(str);
        } catch (Throwable th) {
            parsed = new Failure(th);
        }
        JSONObject root = (JSONObject) (parsed instanceof Failure ? null : parsed);
        if (root != null) {
            JSONArray jsonArray = root.optJSONArray("danmuku");
            if (jsonArray != null) {
                int size = jsonArray.length();
                ArrayList<PlayerDanmakuCue> cues = new ArrayList<>();
                // Sample every n-th entry so that at most about 20000 entries are read.
                int stride = (int) ((size + 19999L) / 20000L);
                // Worked examples: 50000 entries give (50000 + 19999) / 20000 = 3, so indices 0,
                // 3, 6 and so on are read, about 16667 entries. 20000 entries give a step of 1. An
                // empty array gives 0, which is clamped to 1, and the range then has no elements,
                // so the loop is skipped.
                int step = stride < 1 ? 1 : stride;
                IntProgression progression = RangesKt.step(RangesKt.until(0, size), step);
                int index = progression.getFirst();
                int last = progression.getLast();
                int increment = progression.getStep();
                // The loop runs only when the progression is non-empty. It stops by comparing the
                // index with last, before adding the step, so the index never moves past the final
                // element.
                if (increment > 0 && index <= last || increment < 0 && last <= index) {
                    while (true) {
                        Object item = jsonArray.opt(index);
                        JSONArray entry;
                        if (item instanceof JSONArray) {
                            entry = (JSONArray) item;
                        } else {
                            entry = null;
                        }
                        addCue:
                        {
                            // Entries with fewer than five elements, or that are not arrays, are
                            // skipped without stopping the loop.
                            if (entry != null && entry.length() >= 5) {
                                Number number = entry.opt(0) instanceof Number ? (Number) entry.opt(0) : null;
                                double seconds;
                                if (number == null) {
                                    seconds = Double.NaN;
                                } else {
                                    seconds = number.doubleValue();
                                }
                                // Rejects a missing time (NaN), infinities, negative times and
                                // times of 60000 seconds or more.
                                if (Math.abs(seconds) <= Double.MAX_VALUE && !(seconds < 0.0) && !(seconds >= 60000.0)) {
                                    String type = entry.optString(1);
                                    if (type != null) {
                                        String mode;
                                        switch (type) {
                                            case "bottom":
                                                mode = "bottom";
                                                break;
                                            case "scroll":
                                            // "right" is treated as a scrolling comment. Any other
                                            // type, or a missing one, skips the entry.
                                            case "right":
                                                mode = "scroll";
                                                break;
                                            case "top":
                                                mode = "top";
                                                break;
                                            default:
                                                break addCue;
                                        }
                                        String color = entry.optString(2);
                                        String text = entry.optString(4);
                                        String plainText = danmakuPlainText(text);
                                        if (DANMAKU_COLOR.matches(color) && plainText.length() != 0) {
                                            // Seconds are rounded to the nearest millisecond, so
                                            // 12.3456 becomes 12346.
                                            int timeMs = (int) MathKt.roundToLong(seconds * 1000.0);
                                            cues.add(new PlayerDanmakuCue(timeMs, mode, color,
                                                    StringsKt.take(plainText, 100), false, timeMs, false));
                                        }
                                    }
                                }
                            }
                        }
                        if (index == last) {
                            break;
                        }
                        index += increment;
                    }
                }
                return cues;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Unlike the external feed, every element is read without sampling. Mode must be exactly
     * "scroll", "top" or "bottom", with no "right" alias. A missing or invalid colour falls back
     * to white instead of dropping the comment.
     */
    public static final List<PlayerDanmakuCue> parsePlayerDanmakuComments(JSONArray jsonArray) {
        if (jsonArray == null) {
            return Collections.emptyList();
        }
        ArrayList<PlayerDanmakuCue> cues = new ArrayList<>();
        int size = jsonArray.length();
        for (int i = 0; i < size; i++) {
            JSONObject object = jsonArray.optJSONObject(i);
            if (object != null) {
                String mode = object.optString("mode", "");
                if (ObjectUtils.areEqual(mode, "scroll") || ObjectUtils.areEqual(mode, "top") || ObjectUtils.areEqual(mode, "bottom")) {
                    String text = object.optString("text", "");
                    String plainText = danmakuPlainText(text);
                    // A missing "time_ms" defaults to -1, so it is rejected together with negative
                    // times by the check that follows.
                    int timeMs = object.optInt("time_ms", -1);
                    if (plainText.length() != 0 && timeMs >= 0) {
                        String color = object.optString("color", "");
                        Regex colorRegex = getDANMAKU_COLOR();
                        if (!colorRegex.matches(color)) {
                            color = null;
                        }
                        if (color == null) {
                            color = "#FFFFFF";
                        }
                        cues.add(new PlayerDanmakuCue(timeMs, mode, color, StringsKt.take(plainText, 100), false, timeMs, true));
                    }
                }
            }
        }
        return cues;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets checked exceptions pass through unchanged. The method never
        // returns normally, so callers write "throw rethrow(th)" only to end their own control
        // flow.
        throw (T) thrown;
    }
}
