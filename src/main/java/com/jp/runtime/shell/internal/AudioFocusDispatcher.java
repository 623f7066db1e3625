/*
 * Relays audio focus changes through a handler of its own, built on the looper of the handler
 * passed in. Each change is wrapped in a FocusChangeTask that carries the focus value and this
 * dispatcher, then handed to TimeUtils.postOrRun.
 */
package com.jp.runtime.shell.internal;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

public final class AudioFocusDispatcher implements AudioManager.OnAudioFocusChangeListener {

    public final AudioManager.OnAudioFocusChangeListener listener;

    public final Handler handler;

    public AudioFocusDispatcher(AudioManager.OnAudioFocusChangeListener onAudioFocusChangeListener, Handler handler) {
        this.listener = onAudioFocusChangeListener;
        Looper looper = handler.getLooper();
        String info = TimeUtils.INFO;
        // Only the looper of the given handler is used; that handler object is not kept.
        this.handler = new Handler(looper, null);
    }

    @Override
    public final void onAudioFocusChange(int focusChange) {
        FocusChangeTask task = new FocusChangeTask(focusChange, 0, this);
        TimeUtils.postOrRun(this.handler, task);
    }
}
