/*
 * Shared unbounded cached pool: idle threads are reused and new ones started, so tasks never
 * queue.
 */
package com.prisanex.ccas.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * The app's background threads.
 */
public class ThreadPool {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    public static Future<?> submit(Runnable task) {
        // Task exceptions stay inside the Future.
        return executor.submit(task);
    }
}
