/*
 * Replaces SurfaceSystem.buildSurface, through a method wrapper, with a port that walks each of
 * the 256 columns of a plain proto chunk downward from its WORLD_SURFACE_WG height. For each
 * column it updates one shared surface rules context per column and per block, then asks the rule
 * bound to that context for a replacement block. The copy runs only when the system property, the
 * FAST_SURFACE bit of SurfaceTiming.off(), the chunk's exact class, ProtoChunk.m_183376_(), the foreign mixin
 * check and ProtoChunkWrites.bind all allow it; in every other case the original is called with
 * the same arguments. Cells below the minimum surface level can be filled from a DeepSurfaceRules
 * table instead, and the deferred DeepSurfacePass runs once after all columns.
 */
package dev.ralnomex.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.ralnomex.MixinTargetScan;
import dev.ralnomex.worldgen.BiomeCellLookup;
import dev.ralnomex.worldgen.CeilingDepth;
import dev.ralnomex.worldgen.DeepSurfacePass;
import dev.ralnomex.worldgen.DeepSurfaceRules;
import dev.ralnomex.worldgen.ForeignHooks;
import dev.ralnomex.worldgen.ProtoChunkWrites;
import dev.ralnomex.worldgen.SurfaceColumn;
import dev.ralnomex.worldgen.SurfaceTiming;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.BlockColumn;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.SurfaceSystem;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

/**
 * Runs a copy of {@code SurfaceSystem.buildSurface} over a {@link SurfaceColumn}
 * for plain proto chunks, and falls back to the original for everything else.
 */
@Mixin(SurfaceSystem.class)
public abstract class MixinSurfaceSystemFast {

    // Off switch: "-Dralnomex.worldgen.fastSurface=false".
    @Unique
    private static final boolean RALNOMEX$ENABLED =
            !"false".equalsIgnoreCase(System.getProperty("ralnomex.worldgen.fastSurface", "true"));

    // Resolved hook state; only 1 lets the copy run.
    @Unique
    private static byte ralnomex$hooks;

    /**
     * Shadowed from the target class; the scan compares block states to it by reference, and only
     * cells holding exactly this state are handed to the rule or the deep table for replacement.
     */
    @Shadow @Final private BlockState f_189904_;

    // Stone depth limits up to this are counted per block instead of scanned to the bottom.
    @Unique
    private static final int MAX_LIMIT = 32;

    /**
     * Mixin binds calls on these shadows to the target class's own methods, so their bodies never
     * run.
     */
    @Shadow private boolean m_189952_(BlockState blockState) { throw new AssertionError(); }

    @Shadow private void m_189954_(
        BlockColumn blockColumn, int x, int z, int surface, LevelHeightAccessor levelHeightAccessor
    ) {
        throw new AssertionError();
    }

    @Shadow private void m_189934_(
        int minSurfaceLevel, Biome biome, BlockColumn blockColumn,
        BlockPos.MutableBlockPos mutableBlockPos, int x, int z, int surface
    ) {
        throw new AssertionError();
    }

    /**
     * Counts how far the replaceable stone reaches below {@code blockY}, up to
     * {@code blocksToCheck}; returns {@code blocksToCheck + 1} if it reaches further.
     */
    @Unique
    private int ralnomex$depthBelow(SurfaceColumn column, int blockY, int blocksToCheck) {
        // Example: with blocksToCheck = 3, if m_189952_ holds at blockY - 1 and blockY - 2 but not
        // at blockY - 3, the result is 3, and if it fails at blockY - 1 the result is 1. This
        // equals y - mayBeDeepCeiling + 1 from the full scan in buildSurface, capped at
        // blocksToCheck + 1.
        for (int d = 1; d <= blocksToCheck; d++) {
            if (!this.m_189952_(column.m_183556_(blockY - d))) return d;
        }
        return blocksToCheck + 1;
    }

