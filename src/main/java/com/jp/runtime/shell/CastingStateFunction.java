/*
 * Wraps FilmPlayerActivity.handleCastingState as a one-argument Kotlin function, so CastingGateway
 * can pass casting-state JSON into the activity and get Unit back.
 */
package com.jp.runtime.shell;

import kotlin.jvm.functions.Function1;
import com.jp.runtime.shell.internal.FunctionReference;
import kotlin.Unit;

import org.json.JSONObject;

final class CastingStateFunction extends FunctionReference implements Function1 {
   public CastingStateFunction(Object receiver) {
      super(1, 0, FilmPlayerActivity.class, receiver, "handleCastingState", "handleCastingState(Lorg/json/JSONObject;)V");
   }

   public final void invoke(JSONObject state) {
      // getClass() throws on a null state before the activity is reached.
      state.getClass();
      ((FilmPlayerActivity)this.receiver).handleCastingState(state);
   }

   @Override
   public Object invoke(Object state) {
      this.invoke((JSONObject)state);
      return Unit.INSTANCE;
   }
}
