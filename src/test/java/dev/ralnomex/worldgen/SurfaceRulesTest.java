/*
 * Tests the pieces the surface pass rests on. fold turns a rule source into the table's answer at
 * y 5: a block state, a Gradient holding the answers on each side, NONE or UNKNOWN. stoneChunk and
 * pass run the deep pass on a stone bottom section with chosen answers for its 16 heights and
 * report whether stone left the palette. SurfaceColumn is checked against the chunk it writes
 * through, and ProtoChunkWrites.setInColumn against the heightmaps it keeps.
 */
package dev.ralnomex.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import dev.ralnomex.host.ExampleSurface;
import dev.ralnomex.mixin.ISurfaceRulesContextAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.VerticalAnchor;

/** The rules the surface pass rests on: the table fold, the deep pass's swap, the column cache, lean writes. */
class SurfaceRulesTest {
    static final BlockState STONE = Blocks.STONE.m_49966_();
    static final BlockState DIRT = Blocks.DIRT.m_49966_();
    static final BlockState DEEPSLATE = Blocks.DEEPSLATE.m_49966_();
    static final BlockState BEDROCK = Blocks.BEDROCK.m_49966_();

    static SurfaceRules.ConditionSource gradient(String name) {
        // The band runs from y 0 to 10, so y 5, where fold reads, lies inside it and the answer
        // there is not fixed.
        return SurfaceRules.verticalGradient(name, VerticalAnchor.absolute(0), VerticalAnchor.absolute(10));
    }

    /** The table's answer at y 5, inside the gradients' band. */
    static Object fold(SurfaceRules.RuleSource rules) {
        // a context loads (and so scans) the classes the fold checks for foreign mixins
        SurfaceRules.Context context = ISurfaceRulesContextAccess.ralnomex$create(ExampleSurface.SYSTEM,
                ExampleSurface.RANDOM, ExampleSurface.chunk(0, 0), ExampleSurface.noiseChunk(), pos -> null,
                ExampleSurface.BIOMES, ExampleSurface.GENERATION);
        return DeepSurfaceRules.table(rules, ExampleSurface.GENERATION, context).at(5);
    }

    @Test
    void tableFold() {
        ResourceLocation g = new ResourceLocation("g");
        // A gradient picking stone ahead of a dirt fallback folds to a Gradient holding both
        // states.
        assertEquals(new DeepSurfaceRules.Gradient(g, 0, 10, STONE, DIRT), fold(SurfaceRules.sequence(
                SurfaceRules.ifTrue(gradient("g"), SurfaceRules.state(STONE)), SurfaceRules.state(DIRT))));
        // With not and no fallback, the side where the gradient holds answers NONE.
        assertEquals(new DeepSurfaceRules.Gradient(g, 0, 10, DeepSurfaceRules.NONE, STONE), fold(SurfaceRules.sequence(
                SurfaceRules.ifTrue(SurfaceRules.not(gradient("g")), SurfaceRules.state(STONE)))));
        // Equal answers on both sides fold to the plain state.
        assertSame(DIRT, fold(SurfaceRules.sequence(
                SurfaceRules.ifTrue(gradient("g"), SurfaceRules.state(DIRT)), SurfaceRules.state(DIRT))));
        // Nesting has a limit between 8 and 10 gradients; past it the fold gives UNKNOWN.
        assertNotEquals(DeepSurfaceRules.UNKNOWN, fold(nested(8)));
        assertSame(DeepSurfaceRules.UNKNOWN, fold(nested(10)));
    }

    /** {@code n} gradients nested in each other's branch, then dirt. */
    static SurfaceRules.RuleSource nested(int n) {
        SurfaceRules.RuleSource rule = SurfaceRules.state(DIRT);
        // Each loop pass wraps the previous rule, so g0 is innermost and dirt is reached only when
        // all n gradients hold.
        for (int i = 0; i < n; i++) rule = SurfaceRules.ifTrue(gradient("g" + i), rule);
        return SurfaceRules.sequence(rule, SurfaceRules.state(STONE));
    }

    /** A noise-status chunk whose bottom section is stone, except the given cells. */
    static ProtoChunk stoneChunk(BlockState other) {
        ProtoChunk chunk = new ProtoChunk(new ChunkPos(0, 0), ExampleSurface.HEIGHT, ExampleSurface.BIOMES);
        LevelChunkSection section = chunk.m_183278_(0);
        // Cell i maps to x = i & 15, y = i >> 8, z = (i >> 4) & 15, so only cell 0, the block at
        // (0, -64, 0), can take other.
        for (int i = 0; i < 4096; i++) section.m_62986_(i & 15, i >> 8, i >> 4 & 15, i == 0 && other != null ? other : STONE);
        chunk.setStatus(ChunkStatus.NOISE);
        // Heightmaps are primed after the fill, so they start from the stone.
        Heightmap.primeHeightmaps(chunk, ChunkStatus.NOISE.m_62500_());
        return chunk;
    }

