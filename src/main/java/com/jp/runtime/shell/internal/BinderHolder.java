/*
 * Exposes a settable IBinder through the IInterface contract; asBinder returns whatever the field
 * holds, null until assigned.
 */
package com.jp.runtime.shell.internal;

import android.os.IBinder;
import android.os.IInterface;

public final class BinderHolder implements IInterface {
    public IBinder binder;

    @Override
    public final IBinder asBinder() {
        return this.binder;
    }
}
