/*
 * Builds two fixed-size pools, each with its own thread counter for naming. The bridge pool has 6
 * threads and a bounded queue of 32 tasks. The control pool has 2 threads and a queue of 16.
 * Because core size equals max size, threads never time out. No rejection handler is set, so
 * ThreadPoolExecutor's default policy throws RejectedExecutionException once every thread is busy
 * and the queue is full.
 */
package com.jp.runtime.web;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ApiBridgeExecutorKt {
    public static final int API_QUEUE_CAPACITY = 32;
    public static final int API_STARTUP_CONCURRENCY = 6;

    /**
     * Each pool's counter starts at 0 and incrementAndGet runs before naming, so the first
     * thread's number is 1.
     */
    private static final Thread createApiBridgeThread(AtomicInteger counter, Runnable runnable) {
        return new Thread(runnable, "jp-api-" + counter.incrementAndGet());
    }

    private static final Thread createApiControlThread(AtomicInteger counter, Runnable runnable) {
        return new Thread(runnable, "jp-api-control-" + counter.incrementAndGet());
    }

    public static final ExecutorService newApiBridgeExecutor() {
        AtomicInteger counter = new AtomicInteger(0);
        ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(32);
        return new ThreadPoolExecutor(6, 6, 0L, TimeUnit.MILLISECONDS, queue, runnable -> createApiBridgeThread(counter, runnable));
    }

    public static final ExecutorService newApiControlExecutor() {
        AtomicInteger counter = new AtomicInteger();
        ArrayBlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(16);
        return new ThreadPoolExecutor(2, 2, 0L, TimeUnit.MILLISECONDS, queue, runnable -> createApiControlThread(counter, runnable));
    }
}
