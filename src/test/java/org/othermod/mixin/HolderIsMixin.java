package org.othermod.mixin;

import java.util.function.Predicate;

import net.minecraft.core.Holder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Test data standing for another mod's mixin on registered holders' key test. */
@Mixin(Holder.Reference.class)
public class HolderIsMixin {
    @Inject(method = "is", at = @At("HEAD"))
    private void othermod$is(Predicate<?> test, CallbackInfoReturnable<Boolean> cir) {
    }
}
