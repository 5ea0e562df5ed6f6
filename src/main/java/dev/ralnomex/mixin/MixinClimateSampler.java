package dev.ralnomex.mixin;

import dev.ralnomex.gpu.dfc.BiomeClimateCache;
import dev.ralnomex.gpu.dfc.GpuFillStats;
import dev.ralnomex.worldgen.ClimateColumns;

import java.util.Objects;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Serves the temperature, vegetation and depth climate parameters the GPU pre-pass already computed into
 * {@link BiomeClimateCache} in {@code Climate.Sampler.sample}; continentalness, erosion and weirdness stay live.
 * Without a cache hit the column tiers of {@link ClimateColumns} are tried, and otherwise vanilla runs.
 * {@code ralnomex.biome.verify} cross-checks served values against the live sampler.
 */
@Mixin(Climate.Sampler.class)
public abstract class MixinClimateSampler implements ClimateColumns.Tagged {
    /**
     * A nonzero per-sampler mask takes precedence over the level mask.
     */
    @Unique private byte ralnomex$columnMask;
    @Unique private NoiseRouter ralnomex$levelRouter;
    @Unique private byte ralnomex$levelMask; // 0 = undecided, otherwise 0x40 | decided mask
    @Unique private ClimateColumns.DepthSplit ralnomex$depthSplit;

    @Override public byte ralnomex$columnMask() { return ralnomex$columnMask; }
    @Override public void ralnomex$setColumnMask(byte mask) { this.ralnomex$columnMask = mask; }
    @Override public void ralnomex$setLevelRouter(NoiseRouter router) { this.ralnomex$levelRouter = router; }
    @Override public ClimateColumns.DepthSplit ralnomex$depthSplit() { return ralnomex$depthSplit; }
    @Override public void ralnomex$setDepthSplit(ClimateColumns.DepthSplit split) { this.ralnomex$depthSplit = split; }

    /** Builds the target point from the cached GPU parameters when the cache serves this cell; otherwise
     *  falls back to the column tiers ({@link #ralnomex$sampleColumns}). */
    @Inject(method = "sample(III)Lnet/minecraft/world/level/biome/Climate$TargetPoint;", at = @At("HEAD"),
            cancellable = true, require = 0)
    private void ralnomex$sampleFromGpu(int quartX, int quartY, int quartZ, CallbackInfoReturnable<Climate.TargetPoint> cir) {
        // A disabled cache and a miss (null) both fall to the column tiers, which may still leave
        // vanilla to run.
        if (!BiomeClimateCache.isEnabled()) { ralnomex$sampleColumns(quartX, quartY, quartZ, cir); return; }
        double[] tvd = BiomeClimateCache.serve((Climate.Sampler) (Object) this, quartX, quartY, quartZ);
        if (tvd == null) { ralnomex$sampleColumns(quartX, quartY, quartZ, cir); return; }
        Climate.Sampler self = (Climate.Sampler) (Object) this;
        int x = QuartPos.m_175402_(quartX), y = QuartPos.m_175402_(quartY), z = QuartPos.m_175402_(quartZ);
        DensityFunction.SinglePointContext ctx = new DensityFunction.SinglePointContext(x, y, z);
        // GPU value unless it is missing (NaN), or its fp32 result is non-finite or sits at a quantizer
        // boundary (|10000*v - rint| <= eps); those are re-derived via the live sampler.
        float temperature = ralnomex$served(tvd[0], self.f_207845_(), ctx);
        float vegetation = ralnomex$served(tvd[1], self.f_207846_(), ctx);
        float depth = ralnomex$served(tvd[2], self.f_207849_(), ctx);
        // Only GPU values are verified; NaN slots were already evaluated live, so there is nothing
        // to compare.
        if (ralnomex$verify) {
            if (!Double.isNaN(tvd[0])) ralnomex$verifyOne(self.f_207845_(), tvd[0], temperature, ctx);
            if (!Double.isNaN(tvd[1])) ralnomex$verifyOne(self.f_207846_(), tvd[1], vegetation, ctx);
            if (!Double.isNaN(tvd[2])) ralnomex$verifyOne(self.f_207849_(), tvd[2], depth, ctx);
        }
        // These three are always evaluated live, because the cache holds only temperature,
        // vegetation and depth.
        float continentalness = (float) self.f_207847_().m_207386_(ctx);
        float erosion = (float) self.f_207848_().m_207386_(ctx);
        float weirdness = (float) self.f_207850_().m_207386_(ctx);
        Climate.TargetPoint gpuTarget = Climate.m_186781_(
            temperature, vegetation, continentalness, erosion, depth, weirdness);
        // Optionally measure whether the GPU depth changes the target point or the biome versus vanilla.
        if (BiomeClimateCache.DEPTH_FLIP_VERIFY && !Double.isNaN(tvd[2])) ralnomex$measureDepthFlip(
                self, ctx, tvd, temperature, vegetation, depth, continentalness, erosion, weirdness, gpuTarget);
        // Cancels the vanilla sample. Vanilla runs only when this method returns without setting a
        // value.
        cir.setReturnValue(gpuTarget);
    }

