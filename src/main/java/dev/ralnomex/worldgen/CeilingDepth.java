package dev.ralnomex.worldgen;

import dev.ralnomex.MixinTargetScan;
import dev.ralnomex.mixin.ISurfaceNotSourceAccess;
import dev.ralnomex.mixin.ISurfaceSequenceSourceAccess;
import dev.ralnomex.mixin.ISurfaceStoneDepthAccess;
import dev.ralnomex.mixin.ISurfaceTestRuleSourceAccess;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.placement.CaveSurface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Reads the surface rules and works out how many blocks under a block they can look. */
public final class CeilingDepth {

    /** Set the system property to {@code false} to turn this analysis off. */
    public static final boolean ENABLED =
            !"false".equalsIgnoreCase(System.getProperty("ralnomex.worldgen.ceilingDepth", "true"));

    /**
     * The fixed depth that ceiling checks look down, and the depth that checks which add
     * the column's surface depth look down before that is added.
     * <p>
     * {@link Integer#MIN_VALUE} means there is no such check at all; that is not the
     * same as a depth of zero, which would still ask the question.
     */
    public record Limits(SurfaceRules.RuleSource rules, int fixed, int withSurface) {

        /** How deep the surface pass can look below the block it is writing, at a column whose surface is {@code surfaceDepth} deep. */
        public int limit(int surfaceDepth) {
            // what the two kinds of check look down, graded against this column's surface
            int limit = Math.max(fixed, withSurface == Integer.MIN_VALUE
                    ? Integer.MIN_VALUE : withSurface + surfaceDepth);

            // When neither kind of check exists, limit is MIN_VALUE; the floor makes the result at
            // least -1. For example, fixed 3, withSurface 1 and surfaceDepth 4 give max(3, 5) = 5.
            return Math.max(limit, -1);
        }
    }

    private static final String RULES = "net.minecraft.world.level.levelgen.SurfaceRules$";

    /**
     * Types that nest no further rules and hold no ceiling check; the walk accepts them as they
     * are.
     */
    private static final Set<String> LEAVES = Set.of(
            RULES + "BlockRuleSource", RULES + "Bandlands", RULES + "BiomeConditionSource",
            RULES + "YConditionSource", RULES + "WaterConditionSource",
            RULES + "NoiseThresholdConditionSource", RULES + "VerticalGradientConditionSource",
            RULES + "Steep", RULES + "Hole", RULES + "AbovePreliminarySurface", RULES + "Temperature");
    /**
     * If another mod mixes into any of these, the analysis stands down.
     */
    private static final String[] CLASSES = {
            RULES + "SequenceRuleSource", RULES + "SequenceRule",
            RULES + "TestRuleSource", RULES + "TestRule",
            RULES + "NotConditionSource", RULES + "NotCondition",
            RULES + "StoneDepthCheck", RULES + "StoneDepthCheck$1StoneDepthCondition",
            RULES + "BlockRuleSource", RULES + "StateRule", RULES + "Bandlands",
            RULES + "BiomeConditionSource", RULES + "BiomeConditionSource$1BiomeCondition",
            RULES + "YConditionSource", RULES + "YConditionSource$1YCondition",
            RULES + "WaterConditionSource", RULES + "WaterConditionSource$1WaterCondition",
            RULES + "NoiseThresholdConditionSource", RULES + "NoiseThresholdConditionSource$1NoiseThresholdCondition",
            RULES + "VerticalGradientConditionSource",
            RULES + "VerticalGradientConditionSource$1VerticalGradientCondition",
            RULES + "Steep", RULES + "Hole", RULES + "AbovePreliminarySurface", RULES + "Temperature",
            "net.minecraft.world.level.levelgen.SurfaceRules$Context",
            "net.minecraft.world.level.levelgen.SurfaceRules$Context$HoleCondition",
            "net.minecraft.world.level.levelgen.SurfaceRules$Context$SteepMaterialCondition",
            "net.minecraft.world.level.levelgen.SurfaceRules$Context$TemperatureHelperCondition",
            "net.minecraft.world.level.levelgen.SurfaceRules$Context$AbovePreliminarySurfaceCondition",
            "net.minecraft.world.level.levelgen.SurfaceRules$LazyCondition",
            "net.minecraft.world.level.levelgen.SurfaceRules$LazyXZCondition",
            "net.minecraft.world.level.levelgen.SurfaceRules$LazyYCondition"};

    private static final Logger LOGGER = LoggerFactory.getLogger("RalnoMex-Surface");
    private static final Set<Integer> LOGGED = ConcurrentHashMap.newKeySet();

