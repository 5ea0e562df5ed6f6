// Host stand-in: the example's surface step, building the surface of a few proto chunks through the mod.
package dev.ralnomex.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.CaveSurface;

/**
 * Proto chunks of stone hills with water below sea level and a cave band, their biomes in bands along x, and a
 * rule set with a surface part (biome, floor and ceiling stone depth checks) above the preliminary surface and deep
 * bands (bedrock and deepslate gradients) below it.
 */
public final class ExampleSurface {
    public static final int SEA_LEVEL = 63;
    public static final long SEED = 42L;
    public static final LevelHeightAccessor HEIGHT = LevelHeightAccessor.create(-64, 384);
    public static final WorldGenerationContext GENERATION = new WorldGenerationContext(-64, 384);
    public static final Registry<Biome> BIOMES = new Registry<>(Biomes.REGISTRY);
    /** Terrain: a density falling through 0 at y 63, raised or lowered by up to 16 blocks by a 2D noise. */
    public static final DensityFunction TERRAIN = new DensityFunctions.Ap2(DensityFunctions.Ap2.Type.ADD,
            new DensityFunctions.YClampedGradient(31, 95, 1.0, -1.0),
            new DensityFunctions.Ap2(DensityFunctions.Ap2.Type.MUL, new DensityFunctions.Noise(SEED, 1 / 40.0, 0.0),
                    new DensityFunctions.Constant(0.5)));
    public static final NoiseSettings SETTINGS = new NoiseSettings(-64, 384, 1, 2);
    private static final DensityFunction ZERO = new DensityFunctions.Constant(0.0);
    public static final RandomState RANDOM = new RandomState(new NoiseRouter(ZERO, ZERO, ZERO, ZERO, ZERO, ZERO,
            TERRAIN), SEED);
    public static final SurfaceSystem SYSTEM = new SurfaceSystem(Blocks.STONE.m_49966_(), SEA_LEVEL, SEED);
    public static final BiomeManager BIOME_MANAGER;
    public static final SurfaceRules.RuleSource RULES = rules();

    /** A new rule set like {@link #RULES}. */
    public static SurfaceRules.RuleSource rules() {
        return SurfaceRules.sequence(
            SurfaceRules.ifTrue(SurfaceRules.m_189425_(), SurfaceRules.sequence(
                    SurfaceRules.ifTrue(SurfaceRules.isBiome(Biomes.DESERT),
                            SurfaceRules.ifTrue(SurfaceRules.stoneDepthCheck(0, true, 0, CaveSurface.FLOOR),
                                    SurfaceRules.state(Blocks.SAND.m_49966_()))),
                    SurfaceRules.ifTrue(SurfaceRules.stoneDepthCheck(0, false, 0, CaveSurface.FLOOR),
                            SurfaceRules.state(Blocks.GRASS_BLOCK.m_49966_())),
                    SurfaceRules.ifTrue(SurfaceRules.stoneDepthCheck(0, true, 0, CaveSurface.FLOOR),
                            SurfaceRules.state(Blocks.DIRT.m_49966_())),
                    SurfaceRules.ifTrue(SurfaceRules.stoneDepthCheck(2, false, 0, CaveSurface.CEILING),
                            SurfaceRules.state(Blocks.GRAVEL.m_49966_())))),
            SurfaceRules.ifTrue(SurfaceRules.verticalGradient("bedrock_floor", VerticalAnchor.aboveBottom(0),
                    VerticalAnchor.aboveBottom(5)), SurfaceRules.state(Blocks.BEDROCK.m_49966_())),
            SurfaceRules.ifTrue(SurfaceRules.verticalGradient("deepslate", VerticalAnchor.absolute(0),
                    VerticalAnchor.absolute(8)), SurfaceRules.state(Blocks.DEEPSLATE.m_49966_())));
    }

