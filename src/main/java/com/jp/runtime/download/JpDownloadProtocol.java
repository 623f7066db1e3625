/*
 * Defines the shared vocabulary for requests to the download component: a protocol version, six
 * action names for add, pause, resume, remove, snapshot and query, and the extra keys that carry
 * each request's fields.
 */
package com.jp.runtime.download;

public final class JpDownloadProtocol {

    public static final int $stable = 0;

    private JpDownloadProtocol() {
    }

    public static final JpDownloadProtocol INSTANCE = new JpDownloadProtocol();
    /**
     * Changing any of these strings changes the contract, so a sender and a receiver built against
     * different values stop matching.
     */
    public static final int PROTOCOL_VERSION = 1;
    public static final String ACTION_ADD = "com.jp.download.action.ADD";
    public static final String ACTION_PAUSE = "com.jp.download.action.PAUSE";
    public static final String ACTION_RESUME = "com.jp.download.action.RESUME";
    public static final String ACTION_REMOVE = "com.jp.download.action.REMOVE";
    public static final String ACTION_SNAPSHOT = "com.jp.download.action.SNAPSHOT";
    public static final String ACTION_QUERY = "com.jp.download.action.QUERY";
    /**
     * Extra keys share the "jp.download." prefix, which is kept apart from the
     * "com.jp.download.action." namespace used by the actions.
     */
    public static final String EXTRA_WORK_KIND = "jp.download.workKind";
    public static final String EXTRA_CONTENT_ID = "jp.download.contentId";
    public static final String EXTRA_EPISODE_INDEX = "jp.download.episodeIndex";
    public static final String EXTRA_EPISODE_NUMBER = "jp.download.episodeNumber";
    public static final String EXTRA_EPISODE_TITLE = "jp.download.episodeTitle";
    public static final String EXTRA_URL = "jp.download.url";
    public static final String EXTRA_MIME_TYPE = "jp.download.mimeType";
    public static final String EXTRA_TITLE = "jp.download.title";
    public static final String EXTRA_POSTER_URL = "jp.download.posterUrl";
    public static final String EXTRA_IS_ADULT = "jp.download.isAdult";
    public static final String EXTRA_SNAPSHOT_JSON = "jp.download.snapshotJson";
    public static final String EXTRA_REQUEST_ID = "jp.download.requestId";
    public static final String EXTRA_QUERY_LIMIT = "jp.download.queryLimit";
    public static final String EXTRA_QUERY_OFFSET = "jp.download.queryOffset";
    public static final String EXTRA_FOREGROUND = "jp.download.foreground";
}
