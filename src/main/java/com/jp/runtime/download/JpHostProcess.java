/*
 * Finds a host services class by name through the process's class loaders and calls its static
 * methods by reflection. find searches the loaders of the context, the application and the package
 * context, plus their parents, and keeps the first class it finds in a volatile field. available
 * remembers whether any lookup succeeded, and application calls the static application() method.
 * setDataSyncHeld forwards its flag only once a lookup has stored the class.
 */
package com.jp.runtime.download;

import android.content.Context;

import com.jp.bootstrap.internal.Failure;

import java.util.Iterator;
import java.util.LinkedHashSet;

public final class JpHostProcess {
    public static final JpHostProcess INSTANCE = new JpHostProcess();
    public static final int $stable = 0;
    private static final String HOST = "com.jp.bootstrap.JpHostServices";
    /**
     * Set only when a lookup succeeds; a failure is not stored, so find searches again on every
     * call.
     */
    private static volatile Class<?> cached;
    /**
     * Remembered result of available(); once false it stays false, even if a later find would
     * succeed.
     */
    private static volatile Boolean probed;

    private JpHostProcess() {}

    /**
     * Returns null when no class is found, and application then fails with a NullPointerException
     * that is rethrown as it is.
     */
    private final Class<?> hostClass(final Context context) {
        final Class<?> probed = find(context);
        if (probed != null) return probed;
        throw new IllegalStateException("host_services_unavailable");
    }

    private final Class<?> find(final Context context) {
        final Class<?> found = cached;
        if (found != null) return found;
        // The LinkedHashSet drops duplicate loaders and keeps the search order.
        final LinkedHashSet<ClassLoader> loaders = new LinkedHashSet<ClassLoader>();
        addLoader(loaders, context.getClassLoader());
        addLoader(loaders, context.getApplicationContext().getClassLoader());
        try {
            // Flags 3 combine CONTEXT_INCLUDE_CODE and CONTEXT_IGNORE_SECURITY, so this context's
            // loader can see the package code.
            final Context package_ = context.createPackageContext(context.getPackageName(), 3);
            addLoader(loaders, package_.getClassLoader());
            addLoader(loaders, package_.getApplicationContext().getClassLoader());
        } catch (final Throwable t) {
            // Ignore missing package context and keep the available process loaders.
        }
        final Iterator<ClassLoader> it = loaders.iterator();
        while (it.hasNext()) {
            ClassLoader loader = it.next();
            // Walks each loader up through its parents; passing false loads the class without
            // running its static initializer.
            while (loader != null) {
                Object kClass;
                try {
                    kClass = Class.forName(HOST, false, loader);
                } catch (final Throwable t) {
                    kClass = new Failure(t);
                }
                final Class<?> clazz = (Class<?>) (kClass instanceof Failure ? null : kClass);
                if (clazz != null) {
                    cached = clazz;
                    return clazz;
                }
                loader = loader.getParent();
            }
        }
        return null;
    }

    private static final void addLoader(final LinkedHashSet<ClassLoader> loaders, final ClassLoader loader) {
        if (loader != null) loaders.add(loader);
    }

    public final boolean available(final Context context) {
        Boolean found = probed;
        if (found != null) return found;
        found = find(context) != null;
        probed = found;
        return found;
    }

    public final Context application(final Context context) {
        try {
            return (Context) hostClass(context).getMethod("application").invoke(null);
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Does nothing until find has stored the class, and ignores any reflection failure.
     */
    public final void setDataSyncHeld(final boolean held) {
        final Class<?> clazz = cached;
        if (clazz == null) return;
        try {
            clazz.getMethod("setDataSyncHeld", Boolean.TYPE).invoke(null, held);
        }
        catch (final Throwable ignored) {
        }
    }

    // Rethrows checked exceptions unchanged.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
