/*
 * Holds process-wide danmaku player state as observable cells behind a single static instance: an
 * on/off switch, a display look, and per-playback values such as work id, episode, line key, draft
 * text, input flag and sent cues. ensure reads the enabled flag and look from the
 * "jp-player-danmaku" preferences on its first successful call only. toggle and update call ensure
 * before changing state, so the stored values are loaded before they are overwritten and
 * persisted. positionMs is a plain static field rather than a state cell like the other
 * per-playback values.
 */
package com.jp.runtime.shell;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.compose.runtime.MutableIntState;
import androidx.compose.runtime.MutableLongState;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.SnapshotIntStateKt;
import androidx.compose.runtime.SnapshotLongStateKt;

import com.jp.runtime.shell.internal.ComposeStateFactory;

import java.util.Collections;
import java.util.List;

import kotlin.ranges.RangesKt;

public final class PlayerDanmakuGate {
   public static final int $stable = 0;
   public static final PlayerDanmakuGate INSTANCE = new PlayerDanmakuGate();
   private static final MutableState<Boolean> enabled$delegate;
   private static final MutableIntState visibilityRevision$delegate;
   private static final MutableState<DanmakuLook> look$delegate;
   /**
    * Set to true at the end of ensure and never cleared here, so the preferences are read at most
    * once per process and later ensure calls change nothing.
    */
   private static boolean loaded;
   private static final MutableLongState workId$delegate;
   private static long positionMs;
   private static final MutableState<Integer> episodeIndex$delegate;
   private static final MutableState<String> lineKey$delegate;
   private static final MutableState<String> draft$delegate;
   private static final MutableState<Boolean> inputActive$delegate;
   private static final MutableState<List<PlayerDanmakuCue>> sentCues$delegate;

   private PlayerDanmakuGate() {
   }

   public final boolean getEnabled() {
      return ((Boolean)enabled$delegate.getValue()).booleanValue();
   }

   public final void setEnabled(boolean value) {
      enabled$delegate.setValue(value);
   }

   public final int getVisibilityRevision() {
      return visibilityRevision$delegate.getIntValue();
   }

   /**
    * Private; only toggle changes it, adding one per call.
    */
   private final void setVisibilityRevision(int value) {
      visibilityRevision$delegate.setIntValue(value);
   }

   public final DanmakuLook getLook() {
      return (DanmakuLook)look$delegate.getValue();
   }

   public final void setLook(DanmakuLook value) {
      // getClass throws NullPointerException on a null argument before the cell is touched;
      // setDraft, setSentCues and the Context-taking methods use the same check.
      value.getClass();
      look$delegate.setValue(value);
   }

   public final long getWorkId() {
      return workId$delegate.getLongValue();
   }

   public final void setWorkId(long value) {
      workId$delegate.setLongValue(value);
   }

   public final long getPositionMs() {
      return positionMs;
   }

   public final void setPositionMs(long pos) {
      positionMs = pos;
   }

   public final Integer getEpisodeIndex() {
      return (Integer)episodeIndex$delegate.getValue();
   }

   public final void setEpisodeIndex(Integer value) {
      episodeIndex$delegate.setValue(value);
   }

   public final String getLineKey() {
      return (String)lineKey$delegate.getValue();
   }

   public final void setLineKey(String value) {
      lineKey$delegate.setValue(value);
   }

   public final String getDraft() {
      return (String)draft$delegate.getValue();
   }

   public final void setDraft(String value) {
      value.getClass();
      draft$delegate.setValue(value);
   }

   public final boolean getInputActive() {
      return ((Boolean)inputActive$delegate.getValue()).booleanValue();
   }

   public final void setInputActive(boolean value) {
      inputActive$delegate.setValue(value);
   }

   public final List<PlayerDanmakuCue> getSentCues() {
      return sentCues$delegate.getValue();
   }

   public final void setSentCues(List<PlayerDanmakuCue> value) {
      value.getClass();
      sentCues$delegate.setValue(value);
   }

