/*
 * Gives each NoiseChunk a link to an aquifer cell cache taken from its RandomState, and uses that
 * cache to share preliminary surface levels between chunks. The constructor hook binds the cache.
 * The wrapped computePreliminarySurfaceLevel then either reads a stored value for the column, or
 * falls back to the original computation and stores the result for later callers. A chunk without
 * a cache routes every call to the original method.
 */
package dev.ralnomex.com.ishland.c2me.opts.worldgen.vanilla.mixin.aquifer;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.ralnomex.com.ishland.c2me.opts.worldgen.vanilla.aquifer.PreliminarySurfaceLevels;
import dev.ralnomex.com.ishland.c2me.opts.worldgen.vanilla.aquifer.ScAquiferCellCache;

import net.minecraft.server.level.ColumnPos;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cell-cache reuse for aquifers.
 *
 * <ul>
 *   <li><b>Capture</b> - At NoiseChunk construction, resolve the sampling
 *   {@code RandomState}'s {@link ScAquiferCellCache} and bind it to this
 *   chunk.</li>
 *   <li><b>Shared preliminary surface levels</b> -
 *   {@code @WrapMethod computePreliminarySurfaceLevel} serves per-column
 *   values from the shared cache when the blender is empty and the cache
 *   accepts this chunk's vertical layout; otherwise the original method runs.
 *   With verification enabled, the value is recomputed and mismatches are
 *   logged.</li>
 * </ul>
 */
@Mixin(NoiseChunk.class)
public abstract class MixinNoiseChunkCellCache implements ScAquiferCellCache.Holder {

    /**
     * Stays null when the RandomState is not an Owner, which turns off sharing for this chunk.
     */
    @Unique
    private ScAquiferCellCache ralnomex$cellCache;

    @Shadow @Final private NoiseSettings noiseSettings;
    @Shadow @Final private int cellHeight;

    @Shadow
    public abstract Blender getBlender();

    @Inject(method = "<init>", at = @At("RETURN"))
    private void ralnomex$bindCellCache(final CallbackInfo ci,
            @Local(argsOnly = true) final RandomState random) {
        if (random instanceof final ScAquiferCellCache.Owner owner) {
            this.ralnomex$cellCache = owner.ralnomex$aquiferCellCache();
        }
    }

    @Override
    public ScAquiferCellCache ralnomex$aquiferCellCache() {
        return this.ralnomex$cellCache;
    }

    @WrapMethod(method = "computePreliminarySurfaceLevel", require = 0)
    @SuppressWarnings("MixinExtrasOperationParameters")
    private int ralnomex$sharedSurfaceLevel(final long packedPos,
            final Operation<Integer> original) {
        final ScAquiferCellCache cache = this.ralnomex$cellCache;
        // accepts is given minY, height and cellHeight, so a chunk whose vertical layout the cache
        // rejects never reads values stored for another layout.
        if (cache == null || !PreliminarySurfaceLevels.ENABLED
                || this.getBlender() != Blender.empty() // blended chunks are computed directly
                || !cache.surfaceLevels.accepts(this.noiseSettings.minY(),
                        this.noiseSettings.height(), this.cellHeight)) {
            return original.call(packedPos);
        }
        final int columnX = ColumnPos.getX(packedPos);
        final int columnZ = ColumnPos.getZ(packedPos);
        final int shared = cache.surfaceLevels.get(columnX, columnZ);
        // A stored Integer.MIN_VALUE counts as no entry for the column, so that call takes the
        // miss path.
        if (shared != Integer.MIN_VALUE) {
            if (PreliminarySurfaceLevels.METRICS) {
                PreliminarySurfaceLevels.HITS.incrementAndGet();
            }
            // Verification returns the freshly computed value, so results match the unwrapped
            // method even when the shared value differs.
            if (PreliminarySurfaceLevels.VERIFY) {
                final int computed = original.call(packedPos);
                // The && short-circuits, so MISMATCHES counts only real mismatches, and only the
                // first 16 of them are logged.
                if (computed != shared
                        && PreliminarySurfaceLevels.MISMATCHES.incrementAndGet() <= 16) {
                    LoggerFactory.getLogger("RalnoMex-Aquifer").warn(
                        "[surface-levels] VERIFY MISMATCH at {},{}: shared {} vs computed {}",
                        columnX, columnZ, shared, computed);
                }
                return computed;
            }
            return shared;
        }
        if (PreliminarySurfaceLevels.METRICS) {
            PreliminarySurfaceLevels.MISSES.incrementAndGet();
        }
        // On a miss the computed level is stored under its column; for column (3, -7), later calls
        // for (3, -7) read it back.
        final int value = original.call(packedPos);
        cache.surfaceLevels.put(columnX, columnZ, value);
        return value;
    }
}
