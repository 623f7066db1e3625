/*
 * Publishes a platform MediaSession for one bound player at a time. System transport commands are
 * routed into that player, and its state changes are pushed back out as PlaybackState. attach
 * binds a player, sets the title and registers the listener. release unbinds it and keeps the
 * session, while close also deactivates and releases the session, after which the object should
 * not be used again. The session callbacks, the listener and syncPlaybackState all read
 * boundPlayer and hasNextEpisode at call time.
 */
package com.jp.runtime.shell;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import com.jp.bootstrap.internal.HostContext;
import com.jp.bootstrap.internal.ManagerTask;
import com.jp.bootstrap.internal.MediaEntry;
import com.jp.bootstrap.internal.MediaEntryMetadata;
import com.jp.bootstrap.internal.PlaybackDeviceInfo;
import com.jp.bootstrap.internal.PlaybackTimeline;
import com.jp.bootstrap.internal.PlayerAudioAttributes;
import com.jp.bootstrap.internal.PlayerBase;
import com.jp.bootstrap.internal.PlayerCommands;
import com.jp.bootstrap.internal.PlayerCore;
import com.jp.bootstrap.internal.PlayerError;
import com.jp.bootstrap.internal.PlayerEvents;
import com.jp.bootstrap.internal.PlayerHandle;
import com.jp.bootstrap.internal.PlayerListener;
import com.jp.bootstrap.internal.PlayerParameters;
import com.jp.bootstrap.internal.PlayerPositionInfo;
import com.jp.bootstrap.internal.PlayerTracks;
import com.jp.bootstrap.internal.SubtitleCueGroup;
import com.jp.bootstrap.internal.TimedMetadata;
import com.jp.bootstrap.internal.TrackSelectionSettings;
import com.jp.bootstrap.internal.VideoDimensions;

import java.util.List;

public final class JpFilmPlaybackMediaSession implements AutoCloseable {
    public static final int $stable = 8;
    /**
     * Null while nothing is attached; every callback then treats a command as nothing to do.
     */
    private PlayerHandle boundPlayer;
    /**
     * Controls both the advertised action mask and whether onSkipToNext runs the next-episode
     * task.
     */
    private boolean hasNextEpisode;
    private final PlayerListener listener;
    private final ManagerTask onNextEpisode;
    private final MediaSession session;

