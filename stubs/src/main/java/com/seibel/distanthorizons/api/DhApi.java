// Stand-in for Distant Horizons' DhApi: whether the current thread is one of Distant Horizons' worker threads.
package com.seibel.distanthorizons.api;

public final class DhApi {
    /** Prefix of the names Distant Horizons gives its worker threads. */
    public static final String THREAD_PREFIX = "DH-";

    private DhApi() {}

    public static boolean isDhThread() {
        return Thread.currentThread().getName().startsWith(THREAD_PREFIX);
    }
}
