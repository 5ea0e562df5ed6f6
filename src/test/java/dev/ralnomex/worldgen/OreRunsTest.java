/*
 * Checks the OreRuns placement helpers against brute-force answers. reaches is compared with a
 * scan of every column's floor heightmap, run with testing each block through inside, and
 * vanillaBlocks with testing every block centre against each sphere. The tests also pin the bit
 * layout of pack, the bounds spheresFit accepts, the zeroing and reuse of the array from taken,
 * and the lines the verify methods log. HelperReportsTest reuses chunk to build one-chunk regions.
 */
package dev.ralnomex.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.jupiter.api.Test;

import dev.ralnomex.LogCapture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

/** The ore helpers as the ore placement calls them. */
public class OreRunsTest {
    private static final Registry<Biome> BIOMES = new Registry<>(ResourceKey.createRegistryKey(new ResourceLocation("worldgen/biome")));
    private static final Heightmap.Types FLOOR = Heightmap.Types.OCEAN_FLOOR_WG;

    static {
        BIOMES.register("plains", new Biome());
    }

    /** A plain proto chunk of build height -64..320 with one stone block in column (5, 9). */
    public static ProtoChunk chunk(int chunkX, int chunkZ) {
        // The stone's height depends on the chunk position, so the chunks in one region have
        // different floor heights.
        return stone(new ProtoChunk(new ChunkPos(chunkX, chunkZ), LevelHeightAccessor.create(-64, 384), BIOMES));
    }

    static ProtoChunk stone(ProtoChunk chunk) {
        ChunkPos pos = chunk.m_7697_();
        chunk.m_6978_(new BlockPos(5, 4 * pos.f_45578_ - 3 * pos.f_45579_, 9), Blocks.STONE.m_49966_(), false);
        return chunk;
    }

    @Test
    void reachesAnswersWhatTheHeightScanAnswers() {
        List<ChunkAccess> chunks = new ArrayList<>();
        for (int z = -2; z <= 2; z++) {
            for (int x = -2; x <= 2; x++) {
                // Chunk (1, 0) is an anonymous subclass with the same content; the asserts after
                // the first reaches call show that plain chunks' heightmaps were read directly and
                // this one went through the height query.
                chunks.add(x == 1 && z == 0
                        ? stone(new ProtoChunk(new ChunkPos(x, z), LevelHeightAccessor.create(-64, 384), BIOMES) {})
                        : chunk(x, z));
            }
        }
        WorldGenRegion region = new WorldGenRegion(chunks);
        // minY 100 is above every stone block, so no column reaches it; after this call the
        // heightmap of chunk (0, 0) holds a top and that of (1, 0) does not.
        assertFalse(OreRuns.reaches(region, 100, -32, -32, 64));
        assertNotNull(((OreRuns.TopHolder) region.m_6325_(0, 0).m_6005_(FLOOR)).ralnomex$top(), "read directly");
        assertNull(((OreRuns.TopHolder) region.m_6325_(1, 0).m_6005_(FLOOR)).ralnomex$top(), "through getHeight");
        int[] corners = {-32, -21, -1, 0, 6, 17};
        for (int minY : new int[] {-70, -64, -63, -20, -9, 0, 5, 13, 14, 15, 100}) {
            for (int x0 : corners) {
                for (int z0 : corners) {
                    for (int span : new int[] {-1, 0, 1, 15, 30, 64, 65, 79}) {
                        // The region covers chunks -2..2, which is blocks -32..47 on each axis, so
                        // boxes past 47 are skipped; a span of -1 gives an empty box whose scan
                        // stays false.
                        if (Math.max(x0, z0) + span > 47) continue;
                        // Reference answer: true if any column in the inclusive square from (x0,
                        // z0) to (x0 + span, z0 + span) has a floor height of at least minY.
                        boolean scan = false;
                        for (int x = x0; x <= x0 + span; x++)
                            for (int z = z0; z <= z0 + span; z++)
                                scan |= minY <= region.m_6924_(FLOOR, x, z);
                        assertEquals(scan, OreRuns.reaches(region, minY, x0, z0, span), minY + " " + x0 + " " + z0 + " " + span);
                    }
                }
            }
        }
    }

    @Test
    void highestFollowsTheHeightmapsChanges() {
        ProtoChunk chunk = chunk(1, 0);
        Heightmap heightmap = chunk.m_6005_(FLOOR);
        // The stone block of chunk (1, 0) gives 5. Stone set at y 40 gives 41, and setting it back
        // to air gives 5 again, so highest follows both raises and drops.
        assertEquals(5, OreRuns.highest(heightmap));
        chunk.m_6978_(new BlockPos(2, 40, 3), Blocks.STONE.m_49966_(), false);
        assertEquals(41, OreRuns.highest(heightmap));
        chunk.m_6978_(new BlockPos(2, 40, 3), Blocks.AIR.m_49966_(), false);
        assertEquals(5, OreRuns.highest(heightmap));
    }