    public JpFilmPlaybackMediaSession(HostContext context, ManagerTask managerTask) {
        context.getClass();
        managerTask.getClass();
        this.onNextEpisode = managerTask;
        MediaSession mediaSession = new MediaSession(context, "jp-film-playback");
        // Callbacks act on whatever player is bound when the command arrives, so commands received
        // after release or close are ignored.
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPause() {
                PlayerHandle player = JpFilmPlaybackMediaSession.this.boundPlayer;
                if (player != null) {
                    ((PlayerBase) player).pause();
                }
            }

            @Override
            public void onPlay() {
                PlayerHandle player = JpFilmPlaybackMediaSession.this.boundPlayer;
                if (player != null) {
                    ((PlayerBase) player).play();
                }
            }

            @Override
            public void onSeekTo(long j) {
                PlayerHandle player = JpFilmPlaybackMediaSession.this.boundPlayer;
                if (player != null) {
                    // Negative targets are clamped to 0 before seeking, and the 5 is forwarded to
                    // seekTo as is.
                    if (j < 0) {
                        j = 0;
                    }
                    ((PlayerBase) player).seekTo(5, j);
                }
            }

            @Override
            public void onSkipToNext() {
                // Skip commands can still arrive while the action is not advertised; this check
                // makes them do nothing.
                if (JpFilmPlaybackMediaSession.this.hasNextEpisode) {
                    JpFilmPlaybackMediaSession.this.onNextEpisode.invoke();
                }
            }
        });
        // Activated right away, before any player is bound, so the session exists before the first
        // playback state is published.
        mediaSession.setActive(true);
        this.session = mediaSession;
        // Only onIsPlayingChanged and onPlaybackStateChanged react. Position jumps, speed changes
        // and media transitions alone do not republish the state.
        this.listener = new PlayerListener() {
            @Override
            public void onAudioAttributesChanged(PlayerAudioAttributes audioAttributes) {
            }

            @Override
            public void onAudioSessionIdChanged(int i) {
            }

            @Override
            public void onAvailableCommandsChanged(PlayerCommands commands) {
            }

            @Override
            public void onCues(SubtitleCueGroup cueGroup) {
            }

            public void onDeviceInfoChanged(PlaybackDeviceInfo deviceInfo) {
            }

            public void onDeviceVolumeChanged(int i, boolean z) {
            }

            @Override
            public void onEvents(PlayerHandle player, PlayerEvents events) {
            }

            @Override
            public void onIsLoadingChanged(boolean z) {
            }

            @Override
            public void onIsPlayingChanged(boolean z) {
                // Reads boundPlayer rather than the event's source, so the published state always
                // belongs to the current binding.
                JpFilmPlaybackMediaSession.this.syncPlaybackState(JpFilmPlaybackMediaSession.this.boundPlayer);
            }

            @Override
            @Deprecated
            public void onLoadingChanged(boolean z) {
            }

            public void onMaxSeekToPreviousPositionChanged(long j) {
            }

            @Override
            public void onMediaItemTransition(MediaEntry mediaEntry, int i) {
            }

            @Override
            public void onMediaMetadataChanged(MediaEntryMetadata metadata) {
            }

            @Override
            public void onMetadata(TimedMetadata metadata) {
            }

            @Override
            public void onPlayWhenReadyChanged(boolean z, int i) {
            }

            @Override
            public void onPlaybackParametersChanged(PlayerParameters parameters) {
            }

            @Override
            public void onPlaybackStateChanged(int i) {
                JpFilmPlaybackMediaSession.this.syncPlaybackState(JpFilmPlaybackMediaSession.this.boundPlayer);
            }

            @Override
            public void onPlaybackSuppressionReasonChanged(int i) {
            }

            @Override
            public void onPlayerError(PlayerError error) {
            }

            @Override
            public void onPlayerErrorChanged(PlayerError error) {
            }

            @Override
            @Deprecated
            public void onPlayerStateChanged(boolean z, int i) {
            }

            public void onPlaylistMetadataChanged(MediaEntryMetadata metadata) {
            }

            @Override
            @Deprecated
            public void onPositionDiscontinuity(int i) {
            }

            @Override
            public void onRenderedFirstFrame() {
            }

            @Override
            public void onRepeatModeChanged(int i) {
            }

            public void onSeekBackIncrementChanged(long j) {
            }

            public void onSeekForwardIncrementChanged(long j) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean z) {
            }

            @Override
            public void onSkipSilenceEnabledChanged(boolean z) {
            }

            @Override
            public void onSurfaceSizeChanged(int i, int i2) {
            }

            @Override
            public void onTimelineChanged(PlaybackTimeline timeline, int i) {
            }

            @Override
            public void onTrackSelectionParametersChanged(TrackSelectionSettings settings) {
            }

            @Override
            public void onTracksChanged(PlayerTracks tracks) {
            }

            @Override
            public void onVideoSizeChanged(VideoDimensions videoSize) {
            }

            @Override
            public void onVolumeChanged(float f) {
            }

            @Override
            @Deprecated
            public void onCues(List list) {
            }

            @Override
            public void onPositionDiscontinuity(PlayerPositionInfo oldPosition, PlayerPositionInfo newPosition, int i) {
            }
        };
    }

    /**
     * Removes the shared listener from the bound player, if any, and clears the binding. With
     * nothing bound it only assigns null again.
     */
    private final void detachPlayer() {
        if (this.boundPlayer != null) {
            PlayerListener playerListener = this.listener;
            PlayerHandle player = this.boundPlayer;
            ((PlayerCore) player).removeListener(playerListener);
        }
        this.boundPlayer = null;
    }

    /**
     * With no player it publishes state 0 (STATE_NONE), no actions, position 0 and speed 0.
     */
    private final void syncPlaybackState(PlayerHandle player) {
        long position;
        if (player == null) {
            this.session.setPlaybackState(new PlaybackState.Builder().setActions(0L).setState(0, 0L, 0.0f).build());
            return;
        }
        // Pause, play and seek; skip-to-next only while a next episode exists.
        long j = this.hasNextEpisode ? 294L : 262L;
        int playbackState = ((PlayerCore) player).getPlaybackState();
        // Player state 2 becomes 6 (STATE_BUFFERING). State 3 becomes 3 (STATE_PLAYING), or 2
        // (STATE_PAUSED) when play-when-ready is off. State 4 becomes 1 (STATE_STOPPED), and
        // anything else becomes 0 (STATE_NONE).
        int i = 6;
        if (playbackState != 2) {
            i = 3;
            if (playbackState != 3) {
                i = playbackState != 4 ? 0 : 1;
            } else if (!((PlayerBase) player).getPlayWhenReady()) {
                i = 2;
            }
        }
        MediaSession mediaSession = this.session;
        PlaybackState.Builder builderActions = new PlaybackState.Builder().setActions(j);
        PlayerCore playerCore = (PlayerCore) player;
        position = playerCore.getCurrentPosition();
        // A negative position is clamped to 0. The speed from the player's parameters lets
        // controllers advance the shown position between updates.
        mediaSession.setPlaybackState(builderActions.setState(i, (position >= 0) ? position : 0L, playerCore.getPlaybackParameters().speed).build());
    }

    @Override
    public void close() {
        // Detaching before release stops the listener from calling setPlaybackState on a released
        // session.
        detachPlayer();
        this.session.setActive(false);
        this.session.release();
    }

    /**
     * Reads the position straight from the bound player, clamped at 0; returns 0 when nothing is
     * bound.
     */
    public final long currentPositionMs() {
        long position;
        PlayerHandle player = this.boundPlayer;
        if (player == null) {
            return 0L;
        }
        PlayerCore playerCore = (PlayerCore) player;
        position = playerCore.getCurrentPosition();
        return position >= 0 ? position : 0L;
    }

    /**
     * Unlike close, this keeps the session active for a later attach and publishes the same empty
     * state as an unbound sync.
     */
    public final void release() {
        detachPlayer();
        this.session.setPlaybackState(new PlaybackState.Builder().setActions(0L).setState(0, 0L, 0.0f).build());
    }

    /**
     * Republishes at once, so the skip-to-next action appears or disappears without waiting for a
     * player event.
     */
    public final void updateHasNext(boolean z) {
        this.hasNextEpisode = z;
        syncPlaybackState(this.boundPlayer);
    }

    public final void attach(PlayerHandle player, String str, boolean z) {
        player.getClass();
        str.getClass();
        // Detaching first keeps the shared listener registered on at most one player.
        detachPlayer();
        this.boundPlayer = player;
        // Set before the sync so the first published action mask already reflects it.
        this.hasNextEpisode = z;
        this.session.setMetadata(new MediaMetadata.Builder().putString("android.media.metadata.TITLE", str).build());
        PlayerListener playerListener = this.listener;
        ((PlayerCore) player).addListener(playerListener);
        // Publishes the current state immediately, because the listener only fires on later
        // changes.
        syncPlaybackState(player);
    }
}
