/*
 * Two shared executors: execute hands work to a cached pool that runs tasks concurrently, and
 * enqueue hands it to a single thread that runs tasks one after another in submission order.
 */
package com.dorderia.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's work off the caller's thread.
 */
public final class TaskRunner {
    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /**
     * One thread keeps report requests in the order DorderiaClient posts them.
     */
    private static final ExecutorService QUEUE = Executors.newSingleThreadExecutor();

    private TaskRunner() {
    }

    /**
     * Runs the task in the background.
     */
    public static void execute(Runnable task) {
        POOL.execute(task);
    }

    /**
     * Runs the task on one background thread, after every task enqueued before it.
     */
    public static void enqueue(Runnable task) {
        QUEUE.execute(task);
    }
}
