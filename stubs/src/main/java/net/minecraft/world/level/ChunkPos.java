// Stand-in for Minecraft's ChunkPos (a chunk's x and z).
package net.minecraft.world.level;

public class ChunkPos {
    /** x. */
    public final int f_45578_;
    /** z. */
    public final int f_45579_;

    public ChunkPos(int x, int z) {
        this.f_45578_ = x;
        this.f_45579_ = z;
    }

    /** getMinBlockX. */
    public int m_45604_() { return f_45578_ << 4; }

    /** getMinBlockZ. */
    public int m_45605_() { return f_45579_ << 4; }

    @Override public boolean equals(Object o) { return o instanceof ChunkPos p && p.f_45578_ == f_45578_ && p.f_45579_ == f_45579_; }
    @Override public int hashCode() { return 1664525 * f_45578_ + 1013904223 ^ 1664525 * (f_45579_ ^ -559038737) + 1013904223; }
    @Override public String toString() { return "[" + f_45578_ + ", " + f_45579_ + "]"; }
}
