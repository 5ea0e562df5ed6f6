// Stand-in for Minecraft's NoiseChunk: one chunk's noise state, its cached climate sampler and its
// per-column preliminary surface levels.
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ColumnPos;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseChunk {
    private final NoiseSettings noiseSettings;
    private final int cellHeight;
    private final Blender blender;
    private final DensityFunction initialDensityNoJaggedness;
    private final Long2IntMap preliminarySurfaceLevel = new Long2IntOpenHashMap();

    public NoiseChunk(RandomState random, NoiseSettings noiseSettings, Blender blender) {
        this.noiseSettings = noiseSettings;
        this.cellHeight = noiseSettings.getCellHeight();
        this.blender = blender;
        this.initialDensityNoJaggedness = random.router().initialDensityWithoutJaggedness();
    }

    public Blender getBlender() {
        return this.blender;
    }

    /** A climate sampler for this chunk, on the router's climate functions. */
    public Climate.Sampler cachedClimateSampler(NoiseRouter router) {
        return new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(),
            router.erosion(), router.depth(), router.ridges());
    }

    /** The preliminary surface level of the quart column holding the block column, computed once per chunk. */
    public int preliminarySurfaceLevel(int blockX, int blockZ) {
        int x = QuartPos.m_175402_(QuartPos.fromBlock(blockX));
        int z = QuartPos.m_175402_(QuartPos.fromBlock(blockZ));
        return this.preliminarySurfaceLevel.computeIfAbsent(ColumnPos.asLong(x, z), this::computePreliminarySurfaceLevel);
    }

    /** The highest cell bottom, from the top down, where the initial density is positive; the bottom if none. */
    private int computePreliminarySurfaceLevel(long packedPos) {
        int x = ColumnPos.getX(packedPos);
        int z = ColumnPos.getZ(packedPos);
        int minY = this.noiseSettings.minY();
        for (int y = minY + this.noiseSettings.height() - this.cellHeight; y >= minY; y -= this.cellHeight) {
            if (this.initialDensityNoJaggedness.m_207386_(new DensityFunction.SinglePointContext(x, y, z)) > 0.0) {
                return y;
            }
        }
        return minY;
    }
}
