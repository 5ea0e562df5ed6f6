/*
 * Lets code cast a stone-depth surface condition to this interface and read its offset,
 * surface-depth flag, secondary depth range and cave surface, all four private fields, without
 * reflection.
 */
package dev.ralnomex.mixin;

import net.minecraft.world.level.levelgen.placement.CaveSurface;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reflection-free access to the private fields of SurfaceRules$StoneDepthCheck (offset,
 * addSurfaceDepth, secondaryDepthRange, surfaceType).
 */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$StoneDepthCheck")
public interface ISurfaceStoneDepthAccess {
    @Accessor("offset")
    int ralnomex$offset();

    @Accessor("addSurfaceDepth")
    boolean ralnomex$addSurfaceDepth();

    @Accessor("secondaryDepthRange")
    int ralnomex$secondaryDepthRange();

    /**
     * CaveSurface selects whether depth is counted from the floor or from the ceiling.
     */
    @Accessor("surfaceType")
    CaveSurface ralnomex$surfaceType();
}
