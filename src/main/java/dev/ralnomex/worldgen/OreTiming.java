package dev.ralnomex.worldgen;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.atomic.LongAdder;

/**
 * Ore placement timing instrumentation, enabled with -Dralnomex.debug.oreTiming=true.
 *
 * Sums the thread CPU time of the timed calls. With -Dralnomex.debug.oreTimingAB=N set, calls are
 * split by the parity of the region center's chunkX+chunkZ and reported as two rows; the flags in N
 * are turned off for the second half (see {@link OreRuns#fast}).
 */
public final class OreTiming {
    public static final boolean ENABLED = Boolean.getBoolean("ralnomex.debug.oreTiming");
    /**
     * Read only when timing is enabled, so half() is 0 and no flags are turned off when it is
     * disabled.
     */
    public static final int AB_MASK = ENABLED ? Integer.getInteger("ralnomex.debug.oreTimingAB", 0) : 0;

    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
    private static final LongAdder[] CALLS = { new LongAdder(), new LongAdder() };
    private static final LongAdder[] NS = { new LongAdder(), new LongAdder() };

    private OreTiming() {
    }

    public static long now() {
        return THREADS.getCurrentThreadCpuTime();
    }

    /** The A/B bucket of an ore task: the chunk-center parity when an experiment is running, else 0. */
    public static int half(final net.minecraft.world.level.WorldGenLevel level) {
        // Levels that are not a WorldGenRegion always fall into half 0 and keep all flags.
        if (AB_MASK == 0 || !(level instanceof net.minecraft.server.level.WorldGenRegion region)) {
            return 0;
        }
        final net.minecraft.world.level.ChunkPos center = region.m_143488_();
        // The & 1 yields 0 or 1 for negative coordinates too, so the index into CALLS and NS stays
        // valid.
        return (center.f_45578_ + center.f_45579_) & 1;
    }

    /**
     * half must be 0 or 1, as returned by half().
     */
    public static void add(final int half, final long ns) {
        CALLS[half].increment();
        NS[half].add(ns);
    }

    public static void report() {
        if (!ENABLED) {
            return;
        }
        final int halves = (AB_MASK != 0) ? 2 : 1;
        for (int h = 0; h < halves; h++) {
            final long calls = CALLS[h].sum();
            final long ns = NS[h].sum();
            org.slf4j.LoggerFactory.getLogger("RalnoMex-Ores").info(
                    "[ore-timing{}] calls={} total={} ms, {} us/call",
                    AB_MASK == 0 ? "" : (h == 0 ? " A" : " B (without " + AB_MASK + ")"),
                    calls,
                    ns / 1_000_000,
                    calls == 0 ? "n/a" : String.format("%.3f", ns / 1000.0 / calls));
        }
    }
}
