// Stand-in for Minecraft's SurfaceSystem: the plain surface walk that applies the surface rules to a chunk.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.BlockColumn;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.dimension.DimensionType;

public class SurfaceSystem {
    /** The block the rules may replace. */
    private final BlockState f_189904_;
    private final int seaLevel;
    private final long seed;

    public SurfaceSystem(BlockState defaultBlock, int seaLevel, long seed) {
        this.f_189904_ = defaultBlock;
        this.seaLevel = seaLevel;
        this.seed = seed;
    }

    private long mix(int x, int z) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ z * 0xC2B2AE3D27D4EB4FL;
        h = (h ^ (h >>> 31)) * 0xBF58476D1CE4E5B9L;
        return h ^ (h >>> 29);
    }

    /** How deep the surface reaches in this column: 3 to 6. */
    public int getSurfaceDepth(int x, int z) {
        // Minecraft derives the surface depth from a surface noise sample plus a small random
        // term. This stub uses a hash of the seed and column, held to 3 to 6.
        return 3 + (int) Math.floorMod(mix(x, z), 4L);
    }

    /** The extra depth a check with a secondary depth range adds in this column: 0 to range. */
    public int surfaceSecondary(int x, int z, int range) {
        return (int) Math.floorMod(mix(z, x), (long) range + 1);
    }

    public void buildSurface(RandomState randomState, BiomeManager biomeManager, Registry<Biome> biomes,
                             boolean useLegacyRandomSource, WorldGenerationContext generationContext, ChunkAccess chunk,
                             NoiseChunk noiseChunk, SurfaceRules.RuleSource ruleSource) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        ChunkPos chunkPos = chunk.m_7697_();
        int minX = chunkPos.m_45604_();
        int minZ = chunkPos.m_45605_();
        BlockColumn column = new BlockColumn() {
            @Override
            public BlockState m_183556_(int y) {
                return chunk.m_8055_(pos.m_142448_(y));
            }

            @Override
            public void m_183639_(int y, BlockState state) {
                if (y >= chunk.m_141937_() && y < chunk.m_141937_() + chunk.m_141928_()) {
                    chunk.m_6978_(pos.m_142448_(y), state, false);
                    if (!state.m_60819_().m_76178_()) chunk.m_8113_(pos);
                }
            }
        };
        SurfaceRules.Context context = new SurfaceRules.Context(this, randomState, chunk, noiseChunk,
                biomeManager::m_204214_, biomes, generationContext);
        SurfaceRules.SurfaceRule rule = ruleSource.apply(context);
        BlockPos.MutableBlockPos biomePos = new BlockPos.MutableBlockPos();
        for (int ox = 0; ox < 16; ox++) {
            for (int oz = 0; oz < 16; oz++) {
                int x = minX + ox;
                int z = minZ + oz;
                int surface = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE_WG, ox, oz) + 1;
                pos.m_142451_(x).m_142443_(z);
                Holder<Biome> biome = biomeManager.m_204214_(biomePos.m_122178_(x, useLegacyRandomSource ? 0 : surface, z));
                if (biome.m_203565_(Biomes.f_48194_)) this.m_189954_(column, x, z, surface, chunk);
                int top = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE_WG, ox, oz) + 1;
                context.updateXZ(x, z);
                int stoneDepthAbove = 0;
                int waterHeight = Integer.MIN_VALUE;
                int ceiling = Integer.MAX_VALUE;
                int bottom = chunk.m_141937_();
                for (int y = top; y >= bottom; y--) {
                    BlockState state = column.m_183556_(y);
                    if (state.m_60795_()) {
                        stoneDepthAbove = 0;
                        waterHeight = Integer.MIN_VALUE;
                        continue;
                    }
                    if (!state.m_60819_().m_76178_()) {
                        if (waterHeight == Integer.MIN_VALUE) waterHeight = y + 1;
                        continue;
                    }
                    // the stone below reaches down to the ceiling found by a full scan
                    if (ceiling >= y) {
                        ceiling = DimensionType.f_188294_;
                        for (int below = y - 1; below >= bottom - 1; below--) {
                            if (!this.m_189952_(column.m_183556_(below))) {
                                ceiling = below + 1;
                                break;
                            }
                        }
                    }
                    stoneDepthAbove++;
                    int stoneDepthBelow = y - ceiling + 1;
                    context.updateY(stoneDepthAbove, stoneDepthBelow, waterHeight, x, y, z);
                    if (state == this.f_189904_) {
                        BlockState replaced = rule.tryApply(x, y, z);
                        if (replaced != null) column.m_183639_(y, replaced);
                    }
                }
                if (biome.m_203565_(Biomes.f_48211_) || biome.m_203565_(Biomes.f_48172_)) {
                    this.m_189934_(context.getMinSurfaceLevel(), biome.m_203334_(), column, biomePos, x, z, surface);
                }
            }
        }
    }

    /** Solid and dry: a block the stone runs count. */
    private boolean m_189952_(BlockState state) {
        return !state.m_60795_() && state.m_60819_().m_76178_();
    }

    /** Eroded badlands: a pillar of 0 to 3 default blocks on top of a dry column. */
    private void m_189954_(BlockColumn column, int x, int z, int surface, LevelHeightAccessor height) {
        // Minecraft shapes eroded badlands pillars with several noises. This stub takes a hashed
        // height from 0 to 3.
        int pillar = (int) Math.floorMod(mix(x + 7, z - 7), 4L);
        if (!column.m_183556_(surface - 1).m_60819_().m_76178_()) return;
        for (int y = surface; y < surface + pillar && y < height.m_141937_() + height.m_141928_(); y++) {
            column.m_183639_(y, this.f_189904_);
        }
    }

    /** Frozen oceans: the top 3 blocks of water under sea level, above the minimum surface level, turn to packed ice. */
    private void m_189934_(int minSurfaceLevel, Biome biome, BlockColumn column, BlockPos.MutableBlockPos pos,
                           int x, int z, int surface) {
        // Minecraft builds icebergs of packed ice and snow from noise here. This stub ignores the
        // biome, position and surface arguments and only freezes up to three water blocks just
        // below sea level.
        for (int y = Math.max(seaLevel - 3, minSurfaceLevel + 1); y < seaLevel; y++) {
            if (!column.m_183556_(y).m_60819_().m_76178_()) column.m_183639_(y, Blocks.PACKED_ICE.m_49966_());
        }
    }
}
