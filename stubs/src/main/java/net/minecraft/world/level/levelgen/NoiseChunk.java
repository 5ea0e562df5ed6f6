// Stand-in for Minecraft's NoiseChunk (the surface pass's part only, to merge with the climate issue's): the
// preliminary surface level of a column.
package net.minecraft.world.level.levelgen;

import java.util.function.IntBinaryOperator;

public class NoiseChunk {
    private final IntBinaryOperator surface;

    public NoiseChunk(IntBinaryOperator surface) {
        this.surface = surface;
    }

    public int preliminarySurfaceLevel(int x, int z) {
        return surface.applyAsInt(x, z);
    }
}
