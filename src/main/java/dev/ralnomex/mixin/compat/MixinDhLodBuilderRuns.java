/*
 * Replaces the body of Distant Horizons' createFromChunk with a faster builder for some chunks.
 * The HEAD injector applies only to ChunkWrapper_forge chunks with correct DH block lighting,
 * whose chunk is exactly ProtoChunk, and only while the lazily cached ForeignHooks result is 1;
 * everything else runs DH's own body. ralnomex$build walks every 16x16 column top-down from the
 * height maps and closes a run each time the block or biome changes. It avoids repeated lookups
 * with caches for biomes, palette ids and (biome, block) mapping ids. In verify mode, DH's result
 * is also built through a thread-local re-entry guard, compared by ralnomex$difference, counted,
 * then closed.
 */
package dev.ralnomex.mixin.compat;

import com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiChunkProcessingEvent;
import com.seibel.distanthorizons.common.wrappers.chunk.ChunkWrapper_forge;
import com.seibel.distanthorizons.core.config.Config;
import com.seibel.distanthorizons.core.dataObjects.fullData.FullDataPointIdMap;
import com.seibel.distanthorizons.core.dataObjects.fullData.sources.FullDataSourceV2;
import com.seibel.distanthorizons.core.logging.DhLogger;
import com.seibel.distanthorizons.core.pos.DhSectionPos;
import com.seibel.distanthorizons.core.util.FullDataPointUtil;
import com.seibel.distanthorizons.core.util.objects.DataCorruptedException;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.chunk.IChunkWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IMutableBlockPosWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;
import com.seibel.distanthorizons.coreapi.DependencyInjection.ApiEventInjector;

import dev.ralnomex.worldgen.ForeignHooks;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;

import net.minecraft.util.BitStorage;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * <b>Distant Horizons + RalnoMex</b> — replaces DH&apos;s {@code LodDataBuilder.createFromChunk} for lit
 * {@link ProtoChunk}s (exact class) when none of the relevant block-read methods are hooked by other mods.
 * The column is walked top-down as DH does, but block states are read straight from each section&apos;s
 * palette storage and cached per palette id, biomes are cached per 4x4x4 cell, and (biome, blockstate)
 * mapping ids are cached in a small open-addressing table.
 *
 * <p>Verify mode: {@code -Dralnomex.dh.lodVerify=true} builds the LOD both ways, compares them, logs the first
 * mismatches and a periodic summary, and returns the runs result.
 */
@Pseudo
@Mixin(targets = "com.seibel.distanthorizons.core.dataObjects.transformers.LodDataBuilder", remap = false)
public abstract class MixinDhLodBuilderRuns {

    /**
     * DH's logger, used here for the top-scan warning and the corrupted-data error, as DH does.
     */
    @Final
    @Shadow
    private static DhLogger LOGGER;

    /**
     * Block state of the first pending run in each column, which covers the space above the top
     * block.
     */
    @Final
    @Shadow
    private static IBlockStateWrapper AIR;

    /**
     * DH's static flag, set after the first top-scan warning so that later failures here are not
     * logged.
     */
    @Shadow
    private static boolean getTopErrorLogged;

    /**
     * Turns the chunk coordinates into the section coordinates encoded at detail level 6 for the
     * data source position.
     */
    @Shadow
    private static int getXOrZSectionPosFromChunkPos(int chunkXOrZPos) { throw new AssertionError(); }

    /**
     * Calling this from the verify path re-enters the HEAD injector below; RALNOMEX$IN_DH lets
     * that inner call fall through to DH's body.
     */
    @Shadow
    public static FullDataSourceV2 createFromChunk(ILevelWrapper levelWrapper, IChunkWrapper chunkWrapper) { throw new AssertionError(); }

    /**
     * Read once when the class initializes, so setting the property later has no effect.
     */
    @Unique
    private static final boolean RALNOMEX$VERIFY = Boolean.getBoolean("ralnomex.dh.lodVerify");

    /**
     * Receives only the verify-mode mismatch warnings and summaries.
     */
    @Unique
    private static final Logger RALNOMEX$LOG = LoggerFactory.getLogger("RalnoMex-Compat");

    /**
     * Must stay a power of two, because slots are masked with RALNOMEX$PAIRS - 1.
     */
    @Unique
    private static final int RALNOMEX$PAIRS = 128;

    /**
     * A section whose palette is larger than this gets no wrapper cache, so each of its blocks is
     * read through chunkWrapper.getBlockState.
     */
    @Unique
    private static final int RALNOMEX$MAX_PALETTE = 256;

