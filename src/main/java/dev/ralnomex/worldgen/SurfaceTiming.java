package dev.ralnomex.worldgen;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.LoggerFactory;

/**
 * The surface timing harness turned on by {@code -Dralnomex.debug.surfaceTiming=true}:
 * accumulates the thread-CPU time spent in each {@link #time} call together with a chunk count,
 * and logs the average per chunk from {@link #report}. Off by default.
 *
 * <p>Adding {@code -Dralnomex.debug.surfaceTimingAB=<mask>} splits the chunks into two halves by
 * {@code chunkX + chunkZ & 1}: half A builds the chunk as normal, half B builds it with the section
 * bits of {@code <mask>} reported as skipped by {@link #off}. Each half is timed and reported
 * separately.
 *
 * <p>Section bitmask: {@link #UNIFORM_CELLS} {@link #DEEP_RULES} {@link #COLUMN_SECTIONS}
 * {@link #FAST_SURFACE} {@link #DEEP_PASS} {@link #CEILING_DEPTH}.
 */
public final class SurfaceTiming {
    public static final int UNIFORM_CELLS   = 1;
    public static final int DEEP_RULES      = 2;
    public static final int COLUMN_SECTIONS = 4;
    public static final int FAST_SURFACE    = 8;
    public static final int DEEP_PASS       = 16;
    public static final int CEILING_DEPTH   = 32;

    public static final boolean ENABLED = Boolean.getBoolean("ralnomex.debug.surfaceTiming");
    /** Non-zero only with the timing harness itself on; see the class doc. */
    public static final int AB_MASK = ENABLED ? Integer.getInteger("ralnomex.debug.surfaceTimingAB", 0) : 0;

    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
    /** The section bits to skip during the current {@link #time} call on this thread. */
    private static final ThreadLocal<int[]> OFF = ThreadLocal.withInitial(() -> new int[1]);
    private static final LongAdder[] CHUNKS = { new LongAdder(), new LongAdder() };
    private static final LongAdder[] NS = { new LongAdder(), new LongAdder() };

    private SurfaceTiming() {}

    /** The section bits to skip on this thread right now. */
    public static int off() { return AB_MASK == 0 ? 0 : OFF.get()[0]; }

    /** Which half of the A/B split this chunk falls in; 0 with the split off. */
    public static int half(int chunkX, int chunkZ) {
        // A checkerboard split, e.g. chunk (3, 4) is half B. Negative sums still give 0 or 1
        // because of the & 1.
        return AB_MASK == 0 ? 0 : (chunkX + chunkZ) & 1;
    }

    public static void time(int half, Runnable build) {
        final int[] off = AB_MASK == 0 ? null : OFF.get();
        int prev = 0;
        // The previous value is saved and restored so nested time calls leave the outer mask in
        // place.
        if (off != null) { prev = off[0]; off[0] = half == 1 ? AB_MASK : 0; }
        long t0 = THREADS.getCurrentThreadCpuTime();
        try { build.run(); }
        finally {
            // Done in finally, so a build that throws is still timed and counted.
            NS[half].add(THREADS.getCurrentThreadCpuTime() - t0);
            CHUNKS[half].increment();
            if (off != null) off[0] = prev;
        }
    }

    public static void report() {
        if (!ENABLED) return;
        for (int half = 0; half < (AB_MASK == 0 ? 1 : 2); half++) {
            long n = CHUNKS[half].sum(), ns = NS[half].sum();
            LoggerFactory.getLogger("RalnoMex-Surface").info(
                    "[surface-timing{}] chunks={} {} us/chunk",
                    AB_MASK == 0 ? "" : half == 0 ? " A" : " B (without " + AB_MASK + ")",
                    n, n == 0 ? "n/a" : String.format("%.1f", ns / 1000.0 / n));
        }
    }
}
