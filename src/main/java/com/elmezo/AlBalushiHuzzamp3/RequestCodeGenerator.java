package com.elmezo.AlBalushiHuzzamp3;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out request codes for PendingIntents, a new one on each call. */
public final class RequestCodeGenerator {

    /**
     * Starts at 1000; getAndIncrement gives distinct codes across threads until int overflow.
     */
    private static final AtomicInteger next = new AtomicInteger(1000);

    private RequestCodeGenerator() {
    }

    public static int next() {
        return next.getAndIncrement();
    }
}
