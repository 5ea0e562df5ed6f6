// Stand-in for Distant Horizons' mutable block position wrapper over Minecraft's mutable block position.
package com.seibel.distanthorizons.common.wrappers.misc;

import com.seibel.distanthorizons.core.wrapperInterfaces.misc.IMutableBlockPosWrapper;

import net.minecraft.core.BlockPos;

public final class MutableBlockPosWrapper implements IMutableBlockPosWrapper {
    public final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
}