    static {
        // bands of 8 quarts (32 blocks) along x: plains, desert, eroded badlands, frozen ocean
        List<Holder<Biome>> bands = new ArrayList<>();
        for (ResourceKey<Biome> key : List.of(Biomes.PLAINS, Biomes.DESERT, Biomes.f_48194_, Biomes.f_48211_)) {
            bands.add(BIOMES.register(key, new Biome()));
        }
        BIOME_MANAGER = new BiomeManager((qx, qy, qz) -> bands.get(Math.floorMod(qx >> 3, 4)));
    }

    private ExampleSurface() {}

    /** The terrain height of a column: the highest block where the terrain density is positive, 47 to 79. */
    public static int terrain(int x, int z) {
        int y = 96;
        while (y > -64 && TERRAIN.m_207386_(new DensityFunction.SinglePointContext(x, y, z)) <= 0.0) y--;
        return y;
    }

    /** A noise-filled chunk made by {@code create}: stone up to the terrain, water up to sea level, a cave band. */
    public static ProtoChunk chunk(int cx, int cz,
                                   BiFunction<ChunkPos, LevelHeightAccessor, ProtoChunk> create) {
        ProtoChunk chunk = create.apply(new ChunkPos(cx, cz), HEIGHT);
        BlockState stone = Blocks.STONE.m_49966_();
        BlockState water = Blocks.WATER.m_49966_();
        BlockState air = Blocks.AIR.m_49966_();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int wx = (cx << 4) + x;
                int wz = (cz << 4) + z;
                int top = terrain(wx, wz);
                // a cave under the hills, 8 to 11 blocks under the surface, and a deep one
                boolean cave = Math.floorMod(wx * 3 + wz, 13) < 5;
                int caveTop = top - 8 - (wx & 3);
                for (int y = -64; y <= Math.max(top, SEA_LEVEL); y++) {
                    BlockState state = y <= top ? (cave && (y > caveTop - 3 && y <= caveTop || y >= 20 && y < 24) ? air : stone) : water;
                    if (state == air) continue;
                    LevelChunkSection section = chunk.m_183278_(chunk.m_151564_(y));
                    section.m_62986_(x, y & 15, z, state);
                }
            }
        }
        chunk.setStatus(ChunkStatus.NOISE);
        Heightmap.primeHeightmaps(chunk, ChunkStatus.NOISE.m_62500_());
        return chunk;
    }

    public static ProtoChunk chunk(int cx, int cz) {
        return chunk(cx, cz, (pos, height) -> new ProtoChunk(pos, height, BIOMES));
    }

    /** Builds the chunk's surface with the example's rules. */
    public static void buildSurface(ProtoChunk chunk) {
        buildSurface(chunk, RULES);
    }

    public static void buildSurface(ProtoChunk chunk, SurfaceRules.RuleSource rules) {
        SYSTEM.buildSurface(RANDOM, BIOME_MANAGER, BIOMES, false, GENERATION, chunk, noiseChunk(), rules);
    }

    public static NoiseChunk noiseChunk() {
        return new NoiseChunk(RANDOM, SETTINGS, Blender.empty());
    }

    public static void run() {
        Map<String, Integer> counts = new TreeMap<>();
        long hash = 0;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int chunks = 0;
        for (int cx = -2; cx < 6; cx++) {
            for (int cz = 0; cz < 1; cz++) {
                ProtoChunk chunk = chunk(cx, cz);
                buildSurface(chunk);
                chunks++;
                for (int y = HEIGHT.m_141937_(); y < HEIGHT.getMaxBuildHeight(); y++) {
                    for (int x = 0; x < 16; x++) {
                        for (int z = 0; z < 16; z++) {
                            BlockState state = chunk.m_8055_(pos.m_122178_(x, y, z));
                            counts.merge(state.m_60734_().toString(), 1, Integer::sum);
                            hash = hash * 31 + state.m_60734_().toString().hashCode();
                        }
                    }
                }
                for (Heightmap.Types type : chunk.m_6415_().m_62500_()) {
                    for (long word : chunk.m_6005_(type).m_64239_()) hash = hash * 31 + word;
                }
            }
        }
        System.out.println("[host] surface built for " + chunks + " chunks: " + counts);
        System.out.println("[host] surface blocks and heightmaps hash " + Long.toHexString(hash));
    }
}
