package dev.ralnomex.mixin;

import dev.ralnomex.MixinTargetScan;
import dev.ralnomex.worldgen.ForeignHooks;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.biome.Biome;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * The surface builder's {@code BiomeConditionSource} condition re-resolves {@code biome.is(predicate)}
 * on every {@code compute}. Consecutive calls usually see the same biome holder, so the last holder and its
 * answer are memoized by identity.
 * <p>Memoization only starts when no foreign mixin targets the condition class and nothing else hooks
 * {@code Holder$Reference#is}. {@code RALNOMEX$ENABLED} is the kill switch ({@code false} for
 * {@code -Dralnomex.worldgen.surfaceBiomeTestMemo=false}).
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$BiomeConditionSource$1BiomeCondition")
public abstract class MixinSurfaceBiomeConditionMemo {

    /**
     * Anything but a case-insensitive "false" enables it, including unparseable values.
     */
    @Unique
    private static final boolean RALNOMEX$ENABLED = !"false".equalsIgnoreCase(
            System.getProperty("ralnomex.worldgen.surfaceBiomeTestMemo", "true"));

    /** Compatibility state (0 = undecided, 1 = unhooked, 2 = rejected). */
    @Unique
    private static byte ralnomex$hooks;

    /** The last holder seen and the answer computed for it. */
    @Unique
    private Holder<Biome> ralnomex$lastBiome;

    /**
     * Only meaningful while ralnomex$lastBiome is non-null.
     */
    @Unique
    private boolean ralnomex$lastAnswer;

    /** Whether memoization may run: no foreign mixin on the condition class and {@code Holder$Reference#is} unhooked. */
    @Unique
    private static boolean ralnomex$unhooked() {
        byte state = ralnomex$hooks;
        if (state == 0) {
            // A foreign mixin token starting with "<" leaves the state undecided; any other token rejects.
            String foreign = MixinTargetScan.foreignMixin(
                    "net.minecraft.world.level.levelgen.SurfaceRules$BiomeConditionSource$1BiomeCondition");
            state = foreign != null
                    ? (foreign.startsWith("<") ? (byte) 0 : (byte) 2)
                    : ForeignHooks.state("The surface biome test memo (Holder.is)",
                            "net.minecraft.core.Holder$Reference#is");
            // Storing 0 changes nothing, so an undecided result is asked again on the next call; 1
            // and 2 stick.
            ralnomex$hooks = state;
        }
        return state == 1;
    }

    /** Memoizes the condition's {@code is(predicate)} call per holder identity. {@code require = 0}: a miss
     *  keeps vanilla behavior. */
    @Redirect(
        method = "compute",
        require = 0,
        at = @At(value = "INVOKE",
                 target = "Lnet/minecraft/core/Holder;is(Ljava/util/function/Predicate;)Z")
    )
    private boolean ralnomex$memoIs(Holder<Biome> biome, Predicate<ResourceKey<Biome>> test) {
        // Identity, not equals: a different holder instance for the same biome misses and is
        // recomputed. Null never hits.
        if (biome == ralnomex$lastBiome && biome != null) {
            return ralnomex$lastAnswer;
        }
        // Computed before the gate, so a miss always returns the live vanilla answer.
        boolean answer = biome.m_203425_(test); // the vanilla call
        // With the memo disabled or rejected, the fields stay null, so no later call can hit.
        if (RALNOMEX$ENABLED && ralnomex$unhooked()) {
            ralnomex$lastBiome = biome;
            ralnomex$lastAnswer = answer;
        }
        return answer;
    }
}
