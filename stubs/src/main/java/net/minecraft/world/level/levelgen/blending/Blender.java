// Stand-in for Minecraft's Blender: blends a new chunk with old neighbours; empty() blends nothing.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
    private static final Blender EMPTY = new Blender();

    public static Blender empty() {
        return EMPTY;
    }
}
