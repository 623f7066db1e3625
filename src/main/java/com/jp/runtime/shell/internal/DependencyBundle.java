/*
 * Bundles four dependencies into one immutable holder, so they can be passed as a single object.
 */
package com.jp.runtime.shell.internal;

public final class DependencyBundle {
    public final uo2 primary;
    public final td0 quaternary;
    public final yo2 secondary;
    public final uc0 tertiary;

    /**
     * Parameter order is primary, secondary, tertiary, quaternary, which differs from the order
     * the fields are declared in.
     */
    public DependencyBundle(uo2 primary, yo2 secondary, uc0 tertiary, td0 quaternary) {
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
        this.quaternary = quaternary;
    }
}
