// Stand-in for Distant Horizons' per-chunk light storage: one light level (0-15) per block of a chunk's height range.
package com.seibel.distanthorizons.core.wrapperInterfaces.chunk;

public final class ChunkLightStorage {
    private final int minY;
    private final int maxY;
    /** The level above the stored range (15 for sky light, 0 for block light); below it reads 0. */
    private final int above;
    private final byte[] levels;

    public ChunkLightStorage(int minY, int maxY, int above) {
        this.minY = minY;
        this.maxY = maxY;
        this.above = above;
        this.levels = new byte[16 * 16 * Math.max(maxY - minY, 0)];
    }

    public int get(int x, int y, int z) {
        if (y >= maxY) return above;
        if (y < minY) return 0;
        return levels[index(x, y, z)];
    }

    public void set(int x, int y, int z, int level) {
        levels[index(x, y, z)] = (byte) level;
    }

    private int index(int x, int y, int z) {
        return ((y - minY) * 16 + z) * 16 + x;
    }
}
