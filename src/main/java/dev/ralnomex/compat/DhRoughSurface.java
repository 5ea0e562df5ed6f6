/*
 * Routes density evaluation for DH's rough surface search either straight to the function or
 * through ColumnMemoDensity's per-thread wrapper, as chosen by the shared volatile memo flag. An
 * optional verify mode counts and logs bit-level disagreements and returns the direct value, and
 * reportVerify sums up those counters. runBench reaches DH's generator classes by reflection and
 * times its surface-height search over a grid of columns, with the memo off and on in turn. It
 * checks each run's heights against the first run, times biome lookups at those heights, and has
 * its finally block set the memo flag back to true.
 */
package dev.ralnomex.compat;

import dev.ralnomex.worldgen.ColumnMemoDensity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.DensityFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates the density functions behind DH's rough surface search through a per-thread column memo, so the
 * per-column work of a function is shared across that column's vertical search instead of being recomputed on
 * every query. With {@code -Dralnomex.dh.roughVerify=true} each memoized value is checked against a direct
 * evaluation, and the direct value is returned.
 */
public final class DhRoughSurface {
    private static final Logger LOGGER = LoggerFactory.getLogger("RalnoMex-Compat");
    /**
     * Read once when the class loads, so changing the property afterwards has no effect on verify
     * mode.
     */
    private static final boolean VERIFY = Boolean.getBoolean("ralnomex.dh.roughVerify");
    /**
     * Counts every verified evaluation; a LongAdder because evaluate runs on many worker threads
     * at once.
     */
    private static final java.util.concurrent.atomic.LongAdder CHECKED =
            new java.util.concurrent.atomic.LongAdder();
    private static final java.util.concurrent.atomic.LongAdder MISMATCHES =
            new java.util.concurrent.atomic.LongAdder();
    /**
     * Caps the mismatch warnings, while MISMATCHES still counts all of them.
     */
    private static final java.util.concurrent.atomic.AtomicInteger REPORTED =
            new java.util.concurrent.atomic.AtomicInteger();
    /** Off only while the benchmark times DH's own evaluation. */
    private static volatile boolean memo = true;

    private DhRoughSurface() {}

    public static double evaluate(DensityFunction density, DensityFunction.FunctionContext ctx) {
        // The flag is false only during runBench's mode-0 runs. Because it is static, every caller
        // in the process bypasses the memo then, and no verify counting happens.
        if (!memo) return density.m_207386_(ctx);
        double memoed = ColumnMemoDensity.forThisThread(density).m_207386_(ctx);
        if (VERIFY) {
            double direct = density.m_207386_(ctx);
            CHECKED.increment();
            // Compares raw bits rather than using ==, so 0.0 against -0.0 counts as a mismatch and
            // two NaNs with identical bits count as a match.
            if (Double.doubleToRawLongBits(direct) != Double.doubleToRawLongBits(memoed)) {
                MISMATCHES.increment();
                // getAndIncrement keeps counting past the limit, but only the calls that see 0
                // through 9 log, so at most ten warnings appear.
                if (REPORTED.getAndIncrement() < 10) {
                    LOGGER.warn("[RalnoMex-Compat] [dh] rough surface density VERIFY MISMATCH at ({}, {}, {}): DH {} vs {}",
                            ctx.m_207115_(), ctx.m_207114_(), ctx.m_207113_(), direct, memoed);
                }
            }
            // Returning the direct value means turning on verify cannot change results, even where
            // the memo disagrees.
            return direct;
        }
        return memoed;
    }

    public static void reportVerify() {
        if (!VERIFY) return;
        long mismatches = MISMATCHES.sum();
        // PASS only when not a single checked evaluation differed; with zero checks it also
        // reports PASS.
        LOGGER.info("[RalnoMex-Compat] [dh] rough surface density VERIFY: checked={} mismatches={} -> {}",
                CHECKED.sum(), mismatches, mismatches == 0 ? "PASS" : "FAIL");
    }

