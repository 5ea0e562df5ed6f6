// Stand-in for Distant Horizons' chunk wrapper interface: what the LOD builder reads from a chunk.
package com.seibel.distanthorizons.core.wrapperInterfaces.chunk;

import com.seibel.distanthorizons.core.pos.DhChunkPos;
import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IMutableBlockPosWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;

public interface IChunkWrapper {
    DhChunkPos getChunkPos();

    int getHeight();

    int getInclusiveMinBuildHeight();

    int getExclusiveMaxBuildHeight();

    int getMinNonEmptyHeight();

    int getMaxNonEmptyHeight();

    int getSolidHeightMapValue(int relX, int relZ);

    int getLightBlockingHeightMapValue(int relX, int relZ);

    IMutableBlockPosWrapper getMutableBlockPosWrapper();

    /** The block at (relX, y, relZ); {@code guess} is returned when it wraps the same block state. */
    IBlockStateWrapper getBlockState(int relX, int y, int relZ, IMutableBlockPosWrapper pos, IBlockStateWrapper guess);

    IBiomeWrapper getBiome(int relX, int y, int relZ);

    boolean isDhBlockLightingCorrect();

    int getDhBlockLight(int relX, int y, int relZ);

    int getDhSkyLight(int relX, int y, int relZ);
}
