/*
 * Wraps a drawable's ConstantState so that every drawable it creates comes back inside a
 * WrappedVectorDrawable. Theme and configuration queries pass straight to the delegate. Each
 * newDrawable variant asks the delegate with the same arguments, casts the result to
 * VectorDrawable and stores it in a new wrapper.
 */
package com.jp.runtime.shell.internal;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;

public final class VectorConstantState extends Drawable.ConstantState {
    public final Drawable.ConstantState delegate;

    public VectorConstantState(Drawable.ConstantState constantState) {
        this.delegate = constantState;
    }

    @Override
    public final boolean canApplyTheme() {
        return this.delegate.canApplyTheme();
    }

    @Override
    public int getChangingConfigurations() {
        return this.delegate.getChangingConfigurations();
    }

    @Override
    public final Drawable newDrawable() {
        WrappedVectorDrawableBase drawable = new WrappedVectorDrawable();
        // The cast requires the delegate to produce a VectorDrawable; any other drawable type
        // throws ClassCastException here and in the two overloads below.
        drawable.vectorDrawable = (VectorDrawable) this.delegate.newDrawable();
        return drawable;
    }

    @Override
    public final Drawable newDrawable(Resources resources) {
        WrappedVectorDrawableBase drawable = new WrappedVectorDrawable();
        drawable.vectorDrawable = (VectorDrawable) this.delegate.newDrawable(resources);
        return drawable;
    }

    @Override
    public final Drawable newDrawable(Resources resources, Resources.Theme theme) {
        WrappedVectorDrawableBase drawable = new WrappedVectorDrawable();
        drawable.vectorDrawable = (VectorDrawable) this.delegate.newDrawable(resources, theme);
        return drawable;
    }
}
