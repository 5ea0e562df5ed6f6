/*
 * Lets code cast a sequence rule source to this interface and read its ordered list of child rule
 * sources, without reflection.
 */
package dev.ralnomex.mixin;

import java.util.List;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reflection-free access to the private field of SurfaceRules$SequenceRuleSource.
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$SequenceRuleSource")
public interface ISurfaceSequenceSourceAccess {
    /**
     * Mixin's generated getter returns the field's own reference.
     */
    @Accessor("sequence")
    List<SurfaceRules.RuleSource> ralnomex$sequence();
}
