package dev.ralnomex.mixin;

import dev.ralnomex.worldgen.DeepSurfaceRules;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Carries the deep surface-rule state on each surface rules context, for {@link MixinSurfaceDeepRules}: the table and
 * its randoms, built on the context's first row, and the row whose update was skipped.
 */
@Mixin(SurfaceRules.Context.class)
public abstract class MixinSurfaceRulesContextState implements DeepSurfaceRules.ContextState {
    @Unique private DeepSurfaceRules.Table ralnomex$deepTable;
    @Unique private DeepSurfaceRules.Randoms ralnomex$deepRandoms;
    // No row is skipped before the first update.
    @Unique private int ralnomex$skippedY = Integer.MIN_VALUE;

    @Override
    public DeepSurfaceRules.Table ralnomex$deepTable() {
        return ralnomex$deepTable;
    }

    @Override
    public void ralnomex$setDeepTable(DeepSurfaceRules.Table table) {
        ralnomex$deepTable = table;
    }

    @Override
    public DeepSurfaceRules.Randoms ralnomex$deepRandoms() {
        return ralnomex$deepRandoms;
    }

    @Override
    public void ralnomex$setDeepRandoms(DeepSurfaceRules.Randoms randoms) {
        ralnomex$deepRandoms = randoms;
    }

    @Override
    public int ralnomex$skippedY() {
        return ralnomex$skippedY;
    }

    @Override
    public void ralnomex$setSkippedY(int y) {
        ralnomex$skippedY = y;
    }
}
