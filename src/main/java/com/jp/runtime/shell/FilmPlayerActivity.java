/*
 * Reads playback parameters from the launching Intent, normalizes them into a PlaybackRequest and
 * renders NativeFilmPlayer through Compose with remembered callbacks for back, cast, share, hints
 * and orientation. Casting is a two-step handshake: openCastChooser stores a PendingStandaloneCast
 * and opens the gateway's chooser, then handleCastingState, fed by CastingStateFunction, starts
 * remote playback once a remote-capable route is selected. It drops the pending cast when nothing
 * is selected or being discovered. Lifecycle callbacks hold or release PluginPlaybackKeepAlive,
 * and onDestroy closes the gateway.
 */
package com.jp.runtime.shell;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.compose.ComponentActivityKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.jp.runtime.web.RuntimeWindowKt;
import com.jp.runtime.web.RuntimeWindowMode;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;
import kotlin.text.StringsKt;

/**
 * Compose video playback Activity; supports casting, sharing and landscape/portrait switching.
 */
public final class FilmPlayerActivity extends ComponentActivity {

  /** 影片 ID（Long）。 */
  public static final String EXTRA_WORK_ID = "workId";

  /** 剧集稳定 key（String，可空）。 */
  public static final String EXTRA_EPISODE_KEY = "episodeKey";

  /** 剧集序号（Int，可选；`-1` 表示无）。 */
  public static final String EXTRA_EPISODE_INDEX = "episodeIndex";

  /** 可选线路稳定 key。 */
  public static final String EXTRA_LINE_KEY = "lineKey";

  /** 播放器标题。 */
  public static final String EXTRA_TITLE = "title";

  /** 海报。 */
  public static final String EXTRA_POSTER = "poster";

  /** 起播位置（秒；<0 表示默认从头）。 */
  public static final String EXTRA_START_SECONDS = "startSeconds";

  /** 是否竖屏播放（true=portrait，false=landscape）。 */
  public static final String EXTRA_PORTRAIT = "portrait";

  public static final Companion Companion = new Companion();

  /**
   * Created in onCreate and closed in onDestroy; its state callback is what drives
   * handleCastingState.
   */
  private CastingGateway castingGateway;

  /**
   * Set only by openCastChooser and cleared once a cast is attempted, cancelled or the activity is
   * destroyed; null means no cast is waiting for a route.
   */
  private PendingStandaloneCast pendingCast;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    RuntimeWindowKt.configureRuntimeWindow(this, RuntimeWindowMode.MEDIA_IMMERSIVE);
    // 屏幕常亮
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Built before setContent, so the cast callback in the UI never sees a null gateway.
    castingGateway = new CastingGateway(this, new CastingStateFunction(this));

    // A missing work id reads as 0.
    long workId = getIntent().getLongExtra(EXTRA_WORK_ID, 0L);
    String episodeKey = getIntent().getStringExtra(EXTRA_EPISODE_KEY);
    // Null and blank keys both end up null, e.g. "  " becomes null.
    if (episodeKey == null) episodeKey = "";
    if (StringsKt.isBlank(episodeKey)) {
      episodeKey = null;
    }
    // Any negative index, including the -1 default, becomes null, so the request carries null for
    // "no episode".
    Integer episodeIndex = getIntent().getIntExtra(EXTRA_EPISODE_INDEX, -1);
    if (episodeIndex < 0) episodeIndex = null;
    String lineKey = getIntent().getStringExtra(EXTRA_LINE_KEY);
    if (lineKey == null) lineKey = "";
    if (StringsKt.isBlank(lineKey)) {
      lineKey = null;
    }
    String title = getIntent().getStringExtra(EXTRA_TITLE);
    if (title == null) title = "";
    // A missing or blank title falls back to a fixed "now playing" label.
    if (StringsKt.isBlank(title)) {
      title = "正在播放";
    }
    long startSeconds = getIntent().getLongExtra(EXTRA_START_SECONDS, 0L);
    // Negative starts are clamped, e.g. -5 becomes 0, so playback begins from the start.
    if (startSeconds < 0L) startSeconds = 0L;
    // Without the extra the player starts in landscape.
    boolean portrait = getIntent().getBooleanExtra(EXTRA_PORTRAIT, false);

