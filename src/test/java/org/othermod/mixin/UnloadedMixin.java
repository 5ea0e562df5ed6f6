package org.othermod.mixin;

import org.othermod.Unloaded;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Test data standing for another mod's mixin, on a class the tests never load. */
@Mixin(Unloaded.class)
public class UnloadedMixin {
    @Inject(method = "c", at = @At("HEAD"))
    private void othermod$c(CallbackInfoReturnable<Integer> cir) {
    }
}
