package org.othermod.mixin;

import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Test data standing for another mod's mixin on the surface builder's block column. */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceSystem$1")
public class SurfaceColumnMixin {
    @Inject(method = "m_183556_", at = @At("HEAD"))
    private void othermod$read(int y, CallbackInfoReturnable<BlockState> cir) {
    }
}
