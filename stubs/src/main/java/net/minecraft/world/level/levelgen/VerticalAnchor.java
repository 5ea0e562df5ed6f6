// Stand-in for Minecraft's VerticalAnchor: a height given absolutely or against the generator's bottom.
package net.minecraft.world.level.levelgen;

public interface VerticalAnchor {
    /** The height this anchor names in the given context. */
    int m_142322_(WorldGenerationContext context);

    static VerticalAnchor absolute(int y) {
        return context -> y;
    }

    static VerticalAnchor aboveBottom(int offset) {
        return context -> context.m_142201_() + offset;
    }
}
