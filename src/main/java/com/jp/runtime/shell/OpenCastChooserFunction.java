/*
 * Wraps FilmPlayerActivity.openCastChooser as a four-argument Kotlin function so the player UI can
 * start a cast. The generic invoke casts each argument, unboxing the position from any Number, and
 * forwards it to the typed invoke. That method rejects null media, request or pause callback
 * before calling the activity.
 */
package com.jp.runtime.shell;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function4;
import com.jp.runtime.shell.internal.FunctionReference;
import kotlin.Unit;

final class OpenCastChooserFunction extends FunctionReference implements Function4 {
   public OpenCastChooserFunction(Object receiver) {
      super(4, 0, FilmPlayerActivity.class, receiver, "openCastChooser", "openCastChooser(Lcom/jp/runtime/shell/ResolvedMedia;Lcom/jp/runtime/shell/PlaybackRequest;JLkotlin/jvm/functions/Function0;)V");
   }

   @Override
   public Object invoke(Object media, Object request, Object positionMs, Object pauseLocal) {
      // positionMs may arrive as any boxed Number, so longValue() is used instead of a Long cast.
      this.invoke((ResolvedMedia)media, (PlaybackRequest)request, ((Number)positionMs).longValue(), (Function0)pauseLocal);
      return Unit.INSTANCE;
   }

   public final void invoke(ResolvedMedia media, PlaybackRequest request, long positionMs, Function0 pauseLocal) {
      media.getClass();
      request.getClass();
      pauseLocal.getClass();
      ((FilmPlayerActivity)this.receiver).openCastChooser(media, request, positionMs, pauseLocal);
   }
}
