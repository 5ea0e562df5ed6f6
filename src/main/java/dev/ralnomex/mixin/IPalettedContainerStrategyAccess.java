package dev.ralnomex.mixin;

import net.minecraft.core.IdMap;
import net.minecraft.world.level.chunk.PalettedContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Reflection-free handle on the package-private
 * {@code PalettedContainer.Strategy#calculateBitsForSerialization}, used when the palette/bits resolution of
 * {@code pack} is reimplemented (see {@code DirectPaletteEncoder}).
 */
@Mixin(PalettedContainer.Strategy.class)
public interface IPalettedContainerStrategyAccess {
    /**
     * Calls vanilla's own rule for the serialized bit width, so the reimplemented pack cannot
     * drift from it.
     */
    @Invoker("calculateBitsForSerialization")
    <A> int ralnomex$calculateBitsForSerialization(IdMap<A> idMap, int bitsInMemory);
}
