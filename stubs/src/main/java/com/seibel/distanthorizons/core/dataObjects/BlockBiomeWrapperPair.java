// Stand-in for Distant Horizons' (biome, block state) pair, the entry of an id mapping.
package com.seibel.distanthorizons.core.dataObjects;

import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;

public record BlockBiomeWrapperPair(IBiomeWrapper biome, IBlockStateWrapper blockState) {
}
