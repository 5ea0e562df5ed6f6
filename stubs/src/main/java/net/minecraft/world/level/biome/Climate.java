// Stand-in for Minecraft's Climate: the six-function climate sampler and its quantized target points.
package net.minecraft.world.level.biome;

import net.minecraft.core.QuartPos;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Sampler here holds only the six density functions, where Minecraft's also carries a list of
 * spawn target points.
 */
public final class Climate {
    private Climate() {}

    /** A climate value on the quantizer grid (1/10000). */
    public static long m_186779_(float coord) {
        return (long) (coord * 10000.0F);
    }

    public static TargetPoint m_186781_(float temperature, float humidity, float continentalness, float erosion,
                                        float depth, float weirdness) {
        return new TargetPoint(m_186779_(temperature), m_186779_(humidity), m_186779_(continentalness),
            m_186779_(erosion), m_186779_(depth), m_186779_(weirdness));
    }

    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth,
                              long weirdness) {
    }

    /** Temperature, vegetation, continentalness, erosion, depth and weirdness, in that order. */
    public record Sampler(DensityFunction f_207845_, DensityFunction f_207846_, DensityFunction f_207847_,
                          DensityFunction f_207848_, DensityFunction f_207849_, DensityFunction f_207850_) {
        public TargetPoint sample(int quartX, int quartY, int quartZ) {
            DensityFunction.SinglePointContext ctx = new DensityFunction.SinglePointContext(
                QuartPos.m_175402_(quartX), QuartPos.m_175402_(quartY), QuartPos.m_175402_(quartZ));
            return m_186781_((float) this.f_207845_.m_207386_(ctx), (float) this.f_207846_.m_207386_(ctx),
                (float) this.f_207847_.m_207386_(ctx), (float) this.f_207848_.m_207386_(ctx),
                (float) this.f_207849_.m_207386_(ctx), (float) this.f_207850_.m_207386_(ctx));
        }
    }
}