    /** Column tiers ({@link ClimateColumns}): a per-sampler column mask, else a per-level mask decided once
     *  from the level router. A {@code null} column sample or an undecidable level leaves vanilla to run. */
    @Unique
    private void ralnomex$sampleColumns(int x, int y, int z, CallbackInfoReturnable<Climate.TargetPoint> cir) {
        // A nonzero sampler mask is final: a null column sample leaves vanilla to run without
        // trying the level mask.
        byte mask = ralnomex$columnMask;
        if (mask != 0) {
            Climate.TargetPoint point = ClimateColumns.sample(
                (Climate.Sampler) (Object) this, mask, x, y, z);
            if (point != null) cir.setReturnValue(point);
            return;
        }
        if (ralnomex$levelRouter != null) {
            byte level = ralnomex$levelMask;
            if (level == 0) {
                int certified = ClimateColumns.levelMask(ralnomex$levelRouter);
                // not decided -> vanilla per-cell path; asked again on the next call.
                if (certified < 0) return;
                // 0x40 keeps a decided empty mask nonzero so it is not asked again; e.g. certified
                // 0 stores 0x40, certified 5 stores 0x45.
                level = (byte) (certified | 0x40);
                ralnomex$levelMask = level;
            }
            // 0x40 only marks the mask as decided; an empty mask leaves vanilla to run.
            if ((level & 0x3f) != 0) {
                cir.setReturnValue(ClimateColumns.sampleAnywhere(
                    (Climate.Sampler) (Object) this, level & 0x3f, x, y, z));
            }
        }
    }

    /**
     * Compares the GPU-served target point with the vanilla one and, when they differ and a biome source is
     * available ({@link BiomeClimateCache#flipVerifyBiomeSource}), the biomes they pick; the result is recorded
     * via {@link BiomeClimateCache#recordDepthFlipSample}.
     */
    private static void ralnomex$measureDepthFlip(Climate.Sampler self, DensityFunction.SinglePointContext ctx,
                                                    double[] tvd, float gpuTemp, float gpuVeg, float gpuDepth,
                                                    float continentalness, float erosion, float weirdness,
                                                    Climate.TargetPoint gpuTarget) {
        // Where the GPU slot was NaN, the served value is already live, so it is reused rather
        // than evaluated again.
        float vanTemp = Double.isNaN(tvd[0]) ? gpuTemp : (float) self.f_207845_().m_207386_(ctx);
        float vanVeg = Double.isNaN(tvd[1]) ? gpuVeg : (float) self.f_207846_().m_207386_(ctx);
        // Depth is always re-evaluated; this method only runs when the GPU depth was present.
        float vanDepth = (float) self.f_207849_().m_207386_(ctx);
        Climate.TargetPoint vanTarget = Climate.m_186781_(
                vanTemp, vanVeg, continentalness, erosion, vanDepth, weirdness);
        // Records whether the two depths quantize differently, whether or not the full target
        // differs.
        boolean depthQuantMismatch = Climate.m_186779_(gpuDepth) != Climate.m_186779_(vanDepth);
        boolean targetMismatch = !gpuTarget.equals(vanTarget);
        // Equal targets necessarily pick the same biome, so the outcome is decided without a
        // lookup.
        boolean biomeDecided = !targetMismatch;
        boolean biomeFlip = false;
        if (targetMismatch) {
            // Differing targets only matter if they pick different biomes; without a biome source this stays undecided.
            MultiNoiseBiomeSource source = BiomeClimateCache.flipVerifyBiomeSource();
            if (source != null) {
                Holder<Biome> vanBiome = source.m_204269_(vanTarget);
                Holder<Biome> gpuBiome = source.m_204269_(gpuTarget);
                biomeDecided = true;
                biomeFlip = !Objects.equals(gpuBiome, vanBiome);
            }
        }
        BiomeClimateCache.recordDepthFlipSample(depthQuantMismatch, targetMismatch, biomeDecided, biomeFlip);
    }

    /** Serve one GPU-evaluated parameter. A NaN (uncomputed) value is evaluated live; while the fp32 path is live
     *  ({@link BiomeClimateCache#climateFp32Live()}), a value within {@code CLIMATE_FP32_EPS} of a quantizer
     *  boundary or a non-finite one is also re-derived via the live sampler and counted. */
    private static float ralnomex$served(double raw, DensityFunction df, DensityFunction.FunctionContext ctx) {
        // NaN marks an uncomputed slot: it is evaluated live and nothing is recorded.
        if (Double.isNaN(raw)) return (float) df.m_207386_(ctx);
        float f = (float) raw;
        if (BiomeClimateCache.climateFp32Live()) {
            // Scales onto the quantizer grid; e.g. 0.25 gives 2500.0 with fraction 0, so that
            // value is re-derived live.
            float scaled = f * 10000.0f;
            double fraction = Math.abs(scaled - Math.rint(scaled));
            // The negated test also refines a NaN fraction, which an infinite value produces;
            // Float.isFinite covers the rest.
            if (!(fraction > BiomeClimateCache.CLIMATE_FP32_EPS) || !Float.isFinite(f)) {
                GpuFillStats.recordClimateGuardRefine();
                return (float) df.m_207386_(ctx);
            }
        }
        return f;
    }

    /**
     * Records how a GPU value compares with a fresh live evaluation; the served value is not
     * changed.
     */
    private static void ralnomex$verifyOne(DensityFunction df, double raw, float served,
                                             DensityFunction.FunctionContext ctx) {
        double vanilla = df.m_207386_(ctx);
        // Float and double differences are kept apart, because values can agree after rounding to
        // float yet differ as doubles.
        boolean floatDiff = Float.compare((float) vanilla, (float) raw) != 0;
        boolean doubleDiff = Double.compare(vanilla, raw) != 0;
        // Quantized values are what the target point holds.
        boolean quantDiff = Climate.m_186779_(served) != Climate.m_186779_((float) vanilla);
        // Error measured on the quantizer grid, in units of 1/10000.
        double scaledErr = Math.abs((double) ((float) raw * 10000.0f) - (float) vanilla * 10000.0f);
        GpuFillStats.recordBiomeVerify(floatDiff, doubleDiff, quantDiff, scaledErr);
    }

    /**
     * Read once at class load; off unless the property is set to true.
     */
    private static final boolean ralnomex$verify = Boolean.getBoolean("ralnomex.biome.verify");
}