   // Loads the saved settings once; invalid stored values fall back to the defaults.
   public final void ensure(Context context) {
      context.getClass();
      if (!loaded) {
         // Mode 0 is Context.MODE_PRIVATE; update writes to the same file name, so the keys read
         // here are the ones it saves.
         SharedPreferences prefs = context.getSharedPreferences("jp-player-danmaku", 0);
         this.setEnabled(prefs.getBoolean("enabled", true));
         // Opacity and fontSize go through clamp helpers with bounds 0.2 to 1.0 and 12 to 36,
         // instead of being checked against a fixed list like speed and area.
         float opacity = RangesKt.coerceIn(prefs.getFloat("opacity", 0.7F), 0.2F, 1.0F);
         int fontSize = RangesKt.coerceIn(prefs.getInt("fontSize", 18), 12, 36);
         Float speed = prefs.getFloat("speed", 10.0F);
         // Speed must equal one of the listed values exactly; any other stored float is dropped.
         // The boxed Float lets null mark that rejection, and the next statement then falls back
         // to 10.0.
         if (!PlayerDanmakuKt.getDANMAKU_SPEEDS().contains(speed.floatValue())) {
            speed = null;
         }

         float speedValue = speed != null ? speed.floatValue() : 10.0F;
         String area = prefs.getString("area", "quarter");
         // The null check covers a null stored under "area"; any value outside DANMAKU_AREAS
         // reverts to "quarter".
         if (area == null || !PlayerDanmakuKt.DANMAKU_AREAS.contains(area)) {
            area = "quarter";
         }

         boolean scroll = prefs.getBoolean("scroll", true);
         boolean top = prefs.getBoolean("top", true);
         boolean bottom = prefs.getBoolean("bottom", true);
         boolean antiOverlap = prefs.getBoolean("antiOverlap", true);
         boolean externalVisible = prefs.getBoolean("externalVisible", true);
         String sendMode = prefs.getString("sendMode", "scroll");
         // Only the exact strings "top", "bottom" and "scroll" pass; any other value, including
         // one differing only in case such as "Top", becomes "scroll".
         if (sendMode == null
            || (!sendMode.equals("top") && !sendMode.equals("bottom") && !sendMode.equals("scroll"))) {
            sendMode = "scroll";
         }

         String sendColor = prefs.getString("sendColor", "#FFFFFF");
         // The stored colour must match the DANMAKU_COLOR pattern in full, not just contain a
         // match; otherwise "#FFFFFF" is used.
         if (sendColor == null || !PlayerDanmakuContentKt.getDANMAKU_COLOR().matches(sendColor)) {
            sendColor = "#FFFFFF";
         }

         this.setLook(
            new DanmakuLook(
               opacity,
               fontSize,
               speedValue,
               area,
               scroll,
               top,
               bottom,
               antiOverlap,
               sendMode,
               sendColor,
               externalVisible
            )
         );
         // Set only after the look is stored. If a read above throws, for example a
         // ClassCastException from a key saved with another type, loaded stays false and the next
         // call tries again.
         loaded = true;
      }
   }

   public final void toggle(Context context) {
      context.getClass();
      this.ensure(context);
      // XOR with true flips the flag. The new value is saved through PlayerDanmakuKt, then the
      // revision rises by one, for example from 3 to 4.
      this.setEnabled(this.getEnabled() ^ true);
      PlayerDanmakuKt.setPlayerDanmakuEnabled(context, this.getEnabled());
      this.setVisibilityRevision(this.getVisibilityRevision() + 1);
   }

   public final void update(Context context, DanmakuLook value) {
      context.getClass();
      value.getClass();
      // Calling ensure first means a later first-time ensure cannot replace this look with the
      // stored one.
      this.ensure(context);
      this.setLook(value);
      // Saves every look field but not enabled, which toggle persists separately. apply writes
      // asynchronously, so the in-memory look is already current while the disk write may still be
      // pending.
      context.getSharedPreferences("jp-player-danmaku", 0)
         .edit()
         .putFloat("opacity", value.getOpacity())
         .putInt("fontSize", value.getFontSize())
         .putFloat("speed", value.getSpeed())
         .putString("area", value.getArea())
         .putBoolean("scroll", value.getScroll())
         .putBoolean("top", value.getTop())
         .putBoolean("bottom", value.getBottom())
         .putBoolean("antiOverlap", value.getAntiOverlap())
         .putBoolean("externalVisible", value.getExternalVisible())
         .putString("sendMode", value.getSendMode())
         .putString("sendColor", value.getSendColor())
         .apply();
   }

   public final void reset(Context context) {
      context.getClass();
      // Uses the same constructor call as the initial cell value in the static block, so reset
      // restores the in-memory look and overwrites every saved look key with it.
      this.update(
         context,
         new DanmakuLook()
      );
   }

   static {
      // These are the values seen before ensure loads anything: enabled, revision 0, work id 0, no
      // episode or line key, empty draft, input inactive and no sent cues.
      enabled$delegate = ComposeStateFactory.mutableStateOf(Boolean.TRUE);
      visibilityRevision$delegate = SnapshotIntStateKt.mutableIntStateOf(0);
      look$delegate = ComposeStateFactory.mutableStateOf(
         new DanmakuLook()
      );
      workId$delegate = SnapshotLongStateKt.mutableLongStateOf(0L);
      episodeIndex$delegate = ComposeStateFactory.mutableStateOf(null);
      lineKey$delegate = ComposeStateFactory.mutableStateOf(null);
      draft$delegate = ComposeStateFactory.mutableStateOf("");
      inputActive$delegate = ComposeStateFactory.mutableStateOf(Boolean.FALSE);
      sentCues$delegate = ComposeStateFactory.mutableStateOf(Collections.emptyList());
   }
}
