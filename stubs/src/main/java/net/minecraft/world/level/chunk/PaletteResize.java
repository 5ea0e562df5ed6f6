// Stand-in for Minecraft's PaletteResize (called by a palette that has no room for a new value).
package net.minecraft.world.level.chunk;

public interface PaletteResize<T> {
    /** Grows the container to {@code bits} bits and returns the new id of {@code value}. */
    int onResize(int bits, T value);
}
