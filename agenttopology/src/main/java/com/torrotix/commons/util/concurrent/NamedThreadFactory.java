/*
 * Each thread is named name-N, with N from an atomic counter starting at 1, so concurrent calls
 * never share a number.
 */
package com.torrotix.commons.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named after the factory's name and numbered in order of creation.
 */
public class NamedThreadFactory implements ThreadFactory {

    public enum ThreadMode {
        DAEMON
    }

    private final String name;
    private final ThreadMode mode;
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name, ThreadMode mode) {
        this.name = name;
        this.mode = mode;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, name + "-" + count.incrementAndGet());
        // Any mode other than DAEMON, null included, gives a non-daemon thread.
        t.setDaemon(mode == ThreadMode.DAEMON);
        return t;
    }
}