    @Unique private static boolean ralnomex$unhooked() {
        // Only a stored 0 triggers a new lookup, so once the value is 1 or 2 it is never checked
        // again.
        byte state = MixinSurfaceSystemFast.ralnomex$hooks;
        if (state == 0) {
            // A foreign mixin on SurfaceSystem makes the copy stand down; an answer
            // starting with "<" leaves the state unresolved, so it is asked again.
            String mixin = MixinTargetScan.foreignMixin("net.minecraft.world.level.levelgen.SurfaceSystem", "net.minecraft.world.level.levelgen.SurfaceSystem$1");
            if (mixin != null) {
                if (!mixin.startsWith("<")) {
                    state = 2;
                }
                else {
                    state = 0;
                }
            }
            else {
                // With no foreign mixin, the answer comes from ForeignHooks.state for the three
                // read methods listed; whatever byte it returns is stored, and a 0 leaves the
                // question open again.
                state = ForeignHooks.state(
                    "The surface pass copy (SurfaceSystem.buildSurface)",
                    "net.minecraft.world.level.chunk.ProtoChunk#getBlockState",
                    "net.minecraft.world.level.chunk.ChunkAccess#getSection",
                    "net.minecraft.world.level.chunk.LevelChunkSection#hasOnlyAir"
                );
            }
            // The message is logged only on the call that resolves the state to 2, because later
            // calls never re-enter this block once the stored value is non-zero.
            if (mixin != null && !mixin.startsWith("<")) {
                LoggerFactory.getLogger("RalnoMex-Compat").info(
                    "[RalnoMex] The surface pass copy (SurfaceSystem.buildSurface) stands down: {} also changes it.",
                    mixin);
            }
            MixinSurfaceSystemFast.ralnomex$hooks = state;
        }

        return state == 1;
    }

    @WrapMethod(method = "buildSurface", require = 0)
    private void ralnomex$fastSurface(
        RandomState randomState, BiomeManager biomeManager, Registry<Biome> biomeRegistry, boolean useLegacyRandomSource,
        WorldGenerationContext context, ChunkAccess chunk, NoiseChunk noiseChunk, SurfaceRules.RuleSource ruleSource,
        final Operation<Void> original
    ) {
        // heightmaps is assigned inside the condition, so ProtoChunkWrites.bind runs only after
        // every other check has passed, and a null from it also sends the chunk to the original.
        Heightmap[] heightmaps;
        // The exact class comparison rejects every ProtoChunk subclass, and a non-null m_183376_()
        // also falls back to the original.
        if (
            RALNOMEX$ENABLED && (SurfaceTiming.off() & SurfaceTiming.FAST_SURFACE) == 0
            && chunk.getClass() == ProtoChunk.class && ((ProtoChunk) chunk).m_183376_() == null
            && MixinSurfaceSystemFast.ralnomex$unhooked()
            && (heightmaps = ProtoChunkWrites.bind((ProtoChunk) chunk)) != null
        ) {
            this.ralnomex$buildSurface(
                randomState, biomeManager, biomeRegistry, useLegacyRandomSource, context, (ProtoChunk) chunk, heightmaps,
                noiseChunk, ruleSource
            );
        }
        else original.call(randomState, biomeManager, biomeRegistry, useLegacyRandomSource, context, chunk, noiseChunk, ruleSource);
    }

