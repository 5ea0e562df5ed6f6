// Stand-in for Distant Horizons' data point packing: one run of equal blocks in a column, packed in a long.
package com.seibel.distanthorizons.core.util;

/** Mapping id in the top 32 bits, then height (12 bits), bottom y above the build floor (12), block light (4), sky light (4). */
public final class FullDataPointUtil {
    private FullDataPointUtil() {}

    public static long encode(int id, int height, int bottomY, byte blockLight, byte skyLight) {
        return ((long) id << 32) | ((height & 0xFFFL) << 20) | ((bottomY & 0xFFFL) << 8)
            | ((blockLight & 0xFL) << 4) | (skyLight & 0xFL);
    }

    public static int getId(long point) {
        return (int) (point >>> 32);
    }

    public static long setId(long point, int id) {
        return (point & 0xFFFFFFFFL) | ((long) id << 32);
    }

    public static int getHeight(long point) {
        return (int) (point >>> 20) & 0xFFF;
    }

    public static int getBottomY(long point) {
        return (int) (point >>> 8) & 0xFFF;
    }

    public static byte getBlockLight(long point) {
        return (byte) ((point >>> 4) & 0xF);
    }

    public static byte getSkyLight(long point) {
        return (byte) (point & 0xF);
    }
}
