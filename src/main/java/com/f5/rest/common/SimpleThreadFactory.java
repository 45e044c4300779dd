/*
 * Creates threads named prefix-counter, all with the daemon flag given at construction.
 */
package com.f5.rest.common;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory naming its threads after a prefix and a sequence number (name-1, name-2, ...).
 */
public class SimpleThreadFactory implements ThreadFactory {

    private final String name;
    private final boolean daemon;
    /**
     * Starts at 0 and is incremented before use, so the first thread is name-1; being atomic,
     * concurrent calls never get the same number.
     */
    private final AtomicInteger threadCount = new AtomicInteger();

    public SimpleThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, this.name + "-" + this.threadCount.incrementAndGet());
        thread.setDaemon(this.daemon);
        return thread;
    }
}
