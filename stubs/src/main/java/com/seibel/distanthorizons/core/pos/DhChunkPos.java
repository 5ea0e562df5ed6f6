// Stand-in for Distant Horizons' chunk position.
package com.seibel.distanthorizons.core.pos;

public final class DhChunkPos {
    private final int x;
    private final int z;

    public DhChunkPos(int x, int z) {
        this.x = x;
        this.z = z;
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    @Override
    public String toString() {
        return "[" + x + "," + z + "]";
    }
}