    // The last few rule sets analysed on this thread, newest first, so the walk is not
    // repeated for every chunk; a withSurface of MAX_VALUE marks rules that were not read.
    private static final ThreadLocal<Limits[]> RECENT = ThreadLocal.withInitial(() -> new Limits[4]);

    private CeilingDepth() { }

    /** The limits for {@code rules}, or null when they are not read. */
    public static Limits of(SurfaceRules.RuleSource rules) {
        // When disabled, this returns null just as it does for rules that are not read.
        if (!ENABLED) {
            return null;
        }
        // The array is per thread, so it is read and shifted without locking.
        Limits[] recent = RECENT.get();

        for (Limits limits : recent) {
            if (limits != null && limits.rules == rules) {
                return limits.withSurface == Integer.MAX_VALUE ? null : limits;
            }
        }
        Limits limits = analyze(rules);
        // Shifts older entries back one place and drops the oldest of the four; lookups above
        // compare by identity, not equals.
        System.arraycopy(recent, 0, recent, 1, recent.length - 1);
        // A failed read is cached as a MAX_VALUE entry, so later calls with the same rules return
        // null without walking again.
        recent[0] = limits != null ? limits : new Limits(rules, 0, Integer.MAX_VALUE);
        return limits;
    }

    private static Limits analyze(SurfaceRules.RuleSource rules) {
        // Another mod's mixin into a rule class may change what it reads, so the walk below can't be trusted.
        String foreign = MixinTargetScan.foreignMixinIfLoaded(CLASSES);

        if (foreign != null) {
            log(rules, "stands down: " + foreign + " also changes the surface rules");

            return null;
        }
        // MIN_VALUE means no check of that kind has been seen yet.
        int[] limits = {Integer.MIN_VALUE, Integer.MIN_VALUE};

        if (!walk(rules, limits, 0)) {
            log(rules, "stands down: the surface rules use a rule or condition type it does not know");

            return null;
        }
        Limits result = new Limits(rules, limits[0], limits[1]);

        if (result.fixed == Integer.MIN_VALUE && result.withSurface == Integer.MIN_VALUE) {
            log(rules, "is not read: the surface rules have no ceiling check");
        } else {
            String surface = result.withSurface + " + the surface depth";
            String limit = result.withSurface == Integer.MIN_VALUE ? String.valueOf(result.fixed)
                    : result.fixed == Integer.MIN_VALUE ? surface
                            : "the larger of " + result.fixed + " and " + surface;

            log(rules, "reads at most " + limit + " blocks under each block");
        }

        return result;
    }

    private static void log(SurfaceRules.RuleSource rules, String what) {
        // Logs once per identity hash of a rule set, across all threads.
        if (LOGGED.add(System.identityHashCode(rules))) {
            LOGGER.info("[RalnoMex] The surface pass's stone depth below {}.", what);
        }
    }

    private static boolean walk(Object node, int[] limits, int depth) {
        // The depth cap stops very deep or cyclic rule trees. A null child counts as unknown and
        // fails the read.
        if (depth > 256 || node == null) {
            return false;
        }
        if (node instanceof ISurfaceSequenceSourceAccess sequence) {
            for (SurfaceRules.RuleSource child : sequence.ralnomex$sequence()) {
                if (!walk(child, limits, depth + 1)) {
                    return false;
                }
            }

            return true;
        }
        if (node instanceof ISurfaceTestRuleSourceAccess test) {
            // Both the condition and the rule it guards are walked, since either may hold a stone
            // depth check.
            return walk(test.ralnomex$ifTrue(), limits, depth + 1)
                    && walk(test.ralnomex$thenRun(), limits, depth + 1);
        }
        if (node instanceof ISurfaceNotSourceAccess not) {
            return walk(not.ralnomex$target(), limits, depth + 1);
        }
        if (node instanceof ISurfaceStoneDepthAccess check) {
            // Checks of other surface types do not look under the block, so they add nothing but
            // do not fail the walk.
            if (check.ralnomex$surfaceType() == CaveSurface.CEILING) {
                // a secondary depth range adds a depth this reading does not bound,
                // so such rules are not read at all
                if (check.ralnomex$secondaryDepthRange() != 0) {
                    return false;
                }
                // Index 0 collects fixed checks and index 1 collects checks that add the surface
                // depth, in the order Limits takes them.
                int i = check.ralnomex$addSurfaceDepth() ? 1 : 0;
                // A check reaches one block past its offset, so an offset of 2 gives 3. Only the
                // largest value of each kind is kept.
                limits[i] = Math.max(limits[i], 1 + check.ralnomex$offset());
            }

            return true;
        }
        // Any other type fails the read. The name must match exactly, so subclasses of known types
        // fail too.
        return LEAVES.contains(node.getClass().getName());
    }
}
