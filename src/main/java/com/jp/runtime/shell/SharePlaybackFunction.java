/*
 * Wraps FilmPlayerActivity.sharePlayback as a one-argument Kotlin function; the generic invoke
 * casts its argument, forwards it, and returns Unit.
 */
package com.jp.runtime.shell;

import kotlin.jvm.functions.Function1;
import com.jp.runtime.shell.internal.FunctionReference;
import kotlin.Unit;

final class SharePlaybackFunction extends FunctionReference implements Function1 {
   public SharePlaybackFunction(Object receiver) {
      super(1, 0, FilmPlayerActivity.class, receiver, "sharePlayback", "sharePlayback(Lcom/jp/runtime/shell/PlaybackRequest;)V");
   }

   public final void invoke(PlaybackRequest request) {
      // A null request throws here instead of inside the activity.
      request.getClass();
      ((FilmPlayerActivity)this.receiver).sharePlayback(request);
   }

   @Override
   public Object invoke(Object request) {
      this.invoke((PlaybackRequest)request);
      return Unit.INSTANCE;
   }
}
