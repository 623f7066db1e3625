/*
 * Forwards an int callback to the owner's playback session, dropping it once that session is
 * released.
 */
package com.jp.runtime.shell.internal;

import j$.util.function.IntConsumer$_CC;

import java.util.function.IntConsumer;

public final class IntCallbackAdapter implements IntConsumer {

    public final PlayerHolder owner;

    public IntCallbackAdapter(PlayerHolder playerHolder) {
        this.owner = playerHolder;
    }

    @Override
    public final void accept(int i) {
        // The session is read from the owner on each call, so whichever session the owner holds at
        // that moment is used.
        PlaybackSession playbackSession = this.owner.session;
        if (playbackSession.isReleased) {
            return;
        }
        playbackSession.dispatch(1, 19, i);
    }

    public IntConsumer andThen(IntConsumer consumer) {
        return IntConsumer$_CC.$default$andThen(this, consumer);
    }
}
