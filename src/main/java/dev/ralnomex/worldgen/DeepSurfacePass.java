package dev.ralnomex.worldgen;

import dev.ralnomex.compat.LithiumBlockTracking;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.GlobalPalette;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.LoggerFactory;

/**
 * Writes the deep surface-rule answers of a {@link DeepSurfaceRules.Table} into a chunk's sections below each
 * column's walk floor: either by swapping the stone palette entry of a whole section for the dominant answer, or
 * block by block over the cells that still hold stone.
 */
public final class DeepSurfacePass {

    public static final boolean ENABLED = !"false".equalsIgnoreCase(
            System.getProperty("ralnomex.worldgen.deepSurfacePass", "true"));
    public static final boolean STATS = Boolean.getBoolean("ralnomex.worldgen.deepSurfacePass.stats");

    // Cached ForeignHooks verdict for the palette swap: 0 until known, the swap runs only when it is 1.
    private static volatile byte hooks;
    private static boolean unhooked() {
        byte state = hooks;
        if (state == 0) {
            state = ForeignHooks.state("The deep surface pass's palette swap",
                    "net.minecraft.world.level.chunk.LevelChunkSection#setBlockState",
                    "net.minecraft.world.level.chunk.PalettedContainer#getAndSet",
                    "net.minecraft.world.level.chunk.PalettedContainer#getAndSetUnchecked",
                    "net.minecraft.world.level.chunk.PalettedContainer#set");
            // Only a known verdict is cached; a 0 result is asked for again on the next call.
            if (state != 0) hooks = state;
        }
        return state == 1;
    }

    private static final AtomicLong SWAPPED = new AtomicLong();
    private static final AtomicLong SWAPPED_MIXED = new AtomicLong();
    private static final AtomicLong BY_BLOCK = new AtomicLong();
    private static final AtomicLong WRITES = new AtomicLong();

    private final ProtoChunk chunk;
    private final DeepSurfaceRules.Table table;
    private final BlockState stone;
    private final DeepSurfaceRules.Randoms randoms;
    private final Heightmap[] maps;
    /** Whether whole sections may be rewritten by a palette swap. */
    private final boolean swaps;
    /**
     * Walk floor per column, indexed x << 4 | z, so x and z must be 0..15: x 3, z 5 gives index
     * 53. walkLow must be called for every column before run(), because writeHeight reads all 256
     * entries.
     */
    private final int[] walkLow = new int[256];
    private int minWalkLow = Integer.MAX_VALUE;
    private int maxWalkLow = Integer.MIN_VALUE;

    private DeepSurfacePass(ProtoChunk chunk, DeepSurfaceRules.Table table, BlockState stone,
            DeepSurfaceRules.Randoms randoms, Heightmap[] maps, boolean swaps) {
        this.chunk = chunk;
        this.table = table;
        this.stone = stone;
        this.randoms = randoms;
        this.maps = maps;
        this.swaps = swaps;
    }

    private static boolean solid(BlockState state) {
        return !state.m_60795_() && state.m_60819_().m_76178_();
    }

    /**
     * Returns a pass for the chunk, or null when it does not apply: the shortcut is off, the table has no answers,
     * or stone and every table state are not solid and counted by each of the chunk's heightmap types.
     */
    public static DeepSurfacePass begin(ProtoChunk chunk, Heightmap[] maps, DeepSurfaceRules.Table table,
            BlockState stone, DeepSurfaceRules.Randoms randoms) {
        // The DEEP_PASS bit of SurfaceTiming.off() turns off this pass on its own.
        if (!ENABLED || (SurfaceTiming.off() & SurfaceTiming.DEEP_PASS) != 0 || table == null
                || table.answers() == null || LithiumBlockTracking.directWritesUnsafe()) return null;
        if (!solid(stone)) return null;
        int typeCount = 0;
        for (Heightmap.Types type : chunk.m_6415_().m_62500_()) {
            // Every heightmap type must count stone and every table state, so swapping one for
            // another never changes what a heightmap counts. maps also needs at least one entry
            // per type.
            if (typeCount >= maps.length || !type.m_64299_().test(stone)) return null;
            for (BlockState state : table.states()) {
                if (!type.m_64299_().test(state)) return null;
            }
            typeCount++;
        }
        // The states must also be solid, like stone, so no rewrite changes solidity.
        for (BlockState state : table.states()) if (!solid(state)) return null;
        return new DeepSurfacePass(chunk, table, stone, randoms, maps, unhooked());
    }

