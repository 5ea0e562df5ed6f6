/*
 * Mixin on RandomState: once the constructor has finished, it gives the level's climate sampler
 * its router through ClimateColumns.Tagged.
 */
package dev.ralnomex.mixin;

import dev.ralnomex.worldgen.ClimateColumns;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands the level's climate sampler its router, from which {@link ClimateColumns#levelMask} decides the level tier. */
@Mixin(RandomState.class)
public abstract class MixinRandomStateClimate {
    @Shadow @Final private NoiseRouter router;
    @Shadow @Final private Climate.Sampler sampler;

    /**
     * Injecting at RETURN makes sure both final fields are assigned. The cast through Object
     * compiles because the Tagged interface is added to the sampler by a mixin.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void ralnomex$tagSampler(CallbackInfo ci) {
        ((ClimateColumns.Tagged) (Object) this.sampler).ralnomex$setLevelRouter(this.router);
    }
}
