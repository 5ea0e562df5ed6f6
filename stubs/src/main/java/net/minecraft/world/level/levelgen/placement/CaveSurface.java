// Stand-in for Minecraft's CaveSurface: whether a stone depth check looks up from a floor or down from a ceiling.
package net.minecraft.world.level.levelgen.placement;

public enum CaveSurface {
    CEILING,
    FLOOR
}
