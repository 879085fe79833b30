/*
 * Keeps one process-wide AtomicInteger counter, so concurrent callers never receive the same id;
 * the count starts again at 1 in each new process.
 */
package com.ixlerel.dev470543.app690908;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids for notifications and PendingIntent request codes, each one larger than the last.
 */
public final class NotificationIds {

    private static final AtomicInteger lastId = new AtomicInteger(0);

    private NotificationIds() {
    }

    /** The next id of this process: 1, 2, 3, ... */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
