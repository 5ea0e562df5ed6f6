/*
 * Builds chunk surfaces through ExampleSurface.buildSurface and compares the copy's result with
 * the original's, block by block and heightmap by heightmap. Wrapped forces the original path and
 * counts its writes. paletteHas tells the two paths apart afterwards, because only the copy's deep
 * pass removes stone from a section's palette. Other tests cover retrogen chunks, the deep rows
 * the original takes from the table, how CeilingDepth reads stone depth checks, and how often the
 * biome condition asks its holder.
 */
package dev.ralnomex.worldgen;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;

import dev.ralnomex.LogCapture;
import dev.ralnomex.host.ExampleSurface;
import dev.ralnomex.mixin.ISurfaceRulesContextAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.Palette;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.placement.CaveSurface;

/** The surface pass through SurfaceSystem.buildSurface as the host loads it. */
class SurfacePassTest {
    static final BlockState STONE = Blocks.STONE.m_49966_();

    /** A ProtoChunk subclass: the copy leaves it to the original, whose writes it counts. */
    static final class Wrapped extends ProtoChunk {
        /**
         * Raised on every block write; a count above zero shows the original path ran.
         */
        int writes;

        Wrapped(ChunkPos pos, LevelHeightAccessor height) {
            super(pos, height, ExampleSurface.BIOMES);
        }

        @Override
        public BlockState m_6978_(BlockPos pos, BlockState state, boolean moved) {
            writes++;
            return super.m_6978_(pos, state, moved);
        }
    }

    static boolean paletteHas(ProtoChunk chunk, int section, BlockState state) {
        // Reads the palette's entries, not the blocks. An entry can stay after every block that
        // used it has been overwritten, which is how the original's section 2 still holds stone
        // with the same blocks as the copy.
        Palette<BlockState> palette = chunk.m_183278_(section).f_62972_.f_188032_.f_188102_();
        for (int i = 0; i < palette.m_62680_(); i++) if (palette.m_5795_(i) == state) return true;
        return false;
    }

