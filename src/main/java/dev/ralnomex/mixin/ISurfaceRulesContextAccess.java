/*
 * Mixin accessor interface on SurfaceRules.Context. Mixin generates the bodies of its invoker and
 * accessor methods, so code casts a context to this interface to build contexts, advance them per
 * column and per block, and read the column's surface depth and minimum surface level.
 */
package dev.ralnomex.mixin;

import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Reflection-free access to SurfaceRules$Context: its constructor, the column and block updates, the column's
 * surface depth and its minimum surface level.
 */
@Mixin(SurfaceRules.Context.class)
public interface ISurfaceRulesContextAccess {
    /**
     * The static invoker calls the context's constructor. Mixin replaces the body below, which
     * would throw only if that never happened.
     */
    @Invoker("<init>")
    static SurfaceRules.Context ralnomex$create(SurfaceSystem system, RandomState randomState, ChunkAccess chunk,
            NoiseChunk noiseChunk, Function<BlockPos, Holder<Biome>> biomeGetter, Registry<Biome> biomes,
            WorldGenerationContext context) {
        throw new AssertionError();
    }

    /**
     * For each column this runs before surfaceDepth is read, because that field is set here.
     */
    @Invoker("updateXZ")
    void ralnomex$updateXZ(int x, int z);

    /**
     * The parameters must stay in the target method's order, since the invoker passes them
     * straight through.
     */
    @Invoker("updateY")
    void ralnomex$updateY(int stoneDepthAbove, int stoneDepthBelow, int waterHeight, int x, int y, int z);

    /** Set by updateXZ for the current column. */
    @Accessor("surfaceDepth")
    int ralnomex$surfaceDepth();

    /**
     * This calls the target method rather than reading a field.
     */
    @Invoker("getMinSurfaceLevel")
    int ralnomex$getMinSurfaceLevel();
}
