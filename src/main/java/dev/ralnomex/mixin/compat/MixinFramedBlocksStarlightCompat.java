package dev.ralnomex.mixin.compat;

import java.lang.invoke.MethodHandles;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * <b>Framed Blocks × Starlight</b> — after FramedBlocks&apos; {@code StarlightCompat.init}, forces its
 * static {@code loaded} flag to true so its Starlight compat path is used with the bundled Starlight.
 */
@Pseudo
@Mixin(targets = "xfacthd.framedblocks.common.compat.starlight.StarlightCompat", remap = false)
public abstract class MixinFramedBlocksStarlightCompat {

    /**
     * With require = 0, a missing init leaves this injector unapplied instead of failing.
     */
    @Inject(method = "init", at = @At("TAIL"), require = 0, remap = false)
    private static void ralnomex$bundledStarlight(CallbackInfo ci) {
        try {
            // After mixing, this code runs inside StarlightCompat, so lookupClass() is that class
            // and its own static field is reachable.
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            // invokeExact needs the exact (boolean)void type; a type mismatch also ends in the
            // catch.
            lookup.findStaticSetter(lookup.lookupClass(), "loaded", boolean.class).invokeExact(true);
        } catch (Throwable ignored) {
            // field absent: leave the flag as it is.
        }
    }
}
