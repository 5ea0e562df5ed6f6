package dev.ralnomex.worldgen;

import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;

/**
 * Answers a vertical gradient at a cell the way the surface rules' gradient condition does: true at and below
 * trueAtAndBelow, false at and above falseAtAndAbove, and in between when the first float of the cell's positional
 * random is below the chance, which falls linearly from 1 to 0 across the band.
 */
public final class FirstPositionalFloat {
    private FirstPositionalFloat() {}

    public static boolean testGradient(PositionalRandomFactory factory, int x, int y, int z, int trueAtAndBelow,
                                       int falseAtAndAbove, boolean direct) {
        if (y <= trueAtAndBelow) return true;
        if (y >= falseAtAndAbove) return false;
        double chance = (double) (falseAtAndAbove - y) / (falseAtAndAbove - trueAtAndBelow);
        return firstFloat(factory, x, y, z, direct) < chance;
    }

    /**
     * The first float of the random at the cell. With {@code direct}, a xoroshiro factory's first float is worked
     * out from its seeds without creating the random; any other factory, or {@code direct} false, draws it.
     */
    public static float firstFloat(PositionalRandomFactory factory, int x, int y, int z, boolean direct) {
        if (direct && factory.getClass() == XoroshiroRandomSource.XoroshiroPositionalRandomFactory.class) {
            XoroshiroRandomSource.XoroshiroPositionalRandomFactory seeds =
                    (XoroshiroRandomSource.XoroshiroPositionalRandomFactory) factory;
            long lo = XoroshiroRandomSource.positionSeed(x, y, z) ^ seeds.seedLo();
            long hi = seeds.seedHi();
            // the random replaces an all-zero state the same way
            if ((lo | hi) == 0L) lo = 0x9E3779B97F4A7C15L;
            long first = Long.rotateLeft(lo + hi, 17) + lo;
            return (first >>> 40) * 0x1.0p-24f;
        }
        return factory.at(x, y, z).nextFloat();
    }
}