    /**
     * Computes and records the column's walk floor: the lowest of the deep bound, the table's lowest unknown
     * height and the heightmaps, but not below the build limit. The pass writes only below it.
     */
    public int walkLow(int x, int z, int deepBelow, int minBuild) {
        // Example: deepBelow 40, minUnknown 60 and heightmaps 55 and 52 give 40. With deepBelow
        // -100 and minBuild -64 the result is clamped to -64.
        int low = Math.min(deepBelow, table.minUnknown());
        for (Heightmap map : maps) low = Math.min(low, map.m_64242_(x, z));
        low = Math.max(low, minBuild);
        walkLow[x << 4 | z] = low;
        minWalkLow = Math.min(minWalkLow, low);
        maxWalkLow = Math.max(maxWalkLow, low);
        return low;
    }

    public void run() {
        int minBuild = chunk.m_141937_();
        // Sections are visited from the one holding maxWalkLow - 1, the highest cell any column
        // may rewrite, down to index 0.
        for (int si = chunk.m_151564_(Math.max(minBuild, maxWalkLow - 1)); si >= 0; si--) {
            int sy = chunk.m_151568_(si) << 4;
            int top = sy + 15;
            // Answers for the section's local heights 0..15.
            Object[] answers = new Object[16];
            boolean any = false;
            for (int k = 0; k < 16; k++) {
                answers[k] = table.at(sy + k);
                any |= answers[k] != DeepSurfaceRules.NONE && answers[k] != stone;
            }
            // Skip when no height answers anything but stone or nothing, or when no column's floor
            // is above the section's bottom.
            if (!any || maxWalkLow <= sy) continue;
            LevelChunkSection section = chunk.m_183278_(si);
            if (section.m_188008_()) continue;
            Palette<BlockState> palette = section.f_62972_.f_188032_.f_188102_();
            int stoneId = -1;
            // A global palette stores raw registry ids, so those sections are never swapped, only written block by block.
            boolean global = palette instanceof GlobalPalette;
            if (!global) {
                for (int i = 0; i < palette.m_62680_(); i++) {
                    if (palette.m_5795_(i) == stone) {
                        stoneId = i;
                        break;
                    }
                }
                // No stone in the section: nothing to replace.
                if (stoneId < 0) continue;
            }
            // The swap needs the whole section below every column's walk floor.
            BlockState dominant = swaps && !global && minWalkLow > top ? swapState(answers, palette) : null;
            if (dominant != null) {
                swap(section, stoneId, dominant);
                // The swap already turned the stone at every height into the dominant state. Heights that answer
                // something else are then rewritten starting from it.
                boolean mixed = false;
                for (int k = 0; k < 16; k++) {
                    if (answers[k] != dominant) {
                        mixed = true;
                        writeHeight(section, sy + k, answers[k], dominant);
                    }
                }
                if (STATS) (mixed ? SWAPPED_MIXED : SWAPPED).incrementAndGet();
            } else {
                for (int k = 0; k < 16; k++) {
                    // These cells start as stone because nothing was swapped here.
                    if (answers[k] != DeepSurfaceRules.NONE && answers[k] != stone) writeHeight(section, sy + k, answers[k], stone);
                }
                if (STATS) BY_BLOCK.incrementAndGet();
            }
        }
    }

