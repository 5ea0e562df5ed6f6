// Stand-in for Minecraft's BuiltInRegistries (the registries filled in code).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    /** The block registry. */
    public static final Registry<Block> f_256975_ =
            new Registry<>(ResourceKey.createRegistryKey(new ResourceLocation("block")));
}