    @Test
    void runMatchesItsScanAlsoWithinTheBand() {
        Random random = new Random(7);
        for (int i = 0; i < 200_000; i++) {
            double r = 0.5 + random.nextDouble() * 8;
            double s = random.nextDouble();
            double c = -20 + random.nextDouble() * 40;
            if (i % 2 == 0) {
                // an end block's centre within about 1e-9 of the sphere's surface
                int k = (int) Math.floor(c);
                // eps is a relative error between about 1e-17 and 1e-9. c is placed so that k +
                // 0.5, the centre of block k, lies r * sqrt(1 - s) from c within that error, and c
                // + r can reach 28.5, past the -25..25 range, so clipped runs are tested too.
                double eps = (random.nextDouble() - 0.5) * Math.pow(10, -9 - random.nextInt(9));
                c = k + 0.5 + (random.nextBoolean() ? 1 : -1) * r * Math.sqrt(1 - s) * (1 + eps);
            }
            long run = OreRuns.run(s, c, r, 1 / r, -25, 25);
            int lo = Integer.MAX_VALUE, hi = Integer.MIN_VALUE;
            for (int k = -25; k <= 25; k++) {
                if (OreRuns.inside(s, k, c, r)) {
                    lo = Math.min(lo, k);
                    hi = Math.max(hi, k);
                }
            }
            String at = s + " " + c + " " + r;
            if (lo > hi) {
                assertTrue(OreRuns.lo(run) > OreRuns.hi(run), at);
            } else {
                assertEquals(lo, OreRuns.lo(run), at);
                assertEquals(hi, OreRuns.hi(run), at);
            }
        }
    }

    @Test
    void packKeepsNegativeBounds() {
        // lo goes in the high 32 bits and hi in the low 32. A hi of -1 fills only the low word,
        // 0xFFFFFFFF, and does not sign-extend into lo.
        assertEquals(0x00000003_FFFFFFFFL, OreRuns.pack(3, -1));
        long run = OreRuns.pack(-7, -2);
        assertEquals(-7, OreRuns.lo(run));
        assertEquals(-2, OreRuns.hi(run));
        assertEquals(-1, OreRuns.lo(OreRuns.pack(-1, 5)));
        assertEquals(5, OreRuns.hi(OreRuns.pack(-1, 5)));
    }

    @Test
    void spheresFitOnlySaneBoundedSpheresInASaneBox() {
        double[] spheres = {3.5, 4.5, 3.5, 2.0, 100, 100, 100, -1.0};
        // Each sphere is four doubles: centre x, y, z, then radius. The first, at (3.5, 4.5, 3.5)
        // with radius 2, spans x 1.5..5.5, which fits a box 8 wide but not one 5 wide.
        assertTrue(OreRuns.spheresFit(spheres, 2, 0, 0, 0, 8, 8));
        assertFalse(OreRuns.spheresFit(spheres, 2, 0, 0, 0, 5, 8), "sticks out of the box");
        assertFalse(OreRuns.spheresFit(spheres, 2, 0, 0, 0, 2048, 8), "box too wide");
        assertFalse(OreRuns.spheresFit(new double[] {3, 3, 3, 0.0}, 1, 0, 0, 0, 8, 8), "zero radius");
        assertFalse(OreRuns.spheresFit(new double[] {3, Double.NaN, 3, 1.0}, 1, 0, 0, 0, 8, 8), "not finite");
    }

    @Test
    void takenIsZeroedAndReused() {
        long[] first = OreRuns.taken(100);
        first[0] = first[1] = -1;
        first[2] = 5;
        // The same array comes back for the same size, with the two words that cover 100 bits
        // cleared. 64,000 bits need 1000 words, so a new array comes back with every word zero.
        long[] again = OreRuns.taken(100);
        assertSame(first, again);
        assertEquals(0, again[0] | again[1]);
        long[] larger = OreRuns.taken(64 * 1000);
        assertNotSame(first, larger);
        assertEquals(0, java.util.Arrays.stream(larger).filter(w -> w != 0).count());
    }

    @Test
    void vanillaPlacementIsEachBlockOnceAndVerifyFlagsAnyOtherList() {
        double[] spheres = {4.2, 3.0, 4.0, 2.5, 5.0, 3.5, 4.4, 2.0};
        // Box x 0..9, y 1..5 and z 0..9, matching the brute loops below; the result is flat x, y,
        // z triples.
        IntArrayList blocks = OreRuns.vanillaBlocks(spheres, 2, 0, 0, 0, 10, 10, 1, 6);
        Set<List<Integer>> expected = new HashSet<>();
        // A block counts when its centre is strictly closer than the radius to a sphere's centre;
        // a block inside both spheres is one set entry.
        for (int x = 0; x < 10; x++)
            for (int y = 1; y < 6; y++)
                for (int z = 0; z < 10; z++)
                    for (int i = 0; i < 8; i += 4)
                        if (sq(x + 0.5 - spheres[i]) + sq(y + 0.5 - spheres[i + 1]) + sq(z + 0.5 - spheres[i + 2]) < sq(spheres[i + 3]))
                            expected.add(List.of(x, y, z));
        Set<List<Integer>> placed = new HashSet<>();
        for (int i = 0; i < blocks.size(); i += 3) placed.add(List.of(blocks.getInt(i), blocks.getInt(i + 1), blocks.getInt(i + 2)));
        assertEquals(expected, placed);
        // Equal sets plus three ints per expected block mean each block is placed exactly once.
        assertEquals(expected.size() * 3, blocks.size());
        try (LogCapture log = new LogCapture()) {
            OreRuns.verifyPlace(spheres, 2, 0, 0, 0, 10, 10, 1, 6, new IntArrayList(blocks));
            OreRuns.verifyMemo(5, 5);
            assertFalse(log.text().contains("MISMATCH"), log.text());
            // Moving the first triple to the end keeps the same set but changes the order, and
            // verifyPlace reports that at block 0.
            IntArrayList moved = new IntArrayList(blocks.subList(3, blocks.size()));
            moved.addAll(blocks.subList(0, 3));
            OreRuns.verifyPlace(spheres, 2, 0, 0, 0, 10, 10, 1, 6, moved);
            assertTrue(log.text().contains("first difference at block 0"), log.text());
            OreRuns.verifyMemo(5, 4);
            assertTrue(log.text().contains("target memo: 5 vs 4"), log.text());
        }
    }

    private static double sq(double v) {
        return v * v;
    }
}
