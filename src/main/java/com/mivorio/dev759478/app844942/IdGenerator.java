/*
 * Hands out rising ints from one process-wide atomic counter, so concurrent callers get distinct
 * values.
 */
package com.mivorio.dev759478.app844942;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one, so PendingIntents whose intents
 * differ only in extras are never taken for one another.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        // The first call returns 1.
        return lastId.incrementAndGet();
    }
}
