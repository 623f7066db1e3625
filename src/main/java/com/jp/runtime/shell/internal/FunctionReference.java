package com.jp.runtime.shell.internal;

import kotlin.jvm.internal.FunctionReferenceImpl;

/** Bound function reference with the argument order of the lowered callers. */
public abstract class FunctionReference extends FunctionReferenceImpl {
    protected FunctionReference(int arity, int flags, Class owner, Object receiver, String name, String signature) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
