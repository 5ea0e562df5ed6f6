// Stand-in for Minecraft's XoroshiroRandomSource: xoroshiro128++ and its positional factory.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

public class XoroshiroRandomSource implements RandomSource {
    private long lo;
    private long hi;

    public XoroshiroRandomSource(long lo, long hi) {
        this.lo = lo;
        this.hi = hi;
        // an all-zero state never leaves zero
        if ((lo | hi) == 0L) this.lo = 0x9E3779B97F4A7C15L;
    }

    @Override
    public long nextLong() {
        return next(this);
    }

    private static long next(XoroshiroRandomSource r) {
        long l = r.lo;
        long h = r.hi;
        long result = Long.rotateLeft(l + h, 17) + l;
        h ^= l;
        r.lo = Long.rotateLeft(l, 49) ^ h ^ (h << 21);
        r.hi = Long.rotateLeft(h, 28);
        return result;
    }

    /** The seed mix of a block position. */
    public static long positionSeed(int x, int y, int z) {
        long h = x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        return h ^ (h >>> 29);
    }

    /** Random sources seeded from the factory's seed mixed with a position. */
    public record XoroshiroPositionalRandomFactory(long seedLo, long seedHi) implements PositionalRandomFactory {
        @Override
        public RandomSource at(int x, int y, int z) {
            return new XoroshiroRandomSource(positionSeed(x, y, z) ^ seedLo, seedHi);
        }
    }
}