    // 0 = not yet decided, otherwise the cached ForeignHooks result (1 = unhooked)
    @Unique
    private static volatile byte ralnomex$hooks;

    /**
     * Setting a return value on cir cancels DH's body; any plain return leaves DH's method to run
     * as usual.
     */
    @Inject(method = "createFromChunk", at = @At("HEAD"), cancellable = true)
    private static void ralnomex$byRuns(ILevelWrapper levelWrapper, IChunkWrapper chunkWrapper, CallbackInfoReturnable<FullDataSourceV2> cir) {
        // Only chunks whose DH block lighting is correct; everything else stays on DH's own method.
        if (!(chunkWrapper instanceof ChunkWrapper_forge wrapper) || !chunkWrapper.isDhBlockLightingCorrect()) {
            return;
        }
        ChunkAccess chunk = wrapper.getChunk();
        // Exact class only: ProtoChunk subclasses stay on the DH path.
        if (chunk == null || chunk.getClass() != ProtoChunk.class || !ralnomex$unhooked()) {
            return;
        }
        // Normal path: the result, which is null when the build hits DataCorruptedException, is
        // returned instead of DH's.
        if (!RALNOMEX$VERIFY) {
            cir.setReturnValue(ralnomex$build(levelWrapper, chunkWrapper, chunk));
            return;
        }
        if (RALNOMEX$IN_DH.get()) {
            return; // inner createFromChunk call of the verification run: let the DH method execute
        }
        // The fast result is built first so that the DH build below runs with the guard flag set.
        FullDataSourceV2 fast = ralnomex$build(levelWrapper, chunkWrapper, chunk);
        RALNOMEX$IN_DH.set(Boolean.TRUE);
        FullDataSourceV2 dh;
        try {
            dh = createFromChunk(levelWrapper, chunkWrapper);
        } finally {
            RALNOMEX$IN_DH.set(Boolean.FALSE);
        }
        RALNOMEX$CHECKED.increment();
        String difference = ralnomex$difference(fast, dh);
        if (difference != null) {
            RALNOMEX$MISMATCHES.increment();
            // getAndIncrement limits the detailed warnings to the first 10 mismatches across all
            // threads, while the mismatch count keeps rising.
            if (RALNOMEX$REPORTED.getAndIncrement() < 10) {
                RALNOMEX$LOG.warn("[RalnoMex-Compat] [dh] LOD runs VERIFY MISMATCH at chunk {}: {}", chunkWrapper.getChunkPos(), difference);
            }
        }
        // A summary every 4096 checks, for example at the 4096th and 8192nd chunk checked.
        if (RALNOMEX$CHECKED.sum() % 4096 == 0) {
            long mismatches = RALNOMEX$MISMATCHES.sum();
            RALNOMEX$LOG.info("[RalnoMex-Compat] [dh] LOD runs VERIFY: checked={} mismatches={} -> {}",
                    RALNOMEX$CHECKED.sum(), mismatches, mismatches == 0 ? "PASS" : "FAIL");
        }
        // DH's result was only needed for the comparison, so it is closed and the fast result is
        // returned.
        if (dh != null) {
            dh.close();
        }
        cir.setReturnValue(fast);
    }

    /**
     * Returns true only when ForeignHooks reports 1 for the listed methods. A nonzero result is
     * cached in the volatile field, while 0 is not stored and is asked again on the next call. Two
     * threads may both compute the result before it is cached.
     */
    @Unique
    private static boolean ralnomex$unhooked() {
        byte state = ralnomex$hooks;
        if (state == 0) {
            state = ForeignHooks.state("Distant Horizons' LOD builder by runs (ProtoChunk.getBlockState)",
                    "net.minecraft.world.level.chunk.ProtoChunk#getBlockState",
                    "net.minecraft.world.level.chunk.ChunkAccess#getSection",
                    "net.minecraft.world.level.chunk.LevelChunkSection#hasOnlyAir",
                    "net.minecraft.world.level.chunk.LevelChunkSection#getBlockState",
                    "net.minecraft.world.level.chunk.PalettedContainer#get");
            if (state != 0) {
                ralnomex$hooks = state;
            }
        }
        return state == 1;
    }

    @Unique
    private static final ThreadLocal<Boolean> RALNOMEX$IN_DH = ThreadLocal.withInitial(() -> Boolean.FALSE);

    @Unique
    private static final LongAdder RALNOMEX$CHECKED = new LongAdder();

