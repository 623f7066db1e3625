/*
 * Runs a repeating progress report while active, using injected schedule and cancel functions
 * around one reusable Runnable. setActive(true) posts the first tick after intervalMs, each tick
 * reports and posts itself again, and setActive(false) cancels a pending post. The queued flag
 * keeps at most one post outstanding.
 */
package com.jp.runtime.shell;

import com.jp.bootstrap.internal.CallbackAction;
import com.jp.bootstrap.internal.Factory;
import com.jp.bootstrap.internal.ManagerTask;

public final class PlayerProgressTicker {
   private final long intervalMs;
   private final Factory postDelayed;
   private final CallbackAction removeCallbacks;
   private final ManagerTask report;
   private boolean active;
   private final Runnable callback;
   private boolean queued;
   public static final int $stable = 8;

   public PlayerProgressTicker(
      long intervalMs,
      Factory postDelayed,
      CallbackAction removeCallbacks,
      ManagerTask report
   ) {
      super();
      postDelayed.getClass();
      removeCallbacks.getClass();
      report.getClass();
      this.intervalMs = intervalMs;
      this.postDelayed = postDelayed;
      this.removeCallbacks = removeCallbacks;
      this.report = report;
      // One Runnable is built here and reused, so the instance given to removeCallbacks is the one
      // that was posted.
      this.callback = () -> callback$lambda$0(this);
   }

   public final void setActive(boolean value) {
      // Repeating the current value does nothing, so activating twice cannot schedule twice.
      if (this.active != value) {
         this.active = value;
         if (this.active) {
            this.queueNext();
         } else if (this.queued) {
            this.removeCallbacks.invoke(this.callback);
            this.queued = false;
         }
      }
   }

   private final void queueNext() {
      if (this.active && !this.queued) {
         this.queued = true;
         this.postDelayed.invoke(this.callback, this.intervalMs);
      }
   }

   // One tick: report progress and schedule the next tick while still active.
   private static final void callback$lambda$0(PlayerProgressTicker this$0) {
      // Cleared before anything else so queueNext can post again; if the ticker was deactivated
      // meanwhile, the chain stops here without reporting.
      this$0.queued = false;
      if (this$0.active) {
         this$0.report.invoke();
         this$0.queueNext();
      }
   }
}
