/*
 * Wraps FilmPlayerActivity.finish as a no-argument Kotlin function so the player's back action
 * closes the activity.
 */
package com.jp.runtime.shell;

import kotlin.jvm.functions.Function0;
import com.jp.runtime.shell.internal.FunctionReference;
import kotlin.Unit;

final class FinishFunction extends FunctionReference implements Function0 {
   public FinishFunction(Object receiver) {
      super(0, 0, FilmPlayerActivity.class, receiver, "finish", "finish()V");
   }

   public final void callFinish() {
      ((FilmPlayerActivity)this.receiver).finish();
   }

   @Override
   public Object invoke() {
      // Returns Unit to satisfy the Function0 contract.
      this.callFinish();
      return Unit.INSTANCE;
   }
}
