/*
 * Tests the Distant Horizons data patches: the mapping remap when one full data source is merged
 * into another, the per-id translucency decision that occlusion culling makes during that merge,
 * the stream factory for stored column data, and the chunk lookup of the lit world-gen region.
 * column builds each column as 4-block runs and at reads a point back through the mapping. The
 * Block wrapper counts opacity queries, so a test can see how often each id was judged.
 */
package dev.ralnomex.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.seibel.distanthorizons.api.enums.config.EDhApiDataCompressionMode;
import com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.common.wrappers.worldGeneration.mimicObject.DhLitWorldGenRegion_forge;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.dataObjects.transformers.FullDataOcclusionCuller;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.core.util.objects.DataCorruptedException;
import com.seibel.distanthorizons.core.util.objects.dataStreams.DhDataInputStream;
import com.seibel.distanthorizons.core.util.objects.pooling.PhantomArrayList.PhantomArrayListCheckout;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.Deflater;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ImposterProtoChunk;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.junit.jupiter.api.Test;

/** The data source remap, the occlusion culling table, the data stream and the region's chunk lookup on the stand-in. */
class DhDataDhTest {
    /**
     * Every entry shares this one biome, so mapping ids differ only by block.
     */
    static final IBiomeWrapper BIOME = new IBiomeWrapper() {};

    /** A block that counts how often its opacity is asked. */
    static final class Block implements IBlockStateWrapper {
        final int opacity;
        /**
         * Incremented on every getOpacity call; the translucency test reads it to see how many
         * times each block was judged.
         */
        int asked;

        Block(int opacity) {
            this.opacity = opacity;
        }

        @Override public boolean isAir() { return false; }
        @Override public boolean isSolid() { return true; }
        @Override public boolean isLiquid() { return false; }
        @Override public int getOpacity() {
            asked++;
            return opacity;
        }
    }

    /** Sets a column of 4-block runs, top down, with light 1 and 15. */
    static void column(FullDataSourceV2 source, int x, int z, IBlockStateWrapper... topDown) throws DataCorruptedException {
        LongArrayList column = new LongArrayList();
        for (int i = 0; i < topDown.length; i++) {
            // Run i from the top has its bottom at 4 * (n - 1 - i), so three blocks get bottoms 8,
            // 4 and 0 and the runs touch without gaps. addIfNotPresentAndGetId gives a block an id
            // in the source's own mapping the first time that block is used.
            column.add(FullDataPointUtil.encode(source.mapping.addIfNotPresentAndGetId(BIOME, topDown[i]), 4,
                4 * (topDown.length - 1 - i), (byte) 1, (byte) 15));
        }
        source.setSingleColumn(column, x, z, EDhApiWorldGenerationStep.LIGHT, EDhApiWorldCompressionMode.MERGE_SAME_BLOCKS);
    }

    static IBlockStateWrapper at(FullDataSourceV2 source, int x, int z, int i) {
        // Index 0 is the top run; the point's id is mapped back through the same source's mapping,
        // so the result is the block object itself.
        return source.mapping.getBlockStateWrapper(FullDataPointUtil.getId(source.getColumnAtRelPos(x, z).getLong(i)));
    }

    @Test
    void remapDropsUnusedIds() throws Exception {
        Block a = new Block(16), b = new Block(16), c = new Block(16), d = new Block(16);
        FullDataSourceV2 target = FullDataSourceV2.createEmpty(0);
        FullDataSourceV2 first = FullDataSourceV2.createEmpty(0);
        column(first, 0, 0, a, b);
        column(first, 9, 9, c, a);
        target.updateFromDataSource(first);
        FullDataSourceV2 second = FullDataSourceV2.createEmpty(0);
        // Overwriting column 0,0 with d leaves no point that refers to b, while a still sits below
        // c in column 9,9.
        column(second, 0, 0, d);
        target.updateFromDataSource(second);
        // b is gone; the rest is numbered in the order the columns use it
        assertEquals(3, target.mapping.size());
        // Column 0,0 is numbered before column 9,9, and inside 9,9 c comes before a, which gives 0
        // for d, 1 for c and 2 for a.
        assertSame(d, target.mapping.getBlockStateWrapper(0));
        assertSame(c, target.mapping.getBlockStateWrapper(1));
        assertSame(a, target.mapping.getBlockStateWrapper(2));
    }

