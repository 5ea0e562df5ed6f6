// Stand-in for Minecraft's Aquifer: the fluid status of an aquifer cell.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    /** Fluid up to (below) fluidLevel, of the given state. */
    record FluidStatus(int fluidLevel, BlockState fluidType) {
    }
}
