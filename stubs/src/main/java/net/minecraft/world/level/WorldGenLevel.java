// Stand-in for Minecraft's WorldGenLevel: the level a world-generation step writes to, here only its height query.
package net.minecraft.world.level;

import net.minecraft.world.level.levelgen.Heightmap;

public interface WorldGenLevel {
    /** getHeight: the first free y above the column's heightmap of that type. */
    int m_6924_(Heightmap.Types type, int x, int z);
}
