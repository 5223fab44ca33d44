package com.velvevan.songs.lasthits;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that no other notification or PendingIntent request of this process uses.
 */
public final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
