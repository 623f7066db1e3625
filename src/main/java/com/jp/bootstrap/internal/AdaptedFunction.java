package com.jp.bootstrap.internal;

/** A bound function reference: the method of the receiver that the subclass calls. */
public abstract class AdaptedFunction {
    protected final Object receiver;

    public AdaptedFunction(int arity, int flags, Class<?> owner, Object receiver, String name, String signature) {
        this.receiver = receiver;
    }
}
