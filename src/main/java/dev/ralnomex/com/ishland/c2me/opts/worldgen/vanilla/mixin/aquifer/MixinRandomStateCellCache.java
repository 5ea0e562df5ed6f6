package dev.ralnomex.com.ishland.c2me.opts.worldgen.vanilla.mixin.aquifer;

import dev.ralnomex.com.ishland.c2me.opts.worldgen.vanilla.aquifer.ScAquiferCellCache;

import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Owns one {@link ScAquiferCellCache} per random state, so every {@code NoiseChunk} built from the same random
 * state shares it; the random state hands its router once, when it is built.
 */
@Mixin(RandomState.class)
public abstract class MixinRandomStateCellCache implements ScAquiferCellCache.Owner {
    @Shadow @Final private NoiseRouter router;

    @Unique private ScAquiferCellCache ralnomex$cellCache;

    @Inject(method = "<init>", at = @At("RETURN"))
    private void ralnomex$handRouter(CallbackInfo ci) {
        this.ralnomex$decideCellSharing(this.router);
    }

    @Override
    public ScAquiferCellCache ralnomex$aquiferCellCache() {
        return this.ralnomex$cellCache;
    }

    /** Decided once: the first router handed creates the cache, later calls keep it. */
    @Override
    public void ralnomex$decideCellSharing(NoiseRouter noiseRouter) {
        if (this.ralnomex$cellCache == null) this.ralnomex$cellCache = new ScAquiferCellCache();
    }
}