    /**
     * A port of {@code SurfaceSystem.buildSurface} that reads and writes
     * through a {@link SurfaceColumn} and may hand cells below the minimum
     * surface level to a {@link DeepSurfaceRules} table.
     */
    @Unique private void ralnomex$buildSurface(
        RandomState randomState, BiomeManager biomeManager, Registry<Biome> biomeRegistry, boolean useLegacyRandomSource,
        WorldGenerationContext context, ProtoChunk chunk, Heightmap[] heightmaps,
        NoiseChunk noiseChunk, SurfaceRules.RuleSource ruleSource
    ) {
        // mutableBlockPos is owned by the SurfaceColumn, while mutableBlockPos2 is used separately
        // for biome lookups and for the m_189934_ call.
        BlockPos.MutableBlockPos mutableBlockPos = new BlockPos.MutableBlockPos();
        ChunkPos chunkPos = chunk.m_7697_();
        int minX = chunkPos.m_45604_();
        int minZ = chunkPos.m_45605_();
        // The column is moved with moveTo for each (x, z), and every read and write in the scan
        // goes through it by absolute y.
        SurfaceColumn blockColumn = new SurfaceColumn(chunk, heightmaps, mutableBlockPos);
        // The context is created once per chunk and then mutated in place; surfaceRule is bound to
        // it, so updateXZ and updateY must run before each rule evaluation.
        SurfaceRules.Context rulesContext = ISurfaceRulesContextAccess.ralnomex$create(
            (SurfaceSystem) (Object) this, randomState, chunk, noiseChunk, BiomeCellLookup.of(biomeManager, biomeManager::m_204214_), biomeRegistry, context
        );
        ISurfaceRulesContextAccess surfaceRulesContextAccess = (ISurfaceRulesContextAccess) (Object) rulesContext;
        SurfaceRules.SurfaceRule surfaceRule = ruleSource.apply(rulesContext);
        BlockPos.MutableBlockPos mutableBlockPos2 = new BlockPos.MutableBlockPos();
        // The table is built only when DeepSurfaceRules.ENABLED is set and the DEEP_RULES bit of
        // SurfaceTiming.off() is clear; deepRandoms and deepSurfacePass are created only when deepTable is
        // non-null.
        DeepSurfaceRules.Table deepTable = DeepSurfaceRules.ENABLED && (SurfaceTiming.off() & SurfaceTiming.DEEP_RULES) == 0
            ? DeepSurfaceRules.table(ruleSource, context, rulesContext) : null;
        DeepSurfaceRules.Randoms deepRandoms = deepTable != null ? new DeepSurfaceRules.Randoms(randomState) : null;
        DeepSurfacePass deepSurfacePass = deepTable != null
            ? DeepSurfacePass.begin(chunk, heightmaps, deepTable, this.f_189904_, deepRandoms)
            : null;
        // A null ceiling, whether from the CEILING_DEPTH bit or from CeilingDepth.of, makes blocksToCheck
        // Integer.MAX_VALUE for every column, so the full downward scan is always used.
        CeilingDepth.Limits ceiling = (SurfaceTiming.off() & SurfaceTiming.CEILING_DEPTH) == 0 ? CeilingDepth.of(ruleSource) : null;

        for (int ox = 0; ox < 16; ox++) {
            for (int oz = 0; oz < 16; oz++) {
                int x = minX + ox;
                int z = minZ + oz;
                // surface is one above the WORLD_SURFACE_WG height; it sets the biome sample
                // height and is passed to the two biome-specific calls.
                int surface = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE_WG, ox, oz) + 1;

                blockColumn.moveTo(x, z);
                // With a legacy random source the biome is sampled at y 0 instead of at the
                // surface.
                Holder<Biome> biome = biomeManager.m_204214_(
                    mutableBlockPos2.m_122178_(x, useLegacyRandomSource ? 0 : surface, z)
                );

                if (biome.m_203565_(Biomes.f_48194_)) {
                    this.m_189954_(blockColumn, x, z, surface, chunk);
                }

                // The height is read again after m_189954_, which is given the column and may
                // write through it, so the scan starts from the height as it stands after that
                // call.
                int topY = chunk.m_5885_(Heightmap.Types.WORLD_SURFACE_WG, ox, oz) + 1;
                // Sets the column on the shared context before its surfaceDepth is read to derive
                // blocksToCheck.
                surfaceRulesContextAccess.ralnomex$updateXZ(x, z);

                int runDepth = 0;
                // A small limit makes the stone depth cheaper to count per block
                // than to scan down to the bottom of the world.
                int blocksToCheck = ceiling != null ? ceiling.limit(surfaceRulesContextAccess.ralnomex$surfaceDepth()) : Integer.MAX_VALUE;
                // Example: a limit of 5 makes unbounded true, so depth comes from depthBelow with
                // at most 5 reads per block; Integer.MAX_VALUE makes it false, and the downward
                // ceiling scan below is used instead.
                boolean unbounded = blocksToCheck <= MAX_LIMIT;
                // waterHeight stays MIN_VALUE until a fluid cell is met, and mayBeDeepCeiling
                // starts at MAX_VALUE so the first solid cell always triggers a ceiling scan.
                int waterHeight = Integer.MIN_VALUE;
                int mayBeDeepCeiling = Integer.MAX_VALUE;
                int bottomY = chunk.m_141937_();
                // Cells below this height may be answered from the deep table.
                int deepLow = deepTable != null ? surfaceRulesContextAccess.ralnomex$getMinSurfaceLevel() : Integer.MIN_VALUE;
                // walkLow, given deepLow and bottomY, picks the lowest y this scan visits; without
                // a pass the scan reaches the chunk's bottom.
                int deepBottom = deepSurfacePass != null ? deepSurfacePass.walkLow(ox, oz, deepLow, bottomY) : bottomY;

                int y;
                scan:
                for (y = topY; y >= deepBottom; y--) {
                    BlockState blockState = blockColumn.m_183556_(y);
                    // A cell for which m_60795_ holds ends the current run: runDepth and
                    // waterHeight both reset, so the next solid cell starts a new run at runDepth
                    // 1.
                    if (blockState.m_60795_()) {
                        runDepth = 0;
                        waterHeight = Integer.MIN_VALUE;
                        continue scan;
                    }

                    // A cell with a non-empty fluid state records the height just above the
                    // topmost fluid of this stretch, and the cell is neither counted nor replaced.
                    if (!blockState.m_60819_().m_76178_()) {
                        if (waterHeight == Integer.MIN_VALUE) waterHeight = y + 1;
                        continue scan;
                    }

                    // The scan runs again only once y reaches the previous ceiling. Example: at y
                    // 64 with m_189952_ first failing at 60, mayBeDeepCeiling becomes 61 and depth
                    // is 4; y 63 and 62 reuse that ceiling with depths 3 and 2, and y 61 scans
                    // again.
                    if (!unbounded && mayBeDeepCeiling >= y) {
                        // If no block down to bottomY - 1 fails m_189952_, the ceiling stays at
                        // DimensionType.f_188294_.
                        mayBeDeepCeiling = DimensionType.f_188294_;
                        for (int belowY = y - 1; belowY >= bottomY - 1; belowY--) {
                            if (!this.m_189952_(blockColumn.m_183556_(belowY))) {
                                mayBeDeepCeiling = belowY + 1;
                                break;
                            }
                        }
                    }

                    // runDepth counts every solid cell of the current run, including cells later
                    // answered from the deep table.
                    runDepth++;
                    int depth = unbounded ? 0 : y - mayBeDeepCeiling + 1;
                    Object deepAnswer;
                    // deepLow is Integer.MIN_VALUE when deepTable is null, so deepTable.at is never reached
                    // without a table.
                    if (y < deepLow) {
                        deepAnswer = deepTable.at(y);
                    }
                    else {
                        deepAnswer = DeepSurfaceRules.UNKNOWN;
                    }

                    // A table answer skips updateY and the rule: the cell is rewritten only when
                    // it is exactly f_189904_ and the answer is not NONE, and resolve may still
                    // return NONE, which leaves the cell unchanged.
                    if (deepAnswer != DeepSurfaceRules.UNKNOWN) {
                        if (blockState != this.f_189904_ || deepAnswer == DeepSurfaceRules.NONE) continue scan;
                        deepAnswer = DeepSurfaceRules.resolve(deepAnswer, x, y, z, deepRandoms);
                        if (deepAnswer != DeepSurfaceRules.NONE) blockColumn.m_183639_(y, (BlockState) deepAnswer);
                        continue scan;
                    }

                    // depthBelow is called only after the table check, so cells answered from the
                    // table never pay for the per-block count.
                    if (unbounded) depth = ralnomex$depthBelow(blockColumn, y, blocksToCheck);
                    // updateY must run before m_183550_ because the rule reads its inputs from the
                    // shared context, and it runs for every solid cell, including cells that are
                    // not replaced.
                    surfaceRulesContextAccess.ralnomex$updateY(runDepth, depth, waterHeight, x, y, z);
                    if (blockState != this.f_189904_) continue scan;
                    // A null result leaves the block as it is.
                    BlockState surfaceState = surfaceRule.m_183550_(x, y, z);
                    if (surfaceState != null) blockColumn.m_183639_(y, surfaceState);
                }

                if (biome.m_203565_(Biomes.f_48211_) || biome.m_203565_(Biomes.f_48172_)) {
                    // This runs after the scan, using the context's minimum surface level and
                    // reusing the mutable position from the biome lookup.
                    this.m_189934_(surfaceRulesContextAccess.ralnomex$getMinSurfaceLevel(), biome.m_203334_(), blockColumn, mutableBlockPos2, x, z, surface);
                }
            }
        }

        // Runs once, after all 256 columns, to finish whatever the pass gathered through walkLow.
        if (deepSurfacePass != null) deepSurfacePass.run();
    }
}
