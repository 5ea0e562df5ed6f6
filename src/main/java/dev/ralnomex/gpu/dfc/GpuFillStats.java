package dev.ralnomex.gpu.dfc;

import java.util.concurrent.atomic.DoubleAccumulator;
import java.util.concurrent.atomic.LongAdder;

import org.slf4j.LoggerFactory;

/** Counts of what the climate sampler did with GPU pre-pass values: guard refines and verify checks. */
public final class GpuFillStats {
    private GpuFillStats() {}

    /** Reports the guard refines at server stop. */
    public static final boolean STATS = Boolean.getBoolean("ralnomex.gpu.fillStats");
    /** The switch under which the climate sampler verifies served values. */
    private static final boolean VERIFY = Boolean.getBoolean("ralnomex.biome.verify");

    private static final LongAdder GUARD_REFINES = new LongAdder();
    private static final LongAdder CHECKED = new LongAdder();
    private static final LongAdder FLOAT_DIFFS = new LongAdder();
    private static final LongAdder DOUBLE_DIFFS = new LongAdder();
    private static final LongAdder QUANT_DIFFS = new LongAdder();
    private static final DoubleAccumulator MAX_SCALED_ERR = new DoubleAccumulator(Math::max, 0.0);

    /** A served value re-derived live because it sat at a quantizer boundary or was not finite. */
    public static void recordClimateGuardRefine() {
        GUARD_REFINES.increment();
    }

    public static void recordBiomeVerify(boolean floatDiff, boolean doubleDiff, boolean quantDiff, double scaledErr) {
        CHECKED.increment();
        if (floatDiff) FLOAT_DIFFS.increment();
        if (doubleDiff) DOUBLE_DIFFS.increment();
        if (quantDiff) QUANT_DIFFS.increment();
        MAX_SCALED_ERR.accumulate(scaledErr);
    }

    /** Logs the guard refines and the verify checks; a quantized difference fails the check. */
    public static void report() {
        if (STATS) {
            LoggerFactory.getLogger("RalnoMex-Gpu").info("[gpu-fill] climate guard refines={}", GUARD_REFINES.sum());
        }
        if (VERIFY) {
            long quant = QUANT_DIFFS.sum();
            LoggerFactory.getLogger("RalnoMex-Gpu").info(
                "[biome-verify] checked={} float diffs={} double diffs={} max error={} (1/10000) quantized diffs={} -> {}",
                CHECKED.sum(), FLOAT_DIFFS.sum(), DOUBLE_DIFFS.sum(), MAX_SCALED_ERR.get(), quant,
                quant == 0 ? "PASS" : "FAIL");
        }
    }
}
