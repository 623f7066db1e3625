package com.jp.runtime.shell.internal;

import android.os.IBinder;

/**
 * asBinder returns the field as it is, null until it is assigned.
 */
public final class BinderHolder implements BinderInterface {
    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
