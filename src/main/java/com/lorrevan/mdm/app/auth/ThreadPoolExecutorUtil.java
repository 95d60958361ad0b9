/*
 * Static front for one ScheduledThreadPoolExecutor created when the class loads: execute runs a
 * task as soon as a thread is free, and schedule runs it after a delay. The pool keeps two core
 * threads and queues any further tasks.
 */
package com.lorrevan.mdm.app.auth;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One shared pool for the licence background work. Its threads are daemons, so pending tasks
 * never keep the process alive.
 */
class ThreadPoolExecutorUtil {

    private static final ScheduledThreadPoolExecutor EXECUTOR =
            new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
                // The counter starts at 1 and is atomic, so threads made at the same time still
                // get distinct names, auth-pool-1, auth-pool-2.
                private final AtomicInteger mCount = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, "auth-pool-" + mCount.getAndIncrement());
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private ThreadPoolExecutorUtil() {
    }

    public static void execute(Runnable runnable) {
        // The future is discarded, so an exception thrown by the task is not reported anywhere;
        // nothing in this class shuts the pool down.
        EXECUTOR.execute(runnable);
    }

    public static void schedule(Runnable runnable, long delay, TimeUnit unit) {
        EXECUTOR.schedule(runnable, delay, unit);
    }
}
