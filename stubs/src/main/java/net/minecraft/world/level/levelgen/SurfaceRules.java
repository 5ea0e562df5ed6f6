// Stand-in for Minecraft's SurfaceRules: the rule and condition sources the surface pass reads, and their Context.
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.placement.CaveSurface;

/**
 * Minecraft's SurfaceRules defines many more conditions and rules, such as noise, water, y-above,
 * hole, steep and temperature checks and the badlands bands. This stub has only the ones listed
 * here.
 */
public class SurfaceRules {

    /** The condition that holds at and above the column's minimum surface level. */
    public static ConditionSource m_189425_() {
        return AbovePreliminarySurface.INSTANCE;
    }

    public static RuleSource sequence(RuleSource... rules) {
        return new SequenceRuleSource(List.of(rules));
    }

    public static RuleSource ifTrue(ConditionSource condition, RuleSource rule) {
        return new TestRuleSource(condition, rule);
    }

    public static ConditionSource not(ConditionSource condition) {
        return new NotConditionSource(condition);
    }

    public static RuleSource state(BlockState state) {
        return new BlockRuleSource(state);
    }

    public static ConditionSource stoneDepthCheck(int offset, boolean addSurfaceDepth, int secondaryDepthRange,
                                                  CaveSurface surfaceType) {
        return new StoneDepthCheck(offset, addSurfaceDepth, secondaryDepthRange, surfaceType);
    }

    public static ConditionSource verticalGradient(String randomName, VerticalAnchor trueAtAndBelow,
                                                   VerticalAnchor falseAtAndAbove) {
        return new VerticalGradientConditionSource(new ResourceLocation(randomName), trueAtAndBelow, falseAtAndAbove);
    }

    @SafeVarargs
    public static ConditionSource isBiome(ResourceKey<Biome>... biomes) {
        List<ResourceKey<Biome>> keys = List.of(biomes);
        return new BiomeConditionSource(keys::contains);
    }

    public interface Condition {
        boolean test();
    }

    public interface ConditionSource extends Function<Context, Condition> {
    }

    public interface SurfaceRule {
        /** The block for this cell, or null for none. */
        BlockState tryApply(int x, int y, int z);

        default BlockState m_183550_(int x, int y, int z) {
            return tryApply(x, y, z);
        }
    }

    public interface RuleSource extends Function<Context, SurfaceRule> {
    }

    /** A condition computed at most once per block the context is moved to. */
    abstract static class LazyYCondition implements Condition {
        protected final Context context;
        private long lastUpdate = -1;
        private boolean result;

        LazyYCondition(Context context) {
            this.context = context;
        }

        @Override
        public boolean test() {
            if (lastUpdate != context.lastUpdateY) {
                lastUpdate = context.lastUpdateY;
                result = compute();
            }
            return result;
        }

        protected abstract boolean compute();
    }

    enum AbovePreliminarySurface implements ConditionSource {
        INSTANCE;

        @Override
        public Condition apply(Context context) {
            return context.abovePreliminarySurface;
        }
    }

    record SequenceRuleSource(List<RuleSource> sequence) implements RuleSource {
        @Override
        public SurfaceRule apply(Context context) {
            if (sequence.size() == 1) return sequence.get(0).apply(context);
            List<SurfaceRule> rules = new ArrayList<>();
            for (RuleSource source : sequence) rules.add(source.apply(context));
            return new SequenceRule(rules);
        }
    }

    record SequenceRule(List<SurfaceRule> rules) implements SurfaceRule {
        @Override
        public BlockState tryApply(int x, int y, int z) {
            for (SurfaceRule rule : rules) {
                BlockState state = rule.tryApply(x, y, z);
                if (state != null) return state;
            }
            return null;
        }
    }

    record TestRuleSource(ConditionSource ifTrue, RuleSource thenRun) implements RuleSource {
        @Override
        public SurfaceRule apply(Context context) {
            return new TestRule(ifTrue.apply(context), thenRun.apply(context));
        }
    }

    record TestRule(Condition condition, SurfaceRule followup) implements SurfaceRule {
        @Override
        public BlockState tryApply(int x, int y, int z) {
            return condition.test() ? followup.tryApply(x, y, z) : null;
        }
    }

    record BlockRuleSource(BlockState resultState) implements RuleSource {
        @Override
        public SurfaceRule apply(Context context) {
            return new StateRule(resultState);
        }
    }

    record StateRule(BlockState state) implements SurfaceRule {
        @Override
        public BlockState tryApply(int x, int y, int z) {
            return state;
        }
    }

    record NotConditionSource(ConditionSource target) implements ConditionSource {
        @Override
        public Condition apply(Context context) {
            Condition condition = target.apply(context);
            return new NotCondition(condition);
        }
    }

    record NotCondition(Condition target) implements Condition {
        @Override
        public boolean test() {
            return !target.test();
        }
    }

