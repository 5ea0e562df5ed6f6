package dev.ralnomex.mixin;

import com.llamalad7.mixinextras.sugar.Local;

import dev.ralnomex.worldgen.DeepSurfaceRules;
import dev.ralnomex.worldgen.SurfaceTiming;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Lets vanilla's {@code buildSurface} skip the surface-rule engine for rows below the surface floor
 * whose answer the deep rule table already knows.
 *
 * <p>The table and its randoms are built once per context. For a row the table answers below the
 * minimum surface level, the context update is skipped and the row is remembered; the following
 * {@code tryApply} then resolves the answer from the table instead of running the rule.
 */
@Mixin(SurfaceSystem.class)
public abstract class MixinSurfaceDeepRules {

    /** Forward, unless the row is answered by the deep table; then record it as skipped for {@link #ralnomex$deepTryApply}. */
    @Redirect(method = "buildSurface",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/SurfaceRules$Context;updateY(IIIIII)V"))
    private void ralnomex$deepUpdateY(SurfaceRules.Context context, int globalStoneDepth, int surfaceStoneDepth,
                                        int waterHeight, int x, int y, int z,
                                        @Local(argsOnly = true) RandomState randomState,
                                        @Local(argsOnly = true) WorldGenerationContext worldGenerationContext,
                                        @Local(argsOnly = true) SurfaceRules.RuleSource source) {
        // The context is expected to carry the deep-rule state and accessors, so both casts view
        // the same object.
        DeepSurfaceRules.ContextState state = (DeepSurfaceRules.ContextState) (Object) context;
        ISurfaceRulesContextAccess access = (ISurfaceRulesContextAccess) (Object) context;
        // The DEEP_RULES bit of the timing switch turns the deep table off, and every row then takes the normal
        // path.
        if (DeepSurfaceRules.ENABLED && (SurfaceTiming.off() & SurfaceTiming.DEEP_RULES) == 0) {
            DeepSurfaceRules.Table table = state.ralnomex$deepTable();
            // The table and its randoms are built at most once per context, on the first row, and
            // reused for every later row.
            if (table == null) {
                table = DeepSurfaceRules.table(source, worldGenerationContext, context);
                state.ralnomex$setDeepTable(table);
                state.ralnomex$setDeepRandoms(new DeepSurfaceRules.Randoms(randomState));
            }
            // UNKNOWN rows always fall through to the regular update and rule.
            if (table.at(y) != DeepSurfaceRules.UNKNOWN) {
                if (y < access.ralnomex$getMinSurfaceLevel()) {
                    // Below the surface floor the table's answer is used; see ralnomex$deepTryApply.
                    state.ralnomex$setSkippedY(y);
                    // In verify mode the context is still updated so the rule can run for
                    // comparison in ralnomex$deepTryApply.
                    if (DeepSurfaceRules.VERIFY) {
                        access.ralnomex$updateY(globalStoneDepth, surfaceStoneDepth, waterHeight, x, y, z);
                    }
                    // Returning skips updateY, so the context keeps the previous row's values;
                    // only the recorded row may answer from the table.
                    return;
                }
            }
        }
        // Clears the marker so a row skipped earlier cannot match a later tryApply at the same y.
        state.ralnomex$setSkippedY(Integer.MIN_VALUE);
        access.ralnomex$updateY(globalStoneDepth, surfaceStoneDepth, waterHeight, x, y, z);
    }

    /** For a skipped row, answer from the deep table; otherwise run the rule. */
    @Redirect(method = "buildSurface",
            require = 0,
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/SurfaceRules$SurfaceRule;tryApply(III)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState ralnomex$deepTryApply(SurfaceRules.SurfaceRule rule, int x, int y, int z,
                                               @Local SurfaceRules.Context context) {
        DeepSurfaceRules.ContextState state = (DeepSurfaceRules.ContextState) (Object) context;
        // Only the row just recorded by ralnomex$deepUpdateY is answered from the table.
        if (state.ralnomex$skippedY() != y) {
            return rule.tryApply(x, y, z);
        }
        Object answer = DeepSurfaceRules.resolve(state.ralnomex$deepTable().at(y), x, y, z,
                state.ralnomex$deepRandoms());
        // Verify mode compares the two answers but returns the rule's block, so the output stays
        // vanilla.
        if (DeepSurfaceRules.VERIFY) {
            BlockState block = rule.tryApply(x, y, z);
            DeepSurfaceRules.verify(x, y, z, answer, block);
            return block;
        }
        // NONE becomes null, which places no block.
        return answer == DeepSurfaceRules.NONE ? null : (BlockState) answer;
    }
}
