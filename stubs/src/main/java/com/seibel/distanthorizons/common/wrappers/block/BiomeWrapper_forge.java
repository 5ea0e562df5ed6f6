// Stand-in for Distant Horizons' Forge biome wrapper: one shared wrapper per biome holder.
package com.seibel.distanthorizons.common.wrappers.block;

import com.seibel.distanthorizons.core.wrapperInterfaces.world.IBiomeWrapper;
import com.seibel.distanthorizons.core.wrapperInterfaces.world.ILevelWrapper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;

public final class BiomeWrapper_forge implements IBiomeWrapper {
    private static final Map<Holder<Biome>, BiomeWrapper_forge> WRAPPERS = new ConcurrentHashMap<>();

    public final Holder<Biome> biome;

    private BiomeWrapper_forge(Holder<Biome> biome) {
        this.biome = biome;
    }

    public static BiomeWrapper_forge getBiomeWrapper(Holder<Biome> biome, ILevelWrapper levelWrapper) {
        return WRAPPERS.computeIfAbsent(biome, BiomeWrapper_forge::new);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BiomeWrapper_forge other && other.biome.equals(biome);
    }

    @Override
    public int hashCode() {
        return biome.hashCode();
    }

    @Override
    public String toString() {
        return biome.toString();
    }
}
