// Stand-in for Minecraft's RandomState (the surface pass's part only, to merge with the climate issue's): the
// positional random factories named by resource location.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.ResourceLocation;

public final class RandomState {
    private final long seed;

    public RandomState(long seed) {
        this.seed = seed;
    }

    /** The positional random factory for a name, the same for the same seed and name. */
    public PositionalRandomFactory m_224565_(ResourceLocation name) {
        long h = name.toString().hashCode();
        return new XoroshiroRandomSource.XoroshiroPositionalRandomFactory(seed ^ h * 0x9E3779B97F4A7C15L,
                seed * 0xC2B2AE3D27D4EB4FL + h);
    }
}