    @Unique
    private static final LongAdder RALNOMEX$MISMATCHES = new LongAdder();

    @Unique
    private static final AtomicInteger RALNOMEX$REPORTED = new AtomicInteger();

    /**
     * Builds one chunk&apos;s LOD in DH&apos;s column format, using DH&apos;s own {@link IChunkWrapper} methods for
     * biome/heightmap/light/mutable-pos and reading block data through the {@link ChunkAccess} sections directly.
     */
    @Unique
    private static FullDataSourceV2 ralnomex$build(ILevelWrapper levelWrapper, IChunkWrapper chunkWrapper, ChunkAccess chunk) {
        int chunkPosX = chunkWrapper.getChunkPos().getX();
        int chunkPosZ = chunkWrapper.getChunkPos().getZ();
        // Detail level 6 position that holds this chunk, built from the chunk coordinates.
        long pos = DhSectionPos.encode((byte) 6,
                getXOrZSectionPosFromChunkPos(chunkPosX), getXOrZSectionPosFromChunkPos(chunkPosZ));
        FullDataSourceV2 dataSource = FullDataSourceV2.createEmpty(pos);
        dataSource.isEmpty = false; // a real chunk, not the null-chunk placeholder
        dataSource.applyToParent = true;

        // Column offset of this chunk inside the 4x4-chunk data source. For example, chunkPosX 5
        // gives 5 & 3 = 1, offset 16, so columns 16..31; chunkPosX -1 gives 3, offset 48.
        int chunkOffsetX = (chunkPosX & 0b11) * 16;
        int chunkOffsetZ = (chunkPosZ & 0b11) * 16;
        EDhApiWorldCompressionMode worldCompressionMode = Config.Common.LodBuilding.worldCompression.get();

        try {
            IMutableBlockPosWrapper mcBlockPos = chunkWrapper.getMutableBlockPosWrapper();
            IBlockStateWrapper previousBlockState = null;
            DhApiChunkProcessingEvent.EventParam event = new DhApiChunkProcessingEvent.EventParam(levelWrapper, chunkPosX, chunkPosZ);
            // Lower limit of the downward scan; columns are not walked below it.
            int minBuildHeight = chunkWrapper.getMinNonEmptyHeight();
            int exclusiveMaxBuildHeight = chunkWrapper.getExclusiveMaxBuildHeight();
            int inclusiveMinBuildHeight = chunkWrapper.getInclusiveMinBuildHeight();
            // Starting capacity of a new column list, one entry per four blocks of height; a
            // height of 384 gives 96.
            int dataCapacity = chunkWrapper.getHeight() / 4;

            LevelChunkSection[] sections = chunk.m_7103_();
            int minSection = chunk.m_151560_();
            FullDataPointIdMap mapping = dataSource.mapping;
            // Biomes are cached per 4x4x4 cell inside the build height.
            // Indexed [xzCell * cellsY + (y >> 2) - minCellY].
            final int minCellY  = inclusiveMinBuildHeight >> 2;
            // Example: inclusive minimum -64 gives minCellY -16, and exclusive maximum 320 gives
            // 80, so cellsY is 96 and the cache holds 16 * 96 = 1536 cells. Math.max below keeps a
            // non-positive span from making a negative array size.
            final int cellsY    = (exclusiveMaxBuildHeight >> 2) - minCellY;
            final IBiomeWrapper[] cellBiomes = new IBiomeWrapper[16 * Math.max(cellsY, 0)];
            // Per-section cache of block state wrappers, indexed by palette id.
            IBlockStateWrapper[][] sectionWrappers = new IBlockStateWrapper[sections.length][];
            // Open-addressing cache of (biome, blockstate) -> mapping id, keyed by identity.
            final IBiomeWrapper[]     pairBiomes = new IBiomeWrapper[RALNOMEX$PAIRS];
            final IBlockStateWrapper[] pairBlocks = new IBlockStateWrapper[RALNOMEX$PAIRS];
            final int[] pairIds   = new int[RALNOMEX$PAIRS];
            // Counts filled slots; the table and this count are shared by every column of the
            // chunk.
            int pairCount = 0;
            for (int relX = 0; relX < 16; relX++) {
                for (int relZ = 0; relZ < 16; relZ++) {
                    int columnX = relX + chunkOffsetX;
                    int columnZ = relZ + chunkOffsetZ;
                    // An existing column is reused in place; otherwise a fresh list is created.
                    LongArrayList longs = dataSource.getColumnAtRelPos(columnX, columnZ);
                    if (longs == null) {
                        longs = new LongArrayList(dataCapacity);
                    } else {
                        longs.clear(); // reused columns start empty
                    }

                    // Top of the run still being built. Each closed run's height is lastY - y.
                    int lastY = exclusiveMaxBuildHeight;
                    // The first pending run is AIR with the biome read at the exclusive maximum
                    // height.
                    IBiomeWrapper currentBiome = chunkWrapper.getBiome(relX, exclusiveMaxBuildHeight, relZ);
                    IBlockStateWrapper currentBlockState = AIR;
                    // Mapping id of the pending run. It is written only when that run is closed.
                    int mappedId = mapping.addIfNotPresentAndGetId(currentBiome, currentBlockState);
                    byte blockLight = 0;
                    byte skyLight = 15;
                    // The upward scan starts at the higher of the two height-map values.
                    int y = Math.max(chunkWrapper.getLightBlockingHeightMapValue(relX, relZ), chunkWrapper.getSolidHeightMapValue(relX, relZ));
                    IBlockStateWrapper topBlockState = previousBlockState = chunkWrapper.getBlockState(relX, y, relZ, mcBlockPos, previousBlockState);
                    // Climbs until the first air block or the exclusive maximum, so y ends just
                    // above the column's top block.
                    while (!topBlockState.isAir() && y < exclusiveMaxBuildHeight) {
                        try {
                            y++;
                            topBlockState = previousBlockState = chunkWrapper.getBlockState(relX, y, relZ, mcBlockPos, previousBlockState);
                        } catch (Exception e) {
                            if (!getTopErrorLogged) {
                                LOGGER.warn("Unexpected issue in LodDataBuilder, future errors won't be logged. " +
                                                "Chunk [" + chunkWrapper.getChunkPos() + "] with max height: [" + exclusiveMaxBuildHeight +
                                                "] had issue getting block at pos [" + relX + "," + y + "," + relZ + "] error: " + e.getMessage(), e);
                                getTopErrorLogged = true;
                            }
                            // Steps back to the last height that could be read before leaving the
                            // scan.
                            y--;
                            break;
                        }
                    }
                    // The light for the first boundary is read once here and reused when the loop
                    // closes a run at y == firstY.
                    int firstY = y;
                    byte firstBlockLight = 0;
                    byte firstSkyLight = 0;
                    // If the scan ended below minBuildHeight, the light stays 0 and the descending
                    // loop does not run.
                    if (y >= minBuildHeight) {
                        firstBlockLight = (byte) chunkWrapper.getDhBlockLight(relX, y + 1, relZ);
                        firstSkyLight = (byte) chunkWrapper.getDhSkyLight(relX, y + 1, relZ);
                    }

                    int cellY = Integer.MIN_VALUE;
                    IBiomeWrapper cellBiome = null;
                    // xz-plane cell index minus minCellY, so the per-block lookup below adds cellY directly.
                    int cellColumn = (((relX >> 2) << 2) | (relZ >> 2)) * cellsY - minCellY;

                    int section = Integer.MIN_VALUE;
                    IBlockStateWrapper[] wrappers = null;
                    BitStorage storage = null;
                    PalettedContainer.Strategy strategy = null;
                    // Set after a block that is not air, solid, liquid or fully opaque, so the next block
                    // always starts a new entry.
                    boolean forceSingleBlock = false;
                    // Each step either extends the current run or closes it and starts a new one
                    // at y.
                    for (; y >= minBuildHeight; y--) {
                        // The biome is refreshed only when y crosses into another 4-block cell. An
                        // arithmetic shift floors negative values, so y = -1 gives cell -1.
                        if ((y >> 2) != cellY) {
                            cellY = y >> 2;
                            // Outside the build range, the biome is read directly and not cached,
                            // since the cell index would fall outside the array.
                            if (y >= inclusiveMinBuildHeight && y < exclusiveMaxBuildHeight) {
                                int cell = cellColumn + cellY;
                                cellBiome = cellBiomes[cell];
                                if (cellBiome == null) {
                                    cellBiome = cellBiomes[cell] = chunkWrapper.getBiome(relX, y, relZ);
                                }
                            } else {
                                cellBiome = chunkWrapper.getBiome(relX, y, relZ);
                            }
                        }
                        IBiomeWrapper newBiome = cellBiome;
                        // Example: with minSection -4, y = -64 gives newSection = 0 and y = 15 gives newSection = 4.
                        int newSection = (y >> 4) - minSection;
                        if (newSection != section) {
                            // Refreshed only on a section change.
                            section = newSection;
                            // Both are cleared so that a section outside the array reads id 0 with
                            // no cache, and every block there goes through getBlockState.
                            storage = null;
                            wrappers = null;
                            if (newSection >= 0 && newSection < sections.length) {
                                wrappers = sectionWrappers[newSection];
                                LevelChunkSection levelSection = sections[newSection];
                                // m_188008_ is used as the air-only test. Such a section keeps
                                // storage null, so every lookup uses id 0 in a one-slot cache.
                                if (levelSection.m_188008_()) {
                                    // Air-only section: no storage, every cell reads id 0.
                                    if (wrappers == null) {
                                        wrappers = sectionWrappers[newSection] = new IBlockStateWrapper[1];
                                    }
                                } else {
                                    // Mixed section: read ids straight from the palette storage; the wrapper
                                    // cache is sized by the palette and skipped for oversized palettes.
                                    PalettedContainer<BlockState> states = levelSection.m_63019_();
                                    // The storage and strategy are taken from the section's
                                    // current data, so ids and indices match the palette that is
                                    // being cached.
                                    PalettedContainer.Data<BlockState> data = states.f_188032_;
                                    storage = data.f_188101_();
                                    strategy = states.f_188033_;
                                    if (wrappers == null) {
                                        // The cache length equals this size, so any id read from
                                        // storage below it can be cached.
                                        int size = data.f_188102_().m_62680_();
                                        if (size <= RALNOMEX$MAX_PALETTE) {
                                            wrappers = sectionWrappers[newSection] = new IBlockStateWrapper[size];
                                        }
                                    }
                                }
                            }
                        }
                        // Storage index from the strategy for (relX, y & 15, relZ); with no
                        // storage, the id is 0.
                        int id = (storage == null) ? 0 : storage.m_13514_(strategy.m_188145_(relX, y & 0xF, relZ));
                        IBlockStateWrapper newBlockState;
                        // On a hit, the cached wrapper is used; previousBlockState is updated only
                        // on misses, where it is passed back to getBlockState.
                        if (wrappers != null && id < wrappers.length && wrappers[id] != null) {
                            newBlockState = wrappers[id];
                        } else {
                            newBlockState = previousBlockState = chunkWrapper.getBlockState(relX, y, relZ, mcBlockPos, previousBlockState);
                            // A miss is cached only when the id fits the array; oversized
                            // palettes, with wrappers null, are never cached.
                            if (wrappers != null && id < wrappers.length) {
                                wrappers[id] = newBlockState;
                            }
                        }
                        // Reference first: most run continuations resolve here without paying equals.
                        if (!forceSingleBlock && newBiome == currentBiome && newBlockState == currentBlockState && newBiome != null) {
                            continue;
                        }
                        // The equals check catches distinct but equal wrappers, so they still
                        // extend the current run.
                        if (newBiome.equals(currentBiome) && newBlockState.equals(currentBlockState) && !forceSingleBlock) {
                            continue;
                        }
                        byte newBlockLight;
                        byte newSkyLight;
                        // The run starting at the scan's top boundary reuses the light read before
                        // the loop.
                        if (y == firstY) {
                            newBlockLight = firstBlockLight;
                            newSkyLight = firstSkyLight;
                        } else {
                            // Light is sampled one block above the new run, at y + 1, as for the
                            // first boundary.
                            newBlockLight = (byte) chunkWrapper.getDhBlockLight(relX, y + 1, relZ);
                            newSkyLight = (byte) chunkWrapper.getDhSkyLight(relX, y + 1, relZ);
                        }

                        // This is decided from the block that starts the new run, so a thin block
                        // stays an entry of its own and the block below it starts the next one.
                        forceSingleBlock = !newBlockState.isAir() && !newBlockState.isSolid() && !newBlockState.isLiquid()
                                && newBlockState.getOpacity() != 16;

                        // The event fires once for each new run, not for each block. Overrides
                        // change the pair that is mapped and also the values that the next blocks
                        // are compared against.
                        event.updateForPosition(relX, y, relZ, newBlockState, newBiome);
                        ApiEventInjector.INSTANCE.fireAllEvents(DhApiChunkProcessingEvent.class, event);
                        if (event.getBlockOverride() != null) {
                            newBlockState = (IBlockStateWrapper) event.getBlockOverride();
                        }
                        if (event.getBiomeOverride() != null) {
                            newBiome = (IBiomeWrapper) event.getBiomeOverride();
                        }

                        // Closes the previous run. Example: lastY 70, y 64 and inclusive minimum
                        // -64 give height 6 and bottom (64 + 1) + 64 = 129, with the run's own
                        // mapping id and light.
                        longs.add(FullDataPointUtil.encode(mappedId, lastY - y, (y + 1) - inclusiveMinBuildHeight, blockLight, skyLight));
                        currentBiome = newBiome;
                        currentBlockState = newBlockState;

                        // Look up the (override-resolved) pair's mapping id in the identity cache, asking the
                        // mapping on a miss.
                        int slot = (System.identityHashCode(newBlockState) * 31 + System.identityHashCode(newBiome)) & (RALNOMEX$PAIRS - 1);
                        while (true) {
                            // An empty slot means a miss, so the id comes from the mapping, which
                            // adds the pair if needed.
                            if (pairBlocks[slot] == null) {
                                mappedId = mapping.addIfNotPresentAndGetId(newBiome, newBlockState);
                                // 75% load cap keeps an empty slot, so the probe always terminates.
                                if (pairCount < RALNOMEX$PAIRS * 3 / 4) {
                                    pairBiomes[slot] = newBiome;
                                    pairBlocks[slot] = newBlockState;
                                    pairIds[slot] = mappedId;
                                    pairCount++;
                                }
                                break;
                            }
                            if (pairBlocks[slot] == newBlockState && pairBiomes[slot] == newBiome) {
                                mappedId = pairIds[slot];
                                break;
                            }
                            // Linear probing that wraps from slot 127 back to 0.
                            slot = (slot + 1) & (RALNOMEX$PAIRS - 1);
                        }

                        // The light and top of the run just started; they are written when that
                        // run closes.
                        blockLight = newBlockLight;
                        skyLight = newSkyLight;
                        lastY = y;
                        if (dataSource.isEmpty && newBlockState != null && !newBlockState.isAir()) {
                            dataSource.isEmpty = false;
                        }
                    }
                    // Closes the last run. After the loop, y is minBuildHeight - 1, so this run
                    // reaches down to minBuildHeight.
                    longs.add(FullDataPointUtil.encode(mappedId, lastY - y, (y + 1) - inclusiveMinBuildHeight, blockLight, skyLight));
                    // The finished column is stored with the LIGHT generation step and the
                    // configured compression mode.
                    dataSource.setSingleColumn(longs, columnX, columnZ, EDhApiWorldGenerationStep.LIGHT, worldCompressionMode);
                }
            }
            return dataSource;
        } catch (DataCorruptedException e) {
            LOGGER.error("Unable to convert chunk at pos [" + chunkWrapper.getChunkPos() + "] to an LOD. Error: " + e.getMessage(), e);
            // In the injector this null becomes createFromChunk's return value.
            return null;
        }
    }

