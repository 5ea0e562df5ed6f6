package dev.ralnomex.mixin;

import dev.ralnomex.worldgen.ClimateColumns;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Gives the chunk's cached climate sampler its column mask; an undecided mask leaves it to the level tier. */
@Mixin(NoiseChunk.class)
public abstract class MixinNoiseChunkClimate {
    @Inject(method = "cachedClimateSampler", at = @At("RETURN"))
    private void ralnomex$tagSampler(NoiseRouter router, CallbackInfoReturnable<Climate.Sampler> cir) {
        int mask = ClimateColumns.levelMask(router);
        // 0x40 keeps a decided empty mask nonzero, like the level mask
        if (mask >= 0) ((ClimateColumns.Tagged) (Object) cir.getReturnValue()).ralnomex$setColumnMask((byte) (mask | 0x40));
    }
}
