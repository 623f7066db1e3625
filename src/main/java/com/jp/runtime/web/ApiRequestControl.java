/*
 * Enforces one deadline across all HTTP work for a single API request and cancels that work on
 * timeout or close. The constructor fixes a nanosecond deadline from the injected clock and
 * schedules cancel on a shared daemon thread. attach registers connections and calls so cancel can
 * stop them, and trims their timeouts to the time left. checkActive throws InterruptedIOException
 * once the request is cancelled, past its deadline or on an interrupted thread. run makes this
 * control the thread's current one, readable through Companion.current(), while its block
 * executes.
 */
package com.jp.runtime.web;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.ranges.RangesKt;
import okhttp3.Call;

public final class ApiRequestControl implements AutoCloseable {
    public static final ApiRequestControl.Companion Companion = new ApiRequestControl.Companion(
        (DefaultConstructorMarker)null
    );
    /**
     * Set only by run; nested runs restore the outer control afterwards.
     */
    private static final ThreadLocal<ApiRequestControl> current = new ThreadLocal<>();
    /**
     * A single daemon thread serves every request timeout and header deadline. The
     * remove-on-cancel policy drops cancelled tasks from its queue instead of keeping them until
     * their delay ends.
     */
    private static final ScheduledThreadPoolExecutor scheduler;
    private final AtomicBoolean cancelled;
    private final Function0 nanoTime;
    private final ScheduledFuture timeout;
    private final long timeoutMillis;
    /**
     * Measured on nanoTime's clock and compared only against that clock.
     */
    private final long deadline;
    private final ConcurrentHashMap.KeySetView connections;
    private final ConcurrentHashMap.KeySetView calls;
    /**
     * Maps each attached call to the scheduled future that cancels it if headers do not arrive in
     * time.
     */
    private final ConcurrentHashMap headerDeadlines;

