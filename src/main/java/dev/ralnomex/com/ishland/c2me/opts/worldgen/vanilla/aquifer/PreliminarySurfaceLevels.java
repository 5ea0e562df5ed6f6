package dev.ralnomex.com.ishland.c2me.opts.worldgen.vanilla.aquifer;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.slf4j.LoggerFactory;

/**
 * Preliminary surface levels per block column, shared by the noise chunks of one random state. The store binds
 * the first vertical layout it is asked about ({@link #accepts}); chunks of another layout compute their own.
 * A direct-mapped table: a column written later in the same slot replaces the earlier one.
 */
public final class PreliminarySurfaceLevels {
    public static final boolean ENABLED =
        Boolean.parseBoolean(System.getProperty("ralnomex.worldgen.sharedSurfaceLevels", "true"));
    /** Recomputes every shared value, logs mismatches and returns the computed value. */
    public static final boolean VERIFY = Boolean.getBoolean("ralnomex.worldgen.sharedSurfaceLevels.verify");
    public static final boolean METRICS = Boolean.getBoolean("ralnomex.worldgen.sharedSurfaceLevels.metrics");
    public static final AtomicLong HITS = new AtomicLong();
    public static final AtomicLong MISSES = new AtomicLong();
    public static final AtomicLong MISMATCHES = new AtomicLong();

    private static final int SLOTS = 1 << 16;

    private record Layout(int minY, int height, int cellHeight) {
    }

    private record Column(int x, int z, int level) {
    }

    private final AtomicReference<Layout> layout = new AtomicReference<>();
    private final AtomicReferenceArray<Column> columns = new AtomicReferenceArray<>(SLOTS);

    /** True when the layout is the one this store holds values for; the first layout asked about is bound. */
    public boolean accepts(int minY, int height, int cellHeight) {
        Layout asked = new Layout(minY, height, cellHeight);
        Layout bound = this.layout.compareAndExchange(null, asked);
        return bound == null || bound.equals(asked);
    }

    /** The stored level of the column, {@code Integer.MIN_VALUE} when none is stored. */
    public int get(int x, int z) {
        Column c = this.columns.get(slot(x, z));
        return c != null && c.x == x && c.z == z ? c.level : Integer.MIN_VALUE;
    }

    public void put(int x, int z, int level) {
        this.columns.set(slot(x, z), new Column(x, z, level));
    }

    private static int slot(int x, int z) {
        long key = (x & 0xFFFFFFFFL) | (long) z << 32;
        return (int) ((key * 0x9E3779B97F4A7C15L) >>> 48);
    }

    /** Logs the shared-level counters. */
    public static void report() {
        if (!METRICS && !VERIFY) return;
        LoggerFactory.getLogger("RalnoMex-Aquifer").info(
            "[surface-levels] hits={} misses={} verify mismatches={}", METRICS ? HITS.get() : "off", METRICS ? MISSES.get() : "off",
            VERIFY ? MISMATCHES.get() : "off");
    }
}
