/*
 * Wraps SurfaceSystem.buildSurface so that, when SurfaceTiming is enabled, each call runs inside
 * SurfaceTiming.time under a key built from the chunk's position; when disabled, the call passes
 * straight through with its arguments untouched. Priority 1500 is above Mixin's default of 1000.
 */
package dev.ralnomex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ralnomex.worldgen.SurfaceTiming;

import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Times the {@code buildSurface} phase per half-chunk through {@link SurfaceTiming} when it is enabled.
 * <p>{@code WrapMethod} with {@code require = 0}, so a missing or competing target never hard-fails; the
 * timer measures wall time including any inner wraps.
 */
@Mixin(value = SurfaceSystem.class, priority = 1500)
public abstract class MixinSurfaceBuildTiming {

    /**
     * Takes every argument of buildSurface plus the Operation that runs the rest of the chain, and
     * forwards the arguments unchanged in both branches.
     */
    @WrapMethod(method = "buildSurface", require = 0)
    private void ralnomex$timeSurface(RandomState randomState, BiomeManager biomeManager, Registry<Biome> biomes,
                                        boolean useLegacyRandomSource, WorldGenerationContext context,
                                        ChunkAccess chunk, NoiseChunk noiseChunk, SurfaceRules.RuleSource ruleSource,
                                        Operation<Void> original) {
        // Checked first, so with timing off no lambda is allocated and no key is computed.
        if (!SurfaceTiming.ENABLED) {
            original.call(randomState, biomeManager, biomes, useLegacyRandomSource, context, chunk, noiseChunk, ruleSource);
            return;
        }
        // Passes two fields of the chunk's position to SurfaceTiming.half to pick the key; time
        // then runs the lambda, which performs the original buildSurface and returns nothing.
        SurfaceTiming.time(SurfaceTiming.half(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_),
                () -> original.call(randomState, biomeManager, biomes, useLegacyRandomSource, context, chunk,
                        noiseChunk, ruleSource));
    }
}
