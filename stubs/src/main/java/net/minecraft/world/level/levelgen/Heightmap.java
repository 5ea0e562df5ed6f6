// Stand-in for Minecraft's Heightmap (per column of a chunk, the first height above the last block a type counts).
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.BitStorage;
import net.minecraft.util.Mth;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Minecraft's Heightmap also has the MOTION_BLOCKING and MOTION_BLOCKING_NO_LEAVES types, which
 * this stub lacks.
 */
public class Heightmap {
    private final BitStorage data;
    private final Predicate<BlockState> isOpaque;
    private final ChunkAccess chunk;

    /** Unprimed: every column at the bottom of the build height. */
    public Heightmap(ChunkAccess chunk, Types type) {
        this.chunk = chunk;
        this.isOpaque = type.m_64299_();
        this.data = new SimpleBitStorage(Mth.ceillog2(chunk.m_141928_() + 1), 256);
    }

    /** Computes the given heightmaps of the chunk from its blocks, scanning each column down from the top. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        List<Heightmap> maps = new ArrayList<>();
        for (Types type : types) maps.add(chunk.m_6005_(type));
        int top = chunk.m_141937_();
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int i = sections.length - 1; i >= 0; i--) {
            if (!sections[i].m_188008_()) {
                top = (chunk.m_151568_(i) << 4) + 16;
                break;
            }
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        List<Heightmap> open = new ArrayList<>();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                open.clear();
                open.addAll(maps);
                for (int y = top - 1; y >= chunk.m_141937_() && !open.isEmpty(); y--) {
                    BlockState state = chunk.m_8055_(pos.m_122178_(x, y, z));
                    for (int m = open.size() - 1; m >= 0; m--) {
                        if (open.get(m).isOpaque.test(state)) {
                            open.remove(m).setHeight(x, z, y + 1);
                        }
                    }
                }
                for (Heightmap map : open) map.setHeight(x, z, chunk.m_141937_());
            }
        }
    }

    /** update: after a block at (x, y, z) was set to {@code state}; true when the column's height changed. */
    public boolean m_64249_(int x, int y, int z, BlockState state) {
        int first = m_64242_(x, z);
        if (y <= first - 2) return false;
        if (isOpaque.test(state)) {
            if (y >= first) {
                setHeight(x, z, y + 1);
                return true;
            }
        } else if (first - 1 == y) {
            BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
            for (int below = y - 1; below >= chunk.m_141937_(); below--) {
                if (isOpaque.test(chunk.m_8055_(pos.m_122178_(x, below, z)))) {
                    setHeight(x, z, below + 1);
                    return true;
                }
            }
            setHeight(x, z, chunk.m_141937_());
            return true;
        }
        return false;
    }

    /** getFirstAvailable. */
    public int m_64242_(int x, int z) { return m_64240_(x + z * 16); }

    /** getFirstAvailable by column index. */
    private int m_64240_(int index) { return data.m_13514_(index) + chunk.m_141937_(); }

    private void setHeight(int x, int z, int height) { data.set(x + z * 16, height - chunk.m_141937_()); }

    /** getRawData. */
    public long[] m_64239_() { return data.m_13513_(); }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.m_60795_()),
        WORLD_SURFACE(state -> !state.m_60795_()),
        /**
         * Minecraft's two ocean-floor types count only blocks that block motion; the rule given to
         * both ocean-floor types here is not that rule.
         */
        OCEAN_FLOOR_WG(state -> !state.m_60795_() && state.m_60819_().m_76178_()),
        OCEAN_FLOOR(state -> !state.m_60795_() && state.m_60819_().m_76178_());

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) { this.isOpaque = isOpaque; }

        /** isOpaque: the blocks this type counts. */
        public Predicate<BlockState> m_64299_() { return isOpaque; }

        public String getSerializationKey() { return name(); }
    }
}
