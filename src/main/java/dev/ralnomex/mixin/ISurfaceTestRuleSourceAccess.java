/*
 * Lets code cast a conditional surface rule source to this interface and read the condition it
 * tests and the rule it runs when that condition holds.
 */
package dev.ralnomex.mixin;

import net.minecraft.world.level.levelgen.SurfaceRules;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reflection-free access to the private fields of SurfaceRules$TestRuleSource (ifTrue, thenRun).
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$TestRuleSource")
public interface ISurfaceTestRuleSourceAccess {
    @Accessor("ifTrue")
    SurfaceRules.ConditionSource ralnomex$ifTrue();

    /**
     * Mixin generates both getters, which return the field values.
     */
    @Accessor("thenRun")
    SurfaceRules.RuleSource ralnomex$thenRun();
}
