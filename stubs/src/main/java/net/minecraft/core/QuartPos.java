// Stand-in for Minecraft's QuartPos: quart (4-block) coordinates.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {}

    /** Quart coordinate to the block coordinate of its lowest corner. */
    public static int m_175402_(int quart) {
        return quart << 2;
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }
}