    /**
     * Opt-in (ralnomex.dh.roughBench=N): time DH's own per-column surface search over N columns, with and without
     * the column memo, and check that both find the same surface heights; then time DH's biome lookups at the found
     * surfaces.
     */
    public static void runBench(MinecraftServer server) {
        int columns = Integer.getInteger("ralnomex.dh.roughBench", 0);
        int threads = Integer.getInteger("ralnomex.dh.roughBench.threads", 8);
        int rounds = Integer.getInteger("ralnomex.dh.roughBench.rounds", 3);
        // An absent or non-positive column count turns the benchmark off. The thread and round
        // properties were read above but go unused in that case.
        if (columns <= 0) return;
        try {
            String dimProp = System.getProperty("ralnomex.dh.roughBench.dim", "minecraft:overworld");
            ServerLevel level = server.m_129880_(net.minecraft.resources.ResourceKey.m_135785_(
                    net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation(dimProp)));
            // An unknown dimension id gives a null level, so the benchmark is skipped with a
            // warning.
            if (level == null) { LOGGER.warn("[dh-rough-bench] no dimension {}", dimProp); return; }
            String base = "com.seibel.distanthorizons.common.wrappers.";
            Object wrapper = Class.forName(base + "world.ServerLevelWrapper_forge")
                    .getMethod("getWrapper", ServerLevel.class).invoke(null, level);
            Class<?> genClass = Class.forName(base + "worldGeneration.DhRoughSurfaceGenerator_forge");
            Class<?> paramsClass = Class.forName(base + "worldGeneration.DhRoughSurfaceGenerator$GenParams_forge");
            // Uses the first declared constructor, which is expected to take two arguments: null
            // and the level wrapper.
            java.lang.reflect.Constructor<?> ctor = paramsClass.getDeclaredConstructors()[0];
            ctor.setAccessible(true);
            Object params = ctor.newInstance(null, wrapper);
            java.lang.reflect.Method find = null;
            // If several methods share the name, the last one listed wins. It is invoked below as
            // a static method with params, wrapper, x and z, and its result is cast to int.
            for (java.lang.reflect.Method m : genClass.getDeclaredMethods()) if (m.getName().equals("findSurfaceHeight")) find = m;
            if (find == null) { LOGGER.warn("[dh-rough-bench] DH's findSurfaceHeight not found"); return; }
            find.setAccessible(true);
            final java.lang.reflect.Method search = find;
            int[] xs = new int[columns], zs = new int[columns];
            int side = (int) Math.ceil(Math.sqrt(columns));
            // Columns lie on a square grid 32 blocks apart. For example, with 10 columns side is
            // 4, so column 5 sits at x = 40000 + 1*32 = 40032 and z = -25000 + 1*32 = -24968.
            for (int i = 0; i < columns; i++) { xs[i] = 40000 + (i / side) * 32; zs[i] = -25000 + (i % side) * 32; }
            java.util.concurrent.ExecutorService pool = java.util.concurrent.Executors.newFixedThreadPool(threads);
            try {
                int[] ref = null;
                // ns[mode][round] holds the timings: mode 0 is DH's own evaluation and mode 1 is
                // the memo. Round 0 is a warm-up that is timed but left out of every report.
                long[][] ns = new long[2][rounds + 1];
                boolean allSame = true;
                for (int round = 0; round <= rounds; round++) {
                    for (int mode = 0; mode < 2; mode++) {
                        // Within each round the two modes alternate, so both see a similar warm-up
                        // state.
                        memo = (mode == 1);
                        int[] res = new int[columns];
                        long t0 = System.nanoTime();
                        List<java.util.concurrent.Future<?>> fs = new ArrayList<>();
                        for (int t = 0; t < threads; t++) {
                            // Splits columns into contiguous slices, one per thread. With 10
                            // columns and 3 threads the slices are 0-3, 3-6 and 6-10.
                            final int from = columns * t / threads, to = columns * (t + 1) / threads;
                            fs.add(pool.submit(() -> {
                                for (int i = from; i < to; i++) {
                                    try { res[i] = (int) search.invoke(null, params, wrapper, xs[i], zs[i]); }
                                    catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
                                }
                            }));
                        }
                        // Waits for every slice. A failing task surfaces here as an
                        // ExecutionException and ends the benchmark through the outer catch, while
                        // the finally block still restores memo.
                        for (java.util.concurrent.Future<?> f : fs) f.get();
                        ns[mode][round] = System.nanoTime() - t0;
                        // The first run is round 0 with memo off, so every later run in either
                        // mode is compared with DH's own heights.
                        if (ref == null) ref = res;
                        else if (!java.util.Arrays.equals(ref, res)) {
                            allSame = false;
                            int d = 0;
                            for (int i = 0; i < columns; i++) if (ref[i] != res[i]) d++;
                            LOGGER.warn("[dh-rough-bench] round {} memo={}: {} of {} surface heights differ",
                                    round, mode == 1, d, columns);
                        }
                    }
                }
                for (int round = 1; round <= rounds; round++)
                    LOGGER.info("[dh-rough-bench] round {}: DH {} us/column, memo {} us/column ({} columns, {} threads)",
                            round, perColumn(ns[0][round], columns, threads), perColumn(ns[1][round], columns, threads),
                            columns, threads);
                long a = 0, b = 0;
                for (int round = 1; round <= rounds; round++) { a += ns[0][round]; b += ns[1][round]; }
                // Totals cover rounds 1 and up. For example, DH at 200 ms and memo at 150 ms gives
                // 100*50/200 = 25.0% less.
                LOGGER.info("[dh-rough-bench] total: DH {} ms, memo {} ms ({}% less); surface heights identical: {}",
                        a / 1_000_000, b / 1_000_000, String.format("%.1f", 100.0 * (a - b) / a), allSame);
                // Biome lookups at the found surface height, four positions per searched column.
                java.lang.reflect.Method bm = null;
                for (java.lang.reflect.Method m : genClass.getDeclaredMethods()) if (m.getName().equals("getBiomeAtBlockPos")) bm = m;
                if (bm != null) {
                    bm.setAccessible(true);
                    final java.lang.reflect.Method biome = bm;
                    final int[] surface = ref;
                    long t0 = System.nanoTime();
                    List<java.util.concurrent.Future<?>> fs = new ArrayList<>();
                    for (int t = 0; t < threads; t++) {
                        final int from = columns * t / threads, to = columns * (t + 1) / threads;
                        fs.add(pool.submit(() -> {
                            for (int i = from; i < to; i++)
                                for (int d = 0; d < 4; d++)
                                    try { biome.invoke(null, params, wrapper, xs[i] + (d & 1) * 16, surface[i], zs[i] + (d >> 1) * 16); }
                                    catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
                        }));
                    }
                    for (java.util.concurrent.Future<?> f : fs) f.get();
                    LOGGER.info("[dh-rough-bench] biome lookups: {} us per searched column (4 lookups)",
                            perColumn(System.nanoTime() - t0, columns, threads));
                }
            } finally {
                // Restores the shared flag whether the benchmark finished or failed, so later
                // callers use the memo again.
                memo = true;
                pool.shutdown();
            }
        } catch (Throwable t) {
            LOGGER.warn("[dh-rough-bench] failed", t);
        }
    }

    private static String perColumn(long ns, int columns, int threads) {
        // Turns wall time into per-column time for each thread. For example, 2,000,000 ns with 8
        // threads over 1000 columns gives 2e6*8/1000/1000 = 16.0 us.
        return String.format("%.1f", (double) ns * threads / columns / 1000.0);
    }

}
