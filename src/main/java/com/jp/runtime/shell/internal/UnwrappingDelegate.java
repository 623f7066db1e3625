/*
 * Context key pairing an owner with a delegate key. A nested UnwrappingDelegate is replaced by its
 * inner delegate, so delegate is never itself an UnwrappingDelegate.
 */
package com.jp.runtime.shell.internal;

public final class UnwrappingDelegate implements ContextKey {

    public final ContextKey delegate;

    public final nm0 owner;

    public UnwrappingDelegate(ContextKey delegate2, nm0 block) {
        delegate2.getClass();
        owner = block;
        delegate = delegate2 instanceof UnwrappingDelegate ? ((UnwrappingDelegate) delegate2).delegate : delegate2;
    }
}
