/*
 * Gives each Heightmap one slot that OreRuns reads and writes through the TopHolder interface,
 * keeping its cached top with that heightmap.
 */
package dev.ralnomex.mixin;

import dev.ralnomex.worldgen.OreRuns;

import net.minecraft.world.level.levelgen.Heightmap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/** Side-slots a cached {@link OreRuns.Top} onto {@link Heightmap}. */
@Mixin(Heightmap.class)
public abstract class MixinHeightmapTop implements OreRuns.TopHolder {
    /**
     * Null until ralnomex$setTop is first called on this heightmap.
     */
    @Unique private OreRuns.Top ralnomex$top;

    @Override public OreRuns.Top ralnomex$top() { return ralnomex$top; }
    /**
     * A later call replaces the earlier value.
     */
    @Override public void ralnomex$setTop(OreRuns.Top top) { this.ralnomex$top = top; }
}
