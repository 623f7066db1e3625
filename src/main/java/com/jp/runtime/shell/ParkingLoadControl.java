/*
 * Wraps a BufferingLoadControl and adds a parked switch that callers flip with setParked. The
 * switch gates only shouldContinueLoading and shouldContinuePreloading, and while it is set they
 * return false without asking the delegate. shouldStartPlayback ignores the flag, so playback can
 * still begin from media that is already buffered. Lifecycle and track-selection callbacks pass
 * straight through, with onStopped mapped to handleStopped. Because the flag is read only when
 * these methods are called, a change takes effect at the next such call.
 */
package com.jp.runtime.shell;

import com.jp.bootstrap.internal.BufferAllocator;
import com.jp.bootstrap.internal.BufferingLoadControl;
import com.jp.bootstrap.internal.LoadParameters;
import com.jp.bootstrap.internal.MediaRenderer;
import com.jp.bootstrap.internal.MediaTimeline;
import com.jp.bootstrap.internal.PeriodKey;
import com.jp.bootstrap.internal.PlayerAllocator;
import com.jp.bootstrap.internal.PlayerLoadControl;
import com.jp.bootstrap.internal.PlayerToken;
import com.jp.bootstrap.internal.TrackChoice;
import com.jp.bootstrap.internal.TrackGroupSet;

/** Forwards to a delegate load control, but stops all loading while parked. */
final class ParkingLoadControl implements PlayerLoadControl {
   /**
    * Declared volatile so that a change made on one thread is seen by the thread that polls the
    * load-control methods.
    */
   private volatile boolean parked;
   private final BufferingLoadControl delegate;

   public ParkingLoadControl(BufferingLoadControl delegate) {
      this.delegate = delegate;
   }

   @Override
   public BufferAllocator getAllocator(PlayerToken player) {
      // A new allocator wrapper is built on every call, pairing the shared delegate with the given
      // player.
      return new PlayerAllocator(this.delegate, player);
   }

   @Override
   public long getBackBufferDurationUs(PlayerToken player) {
      // Reads the delegate's field directly and ignores player, so every player gets the same
      // value.
      return this.delegate.backBufferDurationUs;
   }

   public final boolean getParked() {
      return this.parked;
   }

   @Override
   public void onPrepared(PlayerToken player) {
      this.delegate.onPrepared(player);
   }

   @Override
   public void onReleased(PlayerToken player) {
      this.delegate.onReleased(player);
   }

   @Override
   public void onStopped(PlayerToken player) {
      this.delegate.handleStopped(player);
   }

   @Override
   public void onTracksSelected(LoadParameters parameters, TrackGroupSet trackGroups, TrackChoice[] selections) {
      this.delegate.onTracksSelected(parameters, trackGroups, selections);
   }

   @Override
   public boolean retainBackBufferFromKeyframe(PlayerToken player) {
      // Like the back-buffer duration, this takes the delegate's value for every player.
      return this.delegate.keepsBackBufferFromKeyframe;
   }

   public final void setParked(boolean parked) {
      this.parked = parked;
   }

   @Override
   public boolean shouldContinueLoading(LoadParameters parameters) {
      if (this.parked) {
         return false;
      }
      return this.delegate.shouldContinueLoading(parameters);
   }

   @Override
   public boolean shouldContinuePreloading(PlayerToken player, MediaTimeline timeline, PeriodKey periodKey, long bufferedDurationUs) {
      if (this.parked) {
         return false;
      } else {
         return this.delegate.shouldContinuePreloading(player, timeline, periodKey, bufferedDurationUs);
      }
   }

   @Override
   public boolean shouldStartPlayback(LoadParameters parameters) {
      // Not gated by parked, so parking stops fetching more data but does not hold back a start.
      return this.delegate.shouldStartPlayback(parameters);
   }

   @Deprecated
   public long getBackBufferDurationUs() {
      // These player-less overloads throw IllegalStateException rather than forwarding anything.
      throw new IllegalStateException("getBackBufferDurationUs not implemented");
   }

   @Deprecated
   public boolean retainBackBufferFromKeyframe() {
      throw new IllegalStateException("retainBackBufferFromKeyframe not implemented");
   }

   @Deprecated
   public void onPrepared() {
      throw new IllegalStateException("onPrepared not implemented");
   }

   @Deprecated
   public void onReleased() {
      throw new IllegalStateException("onReleased not implemented");
   }

   @Deprecated
   public void onStopped() {
      throw new IllegalStateException("onStopped not implemented");
   }

   @Override
   @Deprecated
   public boolean shouldStartPlayback(long bufferedDurationUs, float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs) {
      PlayerLoadControl.super.shouldStartPlayback(bufferedDurationUs, playbackSpeed, rebuffering, targetLiveOffsetUs);
      throw null;
   }

   @Deprecated
   public boolean shouldStartPlayback(MediaTimeline timeline, PeriodKey periodKey, long bufferedDurationUs, float playbackSpeed, boolean rebuffering, long targetLiveOffsetUs) {
      // Drops the timeline and period, then forwards to the four-argument overload.
      return shouldStartPlayback(bufferedDurationUs, playbackSpeed, rebuffering, targetLiveOffsetUs);
   }

   @Deprecated
   public void onTracksSelected(PlayerToken player, MediaTimeline timeline, PeriodKey periodKey, MediaRenderer[] renderers, TrackGroupSet trackGroups, TrackChoice[] selections) {
      // Drops the player and passes the rest on to the next overload.
      this.onTracksSelected(timeline, periodKey, renderers, trackGroups, selections);
   }

   @Override
   @Deprecated
   public void onTracksSelected(MediaTimeline timeline, PeriodKey periodKey, MediaRenderer[] renderers, TrackGroupSet trackGroups, TrackChoice[] selections) {
      // Drops the timeline and period key, then forwards with only renderers, groups and
      // selections.
      this.onTracksSelected(renderers, trackGroups, selections);
   }

   @Deprecated
   public boolean shouldContinueLoading(long playbackPositionUs, long bufferedDurationUs, float playbackSpeed) {
      throw new IllegalStateException("shouldContinueLoading not implemented");
   }

   @Override
   @Deprecated
   public void onTracksSelected(MediaRenderer[] renderers, TrackGroupSet trackGroups, TrackChoice[] selections) {
      PlayerLoadControl.super.onTracksSelected(renderers, trackGroups, selections);
      throw null;
   }
}
