// Stand-in for Minecraft's WorldGenerationContext: the generator's lowest y and height, as anchors resolve them.
package net.minecraft.world.level.levelgen;

public class WorldGenerationContext {
    private final int minY;
    private final int height;

    public WorldGenerationContext(int minY, int height) {
        this.minY = minY;
        this.height = height;
    }

    /** The lowest generated y. */
    public int m_142201_() {
        return minY;
    }

    /** The number of generated heights. */
    public int m_142208_() {
        return height;
    }
}
