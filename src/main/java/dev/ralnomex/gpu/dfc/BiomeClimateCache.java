package dev.ralnomex.gpu.dfc;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

import org.slf4j.LoggerFactory;

/**
 * Temperature, vegetation and depth that a GPU pre-pass computed per climate sampler and quart cell, served in
 * {@code Climate.Sampler.sample}. The pre-pass is not in this version: nothing but tests fills the store, and
 * an empty store is disabled. A slot the pre-pass did not compute holds NaN.
 */
public final class BiomeClimateCache {
    private BiomeClimateCache() {}

    /** A served fp32 value whose scaled fraction lies within this of a quantizer boundary is re-derived live. */
    public static final double CLIMATE_FP32_EPS = 1.0e-3;
    /** Compares served depths with live ones and records whether the target point or the biome flips. */
    public static final boolean DEPTH_FLIP_VERIFY = Boolean.getBoolean("ralnomex.biome.depthFlipVerify");

    private static final Map<Climate.Sampler, Map<Long, double[]>> CELLS = new IdentityHashMap<>();
    private static volatile boolean filled;
    private static volatile boolean fp32Live = true;
    private static volatile MultiNoiseBiomeSource flipVerifySource;

    private static final LongAdder FLIP_SAMPLES = new LongAdder();
    private static final LongAdder FLIP_DEPTH_QUANT = new LongAdder();
    private static final LongAdder FLIP_TARGET = new LongAdder();
    private static final LongAdder FLIP_DECIDED = new LongAdder();
    private static final LongAdder FLIP_BIOME = new LongAdder();

    private static long cell(int quartX, int quartY, int quartZ) {
        return ((long) (quartX & 0x3FFFFFF) << 38) | ((long) (quartZ & 0x3FFFFFF) << 12) | (quartY & 0xFFF);
    }

    /** The pre-pass's store of one cell's values (NaN where it computed none). */
    public static void fill(Climate.Sampler sampler, int quartX, int quartY, int quartZ,
                            double temperature, double vegetation, double depth) {
        Map<Long, double[]> cells;
        synchronized (CELLS) {
            cells = CELLS.computeIfAbsent(sampler, s -> new ConcurrentHashMap<>());
        }
        cells.put(cell(quartX, quartY, quartZ), new double[] {temperature, vegetation, depth});
        filled = true;
    }

    /** Enabled once the pre-pass has filled a cell. */
    public static boolean isEnabled() {
        return filled;
    }

    /** {temperature, vegetation, depth} of the cell, {@code null} on a miss. */
    public static double[] serve(Climate.Sampler sampler, int quartX, int quartY, int quartZ) {
        Map<Long, double[]> cells;
        synchronized (CELLS) {
            cells = CELLS.get(sampler);
        }
        return cells == null ? null : cells.get(cell(quartX, quartY, quartZ));
    }

    /** True while the served values come from the pre-pass's fp32 path, whose values need the boundary guard. */
    public static boolean climateFp32Live() {
        return fp32Live;
    }

    public static void setClimateFp32Live(boolean live) {
        fp32Live = live;
    }

    /** The biome source the depth-flip check looks biomes up in; {@code null} leaves a target flip undecided. */
    public static MultiNoiseBiomeSource flipVerifyBiomeSource() {
        return flipVerifySource;
    }

    public static void setFlipVerifyBiomeSource(MultiNoiseBiomeSource source) {
        flipVerifySource = source;
    }

    public static void recordDepthFlipSample(boolean depthQuantMismatch, boolean targetMismatch,
                                             boolean biomeDecided, boolean biomeFlip) {
        FLIP_SAMPLES.increment();
        if (depthQuantMismatch) FLIP_DEPTH_QUANT.increment();
        if (targetMismatch) FLIP_TARGET.increment();
        if (biomeDecided) FLIP_DECIDED.increment();
        if (biomeFlip) FLIP_BIOME.increment();
    }

    /** Logs the depth-flip samples. */
    public static void report() {
        if (!DEPTH_FLIP_VERIFY) return;
        LoggerFactory.getLogger("RalnoMex-Biome").info(
            "[depth-flip] samples={} depth quantized differently={} target differs={} biome decided={} biome flips={}",
            FLIP_SAMPLES.sum(), FLIP_DEPTH_QUANT.sum(), FLIP_TARGET.sum(), FLIP_DECIDED.sum(), FLIP_BIOME.sum());
    }
}
