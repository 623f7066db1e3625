/*
 * Holds one float animation from a start to an end value together with the host clock that owns
 * it. The constructor builds its TargetAnimation from the animation source, the float converter
 * and both values, and seeds an observable state with the start value, which getValue reads back.
 */
package com.jp.runtime.shell.internal;

public final class AnimatableFloatState implements ValueHolder {
    public Float startValue;
    public final ValueState state;
    public boolean isUpdating;
    public long startTime;

    public AnimatableFloatState(TransitionHost frameClock, Float startValue, Float endValue, AnimationSource asset) {
        ValueConverter typeConverter = ScopeContextFactory.floatConverter;
        this.owner = frameClock;
        this.startValue = startValue;
        this.endValue = endValue;
        this.state = ComposeStateFactory.stateOf(startValue);
        this.animation = new TargetAnimation(asset, typeConverter, this.startValue, this.endValue, null);
    }

    @Override
    public final Object getValue() {
        return this.state.getValue();
    }

    public final TransitionHost owner;
    public Float endValue;
    public TargetAnimation animation;
    public boolean isFinished;
}
