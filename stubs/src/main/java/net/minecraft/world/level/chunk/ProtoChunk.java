// Stand-in for Minecraft's ProtoChunk (a chunk being generated: status, sections, heightmaps primed on demand).
package net.minecraft.world.level.chunk;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Unlike Minecraft's ProtoChunk, whose block setter also records light-emitting blocks and asks
 * the light engine to recheck changed blocks, this stub's setter only changes the section and the
 * heightmaps of the chunk's status.
 */
public class ProtoChunk extends ChunkAccess {
    private volatile ChunkStatus status = ChunkStatus.EMPTY;

    public ProtoChunk(ChunkPos pos, LevelHeightAccessor height, Registry<Biome> biomeRegistry) {
        super(pos, height, biomeRegistry, null);
    }

    /** Over given sections (a wrapper's). */
    protected ProtoChunk(ChunkPos pos, LevelHeightAccessor height, Registry<Biome> biomeRegistry,
            LevelChunkSection[] sections) {
        super(pos, height, biomeRegistry, sections);
    }

    @Override public ChunkStatus m_6415_() { return status; }

    public void setStatus(ChunkStatus status) { this.status = status; }

    private Object belowZeroRetrogen;

    /** getBelowZeroRetrogen: null unless the chunk is retro-generated below zero. */
    public Object m_183376_() { return belowZeroRetrogen; }

    public void setBelowZeroRetrogen(Object retrogen) { this.belowZeroRetrogen = retrogen; }

    @Override public BlockState m_8055_(BlockPos pos) { return sectionState(pos); }

    /** Sets the block and updates the heightmaps of the status, priming those not there yet. */
    @Override public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
        int y = pos.m_123342_();
        if (isOutsideBuildHeight(y)) return Blocks.f_50016_.m_49966_();
        LevelChunkSection section = m_183278_(m_151564_(y));
        if (section.m_188008_() && state.m_60795_()) return state;
        int x = pos.m_123341_() & 15;
        int z = pos.m_123343_() & 15;
        BlockState old = section.m_62986_(x, y & 15, z, state);
        EnumSet<Heightmap.Types> types = status.m_62500_();
        EnumSet<Heightmap.Types> unprimed = null;
        for (Heightmap.Types type : types) {
            if (heightmaps.get(type) == null) {
                if (unprimed == null) unprimed = EnumSet.noneOf(Heightmap.Types.class);
                unprimed.add(type);
            }
        }
        if (unprimed != null) Heightmap.primeHeightmaps(this, unprimed);
        for (Heightmap.Types type : types) heightmaps.get(type).m_64249_(x, y, z, state);
        return old;
    }
}
