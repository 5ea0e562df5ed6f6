/*
 * Tests BiomeClimateCache, which stores temperature, vegetation and depth for a quart cell of a
 * climate sampler; the sampler's sample then returns them for that cell. The sampler is built from
 * six seeded noises, and point builds the expected target point from given temperature, vegetation
 * and depth plus live values of the other three parameters. stat reads report counters out of
 * captured log text, and tests compare those counters before and after sampling.
 */
package dev.ralnomex.gpu.dfc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dev.ralnomex.LogCapture;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

import org.junit.jupiter.api.Test;

class BiomeClimateCacheTest {
    private static Climate.Sampler sampler(long seed) {
        DensityFunction[] f = new DensityFunction[6];
        // Six noises seeded seed to seed + 5; the router receives the first of them again as its
        // seventh argument.
        for (int i = 0; i < 6; i++) f[i] = new DensityFunctions.Noise(seed + i, 1 / 16.0, 1 / 16.0);
        return new RandomState(new NoiseRouter(f[0], f[1], f[2], f[3], f[4], f[5], f[0])).sampler();
    }

    /** The live value of parameter i at a quart cell. */
    private static float live(Climate.Sampler s, int i, int qx, int qy, int qz) {
        // Index i picks one of the sampler's six functions, in the order they were given to the
        // router.
        DensityFunction f = List.of(s.f_207845_(), s.f_207846_(), s.f_207847_(), s.f_207848_(), s.f_207849_(),
            s.f_207850_()).get(i);
        // Quart coordinates are multiplied by 4 to give block coordinates.
        return (float) f.m_207386_(new DensityFunction.SinglePointContext(qx * 4, qy * 4, qz * 4));
    }

    private static Climate.TargetPoint point(Climate.Sampler s, int q, float t, float v, float d) {
        // The given values fill parameters 0, 1 and 4; parameters 2, 3 and 5 are evaluated live at
        // the same cell.
        return Climate.m_186781_(t, v, live(s, 2, q, q, q), live(s, 3, q, q, q), d, live(s, 5, q, q, q));
    }

    private static long stat(Runnable report, String name) {
        try (LogCapture log = new LogCapture()) {
            report.run();
            // Returns the first number after name= in the captured log, or -1 if the report logged
            // no such entry.
            Matcher m = Pattern.compile(name + "=(\\d+)").matcher(log.text());
            return m.find() ? Long.parseLong(m.group(1)) : -1;
        }
    }

    @Test
    void filledCacheServesTemperatureVegetationAndDepth() {
        Climate.Sampler s = sampler(40);
        BiomeClimateCache.fill(s, 1, 1, 1, 0.12345, -0.34567, 0.45678);
        // The filled cell 1,1,1 returns the stored doubles narrowed to float, while the unfilled
        // cell 2,2,2 is computed entirely live.
        assertEquals(point(s, 1, 0.12345f, -0.34567f, 0.45678f), s.sample(1, 1, 1));
        assertEquals(point(s, 2, live(s, 0, 2, 2, 2), live(s, 1, 2, 2, 2), live(s, 4, 2, 2, 2)), s.sample(2, 2, 2));
    }

    @Test
    void missingAndBoundaryValuesAreDerivedLive() {
        Climate.Sampler s = sampler(50);
        // NaN leaves the temperature unfilled, so it is derived live. While fp32 live mode is on,
        // the vegetation 0.25 is replaced by its live value and the depth 0.33335 is served.
        BiomeClimateCache.fill(s, 3, 3, 3, Double.NaN, 0.25, 0.33335);
        float t = live(s, 0, 3, 3, 3), v = live(s, 1, 3, 3, 3);
        assertEquals(point(s, 3, t, v, 0.33335f), s.sample(3, 3, 3));
        // With the mode off, the stored 0.25 comes back; finally restores the mode for later
        // tests.
        BiomeClimateCache.setClimateFp32Live(false);
        try {
            assertEquals(point(s, 3, t, 0.25f, 0.33335f), s.sample(3, 3, 3));
        } finally {
            BiomeClimateCache.setClimateFp32Live(true);
        }
    }

    @Test
    void verifyAndDepthFlipSamplesAreRecordedAndReported() {
        Climate.Sampler s = sampler(60);
        // The depth is set 0.5 above its live value so the served and vanilla points differ, and
        // the source maps each point to its own biome, so serving the cached cell counts as a
        // biome flip.
        float depth = live(s, 4, 5, 5, 5) + 0.5f;
        BiomeClimateCache.fill(s, 5, 5, 5, 0.11115, 0.22225, depth);
        Climate.TargetPoint vanilla = point(s, 5, live(s, 0, 5, 5, 5),
            live(s, 1, 5, 5, 5), live(s, 4, 5, 5, 5));
        Climate.TargetPoint served = point(s, 5, 0.11115f, 0.22225f, depth);
        Holder<Biome> a = Holder.direct(new Biome()), b = Holder.direct(new Biome());
        BiomeClimateCache.setFlipVerifyBiomeSource(new MultiNoiseBiomeSource(
            List.of(Map.entry(vanilla, a), Map.entry(served, b))));
        // The counters are read before sampling, since they carry over from earlier tests.
        long checked = stat(GpuFillStats::report, "checked");
        long samples = stat(BiomeClimateCache::report, "samples");
        long flips = stat(BiomeClimateCache::report, "biome flips");
        try {
            assertEquals(served, s.sample(5, 5, 5));
        } finally {
            BiomeClimateCache.setFlipVerifyBiomeSource(null);
        }
        // One sample adds 3 to GpuFillStats' checked count and 1 to each of the samples and biome
        // flips counts.
        assertEquals(checked + 3, stat(GpuFillStats::report, "checked"));
        assertEquals(samples + 1, stat(BiomeClimateCache::report, "samples"));
        assertEquals(flips + 1, stat(BiomeClimateCache::report, "biome flips"));
    }
}
