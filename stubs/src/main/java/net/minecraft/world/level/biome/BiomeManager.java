// Stand-in for Minecraft's BiomeManager: the biome at a block, read from the noise biome of its 4x4x4 cell.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class BiomeManager {
    /** The biome of a quart (4x4x4) cell. */
    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    }

    private final NoiseBiomeSource source;

    public BiomeManager(NoiseBiomeSource source) {
        this.source = source;
    }

    /** The biome at the block. */
    public Holder<Biome> m_204214_(BlockPos pos) {
        return source.getNoiseBiome(pos.m_123341_() >> 2, pos.m_123342_() >> 2, pos.m_123343_() >> 2);
    }
}
