// Stand-in for Minecraft's LevelHeightAccessor (a build height range and its sections).
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    /** getHeight. */
    int m_141928_();

    /** getMinBuildHeight. */
    int m_141937_();

    default int getMaxBuildHeight() { return m_141937_() + m_141928_(); }

    /**
     * Matches Minecraft's max-minus-min section count only when the minimum and the height are
     * multiples of 16; for minimum 0 and height 20 this gives 1 where Minecraft gives 2.
     */
    default int getSectionsCount() { return m_141928_() >> 4; }

    /** getMinSection. */
    default int m_151560_() { return m_141937_() >> 4; }

    /** getSectionIndex. */
    default int m_151564_(int y) { return (y >> 4) - m_151560_(); }

    /** getSectionYFromSectionIndex. */
    default int m_151568_(int index) { return index + m_151560_(); }

    default boolean isOutsideBuildHeight(int y) { return y < m_141937_() || y >= getMaxBuildHeight(); }

    static LevelHeightAccessor create(int minBuildHeight, int height) {
        return new LevelHeightAccessor() {
            @Override public int m_141928_() { return height; }
            @Override public int m_141937_() { return minBuildHeight; }
        };
    }
}
