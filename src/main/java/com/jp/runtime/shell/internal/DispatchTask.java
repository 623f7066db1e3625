/*
 * Wraps a single dispatch call in a Runnable so that it can run later. The constructor captures
 * the context, dispatcher, item and collection. run then forwards them to one of two dispatcher
 * entry points, and the type value chooses which one.
 */
package com.jp.runtime.shell.internal;

import java.util.ArrayList;
import java.util.Collection;

public final class DispatchTask implements Runnable {
    // 0 hands the collection over as an ArrayList, anything else as a plain Collection
    public final int type;
    public final DispatchContext context;
    public final Dispatcher dispatcher;
    public final DispatchItem item;
    public final Collection collection;

    public DispatchTask(DispatchContext context, Dispatcher dispatcher, DispatchItem item, Collection collection, int type) {
        this.type = type;
        this.context = context;
        this.dispatcher = dispatcher;
        this.item = item;
        this.collection = collection;
    }

    @Override
    public final void run() {
        int type = this.type;
        Collection collection = this.collection;
        DispatchItem item = this.item;
        Dispatcher dispatcher = this.dispatcher;
        DispatchContext context = this.context;
        // Type 0 casts the collection to ArrayList, so creating a task with type 0 and any other
        // collection kind fails with ClassCastException when the task runs, not when it is built.
        switch (type) {
            case 0:
                dispatcher.dispatchList(context, item, (ArrayList) collection);
                return;
            default:
                dispatcher.dispatch(context, item, collection);
                return;
        }
    }
}
