// Stand-in for Minecraft's RandomState: a level's noise router and the climate sampler built from it.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.biome.Climate;

public class RandomState {
    private final NoiseRouter router;
    private final Climate.Sampler sampler;

    public RandomState(NoiseRouter router) {
        this.router = router;
        this.sampler = new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(),
            router.erosion(), router.depth(), router.ridges());
    }

    public NoiseRouter router() {
        return this.router;
    }

    public Climate.Sampler sampler() {
        return this.sampler;
    }
}