    /** Runs the deep pass over the bottom section with these answers for its 16 heights; true if it swapped. */
    static boolean pass(ProtoChunk chunk, Object... answers) {
        // One answer per height of the 384-block range; only the first 16, y -64..-49, come from
        // the caller, and the rest are NONE.
        Object[] all = new Object[384];
        Arrays.fill(all, DeepSurfaceRules.NONE);
        System.arraycopy(answers, 0, all, 0, 16);
        DeepSurfaceRules.Table table = new DeepSurfaceRules.Table(null, -64, 384, all, Integer.MAX_VALUE,
                new BlockState[] {DEEPSLATE, BEDROCK, DIRT});
        Heightmap[] maps = ProtoChunkWrites.bind(chunk);
        DeepSurfacePass pass = DeepSurfacePass.begin(chunk, maps, table, STONE,
                new DeepSurfaceRules.Randoms(ExampleSurface.RANDOM));
        for (int x = 0; x < 16; x++) for (int z = 0; z < 16; z++) pass.walkLow(x, z, 100, -64);
        pass.run();
        var palette = chunk.m_183278_(0).f_62972_.f_188032_.f_188102_();
        // Any stone entry left in section 0's palette means no swap happened.
        for (int i = 0; i < palette.m_62680_(); i++) if (palette.m_5795_(i) == STONE) return false;
        return true;
    }

    static Object[] answers(int deepslate, Object rest) {
        Object[] answers = new Object[16];
        Arrays.fill(answers, rest);
        Arrays.fill(answers, 0, deepslate, DEEPSLATE);
        return answers;
    }

    @Test
    void deepPassSwapsOnlyWhereTheSwapGivesTheSameBlocks() {
        ProtoChunk swapped = stoneChunk(null);
        // Heights -64..-57 answer deepslate and -56..-49 bedrock; the blocks at -57 and -56 below
        // check the boundary.
        assertEquals(true, pass(swapped, answers(8, BEDROCK)));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        assertSame(DEEPSLATE, swapped.m_8055_(pos.m_122178_(3, -57, 4)));
        assertSame(BEDROCK, swapped.m_8055_(pos.m_122178_(3, -56, 4)));
        // no state answers 8 heights
        Object[] split = answers(7, BEDROCK);
        split[14] = split[15] = DIRT;
        assertFalse(pass(stoneChunk(null), split));
        // another height may answer nothing and must then keep its stone
        assertFalse(pass(stoneChunk(null), answers(12, new DeepSurfaceRules.Gradient(new ResourceLocation("g"), -64, -40,
                BEDROCK, DeepSurfaceRules.NONE))));
        // deepslate already in the palette
        ProtoChunk mixed = stoneChunk(DEEPSLATE);
        // All 16 heights answer deepslate, but with deepslate already in the palette the pass does
        // not swap, and the blocks still end up deepslate.
        assertFalse(pass(mixed, answers(16, BEDROCK)));
        assertSame(DEEPSLATE, mixed.m_8055_(pos.m_122178_(15, -49, 15)));
    }

    @Test
    void columnCacheFollowsItsOwnWritesAndMoves() {
        ProtoChunk chunk = stoneChunk(null);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        SurfaceColumn column = new SurfaceColumn(chunk, ProtoChunkWrites.bind(chunk), pos);
        column.moveTo(2, 3);
        // The write goes through to the chunk, and reading the block below still gives the chunk's
        // stone.
        column.m_183639_(-60, DIRT);
        assertSame(DIRT, column.m_183556_(-60));
        assertSame(STONE, column.m_183556_(-61));
        assertSame(DIRT, chunk.m_8055_(new BlockPos(2, -60, 3)));
        column.moveTo(2, 4);
        // After a move, the cache answers for the new column, not with the write made at (2, 3).
        assertSame(STONE, column.m_183556_(-60));
        column.m_183639_(-40, DIRT);
        assertSame(DIRT, column.m_183556_(-40));
        // -40 is above section 0, whose top is -49, so the block above the write is air.
        assertSame(Blocks.AIR.m_49966_(), column.m_183556_(-39));
    }

    @Test
    void leanWritesSkipOnlyHeightmapUpdatesThatCannotChangeThem() {
        // Stone fills y -64..-49, so the first bound heightmap reads -48 at (5, 5), one above the
        // top block.
        ProtoChunk chunk = stoneChunk(null);
        Heightmap[] maps = ProtoChunkWrites.bind(chunk);
        int[] first = {Integer.MIN_VALUE, Integer.MIN_VALUE};
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(5, 0, 5);
        // two or more under the top: skipped, the height stays
        ProtoChunkWrites.setInColumn(chunk, maps, pos.m_142448_(-50), Blocks.AIR.m_49966_(), first);
        assertEquals(-48, first[0]);
        assertEquals(-48, maps[0].m_64242_(5, 5));
        // the top block removed: the height drops past -50, air now, to -51
        ProtoChunkWrites.setInColumn(chunk, maps, pos.m_142448_(-49), Blocks.AIR.m_49966_(), first);
        assertEquals(-50, maps[0].m_64242_(5, 5));
        assertEquals(-50, first[1]);
        // above the top: raised
        ProtoChunkWrites.setInColumn(chunk, maps, pos.m_142448_(-45), DIRT, first);
        assertEquals(-44, maps[1].m_64242_(5, 5));
        assertEquals(-44, first[0]);
    }
}
