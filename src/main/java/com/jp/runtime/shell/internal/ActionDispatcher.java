/*
 * Routes a one-argument call to one of many small bodies chosen by the integer fixed at
 * construction. Several bodies only cast their argument and return the unit value, some forward to
 * player-screen callbacks or download-state formatters, one picks a touch or leanback platform
 * style from the Android context, and one passes the argument to every registered listener.
 * Because kind is final, an instance always runs the same body.
 */
package com.jp.runtime.shell.internal;

import android.content.Context;

import com.jp.runtime.shell.ChromeEpisodeItem;
import com.jp.runtime.shell.ChromeLineItem;
import com.jp.runtime.shell.EmbeddedFilmPlayerControllerKt;
import com.jp.runtime.shell.FilmPlayerActivityKt;
import com.jp.runtime.shell.JpPlayerGestureChromeKt;
import com.jp.runtime.shell.PlayerCastRouteItem;
import com.jp.runtime.shell.PlayerDownloadUiState;

import java.util.List;

/* One function object per lambda; kind selects which body runs. */
public final class ActionDispatcher implements Function1 {
  /**
   * Set once in the constructor: 0 to 28 pick a numbered case, and any other value, negatives
   * included, reaches the default.
   */
  public final int kind;

  public ActionDispatcher(int i) {
    this.kind = i;
  }

  @Override
  public final Object invoke(Object obj) {
    // Shared result for the bodies that produce no value of their own.
    UnitValue unitValue = UnitValue.INSTANCE;
    // Loop index used only by the listener loop in case 27.
    int i = 0;
    switch (this.kind) {
      case 0:
        {
          // The cast still runs, so an argument of the wrong type fails with ClassCastException
          // even though the scope is not used.
          PropertyScope scope = (PropertyScope) obj;
          return unitValue;
        }
      case 1:
        {
          PropertyScope scope1 = (PropertyScope) obj;
          return unitValue;
        }
      case 2:
        ((Releasable) obj).release();
        return unitValue;
      case 3:
        Edit edit = (Edit) obj;
        return unitValue;
      case 4:
        Edit edit2 = (Edit) obj;
        return unitValue;
      case 5:
        KStoreVisitor kStoreVisitor = (KStoreVisitor) obj;
        LocalKey contextKey = PlatformLocals.CONTEXT;
        LocalReaderNode readerNode = (LocalReaderNode) kStoreVisitor;
        PlatformStyle platformStyle;
        // Leanback marks a TV device
        if (!((Context) LocalReaders.readLocal(readerNode, contextKey)).getPackageManager().hasSystemFeature("android.software.leanback")) {
          PlatformStyleCompanion.INSTANCE.getClass();
          platformStyle = TouchPlatformStyle.STYLE;
        } else {
          platformStyle = LeanbackPlatformStyle.STYLE;
        }
        return platformStyle;
      case 6:
        PropertyScopes.applyMode((PropertyScope) obj, 0);
        return unitValue;
      case 7:
        {
          PropertyScope scope7 = (PropertyScope) obj;
          return unitValue;
        }
      case 8:
      case 9:
        Range range = (Range) obj;
        range.getClass();
        throw new ClassCastException();
      case 10:
        Subtree subtree = (Subtree) obj;
        // A MasterSubtree comes back as itself, any other subtree yields null, and a null argument
        // also yields null because instanceof is false for null.
        return subtree instanceof MasterSubtree ? (MasterSubtree) subtree : null;
      case 11:
        Candidate candidate = (Candidate) obj;
        // Accepts every candidate, so as a predicate it filters nothing out.
        return true;
      case 12:
        // Cases 12 to 14 turn the same download state into its label, description and icon.
        return EmbeddedFilmPlayerControllerKt.downloadStateLabel((PlayerDownloadUiState) obj);
      case 13:
        return EmbeddedFilmPlayerControllerKt.downloadStateDescription((PlayerDownloadUiState) obj);
      case 14:
        return EmbeddedFilmPlayerControllerKt.downloadStateIcon((PlayerDownloadUiState) obj);
      case 15:
        Edit edit3 = (Edit) obj;
        return unitValue;
      case 16:
        // Cases 16 to 26 cast the argument to the type each player-activity callback expects and
        // return that callback's result.
        return FilmPlayerActivityKt.onEpisodeDrawerStateChange((EpisodeDrawerState) obj);
      case 17:
        return FilmPlayerActivityKt.onSelectedIndexChange((Integer) obj);
      case 18:
        return FilmPlayerActivityKt.onFocusedIndexChange((Integer) obj);
      case 19:
        return FilmPlayerActivityKt.onEpisodeClick((ChromeEpisodeItem) obj);
      case 20:
        return FilmPlayerActivityKt.onVisibleChange((Boolean) obj);
      case 21:
        return FilmPlayerActivityKt.onExpandedChange((Boolean) obj);
      case 22:
        return FilmPlayerActivityKt.onLineClick((ChromeLineItem) obj);
      case 23:
        return FilmPlayerActivityKt.onCastRouteClick((PlayerCastRouteItem) obj);
      case 24:
        return FilmPlayerActivityKt.onEnabledChange((Boolean) obj);
      case 25:
        return FilmPlayerActivityKt.onCastRouteSelect((PlayerCastRouteItem) obj);
      case 26:
        return FilmPlayerActivityKt.onEpisodeSelect((ChromeEpisodeItem) obj);
      case 27:
        // Holding the registry lock keeps other code that synchronizes on it from changing the
        // list mid-loop; size is read once, and each listener is called in list order with the
        // same argument.
        synchronized (ListenerRegistry.LOCK) {
          List listeners = ListenerRegistry.listeners;
          int size = listeners.size();
          for (; i < size; i++) {
            ((Function1) listeners.get(i)).invoke(obj);
          }
        }
        return unitValue;
      case 28:
        Edit edit4 = (Edit) obj;
        return unitValue;
      default:
        // Reached by every kind outside 0 to 28.
        return JpPlayerGestureChromeKt.onGestureToggle((Boolean) obj);
    }
  }
}
