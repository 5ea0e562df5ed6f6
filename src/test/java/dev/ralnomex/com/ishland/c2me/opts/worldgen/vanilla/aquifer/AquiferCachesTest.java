/*
 * Tests the shared store of preliminary surface levels and the aquifer cell cache. level() builds
 * a RandomState whose last router function adds a y gradient to a noise. read() samples 64 quart
 * columns. The global hit, miss and mismatch counters of PreliminarySurfaceLevels are read before
 * and after, so only this test's calls are measured.
 */
package dev.ralnomex.com.ishland.c2me.opts.worldgen.vanilla.aquifer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralnomex.LogCapture;

import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.junit.jupiter.api.Test;

class AquiferCachesTest {
    private static final NoiseSettings LAYOUT = new NoiseSettings(-64, 384, 1, 2);

    private static RandomState level() {
        DensityFunction zero = new DensityFunctions.Constant(0.0);
        DensityFunction initial = new DensityFunctions.Ap2(DensityFunctions.Ap2.Type.ADD,
            new DensityFunctions.YClampedGradient(-64, 320, 1.0, -1.0), new DensityFunctions.Noise(9, 1 / 32.0, 1 / 16.0));
        return new RandomState(new NoiseRouter(zero, zero, zero, zero, zero, zero, initial));
    }

    /** The levels of the 8 x 8 quart columns of blocks 0..31. */
    private static int[] read(NoiseChunk chunk) {
        int[] levels = new int[64];
        // i & 7 and i >> 3 pick the quart column on x and z, times 4 for block coordinates. For
        // example, i=9 reads block (4, 4).
        for (int i = 0; i < 64; i++) levels[i] = chunk.preliminarySurfaceLevel((i & 7) * 4, (i >> 3) * 4);
        return levels;
    }

    @Test
    void noiseChunksOfOneLevelShareSurfaceLevels() {
        RandomState random = level();
        long hits = PreliminarySurfaceLevels.HITS.get(), misses = PreliminarySurfaceLevels.MISSES.get();
        int[] levels = read(new NoiseChunk(random, LAYOUT, Blender.empty()));
        // The first chunk misses on all 64 columns. A second chunk with the same RandomState and
        // layout hits all 64 and returns identical levels.
        assertEquals(misses + 64, PreliminarySurfaceLevels.MISSES.get());
        assertArrayEquals(levels, read(new NoiseChunk(random, LAYOUT, Blender.empty())));
        assertEquals(hits + 64, PreliminarySurfaceLevels.HITS.get());
        // a blended chunk and another vertical layout compute their own, without the store
        read(new NoiseChunk(random, LAYOUT, new Blender()));
        read(new NoiseChunk(random, new NoiseSettings(-64, 384, 1, 1), Blender.empty()));
        assertEquals(hits + 64, PreliminarySurfaceLevels.HITS.get());
        assertEquals(misses + 64, PreliminarySurfaceLevels.MISSES.get());
        try (LogCapture log = new LogCapture()) {
            PreliminarySurfaceLevels.report();
            assertTrue(log.text().contains("hits=" + (hits + 64) + " misses=" + (misses + 64)), log.text());
        }
    }

    @Test
    void verifyReturnsTheComputedLevelAndCountsTheMismatch() {
        int computed = new NoiseChunk(level(), LAYOUT, Blender.empty()).preliminarySurfaceLevel(8, 8);
        NoiseChunk chunk = new NoiseChunk(level(), LAYOUT, Blender.empty());
        ((ScAquiferCellCache.Holder) (Object) chunk).ralnomex$aquiferCellCache().surfaceLevels.put(8, 8, computed + 100);
        long mismatches = PreliminarySurfaceLevels.MISMATCHES.get();
        try (LogCapture log = new LogCapture()) {
            assertEquals(computed, chunk.preliminarySurfaceLevel(8, 8));
            assertTrue(log.text().contains("VERIFY MISMATCH at 8,8: shared " + (computed + 100)), log.text());
        }
        assertEquals(mismatches + 1, PreliminarySurfaceLevels.MISMATCHES.get());
    }

    @Test
    void cellCacheKeepsMostRecentlyUsedOrderAndEvicts() {
        // The expected longs fix packCell's bit layout for a negative coordinate and for either
        // flag value.
        assertEquals(0x7FFL << 1 | 1, ScAquiferCellCache.packCell(0, -1, 0, true));
        assertEquals(0x3FFFFFFL << 38 | 1L << 12, ScAquiferCellCache.packCell(-1, 0, 1, false));
        // the test JVM sizes the cache to a single set of four ways
        ScAquiferCellCache cache = ((ScAquiferCellCache.Owner) (Object) level()).ralnomex$aquiferCellCache();
        Aquifer.FluidStatus[] status = new Aquifer.FluidStatus[6];
        for (int i = 0; i < 6; i++) status[i] = new Aquifer.FluidStatus(i, null);
        // With four ways, keys 0..3 fill the set. Reading 0 leaves 1 as the least recently used,
        // so putting 4 evicts 1. Putting key 2 again replaces its status without evicting
        // anything.
        for (int i = 0; i < 4; i++) cache.put(i, status[i]);
        assertSame(status[0], cache.get(0)); // now most recently used
        cache.put(4, status[4]); // evicts the least recently used: 1
        assertNull(cache.get(1));
        cache.put(2, status[5]); // refreshed in place, nothing evicted
        for (int i : new int[] {0, 3, 4}) assertSame(status[i], cache.get(i));
        assertSame(status[5], cache.get(2));
        try (LogCapture log = new LogCapture()) {
            ScAquiferCellCache.report();
            assertTrue(log.text().contains("[aquifer-cell-cache] hits="), log.text());
        }
    }
}
