/*
 * Turns player JSON into PlaybackRequest and PlayerDownloadUiState values, mapping blank strings
 * and negative numbers to null or zero so that absent fields compare equal. It adds predicates
 * that decide whether to adopt a late-completed download, retry forced offline playback after a
 * repair, or treat a metadata selection as matching the current request.
 * selectBestPlayerDownloadState ranks several download states on three ordered keys.
 */
package com.jp.runtime.shell;

import com.jp.runtime.shell.internal.ObjectEquality;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class EmbeddedFilmPlayerControllerKt {
    /**
     * Only workId is required, and getLong throws JSONException when it is missing or not numeric;
     * every other field falls back to a default.
     */
    static final PlaybackRequest toPlaybackRequest(final JSONObject json) throws JSONException {
        long work = json.getLong("workId");
        String episodeKey = json.optString("episodeKey");
        if (StringsKt.isBlank(episodeKey)) {
            episodeKey = null;
        }

        // An absent key gives -1, which is turned into null along with any other negative index.
        Integer episodeIndex = json.optInt("episodeIndex", -1);
        if (episodeIndex.intValue() < 0) {
            episodeIndex = null;
        }

        String lineKey = json.optString("lineKey");
        if (StringsKt.isBlank(lineKey)) {
            lineKey = null;
        }

        // The fixed default title is used only when the key is absent.
        String title = json.optString("title", "正在播放");
        long startSeconds = json.optLong("startSeconds", 0L);
        if (startSeconds < 0L) {
            startSeconds = 0L;
        }
        boolean portrait = json.optBoolean("portrait", false);
        String downloadContentId = json.optString("downloadContentId");
        if (StringsKt.isBlank(downloadContentId)) {
            downloadContentId = null;
        }

        String downloadTrackingContentId = json.optString("downloadTrackingContentId");
        if (StringsKt.isBlank(downloadTrackingContentId)) {
            downloadTrackingContentId = null;
        }

        boolean forceOffline = json.optBoolean("forceOffline", false);
        // autoplay defaults to true; portrait and forceOffline default to false.
        boolean autoplay = json.optBoolean("autoplay", true);
        return new PlaybackRequest(work, episodeKey, episodeIndex, lineKey, title, startSeconds, portrait, downloadContentId, downloadTrackingContentId, forceOffline, autoplay);
    }

    /**
     * Returns null when content_id is missing or blank, so callers must handle states that carry
     * no content id.
     */
    static final PlayerDownloadUiState toPlayerDownloadUiState(final JSONObject json) {
        String contentId = json.optString("content_id");
        if (StringsKt.isBlank(contentId)) {
            contentId = null;
        }

        if (contentId == null) {
            return null;
        }

        String uiState = json.optString("state");
        // optString gives an empty string for a missing state, and Locale.ROOT keeps the
        // lowercasing the same on any device locale.
        uiState = uiState.toLowerCase(Locale.ROOT);
        Double percent = null;
        if (json.has("percent_downloaded") && !json.isNull("percent_downloaded")) {
            double reported = json.optDouble("percent_downloaded", Double.NaN);
            // Only finite values are accepted.
            if (Math.abs(reported) <= Double.MAX_VALUE) {
                percent = reported;
            }
        }

        long bytesDownloaded = json.optLong("bytes_downloaded", 0L);
        if (bytesDownloaded < 0L) {
            bytesDownloaded = 0L;
        }

        long contentLength = -1L;
        if (json.has("content_length") && !json.isNull("content_length")) {
            contentLength = json.optLong("content_length", -1L);
        }

        // Without a usable reported percent, one is derived from bytes: 512 of 2048 bytes gives
        // 25.0; a missing, zero or negative length leaves it null.
        if (percent == null) {
            if (contentLength > 0L) {
                percent = bytesDownloaded * 100.0 / contentLength;
            } else {
                percent = null;
            }
        }

        Integer updatePercent = null;
        if (percent != null) {
            int upperBound = 100;
            // Any state other than completed or complete is capped at 99, so a download reporting
            // 100 while still running shows 99.
            if (!uiState.equals("completed") && !uiState.equals("complete")) {
                upperBound = 99;
            }

            // The cast truncates, so 99.7 becomes 99 and -3.2 becomes -3, which is then raised to
            // 0.
            updatePercent = RangesKt.coerceIn((int) percent.doubleValue(), 0, upperBound);
        }

        JSONObject metadata = json.optJSONObject("metadata");
        // metadata without a non-null episode_index is dropped; a non-numeric or negative index
        // also ends up as null.
        if (metadata != null && (!metadata.has("episode_index") || metadata.isNull("episode_index"))) {
            metadata = null;
        }

        Integer episodeIndex = null;
        if (metadata != null) {
            Integer index = metadata.optInt("episode_index", -1);
            if (index.intValue() >= 0) {
                episodeIndex = index;
            }
        }

        return new PlayerDownloadUiState(contentId, uiState, updatePercent, episodeIndex, json.optLong("update_time_ms", 0L));
    }

    /**
     * True only when there is no pending id, the selected id is non-blank, the pending download is
     * neither active nor removed, and at least one of the three completion flags is set.
     */
    public static final boolean shouldAdoptLateCompletedDownload(final String pendingContentId, final String selectedContentId, final boolean selectedCompleted, final boolean pendingActive, final boolean pendingRemoved, final boolean adoptedCompleted, final boolean pendingCompleted) {
        return (pendingContentId == null || StringsKt.isBlank(pendingContentId))
                && selectedContentId != null && !StringsKt.isBlank(selectedContentId)
                && !pendingActive && !pendingRemoved
                && (adoptedCompleted || selectedCompleted || pendingCompleted);
    }

    /**
     * True only on a change into completion: previous "downloading" and current "completed"
     * passes, but "complete" to "completed" does not; a null previous state counts as not
     * completed.
     */
    public static final boolean shouldRetryForceOfflineAfterRepair(final String previousState, final String currentState, final boolean repaired, final boolean forceOffline, final boolean prepared) {
        return repaired && forceOffline && !prepared
                && !CollectionsKt.contains(CollectionsKt.listOf(new String[]{"completed", "complete"}), previousState)
                && CollectionsKt.contains(CollectionsKt.listOf(new String[]{"completed", "complete"}), currentState);
    }

    /**
     * A null request never matches; otherwise the work id and all three selection fields must be
     * equal, with null matching only null.
     */
    public static final boolean matchesPlayerMetadataSelection(final long workId, final String episodeKey, final Integer episodeIndex, final String lineKey, final PlaybackRequest request) {
        if (request == null) {
            return false;
        }
        return workId == request.getWorkId() && ObjectEquality.areEqual(episodeKey, request.getEpisodeKey())
                && ObjectEquality.areEqual(episodeIndex, request.getEpisodeIndex())
                && ObjectEquality.areEqual(lineKey, request.getLineKey());
    }

    static final boolean matchesPlayerMetadataSelection(final JSONObject json, final PlaybackRequest request) {
        // An absent selectionWorkId becomes -1, and the other fields are normalized the same way
        // as in toPlaybackRequest, so fields absent from both sides compare as equal nulls.
        long workId = json.optLong("selectionWorkId", -1L);
        String episodeKey = json.optString("episodeKey");
        if (StringsKt.isBlank(episodeKey)) {
            episodeKey = null;
        }

        Integer episodeIndex = json.optInt("episodeIndex", -1);
        if (episodeIndex.intValue() < 0) {
            episodeIndex = null;
        }

        String lineKey = json.optString("lineKey");
        if (StringsKt.isBlank(lineKey)) {
            lineKey = null;
        }

        return matchesPlayerMetadataSelection(workId, episodeKey, episodeIndex, lineKey, request);
    }

    /**
     * With no request, playback defaults to landscape.
     */
    static final boolean orDefaultPortrait(final PlaybackRequest request) {
        if (request != null) {
            return request.getPortrait();
        }
        return false;
    }

    // Picks the greatest state by selection priority, then percent, then update time.
    public static final PlayerDownloadUiState selectBestPlayerDownloadState(final Iterable<PlayerDownloadUiState> states) {
        // The keys are compared in this order, and a later key is consulted only when every
        // earlier key ties.
        List<Function1<PlayerDownloadUiState, Comparable>> selectors = Arrays.asList(
                EmbeddedFilmPlayerControllerKt::selectionPriorityKey,
                EmbeddedFilmPlayerControllerKt::percentKey,
                EmbeddedFilmPlayerControllerKt::updateTimeKey);
        Iterator<PlayerDownloadUiState> iterator = states.iterator();
        // An empty iterable gives null.
        if (!iterator.hasNext()) {
            return null;
        }

        PlayerDownloadUiState best = iterator.next();
        while (iterator.hasNext()) {
            PlayerDownloadUiState next = iterator.next();
            int comparison = 0;
            for (Function1<PlayerDownloadUiState, Comparable> selector : selectors) {
                Comparable current = (Comparable) selector.invoke(best);
                Comparable candidate = (Comparable) selector.invoke(next);
                // A null key ranks below any non-null key.
                if (current == null) {
                    comparison = candidate == null ? 0 : -1;
                } else if (candidate == null) {
                    comparison = 1;
                } else {
                    comparison = current.compareTo(candidate);
                }
                if (comparison != 0) {
                    break;
                }
            }
            // Only a strictly greater candidate replaces best, so on a full tie the earlier state
            // is kept.
            if (comparison < 0) {
                best = next;
            }
        }
        return best;
    }

    private static final Comparable selectBestPlayerDownloadState$lambda$0(final PlayerDownloadUiState state) {
        return state.getSelectionPriority();
    }

    private static final Comparable selectBestPlayerDownloadState$lambda$1(final PlayerDownloadUiState state) {
        Integer percent = state.getPercent();
        if (percent != null) {
            return percent;
        }
        // A missing percent ranks as -1, below any stored percent, which always lies between 0 and
        // 100.
        return -1;
    }

    private static final Comparable selectBestPlayerDownloadState$lambda$2(final PlayerDownloadUiState state) {
        return state.getUpdateTimeMs();
    }

    /**
     * Method-reference target used for the first ranking key.
     */
    public static Comparable selectionPriorityKey(final PlayerDownloadUiState state) {
        return selectBestPlayerDownloadState$lambda$0(state);
    }

    public static Comparable updateTimeKey(final PlayerDownloadUiState state) {
        return selectBestPlayerDownloadState$lambda$2(state);
    }

    public static Comparable percentKey(final PlayerDownloadUiState state) {
        return selectBestPlayerDownloadState$lambda$1(state);
    }
}
