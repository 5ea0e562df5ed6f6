package dev.ralnomex.worldgen;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.atomic.LongAdder;

/**
 * Lighting timing instrumentation, enabled with -Dralnomex.debug.lightTiming=true.
 *
 * Sums the thread CPU time spent on sky light and block light per chunk. With
 * -Dralnomex.debug.lightTimingAB=N set, chunks are split by the parity of chunkX+chunkZ and
 * reported as two rows, and the value N is echoed in the report.
 */
public final class LightTiming {
    public static final boolean ENABLED = Boolean.getBoolean("ralnomex.debug.lightTiming");
    /**
     * The experiment value is read only when timing is enabled, so with timing off half() always
     * returns 0 and report() prints nothing.
     */
    public static final int AB_MASK = ENABLED ? Integer.getInteger("ralnomex.debug.lightTimingAB", 0) : 0;

    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
    private static final LongAdder[] CHUNKS = { new LongAdder(), new LongAdder() };
    private static final LongAdder[] SKY_NS = { new LongAdder(), new LongAdder() };
    private static final LongAdder[] BLOCK_NS = { new LongAdder(), new LongAdder() };

    private LightTiming() {
    }

    public static long now() { return THREADS.getCurrentThreadCpuTime(); }

    /** The A/B bucket of a chunk task: the parity of chunkX+chunkZ when an experiment is running, else 0. */
    public static int half(final int chunkX, final int chunkZ) {
        // The parity stays 0 or 1 for negative coordinates too (two's complement: -3 & 1 == 1), so
        // it is always a valid index into the two-slot arrays.
        return AB_MASK != 0 ? (chunkX + chunkZ) & 1 : 0;
    }

    /**
     * half must be 0 or 1, as returned by half().
     */
    public static void add(final int half, final long skyNs, final long blockNs) {
        CHUNKS[half].increment();
        SKY_NS[half].add(skyNs);
        BLOCK_NS[half].add(blockNs);
    }

    public static void report() {
        if (!ENABLED) {
            return;
        }
        final int halves = (AB_MASK != 0) ? 2 : 1;
        for (int h = 0; h < halves; h++) {
            final long n = CHUNKS[h].sum();
            final long sky = SKY_NS[h].sum();
            final long blocks = BLOCK_NS[h].sum();
            org.slf4j.LoggerFactory.getLogger("RalnoMex-Lighting").info(
                    "[light-timing{}] chunks={} sky={} us/chunk block={} us/chunk total={} us/chunk",
                    AB_MASK == 0 ? "" : (h == 0 ? " A" : " B (without " + AB_MASK + ")"),
                    n,
                    n == 0 ? "n/a" : String.format("%.1f", sky / 1000.0 / n),
                    n == 0 ? "n/a" : String.format("%.1f", blocks / 1000.0 / n),
                    n == 0 ? "n/a" : String.format("%.1f", (sky + blocks) / 1000.0 / n));
        }
    }
}
