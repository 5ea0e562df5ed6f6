// Stand-in for Minecraft's MultiNoiseBiomeSource: the biome whose climate point lies nearest a target point.
package net.minecraft.world.level.biome;

import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;

public class MultiNoiseBiomeSource {
    private final List<Map.Entry<Climate.TargetPoint, Holder<Biome>>> biomes;

    /** The biomes with their climate points; the first of equally near points wins. */
    public MultiNoiseBiomeSource(List<Map.Entry<Climate.TargetPoint, Holder<Biome>>> biomes) {
        this.biomes = List.copyOf(biomes);
    }

    public Holder<Biome> m_204269_(Climate.TargetPoint target) {
        Holder<Biome> best = null;
        long bestDistance = Long.MAX_VALUE;
        for (Map.Entry<Climate.TargetPoint, Holder<Biome>> entry : this.biomes) {
            long distance = distanceSquared(entry.getKey(), target);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry.getValue();
            }
        }
        return best;
    }

    private static long distanceSquared(Climate.TargetPoint a, Climate.TargetPoint b) {
        long[] d = {a.temperature() - b.temperature(), a.humidity() - b.humidity(),
            a.continentalness() - b.continentalness(), a.erosion() - b.erosion(), a.depth() - b.depth(),
            a.weirdness() - b.weirdness()};
        long sum = 0;
        for (long v : d) sum += v * v;
        return sum;
    }
}
