/*
 * Lets code cast a negated surface condition source to this interface and read the wrapped
 * condition it negates, without reflection.
 */
package dev.ralnomex.mixin;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reflection-free access to the private field of SurfaceRules$NotConditionSource.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$NotConditionSource")
public interface ISurfaceNotSourceAccess {
    /**
     * Mixin generates the getter, which returns the field value.
     */
    @Accessor("target")
    SurfaceRules.ConditionSource ralnomex$target();
}
