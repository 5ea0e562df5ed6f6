// Stand-in for Distant Horizons' section position: detail level and x/z packed in a long.
package com.seibel.distanthorizons.core.pos;

public final class DhSectionPos {
    private DhSectionPos() {}

    /** Detail level in the top 8 bits, x in the next 28, z in the low 28. */
    public static long encode(byte detailLevel, int x, int z) {
        return ((long) detailLevel << 56) | ((x & 0xFFFFFFFL) << 28) | (z & 0xFFFFFFFL);
    }
}
