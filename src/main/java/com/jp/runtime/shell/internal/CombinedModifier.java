/*
 * Joins two modifiers into one node of a chain, so that every query and fold visits first and then
 * second. The chain therefore behaves as one ordered sequence, and chaining further goes through
 * HashCombiner.join.
 */
package com.jp.runtime.shell.internal;

public final class CombinedModifier implements ComposeModifier {
    public final ComposeModifier first;
    public final ComposeModifier second;

    public CombinedModifier(ComposeModifier first, ComposeModifier second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public final boolean allMatch(nm0 predicate) {
        // Short-circuits: the second modifier is never asked once the first reports false.
        return this.first.allMatch(predicate) && this.second.allMatch(predicate);
    }

    @Override
    public final ComposeModifier chain(ComposeModifier other) {
        return HashCombiner.join(this, other);
    }

    @Override
    public final Object fold(CoroutineBlock operation, Object initial) {
        // The accumulator from folding first becomes the initial value for second, which keeps the
        // order left to right.
        Object folded = this.first.fold(operation, initial);
        return this.second.fold(operation, folded);
    }

    @Override
    public final boolean equals(Object other) {
        if (other instanceof CombinedModifier) {
            CombinedModifier combinedModifier = (CombinedModifier) other;
            if (this.first.equals(combinedModifier.first) && ObjectEquality.areEqual(this.second, combinedModifier.second)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Multiplies second's hash by 31 and adds first's; equals compares the same two parts, so
        // equal pairs hash alike.
        return (this.second.hashCode() * 31) + this.first.hashCode();
    }

    @Override
    public final String toString() {
        // Folds the whole chain with NodeSetterKey.joiner, starting from an empty string, and
        // wraps the result in square brackets.
        return "[" + (String) fold(NodeSetterKey.joiner, "") + "]";
    }
}
