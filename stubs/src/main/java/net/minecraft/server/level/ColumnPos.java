// Stand-in for Minecraft's ColumnPos: a block column (x, z) packed into a long.
package net.minecraft.server.level;

public final class ColumnPos {
    private ColumnPos() {}

    public static long asLong(int x, int z) {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }

    public static int getX(long packed) {
        return (int) packed;
    }

    public static int getZ(long packed) {
        return (int) (packed >>> 32);
    }
}
