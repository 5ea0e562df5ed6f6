// Stand-in for Minecraft's Biomes: the keys of the biomes the surface pass names, and a few for examples.
package net.minecraft.world.level.biome;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class Biomes {
    private Biomes() {}

    /** The biome registry's key. */
    public static final ResourceKey<Registry<Biome>> REGISTRY =
            ResourceKey.createRegistryKey(new ResourceLocation("worldgen/biome"));

    public static final ResourceKey<Biome> PLAINS = key("plains");
    public static final ResourceKey<Biome> DESERT = key("desert");
    /** ERODED_BADLANDS. */
    public static final ResourceKey<Biome> f_48194_ = key("eroded_badlands");
    /** FROZEN_OCEAN. */
    public static final ResourceKey<Biome> f_48211_ = key("frozen_ocean");
    /** DEEP_FROZEN_OCEAN. */
    public static final ResourceKey<Biome> f_48172_ = key("deep_frozen_ocean");

    private static ResourceKey<Biome> key(String name) {
        return ResourceKey.create(REGISTRY, new ResourceLocation(name));
    }
}
