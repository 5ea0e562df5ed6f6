// Stand-in for Minecraft's BlockPos (a block position, with its mutable form).
package net.minecraft.core;

public class BlockPos {
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() { return x; }
    public int m_123342_() { return y; }
    public int m_123343_() { return z; }

    /**
     * This stub always makes a new BlockPos. Minecraft's immutable() returns the same object for a
     * BlockPos and a copy only for a MutableBlockPos.
     */
    public BlockPos immutable() { return new BlockPos(x, y, z); }

    @Override public boolean equals(Object o) {
        return o instanceof BlockPos p && p.x == x && p.y == y && p.z == z;
    }
    @Override public int hashCode() { return (y + z * 31) * 31 + x; }
    @Override public String toString() { return "BlockPos{x=" + x + ", y=" + y + ", z=" + z + "}"; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }
        public MutableBlockPos(int x, int y, int z) { super(x, y, z); }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
        public MutableBlockPos m_142451_(int x) { this.x = x; return this; }
        public MutableBlockPos m_142448_(int y) { this.y = y; return this; }
        public MutableBlockPos m_142443_(int z) { this.z = z; return this; }
    }
}
