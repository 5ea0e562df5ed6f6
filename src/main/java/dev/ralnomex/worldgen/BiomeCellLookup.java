package dev.ralnomex.worldgen;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;

/**
 * The surface rules' biome getter, asked once per biome cell: a plain {@link BiomeManager} answers the same biome
 * for every block of a 4x4x4 cell, so the last cell's answer serves the blocks after it until the walk leaves it.
 */
public final class BiomeCellLookup implements Function<BlockPos, Holder<Biome>> {
    private final Function<BlockPos, Holder<Biome>> getter;
    private boolean filled;
    private int cellX;
    private int cellY;
    private int cellZ;
    private Holder<Biome> biome;

    private BiomeCellLookup(Function<BlockPos, Holder<Biome>> getter) {
        this.getter = getter;
    }

    /** A cell memo over {@code getter}, or {@code getter} itself when the manager is a subclass that may answer per block. */
    public static Function<BlockPos, Holder<Biome>> of(BiomeManager manager, Function<BlockPos, Holder<Biome>> getter) {
        return manager.getClass() == BiomeManager.class ? new BiomeCellLookup(getter) : getter;
    }

    @Override
    public Holder<Biome> apply(BlockPos pos) {
        int x = pos.m_123341_() >> 2;
        int y = pos.m_123342_() >> 2;
        int z = pos.m_123343_() >> 2;
        if (!filled || x != cellX || y != cellY || z != cellZ) {
            biome = getter.apply(pos);
            cellX = x;
            cellY = y;
            cellZ = z;
            filled = true;
        }
        return biome;
    }
}
