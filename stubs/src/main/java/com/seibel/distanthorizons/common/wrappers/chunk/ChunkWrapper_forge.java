// Stand-in for Distant Horizons' Forge chunk wrapper: DH's view of a Minecraft chunk (blocks, biomes, its own heightmaps and light).
package com.seibel.distanthorizons.common.wrappers.chunk;

import com.seibel.distanthorizons.api.DhApi;
import com.seibel.distanthorizons.common.wrappers.block.BiomeWrapper_forge;
import com.seibel.distanthorizons.common.wrappers.block.BlockStateWrapper_forge;
import com.seibel.distanthorizons.common.wrappers.misc.MutableBlockPosWrapper;
import com.seibel.distanthorizons.core.logging.DhLogger;
import com.seibel.distanthorizons.core.pos.DhChunkPos;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.chunk.ChunkLightStorage;
import com.seibel.distanthorizons.core.wrapperInterfaces.chunk.IChunkWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IMutableBlockPosWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ChunkWrapper_forge implements IChunkWrapper {
    private static final DhLogger LOGGER = new DhLogger("ChunkWrapper");
    private static boolean heightmapThreadWarningLogged = false;

    private final ChunkAccess chunk;
    private final ILevelWrapper levelWrapper;
    private final DhChunkPos chunkPos;
    private int[][] solidHeightMap;
    private int[][] lightBlockingHeightMap;
    private ChunkLightStorage blockLightStorage;
    private ChunkLightStorage skyLightStorage;
    private boolean isDhBlockLightCorrect;

    public ChunkWrapper_forge(ChunkAccess chunk, ILevelWrapper levelWrapper) {
        this.chunk = chunk;
        this.levelWrapper = levelWrapper;
        this.chunkPos = new DhChunkPos(chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
    }

    public ChunkAccess getChunk() {
        return chunk;
    }

    public static ChunkStatus getStatus(ChunkAccess chunk) {
        return chunk.m_6415_();
    }

    @Override
    public DhChunkPos getChunkPos() {
        return chunkPos;
    }

    @Override
    public int getHeight() {
        return chunk.m_141928_();
    }

    @Override
    public int getInclusiveMinBuildHeight() {
        return chunk.m_141937_();
    }

    @Override
    public int getExclusiveMaxBuildHeight() {
        return chunk.getMaxBuildHeight();
    }

    /** The bottom of the lowest section holding a block, or the build floor. */
    @Override
    public int getMinNonEmptyHeight() {
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int i = 0; i < sections.length; i++) {
            if (!sections[i].m_188008_()) return chunk.m_151568_(i) << 4;
        }
        return getInclusiveMinBuildHeight();
    }

    /** The top block of the highest section holding a block, or the build floor. */
    @Override
    public int getMaxNonEmptyHeight() {
        LevelChunkSection[] sections = chunk.m_7103_();
        for (int i = sections.length - 1; i >= 0; i--) {
            if (!sections[i].m_188008_()) return (chunk.m_151568_(i) << 4) + 15;
        }
        return getInclusiveMinBuildHeight();
    }

    /**
     * Per column, walking down from {@link #getMaxNonEmptyHeight} to just above {@link #getMinNonEmptyHeight}: the
     * highest solid block and the highest block with non-zero opacity; a column without one gets the floor.
     */
    public void createDhHeightMaps() {
        if (!heightmapThreadWarningLogged && !DhApi.isDhThread()) {
            heightmapThreadWarningLogged = true;
            LOGGER.warn("ChunkWrapper Height maps created on non-DH thread [" + Thread.currentThread().getName() + "]. This may cause stuttering.");
        }
        int floor = getMinNonEmptyHeight();
        int top = getMaxNonEmptyHeight();
        int[][] solid = new int[16][16];
        int[][] blocking = new int[16][16];
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                solid[x][z] = floor;
                blocking[x][z] = floor;
                for (int y = top; y > floor; y--) {
                    IBlockStateWrapper block = getBlockState(x, y, z);
                    if (solid[x][z] == floor && block.isSolid()) solid[x][z] = y;
                    if (blocking[x][z] == floor && block.getOpacity() != 0) blocking[x][z] = y;
                    if (solid[x][z] != floor && blocking[x][z] != floor) break;
                }
            }
        }
        this.solidHeightMap = solid;
        this.lightBlockingHeightMap = blocking;
    }

    @Override
    public int getSolidHeightMapValue(int relX, int relZ) {
        if (solidHeightMap == null) createDhHeightMaps();
        return solidHeightMap[relX][relZ];
    }

    @Override
    public int getLightBlockingHeightMapValue(int relX, int relZ) {
        if (lightBlockingHeightMap == null) createDhHeightMaps();
        return lightBlockingHeightMap[relX][relZ];
    }

    @Override
    public IMutableBlockPosWrapper getMutableBlockPosWrapper() {
        return new MutableBlockPosWrapper();
    }

    public IBlockStateWrapper getBlockState(int relX, int y, int relZ) {
        return BlockStateWrapper_forge.fromBlockState(chunk.m_8055_(new BlockPos(
            chunk.m_7697_().m_45604_() + relX, y, chunk.m_7697_().m_45605_() + relZ)), levelWrapper);
    }

    @Override
    public IBlockStateWrapper getBlockState(int relX, int y, int relZ, IMutableBlockPosWrapper pos, IBlockStateWrapper guess) {
        BlockPos.MutableBlockPos mcPos = ((MutableBlockPosWrapper) pos).pos
            .m_122178_(chunk.m_7697_().m_45604_() + relX, y, chunk.m_7697_().m_45605_() + relZ);
        return BlockStateWrapper_forge.fromBlockState(chunk.m_8055_(mcPos), levelWrapper, guess);
    }

    @Override
    public IBiomeWrapper getBiome(int relX, int y, int relZ) {
        return BiomeWrapper_forge.getBiomeWrapper(chunk.getNoiseBiome(relX >> 2, y >> 2, relZ >> 2), levelWrapper);
    }

    @Override
    public boolean isDhBlockLightingCorrect() {
        return isDhBlockLightCorrect;
    }

    /** Set by DH's lighting once it has filled the light storages. */
    public void setIsDhBlockLightCorrect(boolean correct) {
        this.isDhBlockLightCorrect = correct;
    }

    public ChunkLightStorage getBlockLightStorage() {
        if (blockLightStorage == null) blockLightStorage = new ChunkLightStorage(getInclusiveMinBuildHeight(), getExclusiveMaxBuildHeight(), 0);
        return blockLightStorage;
    }

    public ChunkLightStorage getSkyLightStorage() {
        if (skyLightStorage == null) skyLightStorage = new ChunkLightStorage(getInclusiveMinBuildHeight(), getExclusiveMaxBuildHeight(), 15);
        return skyLightStorage;
    }

    @Override
    public int getDhBlockLight(int relX, int y, int relZ) {
        return getBlockLightStorage().get(relX, y, relZ);
    }

    @Override
    public int getDhSkyLight(int relX, int y, int relZ) {
        return getSkyLightStorage().get(relX, y, relZ);
    }
}