    /**
     * Picks the state that replaces stone in the whole section: the most frequent block-state answer, if it is not
     * stone, answers at least half the heights, is not in the palette yet, and every other answer always resolves
     * to a block state. Returns null otherwise.
     */
    private BlockState swapState(Object[] answers, Palette<BlockState> palette) {
        BlockState dominant = null;
        int dominantCount = 0;
        for (int k = 0; k < 16; k++) {
            if (answers[k] instanceof BlockState candidate) {
                // Each distinct state is counted once; a repeat of the current leader adds
                // nothing.
                if (candidate == dominant) continue;
                int count = 0;
                for (Object a : answers) count += a == candidate ? 1 : 0;
                if (count > dominantCount) {
                    dominant = candidate;
                    dominantCount = count;
                }
            }
        }
        // The dominant state must answer at least 8 of the 16 heights.
        if (dominant == null || dominant == stone || dominantCount < 8) return null;
        for (Object a : answers) {
            // After the swap, an answer that can resolve to nothing would leave its cells as the dominant state
            // instead of stone. So every other answer must always give a state.
            if (a != dominant && !DeepSurfaceRules.alwaysState(a)) return null;
        }
        for (int i = 0; i < palette.m_62680_(); i++) {
            // If the dominant state were already present, the rebuilt palette would list it twice.
            if (palette.m_5795_(i) == dominant) return null;
        }
        return dominant;
    }

    /**
     * Replaces the stone palette entry with {@code target}, turning every stone cell of the section into it, and
     * keeps the section's non-air count and Lithium's block tracking in step.
     */
    private void swap(LevelChunkSection section, int stoneId, BlockState target) {
        PalettedContainer<BlockState> states = section.f_62972_;
        PalettedContainer.Data<BlockState> data = states.f_188032_;
        Palette<BlockState> palette = data.f_188102_();
        // Same order and size as the old palette, so every stored id keeps its index and the
        // storage is reused unchanged.
        List<BlockState> values = new ArrayList<>(palette.m_62680_());
        for (int i = 0; i < palette.m_62680_(); i++) {
            values.add(i == stoneId ? target : palette.m_5795_(i));
        }
        // Number of cells holding stone.
        int[] count = new int[1];
        // The swap changes every cell holding stoneId, so this count is the number of blocks
        // changed.
        data.f_188101_().m_13519_(id -> count[0] += id == stoneId ? 1 : 0);
        PalettedContainer.Configuration<BlockState> configuration = data.f_188100_();
        Palette<BlockState> swapped = configuration.f_188085_().m_188026_(configuration.f_188086_(),
                Block.f_49791_, states, values);
        states.f_188032_ = new PalettedContainer.Data<>(configuration, data.f_188101_(), swapped);
        if (stone.m_60823_() != target.m_60823_()) section.f_62970_ += target.m_60823_() ? count[0] : -count[0];
        LithiumBlockTracking.trackBulk(section, target, stone, count[0]);
        if (STATS) WRITES.addAndGet(count[0]);
    }

    private void writeHeight(LevelChunkSection section, int y, Object answer, BlockState from) {
        // y must lie in this section; only its low 4 bits are used.
        int ly = y & 15;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Only cells below the column's walk floor that still hold the expected state are rewritten.
                if (y < walkLow[x << 4 | z] && section.m_62982_(x, ly, z) == from) {
                    Object state = DeepSurfaceRules.resolve(answer, chunk.m_7697_().m_45604_() + x, y,
                            chunk.m_7697_().m_45605_() + z, randoms);
                    // Nothing, or the state already there, leaves the cell untouched.
                    if (state != DeepSurfaceRules.NONE && state != from) {
                        section.m_62986_(x, ly, z, (BlockState) state);
                        if (STATS) WRITES.incrementAndGet();
                    }
                }
            }
        }
    }

    public static void report() {
        if (STATS) {
            LoggerFactory.getLogger("RalnoMex-Surface").info(
                    "[deep-surface-pass] sections swapped={} swapped+written={} written by block={} blocks changed={}",
                    SWAPPED.get(), SWAPPED_MIXED.get(), BY_BLOCK.get(), WRITES.get());
        }
    }
}
