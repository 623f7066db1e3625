/*
 * Stand-in for a TV on the network: a media route provider that a run registers with
 * MediaRouter.getInstance(context).addProvider(new StandInTvRouteProvider(context)). Once a
 * client asks the router to discover remote-playback routes it publishes one route, "客厅电视",
 * whose controller takes the remote-playback requests of androidx's RemotePlaybackClient
 * (PLAY, PAUSE, RESUME, SEEK, GET_STATUS, STOP, START_SESSION, GET_SESSION_STATUS, END_SESSION)
 * like a TV would: PLAY opens a session if there is none and fetches the media URL over HTTP; it
 * is answered once the first bytes arrive, with the item playing and its position running on the
 * clock, or with an error when the fetch fails. (RemotePlaybackClient makes its status receiver an
 * immutable PendingIntent, which drops the session id a provider would fill in, so the TV reports
 * the item's state in its answers only.)
 */
package com.jp.stubs;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import androidx.mediarouter.media.MediaControlIntent;
import androidx.mediarouter.media.MediaItemStatus;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteDiscoveryRequest;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouter;
import androidx.mediarouter.media.MediaSessionStatus;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class StandInTvRouteProvider extends MediaRouteProvider {
    public static final String ROUTE_ID = "stand-in-tv";
    public static final String ROUTE_NAME = "客厅电视";

    private int sessionCount;
    private int itemCount;
    private String sessionId;
    private String itemId;
    private Uri itemUri;
    private int itemState = MediaItemStatus.PLAYBACK_STATE_PENDING;
    /** Position at playingSince, or the frozen position while not playing. */
    private long positionMs;
    private long playingSince;

    public StandInTvRouteProvider(Context context) {
        super(context);
    }

    /** The item's state and position as the TV shows them, e.g. for a test to look at. */
    public synchronized MediaItemStatus itemStatus() {
        return new MediaItemStatus.Builder(itemState)
                .setContentPosition(currentPositionMs())
                .setTimestamp(SystemClock.elapsedRealtime())
                .build();
    }

    public synchronized Uri itemUri() {
        return itemUri;
    }

    public synchronized String sessionId() {
        return sessionId;
    }

    @Override
    public void onDiscoveryRequestChanged(MediaRouteDiscoveryRequest request) {
        if (request == null || getDescriptor() != null
                || !request.getSelector().hasControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK);
        for (String action : new String[] {
                MediaControlIntent.ACTION_PLAY, MediaControlIntent.ACTION_PAUSE, MediaControlIntent.ACTION_RESUME,
                MediaControlIntent.ACTION_SEEK, MediaControlIntent.ACTION_GET_STATUS, MediaControlIntent.ACTION_STOP,
                MediaControlIntent.ACTION_START_SESSION, MediaControlIntent.ACTION_GET_SESSION_STATUS,
                MediaControlIntent.ACTION_END_SESSION}) {
            filter.addAction(action);
        }
        MediaRouteDescriptor route = new MediaRouteDescriptor.Builder(ROUTE_ID, ROUTE_NAME)
                .setDescription("DLNA")
                .setEnabled(true)
                .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV)
                .setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                .addControlFilter(filter)
                .build();
        setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(route).build());
    }

    @Override
    public RouteController onCreateRouteController(String routeId) {
        if (!ROUTE_ID.equals(routeId)) {
            return null;
        }
        return new RouteController() {
            @Override
            public boolean onControlRequest(Intent intent, MediaRouter.ControlRequestCallback callback) {
                return handle(intent, callback);
            }

            @Override
            public void onRelease() {
                endSession();
            }
        };
    }

    private synchronized boolean handle(Intent intent, MediaRouter.ControlRequestCallback callback) {
        if (!intent.hasCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK) || intent.getAction() == null) {
            return false;
        }
        String action = intent.getAction();
        String requestedSession = intent.getStringExtra(MediaControlIntent.EXTRA_SESSION_ID);
        if (action.equals(MediaControlIntent.ACTION_START_SESSION)
                || (action.equals(MediaControlIntent.ACTION_PLAY) && requestedSession == null)) {
            if (sessionId == null) {
                sessionId = String.valueOf(++sessionCount);
            }
        } else if (sessionId == null || !sessionId.equals(requestedSession)) {
            callback.onError("no such session", null);
            return true;
        }
        switch (action) {
            case MediaControlIntent.ACTION_PLAY:
                play(intent, callback);
                return true;
            case MediaControlIntent.ACTION_PAUSE:
                setState(MediaItemStatus.PLAYBACK_STATE_PAUSED);
                break;
            case MediaControlIntent.ACTION_RESUME:
                setState(MediaItemStatus.PLAYBACK_STATE_PLAYING);
                break;
            case MediaControlIntent.ACTION_SEEK:
            case MediaControlIntent.ACTION_GET_STATUS:
                if (itemId == null || !itemId.equals(intent.getStringExtra(MediaControlIntent.EXTRA_ITEM_ID))) {
                    callback.onError("no such item", null);
                    return true;
                }
                if (action.equals(MediaControlIntent.ACTION_SEEK)) {
                    positionMs = Math.max(0L, intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0L));
                    playingSince = SystemClock.elapsedRealtime();
                }
                break;
            case MediaControlIntent.ACTION_STOP:
                setState(MediaItemStatus.PLAYBACK_STATE_CANCELED);
                break;
            case MediaControlIntent.ACTION_END_SESSION:
                Bundle ended = new Bundle();
                ended.putString(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
                endSession();
                ended.putBundle(MediaControlIntent.EXTRA_SESSION_STATUS,
                        new MediaSessionStatus.Builder(MediaSessionStatus.SESSION_STATE_ENDED).build().asBundle());
                callback.onResult(ended);
                return true;
            case MediaControlIntent.ACTION_GET_SESSION_STATUS:
            case MediaControlIntent.ACTION_START_SESSION:
                break;
            default:
                return false;
        }
        callback.onResult(reply());
        return true;
    }

    private void play(Intent intent, MediaRouter.ControlRequestCallback callback) {
        if (itemId != null && itemState != MediaItemStatus.PLAYBACK_STATE_CANCELED) {
            setState(MediaItemStatus.PLAYBACK_STATE_CANCELED);
        }
        final String playing = String.valueOf(++itemCount);
        itemId = playing;
        itemUri = intent.getData();
        positionMs = intent.getLongExtra(MediaControlIntent.EXTRA_ITEM_CONTENT_POSITION, 0L);
        itemState = MediaItemStatus.PLAYBACK_STATE_BUFFERING;
        final String url = String.valueOf(itemUri);
        Thread fetch = new Thread(() -> {
            boolean reached = fetchFirstBytes(url);
            getHandler().post(() -> {
                synchronized (StandInTvRouteProvider.this) {
                    if (!playing.equals(itemId) || itemState != MediaItemStatus.PLAYBACK_STATE_BUFFERING) {
                        callback.onError("item replaced", null);
                    } else if (reached) {
                        setState(MediaItemStatus.PLAYBACK_STATE_PLAYING);
                        callback.onResult(reply());
                    } else {
                        setState(MediaItemStatus.PLAYBACK_STATE_ERROR);
                        callback.onError("media unreachable", null);
                    }
                }
            });
        }, "stand-in-tv-fetch");
        fetch.setDaemon(true);
        fetch.start();
    }

    /** The TV pulls the media itself: it plays once the first bytes of a 2xx answer arrive. */
    private static boolean fetchFirstBytes(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Range", "bytes=0-");
            try {
                int code = connection.getResponseCode();
                if (code < 200 || code > 299) {
                    return false;
                }
                try (InputStream body = connection.getInputStream()) {
                    return body.read(new byte[8192]) > 0;
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception failure) {
            return false;
        }
    }

    private void setState(int state) {
        positionMs = currentPositionMs();
        playingSince = SystemClock.elapsedRealtime();
        itemState = state;
    }

    private long currentPositionMs() {
        if (itemState != MediaItemStatus.PLAYBACK_STATE_PLAYING) {
            return positionMs;
        }
        return positionMs + SystemClock.elapsedRealtime() - playingSince;
    }

    private void endSession() {
        synchronized (this) {
            if (itemId != null && itemState != MediaItemStatus.PLAYBACK_STATE_CANCELED) {
                setState(MediaItemStatus.PLAYBACK_STATE_CANCELED);
            }
            sessionId = null;
            itemId = null;
        }
    }

    private Bundle reply() {
        Bundle data = new Bundle();
        data.putString(MediaControlIntent.EXTRA_SESSION_ID, sessionId);
        data.putBundle(MediaControlIntent.EXTRA_SESSION_STATUS,
                new MediaSessionStatus.Builder(MediaSessionStatus.SESSION_STATE_ACTIVE).build().asBundle());
        if (itemId != null) {
            data.putString(MediaControlIntent.EXTRA_ITEM_ID, itemId);
            data.putBundle(MediaControlIntent.EXTRA_ITEM_STATUS, itemStatus().asBundle());
        }
        return data;
    }
}
