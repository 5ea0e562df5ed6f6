// Stand-in for Minecraft's PositionalRandomFactory: a random source seeded by a block position.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public interface PositionalRandomFactory {
    RandomSource at(int x, int y, int z);
}
