// Host stand-in: the example's climate and noise-chunk step.
package dev.ralnomex.host;

import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/** Samples climate over a few chunks through the level's and each chunk's sampler, and reads the preliminary
 *  surface levels of several noise chunks of one level, each over its chunk and an 8-block border. */
public final class ExampleClimate {
    private ExampleClimate() {}

    public static void run() {
        DensityFunction continents = new DensityFunctions.Ap2(DensityFunctions.Ap2.Type.ADD,
            new DensityFunctions.Noise(3L, 1 / 512.0, 0.0), new DensityFunctions.Constant(0.1));
        NoiseRouter router = new NoiseRouter(
            new DensityFunctions.Marker(DensityFunctions.Marker.Type.FlatCache, new DensityFunctions.Noise(1L, 1 / 256.0, 0.0)),
            new DensityFunctions.Noise(2L, 1 / 256.0, 0.0),
            continents,
            new DensityFunctions.Mapped(DensityFunctions.Mapped.Type.ABS, new DensityFunctions.Noise(4L, 1 / 300.0, 0.0)),
            new DensityFunctions.Ap2(DensityFunctions.Ap2.Type.ADD,
                new DensityFunctions.YClampedGradient(-64, 320, 1.5, -1.5), continents),
            new DensityFunctions.Clamp(new DensityFunctions.Noise(5L, 1 / 128.0, 0.0), -0.8, 0.8),
            new DensityFunctions.Ap2(DensityFunctions.Ap2.Type.ADD,
                new DensityFunctions.YClampedGradient(-64, 320, 1.0, -1.0),
                new DensityFunctions.Ap2(DensityFunctions.Ap2.Type.MUL,
                    new DensityFunctions.Noise(6L, 1 / 128.0, 1 / 64.0), new DensityFunctions.Constant(0.4))));
        NoiseSettings settings = new NoiseSettings(-64, 384, 1, 2);
        RandomState random = new RandomState(router);

        int points = 0, differ = 0, columns = 0, low = Integer.MAX_VALUE, high = Integer.MIN_VALUE;
        for (int chunkX = 0; chunkX < 2; chunkX++) {
            for (int chunkZ = 0; chunkZ < 2; chunkZ++) {
                NoiseChunk noiseChunk = new NoiseChunk(random, settings, Blender.empty());
                Climate.Sampler chunkSampler = noiseChunk.cachedClimateSampler(random.router());
                for (int qx = chunkX * 4; qx < chunkX * 4 + 4; qx++) {
                    for (int qz = chunkZ * 4; qz < chunkZ * 4 + 4; qz++) {
                        Climate.TargetPoint[] byChunk = new Climate.TargetPoint[96];
                        for (int qy = -16; qy < 80; qy++) byChunk[qy + 16] = chunkSampler.sample(qx, qy, qz);
                        for (int qy = -16; qy < 80; qy++) {
                            if (!byChunk[qy + 16].equals(random.sampler().sample(qx, qy, qz))) differ++;
                        }
                        points += 192;
                    }
                }
                for (int x = chunkX * 16 - 8; x < chunkX * 16 + 24; x++) {
                    for (int z = chunkZ * 16 - 8; z < chunkZ * 16 + 24; z++) {
                        int level = noiseChunk.preliminarySurfaceLevel(x, z);
                        columns++;
                        low = Math.min(low, level);
                        high = Math.max(high, level);
                    }
                }
            }
        }
        System.out.println("[host] climate: " + points + " target points sampled over 4 chunks by the level's and "
            + "the chunks' samplers, " + differ + " pairs differ");
        System.out.println("[host] noise chunks: 4 built, " + columns + " preliminary surface level reads, levels "
            + low + ".." + high);
    }
}
