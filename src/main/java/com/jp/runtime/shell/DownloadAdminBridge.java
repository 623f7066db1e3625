/*
 * Calls static methods on a host class, looked up by name at run time, and returns their
 * JSONObject results. Each public call first gets the host class through hostClass, which searches
 * several class loaders once and keeps the result in a shared volatile field. It then finds the
 * method by exact name and parameter types and invokes it statically with the application context.
 * Any failure is caught and turned into null, as are a missing host class and a non-JSONObject
 * return.
 */
package com.jp.runtime.shell;

import android.content.Context;

import com.jp.runtime.shell.internal.CaughtFailure;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.json.JSONObject;

public final class DownloadAdminBridge {
    /**
     * Written only after a successful lookup, so a failed search is never cached and the next call
     * searches again; concurrent first calls may each search before one stores its result.
     */
    private static volatile Class<?> cachedHostClass;
    /**
     * Holds no per-instance state, so one shared instance serves every caller.
     */
    public static final DownloadAdminBridge INSTANCE = new DownloadAdminBridge();

    private DownloadAdminBridge() {}

    /**
     * skip and take go through as primitive ints, so the host method must declare int parameters,
     * not Integer, for getMethod to find it.
     */
    public final JSONObject querySnapshot(final Context context, final String rootKey, final String key, final int skip, final int take) {
        Class<?> host = hostClass(context);
        if (host == null) {
            return null;
        }
        Object result;
        try {
            Object response = host.getMethod("querySnapshot", Context.class, String.class, String.class, int.class, int.class)
                    .invoke(null, context.getApplicationContext(), rootKey, key, skip, take);
            result = (JSONObject) response;
        } catch (Throwable e) {
            result = new CaughtFailure(e);
        }
        // A host that returns null also gives null here, so callers cannot tell a null reply from
        // a failed call.
        return (JSONObject) (!(result instanceof CaughtFailure) ? result : null);
    }

    public final JSONObject settings(final Context context) {
        return invoke(context, "settings", new Class[]{Context.class});
    }

    public final JSONObject command(final Context context, final JSONObject payload) {
        Class<?> host = hostClass(context);
        if (host == null) {
            return null;
        }
        Object result;
        try {
            Object response = host.getMethod("command", Context.class, JSONObject.class)
                    .invoke(null, context.getApplicationContext(), payload);
            result = (JSONObject) response;
        } catch (Throwable e) {
            result = new CaughtFailure(e);
        }
        return (JSONObject) (!(result instanceof CaughtFailure) ? result : null);
    }

    public final JSONObject ensureKeepAlive(final Context context) {
        Class<?> host = hostClass(context);
        if (host == null) {
            return null;
        }
        Object result;
        try {
            Object response = host.getMethod("ensureKeepAlive", Context.class)
                    .invoke(null, context.getApplicationContext());
            result = (JSONObject) response;
        } catch (Throwable e) {
            result = new CaughtFailure(e);
        }
        return (JSONObject) (!(result instanceof CaughtFailure) ? result : null);
    }

    /**
     * Both arguments are boxed and may be null; the host method must declare Boolean and Integer
     * exactly, since getMethod does not match primitive boolean or int.
     */
    public final JSONObject updateSettings(final Context context, final Boolean autoDownloadEnabled, final Integer maxActiveDownloads) {
        Class<?> host = hostClass(context);
        if (host == null) {
            return null;
        }
        Object result;
        try {
            Object response = host.getMethod("updateSettings", Context.class, Boolean.class, Integer.class)
                    .invoke(null, context.getApplicationContext(), autoDownloadEnabled, maxActiveDownloads);
            result = (JSONObject) response;
        } catch (Throwable e) {
            result = new CaughtFailure(e);
        }
        return (JSONObject) (!(result instanceof CaughtFailure) ? result : null);
    }

    /**
     * Unlike updateSettings, the flag is matched as primitive boolean.
     */
    public final JSONObject clearCache(final Context context, final boolean aggressiveClean) {
        Class<?> host = hostClass(context);
        if (host == null) {
            return null;
        }
        Object result;
        try {
            Object response = host.getMethod("clearCache", Context.class, boolean.class)
                    .invoke(null, context.getApplicationContext(), aggressiveClean);
            result = (JSONObject) response;
        } catch (Throwable e) {
            result = new CaughtFailure(e);
        }
        return (JSONObject) (!(result instanceof CaughtFailure) ? result : null);
    }

    // Calls a host method whose only argument is the application context.
    private final JSONObject invoke(final Context context, final String methodName, final Class<?>[] parameterTypes) {
        Class<?> host = hostClass(context);
        if (host == null) {
            return null;
        }
        Object result;
        try {
            // Only the application context is passed to invoke, so parameterTypes must describe a
            // single Context parameter; any other signature makes invoke throw and the call return
            // null.
            Object response = host.getMethod(methodName, Arrays.copyOf(parameterTypes, parameterTypes.length))
                    .invoke(null, context.getApplicationContext());
            result = (JSONObject) response;
        } catch (Throwable e) {
            result = new CaughtFailure(e);
        }
        return (JSONObject) (!(result instanceof CaughtFailure) ? result : null);
    }

    private final Class<?> hostClass(final Context context) {
        Class<?> cached = cachedHostClass;
        if (cached != null) {
            return cached;
        }
        // When resolution fails, null goes back to every public method, and each of them returns
        // null without attempting a call.
        Class<?> resolved = resolveHostClass(context, "com.jp.bootstrap.JpDownloadAdmin");
        if (resolved == null) {
            return null;
        }
        cachedHostClass = resolved;
        return resolved;
    }

    // Searches every known class loader and its parents for the host class.
    private final Class<?> resolveHostClass(final Context context, final String className) {
        // The ordered set drops duplicate loaders but keeps the search order: caller context,
        // application context, package context, then the shell's own loader.
        LinkedHashSet<ClassLoader> loaders = new LinkedHashSet<>();
        if (context != null) {
            addNonNullLoader(loaders, context.getClassLoader());
            addNonNullLoader(loaders, context.getApplicationContext().getClassLoader());
            // createPackageContext can throw, for example when the package cannot be found; the
            // failure is ignored so the search still uses the other loaders.
            try {
                // 3 = CONTEXT_INCLUDE_CODE | CONTEXT_IGNORE_SECURITY
                addNonNullLoader(loaders,
                        context.createPackageContext(context.getPackageName(), 3).getClassLoader());
            } catch (Throwable ignored) {
            }
        }
        // Comes last, so it still gives a lookup path when context is null.
        addNonNullLoader(loaders, DownloadAdminBridge.class.getClassLoader());
        Iterator<ClassLoader> iterator = loaders.iterator();
        while (iterator.hasNext()) {
            // Walks each loader up its parent chain; parents shared by several loaders are queried
            // again, which only repeats lookups that already failed.
            for (ClassLoader loader = iterator.next(); loader != null; loader = loader.getParent()) {
                Object result;
                try {
                    // Passing false loads the class without running its static initializer, which
                    // runs on the first reflective call instead.
                    result = Class.forName(className, false, loader);
                } catch (Throwable e) {
                    result = new CaughtFailure(e);
                }
                // A missing class in one loader is not an error; the loop moves on to the parent
                // and then to the next loader.
                if (result instanceof CaughtFailure) {
                    result = null;
                }
                Class<?> found = (Class<?>) result;
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Keeps nulls out of the set, so each entry is a real starting point for the parent walk.
     */
    private static final void addNonNullLoader(final LinkedHashSet<ClassLoader> loaders, final ClassLoader loader) {
        if (loader != null) {
            loaders.add(loader);
        }
    }
}
