/*
 * An empty injection at the head of Target.a makes Target a class that another mod's mixin hooks.
 */
package org.othermod.mixin;

import org.othermod.Target;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Test data standing for another mod's mixin. */
@Mixin(Target.class)
public class TargetMixin {
    /**
     * The body is empty, so a() still returns 1 and b() returns 2.
     */
    @Inject(method = "a", at = @At("HEAD"))
    private void othermod$a(CallbackInfoReturnable<Integer> cir) {
    }
}