    /** Holds where the run of stone above (floor) or below (ceiling) the block is at most offset + 1 deep. */
    record StoneDepthCheck(int offset, boolean addSurfaceDepth, int secondaryDepthRange, CaveSurface surfaceType)
            implements ConditionSource {
        @Override
        public Condition apply(Context context) {
            boolean ceiling = surfaceType == CaveSurface.CEILING;
            class StoneDepthCondition extends LazyYCondition {
                StoneDepthCondition(Context context) {
                    super(context);
                }

                @Override
                protected boolean compute() {
                    int depth = ceiling ? this.context.stoneDepthBelow : this.context.stoneDepthAbove;
                    int surface = addSurfaceDepth ? this.context.surfaceDepth : 0;
                    // Minecraft maps a surface-secondary noise sample from -1..1 onto 0..range.
                    // This stub instead asks SurfaceSystem for a value hashed from the seed and
                    // column, so a range of 2 gives 0, 1 or 2.
                    int secondary = secondaryDepthRange == 0 ? 0
                            : this.context.system.surfaceSecondary(this.context.blockX, this.context.blockZ,
                                    secondaryDepthRange);
                    return depth <= 1 + offset + surface + secondary;
                }
            }
            return new StoneDepthCondition(context);
        }
    }

    /** True at and below trueAtAndBelow, false at and above falseAtAndAbove, by a positional random in between. */
    record VerticalGradientConditionSource(ResourceLocation randomName, VerticalAnchor trueAtAndBelow,
                                           VerticalAnchor falseAtAndAbove) implements ConditionSource {
        @Override
        public Condition apply(Context context) {
            int trueY = trueAtAndBelow.m_142322_(context.context);
            int falseY = falseAtAndAbove.m_142322_(context.context);
            PositionalRandomFactory random = context.randomState.m_224565_(randomName);
            class VerticalGradientCondition extends LazyYCondition {
                VerticalGradientCondition(Context context) {
                    super(context);
                }

                @Override
                protected boolean compute() {
                    int y = this.context.blockY;
                    if (y <= trueY) return true;
                    if (y >= falseY) return false;
                    double chance = (double) (falseY - y) / (double) (falseY - trueY);
                    return random.at(this.context.blockX, y, this.context.blockZ).nextFloat() < chance;
                }
            }
            return new VerticalGradientCondition(context);
        }
    }

    record BiomeConditionSource(Predicate<ResourceKey<Biome>> biomeNameTest) implements ConditionSource {
        @Override
        public Condition apply(Context context) {
            class BiomeCondition extends LazyYCondition {
                BiomeCondition(Context context) {
                    super(context);
                }

                @Override
                protected boolean compute() {
                    return this.context.biome.get().is(biomeNameTest);
                }
            }
            return new BiomeCondition(context);
        }
    }

    /** The cell the rules are asked about, moved column by column and block by block. */
    public static final class Context {
        final SurfaceSystem system;
        final RandomState randomState;
        final ChunkAccess chunk;
        final NoiseChunk noiseChunk;
        private final Function<BlockPos, Holder<Biome>> biomeGetter;
        final Registry<Biome> biomes;
        final WorldGenerationContext context;
        private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        final Condition abovePreliminarySurface = new AbovePreliminarySurfaceCondition();
        long lastUpdateXZ = -1;
        long lastUpdateY = -1;
        int blockX;
        int blockZ;
        int surfaceDepth;
        private long minSurfaceLevelUpdate = -1;
        private int minSurfaceLevel;
        int blockY;
        int waterHeight;
        int stoneDepthBelow;
        int stoneDepthAbove;
        Supplier<Holder<Biome>> biome;

        Context(SurfaceSystem system, RandomState randomState, ChunkAccess chunk, NoiseChunk noiseChunk,
                Function<BlockPos, Holder<Biome>> biomeGetter, Registry<Biome> biomes,
                WorldGenerationContext context) {
            this.system = system;
            this.randomState = randomState;
            this.chunk = chunk;
            this.noiseChunk = noiseChunk;
            this.biomeGetter = biomeGetter;
            this.biomes = biomes;
            this.context = context;
        }

        protected void updateXZ(int x, int z) {
            ++lastUpdateXZ;
            ++lastUpdateY;
            blockX = x;
            blockZ = z;
            surfaceDepth = system.getSurfaceDepth(x, z);
        }

        protected void updateY(int stoneDepthAbove, int stoneDepthBelow, int waterHeight, int x, int y, int z) {
            ++lastUpdateY;
            // Minecraft memoizes this supplier, so the biome is looked up once per block. Here
            // every get() calls the biome getter again, though each biome condition still caches
            // its own answer per block through LazyYCondition.
            biome = () -> biomeGetter.apply(pos.m_122178_(x, y, z));
            blockY = y;
            this.waterHeight = waterHeight;
            this.stoneDepthBelow = stoneDepthBelow;
            this.stoneDepthAbove = stoneDepthAbove;
        }

        /** The column's preliminary surface level lowered by 8, raised by its surface depth. */
        protected int getMinSurfaceLevel() {
            if (minSurfaceLevelUpdate != lastUpdateXZ) {
                minSurfaceLevelUpdate = lastUpdateXZ;
                // Minecraft interpolates the preliminary surface level between the corners of the
                // surrounding 16-block cell. This stub reads it only at the block's own column.
                minSurfaceLevel = noiseChunk.preliminarySurfaceLevel(blockX, blockZ) + surfaceDepth - 8;
            }
            return minSurfaceLevel;
        }

        final class AbovePreliminarySurfaceCondition implements Condition {
            @Override
            public boolean test() {
                return blockY >= getMinSurfaceLevel();
            }
        }
    }
}
