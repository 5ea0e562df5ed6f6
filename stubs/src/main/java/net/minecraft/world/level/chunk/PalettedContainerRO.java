// Stand-in for Minecraft's PalettedContainerRO (a read-only view of a paletted container).
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.IdMap;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    /** The serialized form: the values in order of first use, and their ids packed at the serialized width. */
    PackedData<T> pack(IdMap<T> registry, PalettedContainer.Strategy strategy);

    /** {@code storage} is null when the serialized width is 0. */
    record PackedData<T>(List<T> paletteEntries, long[] storage) {}
}
