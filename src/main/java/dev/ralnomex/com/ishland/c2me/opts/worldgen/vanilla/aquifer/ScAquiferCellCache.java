package dev.ralnomex.com.ishland.c2me.opts.worldgen.vanilla.aquifer;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseRouter;

import org.slf4j.LoggerFactory;

/**
 * Shared aquifer state: a cache of {@link Aquifer.FluidStatus} values keyed on the
 * aquifer cell {@code (x, y, z, inFlatGrid)}, plus a reusable
 * {@link PreliminarySurfaceLevels}. A hit returns the cached status without
 * recomputing it.
 *
 * <p>Cross-thread access is done through acquire/release atomics.</p>
 */
public final class ScAquiferCellCache {
    /** Holder of a cache instance. */
    public interface Holder {
        ScAquiferCellCache ralnomex$aquiferCellCache();
    }

    /** Accessor for the cache owned by an aquifer. */
    public interface Owner {
        ScAquiferCellCache ralnomex$aquiferCellCache();

        /** Decides whether this aquifer shares cells through the cache. */
        void ralnomex$decideCellSharing(NoiseRouter noiseRouter);
    }

    /**
     * The aquifer-cell key: x in bits 38..63, z in bits 12..37, y in bits 1..11
     * and the flat-grid flag in bit 0.
     */
    public static long packCell(int x, int y, int z, boolean inFlatGrid) {
        // Coordinates are kept modulo 2^26 (x, z) and 2^11 (y), so negative values pack as two's
        // complement; for example, y = -1 packs as 0x7FF.
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | ((long) (y & 0x7FF) << 1) | (inFlatGrid ? 1L : 0L);
    }

    /** Diagnostic cell-cache counters (off by default). */
    public static final boolean METRICS = Boolean.getBoolean("ralnomex.worldgen.aquiferCellCache.metrics");
    private static final LongAdder HITS = new LongAdder();
    private static final LongAdder MISSES = new LongAdder();

    /** Logs cumulative cell-cache hit/miss metrics. */
    public static void report() {
        if (!METRICS) return;
        long hits = HITS.sum(), misses = MISSES.sum();
        // With no lookups yet, the rate is "n/a" rather than a division by zero.
        LoggerFactory.getLogger("RalnoMex-Aquifer").info(
                "[aquifer-cell-cache] hits={} misses={} hit rate={}%",
                hits, misses, (hits + misses) == 0 ? "n/a" : String.format("%.2f", 100.0 * hits / (hits + misses)));
    }

    /** A cached verdict; immutable so a {@link Entry} read from a slot is safe. */
    private record Entry(long key, Aquifer.FluidStatus status) {
    }

    /** Per-cache {@link PreliminarySurfaceLevels}, reused across calls. */
    public final PreliminarySurfaceLevels surfaceLevels = new PreliminarySurfaceLevels();

    /**
     * 4-way set-associative, LRU cell cache. Each set of {@value #WAYS} slots is
     * kept in most-recently-used order (way 0 = MRU); a full set overwrites the
     * LRU way (index {@value #WAYS}-1). Cross-thread safe via acquire/release
     * VarHandles (per-way atomic); the MRU-promotion moves are individually atomic
     * and only race on {@code null} or a {@link Entry} (immutable), so no slot is
     * ever torn — a racy promotion can at worst drop an entry (a miss), never
     * corrupt one.
     */
    private static final int WAYS = 4;
    /**
     * The set count is rounded down to a power of two and is at least 1, which setOf needs for its
     * shift. The default 524288 / 4 gives 131072 = 2^17 sets; a size of 600000 would also give
     * 131072.
     */
    private static final int SETS = Integer.highestOneBit(Math.max(WAYS, Integer.getInteger("ralnomex.worldgen.aquiferCellCacheSize", 524288)) / WAYS);
    private static final VarHandle SLOTS = MethodHandles.arrayElementVarHandle(Entry[].class);
    private final Entry[] slots = new Entry[SETS * WAYS];

    /** Index of the set mapped to {@code key}. */
    private static int setOf(long key) {
        // This keeps the top log2(SETS) bits of the multiplied key, 17 bits with a shift of 47 by
        // default, so neighbouring cells spread across sets. The shift is split in two so that one
        // set (log2 = 0) shifts everything out; a single shift of 64 would shift nothing.
        return (int) ((key * 0x9E3779B97F4A7C15L) >>> 1 >>> (63 - Integer.numberOfTrailingZeros(SETS)));
    }

    /**
     * Looks up the cached status for {@code key}, or {@code null} on miss. A hit
     * is promoted to the MRU way so repeated use keeps it resident.
     */
    public Aquifer.FluidStatus get(long key) {
        int base = setOf(key) * WAYS;
        Aquifer.FluidStatus hit = null;
        for (int w = 0; w < WAYS; w++) {
            Entry e = (Entry) SLOTS.getAcquire(slots, base + w);
            // Filled ways are contiguous from way 0 because put only ever writes way 0 and shifts
            // the others down.
            if (e == null) break;            // empty way: the key is not in this set
            if (e.key != key) continue;
            hit = e.status;
            if (w > 0) {                      // promote to MRU: shift the more-recent ways down one
                // Copy from the highest index down so each way is read before it is overwritten.
                // For a hit at way 2, way 2 takes way 1, way 1 takes way 0, then way 0 takes e.
                for (int v = w; v > 0; v--) SLOTS.setRelease(slots, base + v, SLOTS.getAcquire(slots, base + v - 1));
                SLOTS.setRelease(slots, base, e);
            }
            break;
        }
        if (METRICS) (hit != null ? HITS : MISSES).increment();
        return hit;
    }

    /** Inserts (or refreshes) {@code key} -> {@code value} at the MRU way, evicting the LRU way if the set is full. */
    public void put(long key, Aquifer.FluidStatus value) {
        int base = setOf(key) * WAYS;
        int w = 0;
        // Way WAYS-1 is never checked, because reaching it means it is dropped by the shift
        // anyway. This means a key never sits in two ways.
        while (w < WAYS - 1) {               // find the key's way, else the first empty way, else the LRU way
            Entry e = (Entry) SLOTS.getAcquire(slots, base + w);
            if (e == null || e.key == key) break;
            w++;
        }
        // The shift discards way w: the key's old entry, an empty slot, or the LRU entry.
        for (int v = w; v > 0; v--) SLOTS.setRelease(slots, base + v, SLOTS.getAcquire(slots, base + v - 1));
        SLOTS.setRelease(slots, base, new Entry(key, value));
    }
}
