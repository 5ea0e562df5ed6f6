// Stand-in for Distant Horizons' LodDataBuilder: builds a chunk's LOD columns, runs of equal (biome, block) from the top down, block by block.
package com.seibel.distanthorizons.core.dataObjects.transformers;

import com.seibel.distanthorizons.api.enums.config.EDhApiWorldCompressionMode;
import com.seibel.distanthorizons.api.enums.worldGeneration.EDhApiWorldGenerationStep;
import com.seibel.distanthorizons.api.methods.events.abstractEvents.DhApiChunkProcessingEvent;
import com.seibel.distanthorizons.common.wrappers.block.BlockStateWrapper_forge;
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

import it.unimi.dsi.fastutil.longs.LongArrayList;

public final class LodDataBuilder {
    private static final DhLogger LOGGER = new DhLogger("LodDataBuilder");
    private static final IBlockStateWrapper AIR = BlockStateWrapper_forge.AIR;
    private static boolean getTopErrorLogged = false;

    private LodDataBuilder() {}

    /**
     * One column per block column of the chunk, in the 4x4-chunk data source at detail level 6. Each column starts
     * with air from the build limit down to the first air above the terrain, then one data point per run of blocks
     * with equal biome and block state (blocks neither air, solid, liquid nor opaque stand alone), with the light one
     * block above the run's top. Chunk processing event handlers may override each run's block and biome.
     */
    public static FullDataSourceV2 createFromChunk(ILevelWrapper levelWrapper, IChunkWrapper chunkWrapper) {
        int chunkPosX = chunkWrapper.getChunkPos().getX();
        int chunkPosZ = chunkWrapper.getChunkPos().getZ();
        long pos = DhSectionPos.encode((byte) 6,
            getXOrZSectionPosFromChunkPos(chunkPosX), getXOrZSectionPosFromChunkPos(chunkPosZ));
        FullDataSourceV2 dataSource = FullDataSourceV2.createEmpty(pos);
        dataSource.isEmpty = false;
        dataSource.applyToParent = true;
        int chunkOffsetX = (chunkPosX & 0b11) * 16;
        int chunkOffsetZ = (chunkPosZ & 0b11) * 16;
        EDhApiWorldCompressionMode worldCompressionMode = Config.Common.LodBuilding.worldCompression.get();

        try {
            IMutableBlockPosWrapper mcBlockPos = chunkWrapper.getMutableBlockPosWrapper();
            IBlockStateWrapper previousBlockState = null;
            DhApiChunkProcessingEvent.EventParam event = new DhApiChunkProcessingEvent.EventParam(levelWrapper, chunkPosX, chunkPosZ);
            int minBuildHeight = chunkWrapper.getMinNonEmptyHeight();
            int exclusiveMaxBuildHeight = chunkWrapper.getExclusiveMaxBuildHeight();
            int inclusiveMinBuildHeight = chunkWrapper.getInclusiveMinBuildHeight();
            FullDataPointIdMap mapping = dataSource.mapping;
            for (int relX = 0; relX < 16; relX++) {
                for (int relZ = 0; relZ < 16; relZ++) {
                    int columnX = relX + chunkOffsetX;
                    int columnZ = relZ + chunkOffsetZ;
                    LongArrayList longs = dataSource.getColumnAtRelPos(columnX, columnZ);
                    longs.clear();

                    int lastY = exclusiveMaxBuildHeight;
                    IBiomeWrapper currentBiome = chunkWrapper.getBiome(relX, exclusiveMaxBuildHeight, relZ);
                    IBlockStateWrapper currentBlockState = AIR;
                    int mappedId = mapping.addIfNotPresentAndGetId(currentBiome, currentBlockState);
                    byte blockLight = 0;
                    byte skyLight = 15;
                    int y = Math.max(chunkWrapper.getLightBlockingHeightMapValue(relX, relZ), chunkWrapper.getSolidHeightMapValue(relX, relZ));
                    IBlockStateWrapper topBlockState = previousBlockState = chunkWrapper.getBlockState(relX, y, relZ, mcBlockPos, previousBlockState);
                    while (!topBlockState.isAir() && y < exclusiveMaxBuildHeight) {
                        try {
                            y++;
                            topBlockState = previousBlockState = chunkWrapper.getBlockState(relX, y, relZ, mcBlockPos, previousBlockState);
                        } catch (Exception e) {
                            if (!getTopErrorLogged) {
                                LOGGER.warn("Unexpected issue in LodDataBuilder, future errors won't be logged. Chunk ["
                                    + chunkWrapper.getChunkPos() + "] had issue getting block at pos [" + relX + "," + y + "," + relZ + "]", e);
                                getTopErrorLogged = true;
                            }
                            y--;
                            break;
                        }
                    }
                    int firstY = y;
                    byte firstBlockLight = 0;
                    byte firstSkyLight = 0;
                    if (y >= minBuildHeight) {
                        firstBlockLight = (byte) chunkWrapper.getDhBlockLight(relX, y + 1, relZ);
                        firstSkyLight = (byte) chunkWrapper.getDhSkyLight(relX, y + 1, relZ);
                    }

                    boolean forceSingleBlock = false;
                    for (; y >= minBuildHeight; y--) {
                        IBiomeWrapper newBiome = chunkWrapper.getBiome(relX, y, relZ);
                        IBlockStateWrapper newBlockState = previousBlockState = chunkWrapper.getBlockState(relX, y, relZ, mcBlockPos, previousBlockState);
                        if (newBiome.equals(currentBiome) && newBlockState.equals(currentBlockState) && !forceSingleBlock) {
                            continue;
                        }
                        byte newBlockLight;
                        byte newSkyLight;
                        if (y == firstY) {
                            newBlockLight = firstBlockLight;
                            newSkyLight = firstSkyLight;
                        } else {
                            newBlockLight = (byte) chunkWrapper.getDhBlockLight(relX, y + 1, relZ);
                            newSkyLight = (byte) chunkWrapper.getDhSkyLight(relX, y + 1, relZ);
                        }
                        forceSingleBlock = !newBlockState.isAir() && !newBlockState.isSolid() && !newBlockState.isLiquid()
                            && newBlockState.getOpacity() != 16;

                        event.updateForPosition(relX, y, relZ, newBlockState, newBiome);
                        ApiEventInjector.INSTANCE.fireAllEvents(DhApiChunkProcessingEvent.class, event);
                        if (event.getBlockOverride() != null) newBlockState = event.getBlockOverride();
                        if (event.getBiomeOverride() != null) newBiome = event.getBiomeOverride();

                        longs.add(FullDataPointUtil.encode(mappedId, lastY - y, (y + 1) - inclusiveMinBuildHeight, blockLight, skyLight));
                        currentBiome = newBiome;
                        currentBlockState = newBlockState;
                        mappedId = mapping.addIfNotPresentAndGetId(newBiome, newBlockState);
                        blockLight = newBlockLight;
                        skyLight = newSkyLight;
                        lastY = y;
                    }
                    longs.add(FullDataPointUtil.encode(mappedId, lastY - y, (y + 1) - inclusiveMinBuildHeight, blockLight, skyLight));
                    dataSource.setSingleColumn(longs, columnX, columnZ, EDhApiWorldGenerationStep.LIGHT, worldCompressionMode);
                }
            }
            return dataSource;
        } catch (DataCorruptedException e) {
            LOGGER.error("Unable to convert chunk at pos [" + chunkWrapper.getChunkPos() + "] to an LOD. Error: " + e.getMessage(), e);
            return null;
        }
    }

    /** The detail-6 section (4x4 chunks) holding the chunk coordinate. */
    private static int getXOrZSectionPosFromChunkPos(int chunkXOrZPos) {
        return Math.floorDiv(chunkXOrZPos, 4);
    }
}