    @Test
    void remapRenumbersEveryPointKeepingItsRun() throws Exception {
        Block a = new Block(16), b = new Block(16), c = new Block(16);
        FullDataSourceV2 input = FullDataSourceV2.createEmpty(0);
        column(input, 0, 0, c);
        // x runs 10, 13, ..., 61 with z = 63 - x, which gives 18 columns of a, b, c, a along the
        // anti-diagonal.
        for (int x = 10; x < 64; x += 3) column(input, x, 63 - x, a, b, c, a);
        FullDataSourceV2 target = FullDataSourceV2.createEmpty(0);
        // The target already holds b under its own id, while the input numbered c, a and b
        // differently. Every incoming point must be renumbered into the target's mapping without
        // adding a second entry for any block.
        column(target, 5, 5, b);
        target.updateFromDataSource(input);
        assertEquals(3, target.mapping.size());
        for (int x = 10; x < 64; x += 3) {
            LongArrayList column = target.getColumnAtRelPos(x, 63 - x);
            assertEquals(List.of(a, b, c, a), List.of(at(target, x, 63 - x, 0), at(target, x, 63 - x, 1), at(target, x, 63 - x, 2), at(target, x, 63 - x, 3)));
            // The remap must change only the id: run 0 keeps bottom 12 and run 3 bottom 0, as
            // column laid them out, along with block light 1 and sky light 15.
            for (int i = 0; i < 4; i++) {
                long point = column.getLong(i);
                assertEquals(4, FullDataPointUtil.getHeight(point));
                assertEquals(12 - 4 * i, FullDataPointUtil.getBottomY(point));
                assertEquals(1, FullDataPointUtil.getBlockLight(point));
                assertEquals(15, FullDataPointUtil.getSkyLight(point));
            }
        }
        // Columns the loop doesn't touch keep their blocks: the target's own b at 5,5 and the
        // input's c at 0,0.
        assertSame(b, at(target, 5, 5, 0));
        assertSame(c, at(target, 0, 0, 0));
    }

    @Test
    void translucencyIsDecidedOncePerIdInsideUpdateOnly() throws Exception {
        Block top = new Block(16), middle = new Block(16), bottom = new Block(16), glass = new Block(0);
        FullDataSourceV2 input = FullDataSourceV2.createEmpty(0);
        for (int x = 0; x < 3; x++) {
            for (int z = 0; z < 3; z++) column(input, x, z, top, middle, bottom);
        }
        // glass enters the mapping after the table is made
        column(input, 5, 5, top, glass, bottom);
        column(input, 7, 7, top, glass, bottom);
        FullDataSourceV2 target = FullDataSourceV2.createEmpty(0);
        target.updateFromDataSource(input);
        // Blocks present when the table is made are asked once in all across nine columns; glass,
        // added later, is asked once for each of its two columns.
        assertEquals(List.of(1, 1, 1, 2), List.of(top.asked, middle.asked, bottom.asked, glass.asked));

        // Each of these two culls asks again on top of the one ask during the update, so every
        // count reaches at least 1 + 2 = 3.
        FullDataOcclusionCuller.cullHiddenDatapointsInColumn(target, 0, 1);
        FullDataOcclusionCuller.cullHiddenDatapointsInColumn(target, 0, 2);
        // outside updateFromDataSource every probe asks again
        assertTrue(top.asked >= 3 && middle.asked >= 3 && bottom.asked >= 3);
    }

