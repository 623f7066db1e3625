/*
 * Remembers one orientation between a matching enter and exit pair.
 */
package com.jp.runtime.shell;

public final class PlaybackOrientationCheckpoint {
   public static final int $stable = 8;
   private Integer original;

   public final void enter(int orientation) {
      // Later calls to enter before exit are ignored, so the first orientation recorded is kept.
      if (this.original == null) {
         this.original = orientation;
      }

   }

   /**
    * Returns null if enter was never called. After exit, the next enter records again.
    */
   public final Integer exit() {
      Integer original = this.original;
      this.original = null;
      return original;
   }
}
