/*
 * Lets code cast a vertical-gradient surface condition source to this interface and read its
 * random name and the two vertical anchors that bound the gradient, without reflection.
 */
package dev.ralnomex.mixin;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.VerticalAnchor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reflection-free access to the private fields of SurfaceRules$VerticalGradientConditionSource (randomName,
 * trueAtAndBelow, falseAtAndAbove).
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$VerticalGradientConditionSource")
public interface ISurfaceGradientSourceAccess {
    /**
     * Mixin generates each getter body, which returns the stored field value.
     */
    @Accessor("randomName")
    ResourceLocation ralnomex$randomName();

    @Accessor("trueAtAndBelow")
    VerticalAnchor ralnomex$trueAtAndBelow();

    @Accessor("falseAtAndAbove")
    VerticalAnchor ralnomex$falseAtAndAbove();
}