    @Test
    void createReadsThroughUnsynchronisedStreams() throws IOException {
        byte[] payload = "distant horizons".repeat(40).getBytes();
        Deflater deflater = new Deflater();
        deflater.setInput(payload);
        deflater.finish();
        // A buffer the payload's size receives the deflated output, and copyOf keeps just the
        // number of bytes deflate reports written.
        byte[] deflated = new byte[payload.length];
        deflated = java.util.Arrays.copyOf(deflated, deflater.deflate(deflated));
        for (EDhApiDataCompressionMode mode : EDhApiDataCompressionMode.values()) {
            // The test feeds every mode other than UNCOMPRESSED the same deflated bytes, so create
            // must decode them for each such mode.
            byte[] stored = mode == EDhApiDataCompressionMode.UNCOMPRESSED ? payload : deflated;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Layout that create reads: a 4-byte length, that many stored bytes, then three
            // trailing bytes the stream must not expose.
            out.writeInt(stored.length);
            out.write(stored);
            out.write(new byte[] {1, 2, 3});
            try (DhDataInputStream in = DhDataInputStream.create(bytes.toByteArray(), mode, new PhantomArrayListCheckout())) {
                assertInstanceOf(UnsyncByteArrayInputStream.class, in.getSource());
                // available is the decoded size, 16 characters times 40 = 640 bytes. Reading past
                // the end gives -1 rather than the trailing 1, 2, 3.
                assertEquals(payload.length, in.available());
                assertEquals('d', in.read());
                byte[] rest = new byte[payload.length - 1];
                in.readFully(rest);
                assertArrayEquals(java.util.Arrays.copyOfRange(payload, 1, payload.length), rest);
                assertEquals(-1, in.read());
            }
        }
    }

    @Test
    void regionReturnsAHeldChunkWithoutTheLock() throws Exception {
        ProtoChunk proto = new ProtoChunk(new ChunkPos(1, 0), DhLodDhTest.HEIGHT, DhLodDhTest.BIOMES);
        LevelChunk level = new LevelChunk(new ProtoChunk(new ChunkPos(0, 0), DhLodDhTest.HEIGHT, DhLodDhTest.BIOMES));
        DhLitWorldGenRegion_forge region = new DhLitWorldGenRegion_forge(List.of(proto, level));
        ExecutorService holder = Executors.newSingleThreadExecutor();
        ExecutorService caller = Executors.newSingleThreadExecutor();
        // Lock and unlock both run on holder, the executor's single thread, so the thread that
        // unlocks is the one that locked.
        holder.submit(() -> region.getChunkLock().lock()).get();
        Future<ChunkAccess> missing;
        try {
            // Held chunks must come back within the timeout even while the lock is held. A
            // LevelChunk comes back wrapped in a new ImposterProtoChunk on each call, hence two
            // distinct objects around the same chunk, while a ProtoChunk is returned as it is.
            ChunkAccess first = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> region.m_6325_(0, 0));
            ChunkAccess second = assertTimeoutPreemptively(Duration.ofSeconds(5), () -> region.m_6325_(0, 0));
            assertNotSame(first, second);
            assertSame(level, ((ImposterProtoChunk) first).getWrapped());
            assertSame(proto, assertTimeoutPreemptively(Duration.ofSeconds(5), () -> region.m_6325_(1, 0)));

            // A chunk the region doesn't hold has to wait for the lock; the loop polls up to 500
            // times at 10 ms, about five seconds, for the caller thread to queue.
            missing = caller.submit(() -> region.m_6325_(9, 9));
            for (int i = 0; i < 500 && !region.getChunkLock().hasQueuedThreads(); i++) Thread.sleep(10);
            assertTrue(region.getChunkLock().hasQueuedThreads());
            assertFalse(missing.isDone());
        } finally {
            holder.submit(() -> region.getChunkLock().unlock()).get();
            holder.shutdown();
            caller.shutdown();
        }
        // Once the lock is released, the waiting lookup goes on and fails with
        // IllegalStateException, because 9,9 is not among the region's two chunks.
        ExecutionException error = assertThrows(ExecutionException.class, missing::get);
        assertInstanceOf(IllegalStateException.class, error.getCause());
    }
}
