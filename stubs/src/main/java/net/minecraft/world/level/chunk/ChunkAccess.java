// Stand-in for Minecraft's ChunkAccess (a chunk's sections, heightmaps and post-processing marks).
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

public abstract class ChunkAccess implements LevelHeightAccessor {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    protected final LevelChunkSection[] sections;
    protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
    protected final Registry<Biome> biomeRegistry;
    private final List<BlockPos> postProcessing = Collections.synchronizedList(new ArrayList<>());

    /** {@code sections} may be null: every section then starts empty. */
    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor height, Registry<Biome> biomeRegistry,
            LevelChunkSection[] sections) {
        this.chunkPos = pos;
        this.levelHeightAccessor = height;
        this.biomeRegistry = biomeRegistry;
        this.sections = sections != null ? sections : new LevelChunkSection[height.getSectionsCount()];
        for (int i = 0; i < this.sections.length; i++) {
            if (this.sections[i] == null) this.sections[i] = new LevelChunkSection(biomeRegistry);
        }
    }

    /** getPos. */
    public ChunkPos m_7697_() { return chunkPos; }

    /** getSections. */
    public LevelChunkSection[] m_7103_() { return sections; }

    /** getSection. */
    public LevelChunkSection m_183278_(int index) { return sections[index]; }

    public Registry<Biome> getBiomeRegistry() { return biomeRegistry; }

    /** getNoiseBiome: the biome of a 4x4x4 cell, in cell (quart) coordinates; y is clamped to the build height. */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int minQuart = m_141937_() >> 2;
        int y = Math.max(minQuart, Math.min(minQuart + (m_141928_() >> 2) - 1, quartY));
        return sections[m_151564_(y << 2)].getNoiseBiome(quartX & 3, y & 3, quartZ & 3);
    }

    @Override public int m_141928_() { return levelHeightAccessor.m_141928_(); }

    @Override public int m_141937_() { return levelHeightAccessor.m_141937_(); }

    /** getStatus. */
    public abstract ChunkStatus m_6415_();

    /** getBlockState. */
    public abstract BlockState m_8055_(BlockPos pos);

    /** setBlockState; returns the state it replaced. */
    public abstract BlockState m_6978_(BlockPos pos, BlockState state, boolean moved);

    /** The state in this chunk's sections at the position (x and z taken within the chunk). */
    protected BlockState sectionState(BlockPos pos) {
        int y = pos.m_123342_();
        if (isOutsideBuildHeight(y)) return Blocks.f_50016_.m_49966_();
        LevelChunkSection section = sections[m_151564_(y)];
        return section.m_188008_() ? Blocks.f_50016_.m_49966_()
                : section.m_62982_(pos.m_123341_() & 15, y & 15, pos.m_123343_() & 15);
    }

    /** hasPrimedHeightmap. */
    public boolean m_187658_(Heightmap.Types type) { return heightmaps.get(type) != null; }

    /** getOrCreateHeightmapUnprimed. */
    public Heightmap m_6005_(Heightmap.Types type) {
        return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
    }

    public Map<Heightmap.Types, Heightmap> getHeightmaps() { return heightmaps; }

    /** getHeight: the highest block the type counts in the column (x and z taken within the chunk). */
    public int m_5885_(Heightmap.Types type, int x, int z) {
        Heightmap heightmap = heightmaps.get(type);
        if (heightmap == null) {
            Heightmap.primeHeightmaps(this, EnumSet.of(type));
            heightmap = heightmaps.get(type);
        }
        return heightmap.m_64242_(x & 15, z & 15) - 1;
    }

    /** markPosForPostprocessing. */
    public void m_8113_(BlockPos pos) { postProcessing.add(pos.immutable()); }

    public List<BlockPos> getPostProcessing() { return postProcessing; }
}
