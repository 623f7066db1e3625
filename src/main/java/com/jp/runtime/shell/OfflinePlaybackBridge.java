/*
 * Forwards offline playback commands, through reflection, to static methods of a host class that
 * it finds by name across several class loaders. Only play and isCompleted take a Context, and
 * only they resolve the class and cache it in cachedHostClass. Every other method reads that
 * cached field only, so it does nothing, or returns a default (0, false, 1.0f or 0.0f), until one
 * of those two calls has succeeded. Every reflective failure is caught and turned into the same
 * default. Playback speed is clamped to 0.5–3.0 in both directions.
 */
package com.jp.runtime.shell;

import android.content.Context;
import android.view.Surface;

import com.jp.runtime.shell.internal.FailureResult;
import kotlin.ranges.RangesKt;
import com.jp.runtime.shell.internal.ObjectEquality;
import com.jp.runtime.shell.internal.StringUtils;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashSet;

public final class OfflinePlaybackBridge {
    public static final int $stable = 0;
    /**
     * Set only after a lookup succeeds, so a failed lookup is not remembered and is tried again on
     * the next play or isCompleted call. Being volatile, a value written on one thread is seen by
     * the no-context methods on other threads.
     */
    private static volatile Class<?> cachedHostClass;
    /**
     * The single instance; the class has no per-instance state, so all state lives in the static
     * cache.
     */
    public static final OfflinePlaybackBridge INSTANCE = new OfflinePlaybackBridge();

    private OfflinePlaybackBridge() {
    }

    /**
     * Reads the volatile field once into a local. Two threads can both miss the cache, both run
     * the lookup and both store their result.
     */
    private final Class<?> hostClass(Context context) {
        Class<?> cached = cachedHostClass;
        if (cached != null) {
            return cached;
        }
        Class<?> resolved = resolveHostClass(context);
        if (resolved == null) {
            return null;
        }
        cachedHostClass = resolved;
        return resolved;
    }

