package dev.ralnomex.worldgen;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Block writes into a plain ProtoChunk that set the section directly and update only the
 * heightmaps the chunk's status maintains, instead of going through ProtoChunk.setBlockState.
 * Enabled unless -Dralnomex.worldgen.leanSurfaceWrites=false, and only while
 * ProtoChunk.setBlockState is not hooked by other mods.
 */
public final class ProtoChunkWrites {
    public static final boolean ENABLED = !"false".equalsIgnoreCase(
            System.getProperty("ralnomex.worldgen.leanSurfaceWrites", "true"));

    // Foreign-mod hooks are contract-checked once; 0 = not yet checked.
    private static volatile byte hooks;

    private ProtoChunkWrites() {
    }

    private static boolean unhooked() {
        byte state = hooks;
        if (state == 0) {
            state = ForeignHooks.state("Lean surface writes (ProtoChunk.setBlockState)",
                    "net.minecraft.world.level.chunk.ProtoChunk#setBlockState");
            // Only a decided state is stored; a 0 result is checked again on the next call.
            if (state != 0) {
                hooks = state;
            }
        }
        return state == 1;
    }

    /**
     * The heightmaps of the chunk's status, or null to fall back to ProtoChunk.setBlockState (disabled,
     * a subclass of ProtoChunk, hooked, a status at or after ChunkStatus.f_279614_, or any of these
     * heightmaps not primed).
     */
    public static Heightmap[] bind(final ProtoChunk chunk) {
        // Subclasses of ProtoChunk always fall back, since only the exact class is handled.
        if (!ENABLED || chunk.getClass() != ProtoChunk.class || !unhooked()) {
            return null;
        }
        final ChunkStatus status = chunk.m_6415_();
        if (status.m_62427_(ChunkStatus.f_279614_)) {
            return null;
        }
        // One heightmap per type in EnumSet order; setInColumn's firstAvailable indices follow
        // this order and need maps.length entries.
        final EnumSet<Heightmap.Types> types = status.m_62500_();
        final Heightmap[] maps = new Heightmap[types.size()];
        int i = 0;
        for (final Heightmap.Types type : types) {
            // A single unprimed type makes the whole chunk fall back.
            if (!chunk.m_187658_(type)) {
                return null;
            }
            maps[i++] = chunk.m_6005_(type);
        }
        return maps;
    }

    /**
     * Like {@link #set} for writes within one column: {@code firstAvailable} holds each heightmap's
     * first available height for the column ({@code Integer.MIN_VALUE} = not yet read), and writes two
     * or more blocks below it skip the heightmap update.
     */
    public static BlockState setInColumn(final ProtoChunk chunk, final Heightmap[] maps, final BlockPos pos,
            final BlockState state, final int[] firstAvailable) {
        final int y = pos.m_123342_();
        final LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
        // Air written into an empty section is skipped, and the given state is returned.
        if (section.m_188008_() && state.m_60713_(Blocks.f_50016_)) {
            return state;
        }
        final int x = pos.m_123341_() & 15;
        final int z = pos.m_123343_() & 15;
        // The section is written before the heightmaps are updated, so the updates see the new
        // block.
        final BlockState old = section.m_62986_(x, y & 15, z, state);
        for (int i = 0; i < maps.length; i++) {
            final Heightmap map = maps[i];
            if (firstAvailable[i] == Integer.MIN_VALUE) {
                firstAvailable[i] = map.m_64242_(x, z);
            }
            int result = firstAvailable[i];
            // Only writes close to the cached height run the update: with 70 cached, y = 69 and
            // above update, y <= 68 skip. The height is read again only when the update reports a
            // change.
            if (y > firstAvailable[i] - 2 && map.m_64249_(x, y, z, state)) {
                result = map.m_64242_(x, z);
            }
            // The cache holds for one x,z column only; it must be reset to MIN_VALUE before
            // writing another column.
            firstAvailable[i] = result;
        }
        return old;
    }

    public static BlockState set(final ProtoChunk chunk, final Heightmap[] maps, final BlockPos pos,
            final BlockState state) {
        final int y = pos.m_123342_();
        final LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
        if (section.m_188008_() && state.m_60713_(Blocks.f_50016_)) {
            return state; // air into an empty section changes nothing
        }
        final int x = pos.m_123341_() & 15;
        final int z = pos.m_123343_() & 15;
        final BlockState old = section.m_62986_(x, y & 15, z, state);
        for (final Heightmap map : maps) {
            // Every heightmap is updated on every write; use setInColumn to skip updates well
            // below the surface.
            map.m_64249_(x, y, z, state);
        }
        return old;
    }
}
