// Stand-in for Minecraft's NoiseSettings: the vertical layout and the noise cell size of a level.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.QuartPos;

public record NoiseSettings(int minY, int height, int noiseSizeHorizontal, int noiseSizeVertical) {
    public int getCellHeight() {
        return QuartPos.m_175402_(this.noiseSizeVertical);
    }
}
