/*
 * Checks the run-based heightmap and LOD builders and the shared biome-cell lookup against Distant
 * Horizons' own results on a generated chunk. terrain lays out layered ground, caves, water,
 * glass, plants and cycling biomes; lit fills DH's light storages and sets whether block light
 * counts as correct; assertSameData compares two full data sources field by field. The builders
 * keep static LongAdder counters of verified builds and mismatches, which count reads by
 * reflection. Tests take the counters before a build and compare after, so the fast path must run
 * exactly when expected and agree with the plain walk.
 */
package dev.ralnomex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiChunkProcessingEvent;
import com.seibel.distanthorizons.common.wrappers.block.BlockStateWrapper_forge;
import com.seibel.distanthorizons.common.wrappers.chunk.ChunkWrapper_forge;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.dataObjects.transformers.LodDataBuilder;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.coreapi.DependencyInjection.ApiEventInjector;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.junit.jupiter.api.Test;

/** The heightmap and LOD builders by runs, and the biome cell sharing, on the stand-in (verify mode on). */
class DhLodDhTest {
    /**
     * Heights start at -32 and span 128 levels, so y runs from -32 to 95, the same range the light
     * loop in lit covers.
     */
    static final LevelHeightAccessor HEIGHT = LevelHeightAccessor.create(-32, 128);
    static final Registry<Biome> BIOMES = new Registry<>(ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "biome")));
    /**
     * Four biomes, so (i + s) % 4 below cycles through all of them.
     */
    static final List<Holder<Biome>> BIOME = List.of(BIOMES.register("plains", new Biome()),
        BIOMES.register("desert", new Biome()), BIOMES.register("forest", new Biome()), BIOMES.register("ocean", new Biome()));

    static int top(int x, int z) {
        // Surface heights run from 20 to 30; for example, x = 4, z = 7 gives 20 + (28 + 21) % 11 =
        // 20 + 5 = 25.
        return 20 + (x * 7 + z * 3) % 11;
    }

    /** Deepslate, stone, dirt, grass; caves, a sea over x = 3, glass pillars at z = 7, plants on the diagonal. */
    static <C extends ChunkAccess> C terrain(C chunk) {
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int h = top(x, z);
                for (int y = -32; y <= h; y++) {
                    // Deepslate below 0, stone up to h - 4, dirt on the three levels h - 3 to h -
                    // 1, and grass block at h.
                    Block block = y < 0 ? Blocks.DEEPSLATE : y < h - 3 ? Blocks.STONE : y < h ? Blocks.DIRT : Blocks.GRASS_BLOCK;
                    // Cave cells: levels 6 to 8 stay empty wherever x + z is a multiple of 5.
                    if (y > 5 && y < 9 && (x + z) % 5 == 0) continue;
                    set(chunk, x, y, z, block.m_49966_());
                }
                // Water fills row x = 3 from just above the surface up to level 30; where the
                // surface is already 30, no water is placed.
                for (int y = h + 1; y <= 30 && x == 3; y++) set(chunk, x, y, z, Blocks.WATER.m_49966_());
                // Three glass blocks above the surface along row z = 7.
                for (int y = h + 1; y <= h + 3 && z == 7; y++) set(chunk, x, y, z, Blocks.GLASS.m_49966_());
                // Plant one level above the surface on the diagonal x == z.
                if (x == z) set(chunk, x, h + 1, z, Blocks.GRASS.m_49966_());
            }
        }
        for (int s = 0; s < chunk.m_7103_().length; s++) {
            // Each section gets 64 biome cells, whose three cell coordinates come from the low,
            // middle and high two bits of i; the biome index shifts by one per section.
            for (int i = 0; i < 64; i++) chunk.m_7103_()[s].setBiome(i & 3, i >> 2 & 3, i >> 4, BIOME.get((i + s) % 4));
        }
        return chunk;
    }

    static void set(ChunkAccess chunk, int x, int y, int z, BlockState state) {
        // Offsets the chunk-local x and z by values read from the chunk's position before placing
        // the state.
        chunk.m_6978_(new BlockPos(chunk.m_7697_().m_45604_() + x, y, chunk.m_7697_().m_45605_() + z), state, false);
    }

    static ProtoChunk chunk() {
        return terrain(new ProtoChunk(new ChunkPos(5, -3), HEIGHT, BIOMES));
    }

    /** Fills DH's light storages and marks the lighting correct or not. */
    static <W extends ChunkWrapper_forge> W lit(W wrapper, boolean correct) {
        for (int y = -32; y < 96; y++) {
            for (int i = 0; i < 256; i++) {
                // With x = i & 15 and z = i >> 4, sky light is (i + y) & 15 and block light (3i +
                // y) % 7, so light changes from block to block and from column to column.
                wrapper.getSkyLightStorage().set(i & 15, y, i >> 4, (i + y) & 15);
                wrapper.getBlockLightStorage().set(i & 15, y, i >> 4, (i * 3 + y) % 7);
            }
        }
        // Passing false makes the builder skip the run path and take DH's plain build, which the
        // tests use as the reference.
        wrapper.setIsDhBlockLightCorrect(correct);
        return wrapper;
    }

    /**
     * Sums a private static LongAdder read by reflection. The counters accumulate across tests, so
     * callers compare before and after rather than absolute values.
     */
    static long count(Class<?> owner, String name) throws Exception {
        var field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return ((LongAdder) field.get(null)).sum();
    }

    static void assertSameData(FullDataSourceV2 expected, FullDataSourceV2 actual) {
        assertEquals(expected.isEmpty, actual.isEmpty);
        assertEquals(expected.applyToParent, actual.applyToParent);
        assertEquals(expected.columnGenerationSteps, actual.columnGenerationSteps);
        assertEquals(expected.columnWorldCompressionMode, actual.columnWorldCompressionMode);
        // List.of turns the dataPoints array into a list, so its elements are compared with
        // equals. The mapping is then compared id by id, so both builds must assign ids in the
        // same order.
        assertEquals(List.of(expected.dataPoints), List.of(actual.dataPoints));
        assertEquals(expected.mapping.size(), actual.mapping.size());
        for (int id = 0; id < expected.mapping.size(); id++) assertEquals(expected.mapping.getEntry(id), actual.mapping.getEntry(id));
    }

    @Test
    void heightmapsByRunsOnlyForPlainProtoChunksAndMatchTheWalk() throws Exception {
        long checked = count(ChunkWrapper_forge.class, "ralnomex$CHECKED");
        long mismatches = count(ChunkWrapper_forge.class, "ralnomex$MISMATCHES");
        // A plain ProtoChunk takes the run path, verified once against the walk: checked rises by
        // one and mismatches must not move.
        ChunkWrapper_forge wrapper = new ChunkWrapper_forge(chunk(), null);
        wrapper.createDhHeightMaps();
        assertEquals(checked + 1, count(ChunkWrapper_forge.class, "ralnomex$CHECKED"));
        assertEquals(mismatches, count(ChunkWrapper_forge.class, "ralnomex$MISMATCHES"));
        // glass is solid and lets light through, water the reverse
        assertEquals(top(4, 7) + 3, wrapper.getSolidHeightMapValue(4, 7));
        // At 4,7 the surface is top = 25, so with three glass blocks on it the solid value checked
        // above is 28, while light blocking stops at 25.
        assertEquals(top(4, 7), wrapper.getLightBlockingHeightMapValue(4, 7));
        assertEquals(30, wrapper.getLightBlockingHeightMapValue(3, 0));

        // An anonymous ProtoChunk subclass is not a plain ProtoChunk, so the run path and its
        // check are skipped and checked stays at its earlier value.
        new ChunkWrapper_forge(terrain(new ProtoChunk(new ChunkPos(0, 0), HEIGHT, BIOMES) {}), null).createDhHeightMaps();
        assertEquals(checked + 1, count(ChunkWrapper_forge.class, "ralnomex$CHECKED"));
    }

    @Test
    void lodByRunsEqualsThePlainBuildForLitProtoChunks() throws Exception {
        ProtoChunk chunk = chunk();
        long checked = count(LodDataBuilder.class, "RALNOMEX$CHECKED");
        long mismatches = count(LodDataBuilder.class, "RALNOMEX$MISMATCHES");
        // With block light marked correct, the run builder runs and is verified once. With it
        // marked incorrect, checked does not move, and that plain build is the reference the run
        // result must equal.
        FullDataSourceV2 runs = LodDataBuilder.createFromChunk(null, lit(new ChunkWrapper_forge(chunk, null), true));
        assertEquals(checked + 1, count(LodDataBuilder.class, "RALNOMEX$CHECKED"));
        assertEquals(mismatches, count(LodDataBuilder.class, "RALNOMEX$MISMATCHES"));

        FullDataSourceV2 plain = LodDataBuilder.createFromChunk(null, lit(new ChunkWrapper_forge(chunk, null), false));
        assertEquals(checked + 1, count(LodDataBuilder.class, "RALNOMEX$CHECKED"));
        assertSameData(plain, runs);
    }

    @Test
    void eachThinBlockIsAnEntryOfItsOwnAndTheRunBelowStaysWhole() throws Exception {
        ProtoChunk chunk = terrain(new ProtoChunk(new ChunkPos(0, 0), HEIGHT, BIOMES));
        // column 2,2: plants at 28 and 29 over dirt 24..27, all of it in one biome cell per four blocks
        set(chunk, 2, 30, 2, Blocks.AIR.m_49966_());
        for (int y = 24; y < 30; y++) set(chunk, 2, y, 2, (y < 28 ? Blocks.DIRT : Blocks.GRASS).m_49966_());
        long mismatches = count(LodDataBuilder.class, "RALNOMEX$MISMATCHES");
        FullDataSourceV2 runs = LodDataBuilder.createFromChunk(null, lit(new ChunkWrapper_forge(chunk, null), true));
        assertEquals(mismatches, count(LodDataBuilder.class, "RALNOMEX$MISMATCHES"));
        List<String> entries = new ArrayList<>();
        for (long point : runs.getColumnAtRelPos(2, 2)) {
            // Bottom y is stored relative to the minimum height of -32, so 32 is subtracted to get
            // the world level.
            int bottom = FullDataPointUtil.getBottomY(point) - 32;
            if (bottom >= 24 && bottom < 30) entries.add(bottom + "+" + FullDataPointUtil.getHeight(point));
        }
        // In top-down order, the two plants stay separate entries of height 1 even though they are
        // the same block, while dirt 24 to 27 stays one run of 4.
        assertEquals(List.of("29+1", "28+1", "24+4"), entries);
    }

    @Test
    void eventOverridesApplyToTheirRunOnly() throws Exception {
        BlockStateWrapper_forge dirt = BlockStateWrapper_forge.fromBlockState(Blocks.DIRT.m_49966_(), null);
        BlockStateWrapper_forge sand = BlockStateWrapper_forge.fromBlockState(Blocks.SAND.m_49966_(), null);
        DhApiChunkProcessingEvent handler = new DhApiChunkProcessingEvent() {
            @Override
            public void accept(EventParam param) {
                // The == test matches only when the builder passes the event the very wrapper
                // instance that fromBlockState returned here.
                if (param.blockState == dirt) param.setBlockOverride(sand);
            }
        };
        ProtoChunk chunk = chunk();
        long mismatches = count(LodDataBuilder.class, "RALNOMEX$MISMATCHES");
        // The handler is subscribed only around the two builds and removed in finally, so later
        // tests build without the override.
        ApiEventInjector.INSTANCE.subscribe(DhApiChunkProcessingEvent.class, handler);
        FullDataSourceV2 runs;
        FullDataSourceV2 plain;
        try {
            runs = LodDataBuilder.createFromChunk(null, lit(new ChunkWrapper_forge(chunk, null), true));
            plain = LodDataBuilder.createFromChunk(null, lit(new ChunkWrapper_forge(chunk, null), false));
        } finally {
            ApiEventInjector.INSTANCE.unsubscribe(DhApiChunkProcessingEvent.class, handler);
        }
        assertEquals(mismatches, count(LodDataBuilder.class, "RALNOMEX$MISMATCHES"));
        assertSameData(plain, runs);
        boolean sandSeen = false;
        boolean stoneSeen = false;
        // No entry may still be dirt, and sand and stone must both appear, which shows the
        // override replaced the dirt runs and left the others.
        for (int id = 0; id < runs.mapping.size(); id++) {
            Block block = ((BlockStateWrapper_forge) runs.mapping.getBlockStateWrapper(id)).blockState.m_60734_();
            assertTrue(block != Blocks.DIRT);
            sandSeen |= block == Blocks.SAND;
            stoneSeen |= block == Blocks.STONE;
        }
        assertTrue(sandSeen && stoneSeen);
    }

    @Test
    void runsPastThePairCacheCapStillMatch() throws Exception {
        ProtoChunk chunk = chunk();
        List<BlockState> fire = Blocks.FIRE.m_49965_().getPossibleStates();
        // 128 (biome, block) pairs over the first half of the columns, met again in the second half
        for (int i = 0; i < 256; i++) set(chunk, i & 15, 40, i >> 4, fire.get(i & 127));
        long mismatches = count(LodDataBuilder.class, "RALNOMEX$MISMATCHES");
        FullDataSourceV2 runs = LodDataBuilder.createFromChunk(null, lit(new ChunkWrapper_forge(chunk, null), true));
        FullDataSourceV2 plain = LodDataBuilder.createFromChunk(null, lit(new ChunkWrapper_forge(chunk, null), false));
        // More than 96 entries confirms that the build really met this many distinct pairs.
        assertTrue(runs.mapping.size() > 96);
        assertEquals(mismatches, count(LodDataBuilder.class, "RALNOMEX$MISMATCHES"));
        assertSameData(plain, runs);
    }

    @Test
    void biomeCellSharedOnlyForDhsWrapper() {
        // A one-element array lets the anonymous subclass increment the count from inside its
        // method.
        int[] lookups = {0};
        ProtoChunk chunk = terrain(new ProtoChunk(new ChunkPos(2, 2), HEIGHT, BIOMES) {
            @Override
            public Holder<Biome> getNoiseBiome(int x, int y, int z) {
                lookups[0]++;
                return super.getNoiseBiome(x, y, z);
            }
        });
        // a proto chunk subclass: DH's own createFromChunk runs
        FullDataSourceV2 shared = LodDataBuilder.createFromChunk(null, lit(new ChunkWrapper_forge(chunk, null), true));
        int sharedLookups = lookups[0];
        lookups[0] = 0;
        // An anonymous subclass of the wrapper is not DH's own wrapper class, so the shared biome
        // cell is not used for this build.
        FullDataSourceV2 plain = LodDataBuilder.createFromChunk(null, lit(new ChunkWrapper_forge(chunk, null) {}, true));
        assertSameData(plain, shared);
        // Both builds must give equal data, and the shared build must make fewer than a third as
        // many getNoiseBiome calls as the unshared one.
        assertTrue(sharedLookups * 3 < lookups[0], sharedLookups + " vs " + lookups[0]);
    }
}
