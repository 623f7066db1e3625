/*
 * Hosts an inflated media3 PlayerView inside a FrameLayout and drives it from a PlayerHandle. The
 * enhancement filter is wired to the view's video surface. bind may be called repeatedly to update
 * player, filter and resize mode, and release detaches the player.
 */
package com.jp.runtime.shell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.ui.PlayerView;

import androidx.media3.common.Player;

public final class FilmPlayerSurfaceView extends FrameLayout {
    public static final int $stable = 8;
    private final FilmEnhancementPaint colorPaint;
    private final PlayerView video;

    public FilmPlayerSurfaceView(Context context) {
        super(context);
        context.getClass();
        // Inflated with attachToRoot false so the PlayerView can be configured before addView
        // attaches it.
        View viewInflate = LayoutInflater.from(context).inflate(R.layout.jp_embedded_film_player_view, this, false);
        viewInflate.getClass();
        PlayerView playerView = (PlayerView) viewInflate;
        playerView.setKeepContentOnPlayerReset(true);
        // -16777216 is 0xFF000000, opaque black.
        playerView.setBackgroundColor(-16777216);
        this.video = playerView;
        View videoSurfaceView = playerView.getVideoSurfaceView();
        videoSurfaceView.getClass();
        // The layout must give a TextureView video surface; otherwise this cast throws during
        // construction.
        this.colorPaint = new FilmEnhancementPaint((TextureView) videoSurfaceView);
        addView(playerView);
    }

    public final void bind(Player player, boolean z, int i) {
        player.getClass();
        // The player is only reassigned when it differs from the current one, so rebinding just to
        // change the filter or resize mode keeps the existing attachment.
        if (this.video.getPlayer() != player) {
            this.video.setPlayer(player);
        }
        this.colorPaint.setEnabled(z);
        this.video.setResizeMode(i);
    }

    /**
     * Only the player is cleared; the filter state set by bind is left as it was.
     */
    public final void release() {
        this.video.setPlayer(null);
    }
}
