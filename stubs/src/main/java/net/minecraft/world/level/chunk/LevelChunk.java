// Stand-in for Minecraft's LevelChunk (a finished chunk, made from a proto chunk).
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public class LevelChunk extends ChunkAccess {
    /** Takes over the proto chunk's sections and heightmaps. */
    public LevelChunk(ProtoChunk proto) {
        super(proto.m_7697_(), proto.levelHeightAccessor, proto.getBiomeRegistry(), proto.m_7103_());
        heightmaps.putAll(proto.getHeightmaps());
    }

    @Override public ChunkStatus m_6415_() { return ChunkStatus.FULL; }

    @Override public BlockState m_8055_(BlockPos pos) { return sectionState(pos); }

    @Override public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        int y = pos.m_123342_();
        if (isOutsideBuildHeight(y)) return Blocks.f_50016_.m_49966_();
        int x = pos.m_123341_() & 15;
        int z = pos.m_123343_() & 15;
        BlockState old = m_183278_(m_151564_(y)).m_62986_(x, y & 15, z, state);
        for (Heightmap heightmap : heightmaps.values()) heightmap.m_64249_(x, y, z, state);
        // Returns the old state even when nothing changed, where Minecraft returns null; block
        // entities and placement callbacks are not run.
        return old;
    }
}
