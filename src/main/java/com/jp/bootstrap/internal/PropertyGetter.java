package com.jp.bootstrap.internal;

/** A property reference: as a function it reads the property of its argument. */
public abstract class PropertyGetter implements Mapper {
    public abstract Object get(Object receiver);

    @Override
    public Object invoke(Object receiver) {
        return get(receiver);
    }
}
