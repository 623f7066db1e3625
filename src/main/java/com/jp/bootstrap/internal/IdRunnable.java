package com.jp.bootstrap.internal;

import android.content.Context;

/** Runnables of the host told apart by their id: 17 warms the API endpoint up. */
public final class IdRunnable implements Runnable {
    private final int id;
    private final Object target;

    public IdRunnable(int id, Object target) {
        this.id = id;
        this.target = target;
    }

    @Override
    public void run() {
        if (id != 17) {
            throw new IllegalStateException("Unknown runnable " + id);
        }
        EndpointUtils.resolveOrigin((Context) target);
    }
}
