// Stand-in for Minecraft's RandomSource: the draws the surface rules make.
package net.minecraft.util;

public interface RandomSource {
    long nextLong();

    /** 24 random bits as a float in [0, 1). */
    default float nextFloat() {
        return (nextLong() >>> 40) * 0x1.0p-24f;
    }
}
