// Stand-in for Distant Horizons' Forge block state wrapper: one shared wrapper per Minecraft block state.
package com.seibel.distanthorizons.common.wrappers.block;

import com.seibel.distanthorizons.core.wrapperInterfaces.block.IBlockStateWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class BlockStateWrapper_forge implements IBlockStateWrapper {
    private static final Map<BlockState, BlockStateWrapper_forge> WRAPPERS = new ConcurrentHashMap<>();

    public static final BlockStateWrapper_forge AIR = fromBlockState(Blocks.f_50016_.m_49966_(), null);

    public final BlockState blockState;

    private BlockStateWrapper_forge(BlockState blockState) {
        this.blockState = blockState;
    }

    public static BlockStateWrapper_forge fromBlockState(BlockState blockState, ILevelWrapper levelWrapper) {
        return WRAPPERS.computeIfAbsent(blockState, BlockStateWrapper_forge::new);
    }

    /** {@code guess} when it wraps this very state, else the shared wrapper. */
    public static BlockStateWrapper_forge fromBlockState(BlockState blockState, ILevelWrapper levelWrapper, IBlockStateWrapper guess) {
        if (guess instanceof BlockStateWrapper_forge wrapper && wrapper.blockState == blockState) return wrapper;
        return fromBlockState(blockState, levelWrapper);
    }

    public static boolean isAir(BlockState blockState) {
        return blockState == null || blockState.m_60795_();
    }

    @Override
    public boolean isAir() {
        return isAir(blockState);
    }

    @Override
    public boolean isSolid() {
        return blockState.m_60734_().hasCollision();
    }

    @Override
    public boolean isLiquid() {
        return !blockState.m_60819_().m_76178_();
    }

    /** The light the block stops on DH's scale: 16 for a block that stops all of it. */
    @Override
    public int getOpacity() {
        int lightBlock = blockState.m_60734_().getLightBlock();
        return lightBlock >= 15 ? 16 : lightBlock;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockStateWrapper_forge other && other.blockState == blockState;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(blockState);
    }

    @Override
    public String toString() {
        return blockState.toString();
    }
}
