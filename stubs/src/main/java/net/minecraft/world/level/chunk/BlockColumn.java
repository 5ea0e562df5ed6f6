// Stand-in for Minecraft's BlockColumn: one x,z column of blocks read and written by height.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.state.BlockState;

public interface BlockColumn {
    /** The block at height y. */
    BlockState m_183556_(int y);

    /** Sets the block at height y. */
    void m_183639_(int y, BlockState state);
}
