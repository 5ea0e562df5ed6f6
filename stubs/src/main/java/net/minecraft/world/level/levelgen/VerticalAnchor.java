// Stand-in for Minecraft's VerticalAnchor: a height given absolutely or against the generator's bottom or top.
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

    static VerticalAnchor belowTop(int offset) {
        return context -> context.m_142201_() + context.m_142208_() - 1 - offset;
    }
}