    // Collects candidate class loaders and searches each loader chain for the host playback class.
    private final Class<?> resolveHostClass(Context context) {
        // Insertion order decides which loader is searched first, and the set drops a loader that
        // several contexts return, so it is searched only once as a starting point.
        LinkedHashSet<ClassLoader> loaders = new LinkedHashSet<>();
        if (context != null) {
            addLoader(loaders, context.getClassLoader());
            addLoader(loaders, context.getApplicationContext().getClassLoader());
            try {
                // Flag 3 combines CONTEXT_INCLUDE_CODE and CONTEXT_IGNORE_SECURITY, so the package
                // context carries a code-loading class loader; any failure here only skips these
                // two loaders.
                Context packageContext = context.createPackageContext(context.getPackageName(), 3);
                addLoader(loaders, packageContext.getClassLoader());
                addLoader(loaders, packageContext.getApplicationContext().getClassLoader());
            } catch (Throwable e) {
            }
        }
        // Fallback that reaches the current Application through ActivityThread.currentApplication.
        // It also works when context is null; any exception here just leaves these loaders out.
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method currentApplication = activityThread.getMethod("currentApplication", new Class[0]);
            Object appObject = currentApplication.invoke(null, new Object[0]);
            Context appContext = appObject instanceof Context ? (Context) appObject : null;
            addLoader(loaders, appContext != null ? appContext.getClass().getClassLoader() : null);
            Context application = appContext != null ? appContext.getApplicationContext() : null;
            addLoader(loaders, application != null ? application.getClassLoader() : null);
            addLoader(loaders, appContext != null ? appContext.getClassLoader() : null);
            if (appContext != null) {
                Context packageContext2 = appContext.createPackageContext(appContext.getPackageName(), 3);
                addLoader(loaders, packageContext2.getClassLoader());
            }
        } catch (Throwable e) {
        }
        // The bridge's own loader is added last, so it is tried after every context-derived
        // loader.
        addLoader(loaders, OfflinePlaybackBridge.class.getClassLoader());
        Iterator<ClassLoader> loaderIterator = loaders.iterator();
        while (loaderIterator.hasNext()) {
            // Walks each start loader up its parent chain, so a shared parent can be queried more
            // than once; the first loader that finds the class wins.
            for (ClassLoader loader = loaderIterator.next(); loader != null; loader = loader.getParent()) {
                Object candidateResult;
                try {
                    // initialize is false, so the class is loaded without running its static
                    // initializer; that runs on the first reflective invoke.
                    candidateResult = Class.forName("com.jp.bootstrap.JpOfflinePlayback", false, loader);
                } catch (Throwable t) {
                    candidateResult = new FailureResult(t);
                }
                // A load failure becomes null, so the loop moves on to the next parent or loader
                // instead of stopping.
                if (candidateResult instanceof FailureResult) {
                    candidateResult = null;
                }
                Class<?> candidate = (Class<?>) candidateResult;
                if (candidate != null) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static final void addLoader(LinkedHashSet<ClassLoader> loaders, ClassLoader loader) {
        if (loader != null) {
            loaders.add(loader);
        }
    }

    /**
     * Returns 0 when no class is cached, when the host method is missing (getMethod throws and the
     * exception is caught) or throws, or when it returns something other than a Long.
     */
    public final long durationMs() {
        Object result;
        try {
            Class<?> cached = cachedHostClass;
            Method method;
            Object invoke;
            if (cached != null && (method = cached.getMethod("durationMs", new Class[0])) != null) {
                invoke = method.invoke(null, new Object[0]);
            } else {
                invoke = null;
            }
            if (invoke instanceof Long) {
                result = (Long) invoke;
            } else {
                result = null;
            }
        } catch (Throwable th) {
            result = new FailureResult(th);
        }
        Long value = (Long) (result instanceof FailureResult ? null : result);
        return value != null ? value.longValue() : 0L;
    }

    /**
     * A null or blank url returns false before any class lookup, so such a call never fills the
     * cache. A null or non-Boolean result throws while being unboxed or cast, and the catch turns
     * that into false.
     */
    public final boolean isCompleted(Context context, String url) {
        String str;
        if (url != null) {
            str = StringUtils.trim(url).toString();
        } else {
            str = null;
        }
        if (str == null) {
            str = "";
        }
        if (str.length() != 0) {
            Class<?> hostClass = hostClass(context);
            if (hostClass != null) {
                Object result;
                try {
                    Object invoke = hostClass.getMethod("isCompleted", Context.class, String.class)
                            .invoke(null, context.getApplicationContext(), str);
                    result = ((Boolean) invoke).booleanValue();
                } catch (Throwable th) {
                    result = new FailureResult(th);
                }
                return (Boolean) (result instanceof FailureResult ? Boolean.FALSE : result);
            }
        }
        return false;
    }

    /**
     * True only when the host returns Boolean.TRUE; null, a non-Boolean or any failure gives
     * false.
     */
    public final boolean isPlaying() {
        Object result;
        try {
            Class<?> cached = cachedHostClass;
            Method method;
            Object invoke;
            if (cached != null && (method = cached.getMethod("isPlaying", new Class[0])) != null) {
                invoke = method.invoke(null, new Object[0]);
            } else {
                invoke = null;
            }
            if (invoke instanceof Boolean) {
                result = (Boolean) invoke;
            } else {
                result = null;
            }
        } catch (Throwable th) {
            result = new FailureResult(th);
        }
        return ObjectEquality.areEqual(result instanceof FailureResult ? null : result, Boolean.TRUE);
    }

    /**
     * Silently does nothing until play or isCompleted has cached the host class.
     */
    public final void pause() {
        try {
            Class<?> cached = cachedHostClass;
            if (cached != null) {
                Method method3 = cached.getMethod("pause", new Class[0]);
                if (method3 != null) {
                    method3.invoke(null, new Object[0]);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns false without touching the host class when the trimmed url is empty or the surface
     * is no longer valid. A successful lookup here is what enables the no-context control methods.
     */
    public final boolean play(Context context, Surface surface, String url, long startPositionMs) {
        String str2 = StringUtils.trim(url).toString();
        if (str2.length() != 0 && surface.isValid()) {
            Class<?> hostClass = hostClass(context);
            if (hostClass != null) {
                Object result;
                try {
                    // Long.TYPE selects an overload that takes a primitive long; startPositionMs
                    // is autoboxed for invoke and unboxed again by reflection.
                    Object invoke2 = hostClass.getMethod("play", Context.class, Surface.class, String.class, Long.TYPE)
                            .invoke(null, context.getApplicationContext(), surface, str2, startPositionMs);
                    result = ((Boolean) invoke2).booleanValue();
                } catch (Throwable th) {
                    result = new FailureResult(th);
                }
                return (Boolean) (result instanceof FailureResult ? Boolean.FALSE : result);
            }
        }
        return false;
    }

    /**
     * Only a Float result is accepted, and it is clamped. For example, a host value of 4.0f
     * becomes 3.0f, while a Double result, a missing class or a failure gives the 1.0f default.
     */
    public final float playbackSpeed() {
        Object result;
        try {
            Class<?> cached = cachedHostClass;
            Method method;
            Object invoke;
            if (cached != null && (method = cached.getMethod("playbackSpeed", new Class[0])) != null) {
                invoke = method.invoke(null, new Object[0]);
            } else {
                invoke = null;
            }
            Float speed;
            if (invoke instanceof Float) {
                speed = (Float) invoke;
            } else {
                speed = null;
            }
            if (speed != null) {
                result = RangesKt.coerceIn(speed.floatValue(), 0.5f, 3.0f);
            } else {
                result = null;
            }
        } catch (Throwable th) {
            result = new FailureResult(th);
        }
        Float value = (Float) (result instanceof FailureResult ? null : result);
        return value != null ? value.floatValue() : 1.0f;
    }

    /**
     * Same fallback rules as durationMs: anything other than a Long result gives 0.
     */
    public final long positionMs() {
        Object result;
        try {
            Class<?> cached = cachedHostClass;
            Method method;
            Object invoke;
            if (cached != null && (method = cached.getMethod("positionMs", new Class[0])) != null) {
                invoke = method.invoke(null, new Object[0]);
            } else {
                invoke = null;
            }
            if (invoke instanceof Long) {
                result = (Long) invoke;
            } else {
                result = null;
            }
        } catch (Throwable th) {
            result = new FailureResult(th);
        }
        Long value = (Long) (result instanceof FailureResult ? null : result);
        return value != null ? value.longValue() : 0L;
    }

    /**
     * Like the other control methods, this is a no-op until the host class is cached.
     */
    public final void release() {
        try {
            Class<?> cached = cachedHostClass;
            if (cached != null) {
                Method method3 = cached.getMethod("release", new Class[0]);
                if (method3 != null) {
                    method3.invoke(null, new Object[0]);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * OfflinePlayerGestureAdapter.play lands here, so it continues the current item rather than
     * starting a new one.
     */
    public final void resume() {
        try {
            Class<?> cached = cachedHostClass;
            if (cached != null) {
                Method method3 = cached.getMethod("resume", new Class[0]);
                if (method3 != null) {
                    method3.invoke(null, new Object[0]);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public final void seekTo(long positionMs) {
        try {
            Class<?> cached = cachedHostClass;
            if (cached != null) {
                // The lookup needs a host method taking a primitive long; one taking a boxed Long
                // would not match, and the call would be silently skipped.
                Method method3 = cached.getMethod("seekTo", Long.TYPE);
                if (method3 != null) {
                    method3.invoke(null, positionMs);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public final void setPlaybackSpeed(float speed) {
        // The clamp runs before the cache check, so 0.25f is sent as 0.5f and 5f as 3.0f.
        float f = RangesKt.coerceIn(speed, 0.5f, 3.0f);
        try {
            Class<?> cached = cachedHostClass;
            if (cached != null) {
                Method method3 = cached.getMethod("setPlaybackSpeed", Float.TYPE);
                if (method3 != null) {
                    method3.invoke(null, f);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Unlike the other getters, this one accepts any Number result, such as a Double or an
     * Integer, and converts it to float; rejected values give 0.0f.
     */
    public final float videoAspectRatio() {
        Object result;
        try {
            Class<?> cached = cachedHostClass;
            Method method;
            Object invoke;
            if (cached != null && (method = cached.getMethod("videoAspectRatio", new Class[0])) != null) {
                invoke = method.invoke(null, new Object[0]);
            } else {
                invoke = null;
            }
            Number number;
            if (invoke instanceof Number) {
                number = (Number) invoke;
            } else {
                number = null;
            }
            if (number == null) {
                result = null;
            } else {
                // A Double beyond float range becomes Infinity and fails the magnitude test, and
                // NaN fails it too because every comparison with NaN is false. For example, 16/9
                // as a Double becomes about 1.7777778f.
                float floatValue = number.floatValue();
                // Only finite, positive ratios are usable.
                if (Math.abs(floatValue) <= Float.MAX_VALUE && floatValue > 0.0f) {
                    result = Float.valueOf(floatValue);
                } else {
                    result = null;
                }
            }
        } catch (Throwable th) {
            result = new FailureResult(th);
        }
        Float value = (Float) (result instanceof FailureResult ? null : result);
        return value != null ? value.floatValue() : 0.0f;
    }
}