    // The remaining fields take their defaults: no download ids, not forced offline, autoplay.
    PlaybackRequest request = new PlaybackRequest(
        workId,
        episodeKey,
        episodeIndex,
        lineKey,
        title,
        startSeconds,
        portrait,
        null,
        null,
        false,
        true
    );
    // Every recomposition calls composeFilmPlayer with the same request and activity captured
    // here.
    ComponentActivityKt.setContent(this, null, (Function2) ComposableLambdaKt.composableLambdaInstance(1963609283, true,
        (Function2) (composer, changed) ->
            composeFilmPlayer(request, this, (Composer) composer, ((Number) changed).intValue())));
  }

  /**
   * Compose body that builds or reuses one callback per player action and hands them, with the
   * request, to NativeFilmPlayer.
   */
  private static final Unit composeFilmPlayer(
      PlaybackRequest request,
      FilmPlayerActivity activity,
      Composer $composer,
      int $changed) {
    // parametersChanged is false only when the low two bits are exactly 2, e.g. $changed 2 or 6;
    // shouldExecute uses it to decide whether the body may be skipped.
    boolean parametersChanged = ($changed & 3) != 2;
    Composer composer = $composer;
    if (composer.shouldExecute(parametersChanged, $changed & 1)) {
      // Each callback is remembered and only recreated when the activity changes.
      boolean invalid = composer.changed(activity);
      // Remembered slots are read in call order, so the six blocks below must keep their order
      // across compositions.
      Object rememberedValue = composer.rememberedValue();
      Object empty = Composer.Companion.getEmpty();

      // A new function is created on first composition, when the slot is empty, or when a
      // different activity instance is passed.
      if (invalid || rememberedValue == empty) {
        rememberedValue = new FinishFunction(activity);
        composer.updateRememberedValue(rememberedValue);
      }

      Function0 onBack = (Function0) rememberedValue;
      invalid = composer.changed(activity);
      rememberedValue = composer.rememberedValue();
      if (invalid || rememberedValue == empty) {
        rememberedValue = new OpenCastChooserFunction(activity);
        composer.updateRememberedValue(rememberedValue);
      }

      Function4 onCast = (Function4) rememberedValue;
      invalid = composer.changed(activity);
      rememberedValue = composer.rememberedValue();
      if (invalid || rememberedValue == empty) {
        rememberedValue = new SharePlaybackFunction(activity);
        composer.updateRememberedValue(rememberedValue);
      }

      Function1 onShare = (Function1) rememberedValue;
      invalid = composer.changed(activity);
      rememberedValue = composer.rememberedValue();
      if (invalid || rememberedValue == empty) {
        // Lambdas capture the activity passed in, which is why a changed activity forces a new
        // instance.
        rememberedValue = (Function0) () -> showSpeedHint(activity);
        composer.updateRememberedValue(rememberedValue);
      }

      Function0 onSpeedHint = (Function0) rememberedValue;
      invalid = composer.changed(activity);
      rememberedValue = composer.rememberedValue();
      if (invalid || rememberedValue == empty) {
        rememberedValue = (Function0) () -> showEpisodeSelectHint(activity);
        composer.updateRememberedValue(rememberedValue);
      }

      Function0 onEpisodeHint = (Function0) rememberedValue;
      invalid = composer.changed(activity);
      rememberedValue = composer.rememberedValue();
      if (invalid || rememberedValue == empty) {
        rememberedValue = (Function1) landscape -> setOrientation(activity, (Boolean) landscape);
        composer.updateRememberedValue(rememberedValue);
      }

      Function1 onOrientation = (Function1) rememberedValue;
      // A changed mask of 0 leaves NativeFilmPlayer to compare its own parameters.
      FilmPlayerActivityKt.NativeFilmPlayer(
          request, onBack, onCast, onShare, onSpeedHint, onEpisodeHint, onOrientation, composer, 0);
    } else {
      // Nothing changed, so the previous output is reused.
      composer.skipToGroupEnd();
    }

    return Unit.INSTANCE;
  }

  private static final Unit showSpeedHint(FilmPlayerActivity activity) {
    Toast.makeText(activity, "可在播放器底栏调整倍速与画质", Toast.LENGTH_SHORT).show();
    return Unit.INSTANCE;
  }

  private static final Unit showEpisodeSelectHint(FilmPlayerActivity activity) {
    Toast.makeText(activity, "请返回详情页选择剧集", Toast.LENGTH_SHORT).show();
    return Unit.INSTANCE;
  }

  /**
   * Landscape uses the sensor variant, so either landscape direction is allowed; portrait is fixed
   * upright.
   */
  private static final Unit setOrientation(FilmPlayerActivity activity, boolean landscape) {
    activity.setRequestedOrientation(landscape
        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    return Unit.INSTANCE;
  }

  /**
   * Replaces any earlier pending cast; the result arrives later through handleCastingState, not
   * from showChooser.
   */
  final void openCastChooser(ResolvedMedia media, PlaybackRequest request, long positionMs, Function0 pauseLocal) {
    pendingCast = new PendingStandaloneCast(media, request, positionMs, pauseLocal);
    castingGateway.showChooser(this);
  }

  final void handleCastingState(JSONObject state) {
    PendingStandaloneCast pending = pendingCast;
    // States arriving when no cast is waiting are ignored.
    if (pending == null) return;
    JSONObject capabilities = state.optJSONObject("capabilities");
    // A missing capabilities object counts as no remote playback support.
    boolean supportsRemote = capabilities != null && capabilities.optBoolean("remote_playback");
    boolean selected = state.optBoolean("route_selected");
    boolean discovering = state.optBoolean("discovering");
    if (selected && supportsRemote) {
      // Cleared before play so a later state update cannot start the same cast twice.
      pendingCast = null;
      // A URL containing ".m3u8" in any case is sent as HLS, anything else as MP4; episode index 0
      // is labelled "第1集".
      JSONObject response = castingGateway.play(
          pending.getMedia().getUrl(),
          StringsKt.contains(pending.getMedia().getUrl(), ".m3u8", true)
              ? "application/x-mpegURL"
              : "video/mp4",
          pending.getRequest().getTitle(),
          pending.getRequest().getEpisodeIndex() == null ? null : "第" + (pending.getRequest().getEpisodeIndex() + 1) + "集",
          null,
          pending.getPositionMs()
      );
      // Local playback is paused only when the remote side accepts the request.
      if (response.optBoolean("accepted")) {
        pending.getPauseLocal().invoke();
        Toast.makeText(this, "已连接投屏设备", Toast.LENGTH_SHORT).show();
      } else {
        Toast.makeText(this, "当前设备暂不支持视频投屏", Toast.LENGTH_SHORT).show();
      }
      return;
    }
    // A route selected without remote support keeps the cast pending; it is dropped only when
    // nothing is selected and discovery has stopped.
    if (!selected && !discovering) {
      pendingCast = null;
    }
  }

  /**
   * Shares a plain-text line built from the title through the system chooser.
   */
  final void sharePlayback(PlaybackRequest request) {
    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, request.getTitle());
    intent.putExtra(Intent.EXTRA_TEXT, "正在观看《" + request.getTitle() + "》");
    startActivity(Intent.createChooser(intent, "分享影片"));
  }

  @Override
  public void onResume() {
    super.onResume();
    // Back in the foreground, so the keep-alive hold is released.
    PluginPlaybackKeepAlive.INSTANCE.setHeld(this, false);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) {
      RuntimeWindowKt.applyRuntimeWindowMode(this, RuntimeWindowMode.MEDIA_IMMERSIVE);
    }
  }

  @Override
  public void onStop() {
    // In picture-in-picture the activity stays visible, so the hold is taken only when it is truly
    // leaving view.
    if (!isInPictureInPictureMode()) {
      PluginPlaybackKeepAlive.INSTANCE.setHeld(this, true);
    }
    super.onStop();
  }

  @Override
  public void onDestroy() {
    // Releases the hold and the pending cast before closing the gateway, which may be null if
    // onCreate did not reach its creation.
    PluginPlaybackKeepAlive.INSTANCE.setHeld(this, false);
    pendingCast = null;
    if (castingGateway != null) {
      castingGateway.close();
    }
    super.onDestroy();
  }

  public static final class Companion {
    private Companion() {}

  }
}
