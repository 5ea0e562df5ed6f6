// Stand-in for Minecraft's NoiseRouter: the density functions of a level's noise generation.
package net.minecraft.world.level.levelgen;

public record NoiseRouter(DensityFunction temperature, DensityFunction vegetation, DensityFunction continents,
                          DensityFunction erosion, DensityFunction depth, DensityFunction ridges,
                          DensityFunction initialDensityWithoutJaggedness) {
}
