// Stand-in for Minecraft's DimensionType: the height below every build limit that the surface walk uses as "no ceiling".
package net.minecraft.world.level.dimension;

public class DimensionType {
    /** Lower than any build height. */
    public static final int f_188294_ = -4096;
}
