/*
 * Folds the download rows of one work's entities into state counters, byte totals, a latest
 * timestamp and an optional play target, then renders them with toJson. Callers create one tally
 * per kind and work id, call add once per entity, and read the getters or the JSON afterwards. The
 * setters overwrite fields directly and skip the rules add applies.
 */
package com.jp.runtime.download;

import com.jp.bootstrap.internal.JsonObject;

/**
 * Per-work aggregate of every entity's download state, serialized as one row per work
 * by {@link #toJson()}.
 */
public final class DownloadWorkTally {
    public static final int $stable = 8;

    private final String kind;
    private final String workId;
    private String title;
    private String poster;
    private int completed;
    private int downloading;
    private int queued;
    private int paused;
    private int failed;
    private int waiting;
    private long bytes;
    private long length;
    private long latest;
    // Set while exactly one completed entity has been added; cleared once a second one completes.
    private String playContentId;
    private Integer playEpisodeIndex;
    private String playEpisodeTitle;

    public DownloadWorkTally(String kind, String workId) {
        this.kind = kind;
        this.workId = workId;
        this.title = "";
    }

    /**
     * Each call counts one entity. Its numeric state picks exactly one counter to increment, and
     * its sizes and timestamp are merged into the running totals.
     */
    public void add(String contentId, int state, int subState, long bytesDownloaded, long contentLength, long updatedAt,
                    String title, String posterUrl, Integer episodeIndex, String episodeTitle) {
        // Null or blank titles and posters never overwrite, so the last non-blank value seen wins,
        // and title stays empty if none arrives.
        if (title != null && !title.isBlank()) this.title = title;
        if (posterUrl != null && !posterUrl.isBlank()) this.poster = posterUrl;
        // latest keeps the maximum updatedAt, whatever order the calls come in.
        if (updatedAt > latest) latest = updatedAt;
        // Zero or negative sizes are skipped, so an entity of unknown length adds nothing to the
        // totals while still being counted.
        if (bytesDownloaded > 0) bytes += bytesDownloaded;
        if (contentLength > 0) length += contentLength;
        switch (state) {
            case 3:
                completed += 1;
                // The first completion records its play target, and any later completion clears
                // it. With three completed entities, calls two and three both take the else
                // branch, so the fields stay null and are never restored.
                if (completed == 1) {
                    playContentId = contentId;
                    playEpisodeIndex = episodeIndex;
                    playEpisodeTitle = episodeTitle;
                } else {
                    playContentId = null;
                    playEpisodeIndex = null;
                    playEpisodeTitle = null;
                }
                break;
            case 7:
            // States 7 and 2 share the downloading counter.
            case 2:
                downloading += 1;
                break;
            case 0:
                queued += 1;
                break;
            case 1:
                // State 1 is split by subState: 1 counts as paused, 2 as queued, and anything else
                // as waiting.
                if (subState == 1) paused += 1;
                else if (subState == 2) queued += 1;
                else waiting += 1;
                break;
            case 4:
                failed += 1;
                break;
            // Any state not listed, including negative values, falls into waiting, so every add
            // call increments exactly one counter.
            default:
                waiting += 1;
                break;
        }
    }

    public String getKind() { return kind; }
    public String getWorkId() { return workId; }
    public String getTitle() { return title; }
    public String getPoster() { return poster; }
    public int getCompleted() { return completed; }
    public int getDownloading() { return downloading; }
    public int getQueued() { return queued; }
    public int getPaused() { return paused; }
    public int getFailed() { return failed; }
    public int getWaiting() { return waiting; }
    public long getBytes() { return bytes; }
    public long getLength() { return length; }
    public long getLatest() { return latest; }
    public String getPlayContentId() { return playContentId; }
    public Integer getPlayEpisodeIndex() { return playEpisodeIndex; }
    public String getPlayEpisodeTitle() { return playEpisodeTitle; }

    public void setTitle(String title) { this.title = title; }
    public void setPoster(String poster) { this.poster = poster; }
    public void setCompleted(int value) { this.completed = value; }
    public void setDownloading(int value) { this.downloading = value; }
    public void setQueued(int value) { this.queued = value; }
    public void setPaused(int value) { this.paused = value; }
    public void setFailed(int value) { this.failed = value; }
    public void setWaiting(int value) { this.waiting = value; }
    public void setBytes(long value) { this.bytes = value; }
    public void setLength(long value) { this.length = value; }
    public void setLatest(long value) { this.latest = value; }
    public void setPlayContentId(String value) { this.playContentId = value; }
    public void setPlayEpisodeIndex(Integer value) { this.playEpisodeIndex = value; }
    public void setPlayEpisodeTitle(String value) { this.playEpisodeTitle = value; }

    /**
     * Lower-case JSON shape of this tally; missing values are written as JSON null.
     */
    public JsonObject toJson() {
        JsonObject out = new JsonObject();
        // work_key joins kind and work id with a colon; for example, kind "a" and id "7" give
        // "a:7".
        out.add(kind + ":" + workId, "work_key");
        out.add(workId, "work_id");
        out.add(kind, "kind");
        out.add(title, "title");
        // A null poster is written as JsonObject.NULL rather than omitted, keeping every row's key
        // set identical.
        out.add(poster == null ? JsonObject.NULL : poster, "poster_url");
        out.add(completed, "completed_count");
        out.add(downloading, "downloading_count");
        out.add(queued, "queued_count");
        out.add(paused, "paused_count");
        out.add(failed, "failed_count");
        out.add(waiting, "waiting_count");
        // These are totals over every entity added, each counting only positive values.
        out.add(bytes, "bytes_downloaded");
        out.add(length, "content_bytes");
        out.add(latest, "latest_update_ms");
        // Non-null only when this work has exactly one completed child.
        out.add(playContentId == null ? JsonObject.NULL : playContentId, "play_content_id");
        out.add(playEpisodeIndex == null ? JsonObject.NULL : (Object) playEpisodeIndex, "play_episode_index");
        out.add(playEpisodeTitle == null ? JsonObject.NULL : playEpisodeTitle, "play_episode_title");
        return out;
    }
}