    /**
     * Returns null when both sources match, or else a short text for the first difference found.
     * It checks nulls, then flags, column steps and compression, the column lists in order, and
     * finally the mapping entries by id. Because ids are compared by position, the same pairs
     * added in a different order count as a mismatch.
     */
    @Unique
    private static String ralnomex$difference(FullDataSourceV2 first, FullDataSourceV2 second) {
        if (first == null || second == null) {
            // Two nulls count as equal; a single null is a mismatch.
            return first == second ? null : "one is null";
        }
        if (first.isEmpty != second.isEmpty || !Objects.equals(first.applyToParent, second.applyToParent)) {
            return "flags";
        }
        if (!first.columnGenerationSteps.equals(second.columnGenerationSteps) || !first.columnWorldCompressionMode.equals(second.columnWorldCompressionMode)) {
            return "column steps or compression";
        }
        for (int i = 0; i < first.dataPoints.length; i++) {
            if (!Objects.equals(first.dataPoints[i], second.dataPoints[i])) {
                return "column " + i + ": " + first.dataPoints[i] + " vs " + second.dataPoints[i];
            }
        }
        if (first.mapping.size() != second.mapping.size()) {
            return "mapping size " + first.mapping.size() + " vs " + second.mapping.size();
        }
        for (int id = 0; id < first.mapping.size(); id++) {
            if (!Objects.equals(first.mapping.getBiomeWrapper(id), second.mapping.getBiomeWrapper(id))
                    || !Objects.equals(first.mapping.getBlockStateWrapper(id), second.mapping.getBlockStateWrapper(id))) {
                return "mapping id " + id;
            }
        }
        return null;
    }
}