    static {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, ApiRequestControl::scheduler$lambda$0);
        executor.setRemoveOnCancelPolicy(true);
        scheduler = executor;
    }

    /**
     * The timeout is clamped to 1–120000 ms, so 0 becomes 1 and 300000 becomes 120000. The timeout
     * task is scheduled last, after every collection exists, because it may run cancel as soon as
     * it is scheduled.
     */
    public ApiRequestControl(long timeoutMillis, Function0 nanoTime) {
        super();
        this.nanoTime = nanoTime;
        this.timeoutMillis = RangesKt.coerceIn(
            timeoutMillis,
            1L,
            120000L
        );
        this.deadline = ((Number)this.nanoTime.invoke()).longValue() + TimeUnit.MILLISECONDS.toNanos(this.timeoutMillis);
        this.cancelled = new AtomicBoolean(false);
        this.connections = ConcurrentHashMap.newKeySet();
        this.calls = ConcurrentHashMap.newKeySet();
        this.headerDeadlines = new ConcurrentHashMap();
        this.timeout = scheduler.schedule(() -> timeout$lambda$0(this), this.timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Mask bit 2 selects System.nanoTime through ApiRequestControl$1.
     */
    public ApiRequestControl(long timeoutMillis, Function0 nanoTime, int defaultsMask, DefaultConstructorMarker marker) {
        this(timeoutMillis, (defaultsMask & 2) != 0 ? ApiRequestControl$1.INSTANCE : nanoTime);
    }

    public ApiRequestControl(long timeoutMillis) {
        this(timeoutMillis, null, 2, null);
    }

    /**
     * The connection is added before the cancelled check. A concurrent cancel therefore either
     * finds it in the set or is seen by this check, which disconnects it and then throws from
     * checkActive. A timeout of 0 means infinite, so it counts as Integer.MAX_VALUE and the
     * remaining time wins; for example, 10000 ms with 3000 ms left becomes 3000.
     */
    public final void attach(HttpURLConnection connection) {
        this.checkActive();
        Collection connections = (Collection)this.connections;
        connections.add(connection);
        if (this.cancelled.get()) {
            connections = (Collection)this.connections;
            connections.remove(connection);
            connection.disconnect();
            this.checkActive();
        }

        // Existing timeouts are kept unless they exceed the remaining request budget
        connection.setConnectTimeout(
            Math.min(
                connection.getConnectTimeout() > 0 ? connection.getConnectTimeout() : Integer.MAX_VALUE,
                this.remainingMillis()
            )
        );
        // remainingMillis is read again here, so the read timeout can be slightly shorter than the
        // connect timeout.
        connection.setReadTimeout(
            Math.min(connection.getReadTimeout() > 0 ? connection.getReadTimeout() : Integer.MAX_VALUE, this.remainingMillis())
        );
    }

    public final void detach(HttpURLConnection connection) {
        Collection connections = (Collection)this.connections;
        connections.remove(connection);
    }

    /**
     * The call's whole timeout becomes the remaining time. The header deadline is the requested
     * timeout, raised to at least 1 ms and capped at the remaining time; when it fires the call is
     * cancelled. The call is registered before the cancelled check, for the same reason as with
     * connections.
     */
    public final void attach(Call call, long headerTimeoutMillis) {
        this.checkActive();
        Collection calls = (Collection)this.calls;
        calls.add(call);
        call.timeout().timeout(this.remainingMillis(), TimeUnit.MILLISECONDS);
        this.headerDeadlines.put(call, scheduler.schedule(() -> attach$lambda$2(call), Math.min(headerTimeoutMillis < 1L ? 1L : headerTimeoutMillis, (long)this.remainingMillis()), TimeUnit.MILLISECONDS));
        if (this.cancelled.get()) {
            this.detach(call);
            call.cancel();
            this.checkActive();
        }

    }

    /**
     * Removing the future makes repeat calls no-ops; without this call, the header deadline would
     * cancel a call that is already receiving its response.
     */
    public final void headersReceived(Call call) {
        Future deadline = (Future)this.headerDeadlines.remove(call);
        if (deadline != null) {
            deadline.cancel(false);
        }

    }

    /**
     * Also cancels any pending header deadline, so a detached call is never cancelled later by it.
     */
    public final void detach(Call call) {
        this.headersReceived(call);
        Collection calls = (Collection)this.calls;
        calls.remove(call);
    }

    /**
     * Throws when the request is inactive, so it never reports time for an expired request.
     * Otherwise it rounds down to whole milliseconds with a floor of 1, so 2.7 ms left gives 2 and
     * 0.5 ms left gives 1.
     */
    public final int remainingMillis() {
        this.checkActive();
        long remaining = (this.deadline - ((Number)this.nanoTime.invoke()).longValue()) / 1000000L;
        long result = remaining;
        if (remaining < 1L) {
            result = 1L;
        }

        return (int)result;
    }

    /**
     * Stopping the scheduled timeout first keeps it from running a second cancel later.
     */
    @Override
    public void close() {
        this.timeout.cancel(false);
        this.cancel();
    }

    /**
     * The flag is set first so attach calls racing with this one see it. Disconnect errors are
     * swallowed so one failing connection does not stop the rest, and header deadlines are
     * cancelled before the calls. This runs on the scheduler thread when the timeout fires.
     */
    public final void cancel() {
        this.cancelled.set(true);
        Iterable items = (Iterable)this.connections;
        Iterator iterator = items.iterator();

        while(iterator.hasNext()) {
            try {
                ((HttpURLConnection)iterator.next()).disconnect();
            } catch (Throwable ignored) {
            }
        }

        this.connections.clear();
        items = (Iterable)this.headerDeadlines.values();
        iterator = items.iterator();

        while(iterator.hasNext()) {
            ((Future)iterator.next()).cancel(false);
        }

        this.headerDeadlines.clear();
        iterator = ((Iterable)this.calls).iterator();

        while(iterator.hasNext()) {
            ((Call)iterator.next()).cancel();
        }

        this.calls.clear();
    }

    /**
     * isInterrupted leaves the interrupt flag set. rethrow lets this checked exception escape
     * methods that do not declare it.
     */
    public final void checkActive() {
        if (this.cancelled.get() || ((Number)this.nanoTime.invoke()).longValue() >= this.deadline || Thread.currentThread()
            .isInterrupted()) {
            throw rethrow(new InterruptedIOException("api_request_cancelled_or_timed_out"));
        }
    }

    /**
     * The previous control is saved so nested runs restore it. The check sits inside the try, so
     * the thread-local is restored even when the check throws.
     */
    public final <T> T run(Function0<T> block) {
        ApiRequestControl previous = (ApiRequestControl)current.get();
        current.set(this);

        Object result;
        try {
            this.checkActive();
            result = block.invoke();
        } finally {
            if (previous == null) {
                current.remove();
            } else {
                current.set(previous);
            }

        }

        return (T)result;
    }

    /**
     * Being a daemon, the deadline thread does not keep the process alive.
     */
    private static final Thread scheduler$lambda$0(Runnable runnable) {
        Thread thread = new Thread(runnable, "jp-api-deadlines");
        thread.setDaemon(true);
        return thread;
    }

    private static final void timeout$lambda$0(ApiRequestControl control) {
        control.cancel();
    }

    private static final void attach$lambda$2(Call call) {
        call.cancel();
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * current() returns null on threads that are not inside run.
     */
    public static ApiRequestControl current() {
        return Companion.current();
    }

    public static final class Companion {
        private Companion() {
        }

        public final ApiRequestControl current() {
            return (ApiRequestControl)ApiRequestControl.current.get();
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
