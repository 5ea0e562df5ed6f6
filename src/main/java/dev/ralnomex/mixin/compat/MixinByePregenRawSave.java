/*
 * When ByePregenCompat.c2meStoresChunks() is true, a HEAD injection makes shouldUseGcFree return
 * false without running its body; otherwise the method runs unchanged.
 */
package dev.ralnomex.mixin.compat;

import dev.ralnomex.compat.ByePregenCompat;

import net.minecraft.world.level.chunk.ChunkAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Turns ByePregen's GC-free chunk serializer off while C2ME stores the chunks,
 * by forcing {@code shouldUseGcFree} to {@code false}.
 */
@Pseudo
@Mixin(targets = "com.moepus.byepregen.chunksave.serialize.GcFreeChunkSerializer", remap = false)
public abstract class MixinByePregenRawSave {

    @Inject(method = "shouldUseGcFree", at = @At("HEAD"), cancellable = true, require = 1)
    private static void ralnomex$saveThroughC2me(final ChunkAccess chunk, final CallbackInfoReturnable<Boolean> cir) {
        // c2meStoresChunks() is asked on every call, and its answer is not cached here.
        if (ByePregenCompat.c2meStoresChunks()) {
            cir.setReturnValue(false);
        }
    }
}
