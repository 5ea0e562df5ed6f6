package dev.ralnomex.worldgen;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.BlockColumn;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * A {@link BlockColumn} backed by one {@link ProtoChunk}: every read and write lands on the same
 * chunk. Reads inside the build height go through a column-local state cache that is filled one
 * aligned run of 16 at a time from the chunk section; writes go through
 * {@link ProtoChunkWrites#setInColumn} and keep the cache up to date.
 */
public final class SurfaceColumn implements BlockColumn {
    private final ProtoChunk chunk;
    private final Heightmap[] heightmaps;
    private final BlockPos.MutableBlockPos pos;
    private final int minBuild;

    // Column-local section state cache, indexed by (y - minBuild): the states, and the epoch each
    // index was filled in. Filling reads the section directly rather than chunk.getBlockState.
    private final BlockState[] states;
    private final int[] epochs;
    private int epoch;

    // Per-heightmap state handed to ProtoChunkWrites.setInColumn; reset to Integer.MIN_VALUE on
    // every move to a new (x, z).
    private final int[] firstAvailable;

    /**
     * The column moves the caller's pos in place, so pos holds the current (x, z) and the last y
     * touched.
     */
    public SurfaceColumn(ProtoChunk chunk, Heightmap[] heightmaps, BlockPos.MutableBlockPos pos) {
        this.chunk = chunk;
        this.heightmaps = heightmaps;
        this.pos = pos;
        minBuild = chunk.m_141937_();
        states = new BlockState[chunk.m_141928_()];
        epochs = new int[chunk.m_141928_()];
        firstAvailable = new int[heightmaps.length];
    }

    /** Point the column at a new (x, z); the state cache is invalidated by bumping the epoch. */
    public void moveTo(int x, int z) {
        pos.m_142451_(x).m_142443_(z);
        // Bumping the epoch makes every cached cell stale without clearing the arrays. Reads must
        // follow at least one moveTo, since epoch 0 matches the zero-filled epochs array.
        epoch++;
        // firstAvailable holds per-column state for setInColumn, so values from the previous (x,
        // z) must not carry over.
        Arrays.fill(firstAvailable, Integer.MIN_VALUE);
    }

    @Override
    public BlockState m_183556_(int y) {
        int i = y - minBuild;
        if (i >= 0 && i < states.length) {
            // Hit: the cell was filled during the current epoch.
            if (epochs[i] == epoch) return states[i];
            // Miss: fill the whole aligned run of 16 from the section, skipping cells already
            // filled during the current epoch.
            LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
            // Rounds down to the start of the run of 16, e.g. i = 37 gives base 32 and fills
            // 32..47. This relies on the array length being a multiple of 16.
            int base = i & ~0xf;
            // An all-air section fills the run with air without reading the section.
            if (section.m_188008_()) {
                BlockState air = Blocks.f_50016_.m_49966_();
                for (int k = base; k < base + 16; k++) {
                    // Cells already stamped this epoch are kept, so states written through this
                    // column are not replaced by section reads.
                    if (epochs[k] != epoch) {
                        states[k] = air;
                        epochs[k] = epoch;
                    }
                }
            } else {
                int x = pos.m_123341_() & 15;
                int z = pos.m_123343_() & 15;
                for (int k = base; k < base + 16; k++) {
                    if (epochs[k] != epoch) {
                        // k - base is the y inside the section, which holds only while minBuild
                        // sits on a section boundary.
                        states[k] = section.m_62982_(x, k - base, z);
                        epochs[k] = epoch;
                    }
                }
            }
            return states[i];
        }
        // Outside the build height: read through the chunk.
        return chunk.m_8055_(pos.m_142448_(y));
    }

    @Override
    public void m_183639_(int y, BlockState state) {
        int i = y - minBuild;
        // Writes outside the build height are ignored.
        if (i >= 0 && i < states.length) {
            // The write overrides the cached state for this position.
            ProtoChunkWrites.setInColumn(chunk, heightmaps, pos.m_142448_(y), state, firstAvailable);

            if (!state.m_60819_().m_76178_()) {
                chunk.m_8113_(pos);   // positions holding a fluid are marked for post-processing
            }
            states[i] = state;
            epochs[i] = epoch;
        }
    }

    @Override
    public String toString() {
        return "ChunkBlockColumn " + chunk.m_7697_();
    }
}
