// Stand-in for Minecraft's LevelChunkSection (16x16x16 block states and 4x4x4 biomes, with block counts).
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private int nonEmptyBlockCount;
    /** tickingBlockCount: states that tick randomly. */
    public int f_62970_;
    /** states. */
    public final PalettedContainer<BlockState> f_62972_;
    private PalettedContainerRO<Holder<Biome>> biomes;

    public LevelChunkSection(PalettedContainer<BlockState> states, PalettedContainerRO<Holder<Biome>> biomes) {
        this.f_62972_ = states;
        this.biomes = biomes;
        recalcBlockCounts();
    }

    /** An empty section whose biomes are all the registry's first. */
    public LevelChunkSection(Registry<Biome> biomeRegistry) {
        // Minecraft fills a new section's biomes with plains, looked up by key, rather than with
        // id 0.
        this(new PalettedContainer<>(Block.f_49791_, Blocks.f_50016_.m_49966_(), PalettedContainer.Strategy.f_188137_),
                new PalettedContainer<>(biomeRegistry.m_206115_(), biomeRegistry.m_206115_().byId(0),
                        PalettedContainer.Strategy.f_188138_));
    }

    /** getBlockState. */
    public BlockState m_62982_(int x, int y, int z) { return f_62972_.get(x, y, z); }

    /** setBlockState, under the container's lock. */
    public BlockState m_62986_(int x, int y, int z, BlockState state) { return m_62991_(x, y, z, state, true); }

    /** setBlockState; returns the state it replaced. */
    public BlockState m_62991_(int x, int y, int z, BlockState state, boolean useLocks) {
        BlockState old = useLocks ? f_62972_.getAndSet(x, y, z, state) : f_62972_.getAndSetUnchecked(x, y, z, state);
        if (!old.m_60795_()) nonEmptyBlockCount--;
        if (old.m_60823_()) f_62970_--;
        if (!state.m_60795_()) nonEmptyBlockCount++;
        if (state.m_60823_()) f_62970_++;
        return old;
    }

    /** hasOnlyAir. */
    public boolean m_188008_() { return nonEmptyBlockCount == 0; }

    /** getStates. */
    public PalettedContainer<BlockState> m_63019_() { return f_62972_; }

    public PalettedContainerRO<Holder<Biome>> getBiomes() { return biomes; }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) { return biomes.get(x, y, z); }

    /** Sets one 4x4x4 biome cell (x, y, z in 0..3). */
    public void setBiome(int x, int y, int z, Holder<Biome> biome) {
        ((PalettedContainer<Holder<Biome>>) biomes).set(x, y, z, biome);
    }

    /**
     * No ticking-fluid count is kept here, unlike Minecraft's section, which counts those
     * alongside blocks.
     */
    public void recalcBlockCounts() {
        nonEmptyBlockCount = 0;
        f_62970_ = 0;
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    BlockState state = f_62972_.get(x, y, z);
                    if (!state.m_60795_()) nonEmptyBlockCount++;
                    if (state.m_60823_()) f_62970_++;
                }
            }
        }
    }
}
