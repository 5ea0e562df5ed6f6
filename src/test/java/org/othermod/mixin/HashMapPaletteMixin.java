package org.othermod.mixin;

import java.util.List;

import net.minecraft.world.level.chunk.HashMapPalette;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Test data standing for another mod's mixin on the palette path the direct encoder copies. */
@Mixin(HashMapPalette.class)
public class HashMapPaletteMixin<T> {
    @Inject(method = "getEntries", at = @At("HEAD"))
    private void othermod$getEntries(CallbackInfoReturnable<List<T>> cir) {
    }
}
