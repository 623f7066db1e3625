/*
 * Immutable set that always holds exactly one element, and construction rejects null through
 * getClass. Membership, hashing and the string form all delegate to that element's equals,
 * hashCode and toString. Iteration and asList wrap the same element.
 */
package com.jp.runtime.shell.internal;

public final class SingletonSet extends ImmutableSetBase {
    public final transient Object element;

    public SingletonSet(Object obj) {
        obj.getClass();
        this.element = obj;
    }

    @Override
    public final MediaMetadataDefaults asList() {
        return MediaMetadataDefaults.of(this.element);
    }

    @Override
    public final int copyIntoArray(int i, Object[] objArr) {
        // Writes the element at index i and returns i + 1, the next free slot, so copies can be
        // chained. i must be a valid index of objArr.
        objArr[i] = this.element;
        return i + 1;
    }

    @Override
    public final boolean contains(Object obj) {
        return this.element.equals(obj);
    }

    @Override
    public final boolean isPartialView() {
        return false;
    }

    @Override
    public final ReadOnlyIterator iterator() {
        return new SingletonIterator(this.element);
    }

    @Override
    public final int hashCode() {
        return this.element.hashCode();
    }

    @Override
    public final int size() {
        return 1;
    }

    @Override
    public final String toString() {
        return "[" + this.element.toString() + "]";
    }
}
