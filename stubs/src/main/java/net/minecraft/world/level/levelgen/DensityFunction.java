// Stand-in for Minecraft's DensityFunction: a value at a block position.
package net.minecraft.world.level.levelgen;

public interface DensityFunction {
    /** The value at the context's block position. */
    double m_207386_(FunctionContext context);

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }
}
