// Stand-in for Minecraft's RandomState: a level's noise router and the climate sampler built from it.
package net.minecraft.world.level.levelgen;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Climate;

public class RandomState {
    private final NoiseRouter router;
    private final Climate.Sampler sampler;

    public RandomState(NoiseRouter router) {
        this.router = router;
        this.sampler = new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(),
            router.erosion(), router.depth(), router.ridges());
    }

    /** The seed the positional random factories derive from. */
    private long seed;

    public RandomState(NoiseRouter router, long seed) {
        this(router);
        this.seed = seed;
    }

    /** The positional random factory for a name, the same for the same seed and name. */
    public PositionalRandomFactory m_224565_(ResourceLocation name) {
        long h = name.toString().hashCode();
        return new XoroshiroRandomSource.XoroshiroPositionalRandomFactory(seed ^ h * 0x9E3779B97F4A7C15L,
                seed * 0xC2B2AE3D27D4EB4FL + h);
    }

    public NoiseRouter router() {
        return this.router;
    }

    public Climate.Sampler sampler() {
        return this.sampler;
    }
}