    static void assertSameChunk(ProtoChunk expected, ProtoChunk actual) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // BlockState instances are shared, so an identity check is exact; pos is reused, and the
        // message supplier runs only on failure.
        for (int y = -64; y < 320; y++)
            for (int x = 0; x < 16; x++)
                for (int z = 0; z < 16; z++)
                    assertSame(expected.m_8055_(pos.m_122178_(x, y, z)), actual.m_8055_(pos), pos::toString);
        // Heightmaps are compared as raw data for each type listed by the expected chunk's
        // m_6415_().
        for (Heightmap.Types type : expected.m_6415_().m_62500_())
            assertArrayEquals(expected.m_6005_(type).m_64239_(), actual.m_6005_(type).m_64239_(), type::name);
    }

    @Test
    void copyBuildsWhatTheOriginalBuilds() {
        // one chunk in each biome band: frozen ocean, plains, desert, eroded badlands
        for (int cx = -1; cx < 6; cx += 2) {
            ProtoChunk fast = ExampleSurface.chunk(cx, 0);
            Wrapped original = (Wrapped) ExampleSurface.chunk(cx, 0, Wrapped::new);
            ExampleSurface.buildSurface(fast);
            ExampleSurface.buildSurface(original);
            // Shows the original path ran, rather than both chunks taking the copy.
            assertTrue(original.writes > 0);
            assertSameChunk(original, fast);
            // the copy's deep pass swapped the stone palette entry of the sections under y 0; the original wrote
            // them block by block
            assertFalse(paletteHas(fast, 2, STONE));
            assertTrue(paletteHas(original, 2, STONE));
        }
    }

    @Test
    void belowZeroRetrogenGoesToTheOriginal() {
        ProtoChunk chunk = ExampleSurface.chunk(1, 0);
        // A chunk with below-zero retrogen goes to the original, so the stone entry of section 2
        // stays.
        chunk.setBelowZeroRetrogen(new Object());
        ExampleSurface.buildSurface(chunk);
        assertTrue(paletteHas(chunk, 2, STONE));
    }

    @Test
    void deepRowsInTheOriginalComeFromTheTable() {
        SurfaceRules.RuleSource rules = ExampleSurface.rules();
        Wrapped chunk = (Wrapped) ExampleSurface.chunk(0, 0, Wrapped::new);
        try (LogCapture log = new LogCapture()) {
            ExampleSurface.buildSurface(chunk, rules);
            assertTrue(log.text().contains("by height: -64..-64 minecraft:bedrock, -63..-60 minecraft:bedrock_floor"
                    + " ? minecraft:bedrock : minecraft:deepslate, -59..0 minecraft:deepslate"), log.text());
        }
        DeepSurfaceRules.Randoms randoms = new DeepSurfaceRules.Randoms(ExampleSurface.RANDOM);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The logged table ends at y 0, so rows y 1..7 are not fixed there; each block is checked
        // against the deepslate gradient's random test for that position.
        for (int y = 1; y < 8; y++) {
            for (int x = 0; x < 16; x++) {
                boolean deep = FirstPositionalFloat.testGradient(randoms.factory(new net.minecraft.resources.ResourceLocation("deepslate")),
                        x, y, 0, 0, 8, false);
                assertSame(deep ? Blocks.DEEPSLATE.m_49966_() : STONE, chunk.m_8055_(pos.m_122178_(x, y, 0)));
            }
        }
    }

    @Test
    void ceilingDepthReadsTheRulesOrStandsDown() {
        SurfaceRules.RuleSource gravel = SurfaceRules.state(Blocks.GRAVEL.m_49966_());
        try (LogCapture log = new LogCapture()) {
            assertEquals(3, CeilingDepth.of(ExampleSurface.rules()).limit(4));
            assertTrue(log.text().contains("stone depth below reads at most 3 blocks under each block"), log.text());
            // A stone depth check on the ceiling side makes of return null. A rule type it does
            // not know does the same and logs why.
            assertNull(CeilingDepth.of(SurfaceRules.ifTrue(
                    SurfaceRules.stoneDepthCheck(0, false, 4, CaveSurface.CEILING), gravel)));
            assertNull(CeilingDepth.of(SurfaceRules.sequence(context -> (x, y, z) -> null, gravel)));
            assertTrue(log.text().contains("stands down: the surface rules use a rule or condition type it does not know"));
        }
        // a secondary depth range on a floor check does not look under the block
        assertEquals(-1, CeilingDepth.of(SurfaceRules.ifTrue(
                SurfaceRules.stoneDepthCheck(0, false, 4, CaveSurface.FLOOR), gravel)).limit(9));
        // These three fit the larger of the second argument and limit's argument plus the third:
        // max(3, 4 + 1) = 5, max(7, 5) = 7 and max(MIN_VALUE, 6) = 6.
        assertEquals(5, new CeilingDepth.Limits(null, 3, 1).limit(4));
        assertEquals(7, new CeilingDepth.Limits(null, 7, 1).limit(4));
        assertEquals(6, new CeilingDepth.Limits(null, Integer.MIN_VALUE, 2).limit(4));
    }

    /** A biome holder that counts its is(predicate) calls. */
    static final class CountingHolder implements Holder<Biome> {
        int calls;

        @Override public Biome m_203334_() { return new Biome(); }
        /**
         * Always answers as desert, so the condition holds at every y and only the call count
         * differs between hosts.
         */
        @Override public boolean is(Predicate<ResourceKey<Biome>> test) { calls++; return test.test(Biomes.DESERT); }
        @Override public Optional<ResourceKey<Biome>> m_203543_() { return Optional.of(Biomes.DESERT); }
    }

    /** How often the biome condition asks the holder over three blocks of one column. */
    static int biomeTests() {
        CountingHolder holder = new CountingHolder();
        SurfaceRules.Context context = ISurfaceRulesContextAccess.ralnomex$create(ExampleSurface.SYSTEM,
                ExampleSurface.RANDOM, ExampleSurface.chunk(0, 0), ExampleSurface.noiseChunk(), pos -> holder,
                ExampleSurface.BIOMES, ExampleSurface.GENERATION);
        SurfaceRules.Condition desert = SurfaceRules.isBiome(Biomes.DESERT).apply(context);
        // Three heights, 60 down to 58, in one column; with the memo active the holder is asked
        // once.
        for (int y = 60; y > 57; y--) {
            ((ISurfaceRulesContextAccess) (Object) context).ralnomex$updateY(1, 1, Integer.MIN_VALUE, 0, y, 0);
            assertTrue(desert.test());
        }
        return holder.calls;
    }

    @Test
    void biomeMemoAnswersRepeatedHolders() {
        assertEquals(1, biomeTests());
    }
}
