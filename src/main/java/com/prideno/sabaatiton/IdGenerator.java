package com.prideno.sabaatiton;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids unique in the process, such as PendingIntent request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
