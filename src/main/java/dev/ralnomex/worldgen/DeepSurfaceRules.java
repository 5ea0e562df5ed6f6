/*
 * Folds a surface-rule source, height by height, into answers that hold for every x and z, for use
 * at cells below each column's walk floor. table() serves a per-thread cache or calls analyze(),
 * which stands down when another mod hooks the rules, then runs rule() at every height. rule()
 * recurses through sequences, tests and block sources, using condition() for tests and then() and
 * gradient() to combine results into nested Gradient answers. resolve() later evaluates those
 * gradients per cell through a Randoms cache, and verify() with report() compare answers with the
 * states the surface rules actually placed when VERIFY is set.
 */
package dev.ralnomex.worldgen;

import dev.ralnomex.MixinTargetScan;
import dev.ralnomex.mixin.ISurfaceGradientSourceAccess;
import dev.ralnomex.mixin.ISurfaceNotSourceAccess;
import dev.ralnomex.mixin.ISurfaceSequenceSourceAccess;
import dev.ralnomex.mixin.ISurfaceTestRuleSourceAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.WorldGenerationContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Folds the surface rules, per height, for cells below the preliminary surface into a table of answers that do
 * not depend on x and z: a block state, {@link #NONE}, {@link #UNKNOWN}, or a {@link Gradient} resolved per cell.
 */
public final class DeepSurfaceRules {
    /**
     * Any property value other than "false", in any case, leaves this on.
     */
    public static final boolean ENABLED = !"false".equalsIgnoreCase(
            System.getProperty("ralnomex.worldgen.deepSurfaceRules", "true"));
    /**
     * Boolean.getBoolean is true only when the property is "true", ignoring case; report() logs
     * only then.
     */
    public static final boolean VERIFY = Boolean.getBoolean("ralnomex.worldgen.deepSurfaceRules.verify");

    // Answers are a BlockState, NONE, UNKNOWN, or a Gradient to resolve at the cell's (x, y, z).
    public static final Object NONE = marker("NONE");
    /**
     * Markers are plain objects without equals, so every check against them is by identity;
     * toString only names them in logs.
     */
    public static final Object UNKNOWN = marker("UNKNOWN");
    // Condition results: FALSE or TRUE when the height decides, MAYBE when it does not.
    private static final Object FALSE = marker("FALSE");
    private static final Object TRUE = marker("TRUE");
    private static final Object MAYBE = marker("MAYBE");

    /**
     * then() answers UNKNOWN once gradient nesting passes this depth, so a depth of 9 stops the
     * fold for that height.
     */
    private static final int MAX_GRADIENTS = 8;
    /**
     * parseBoolean gives true only for "true" ignoring case, so any other value turns this off;
     * resolve() passes it to FirstPositionalFloat.testGradient.
     */
    private static final boolean FIRST_FLOAT = Boolean.parseBoolean(
            System.getProperty("ralnomex.worldgen.surfaceGradientRandom", "true"));
    /**
     * The "$" prefix builds nested-class binary names, which match what getClass().getName()
     * returns.
     */
    private static final String RULES = "net.minecraft.world.level.levelgen.SurfaceRules$";
    private static final String BLOCK_RULE_SOURCE = RULES + "BlockRuleSource";
    private static final String STATE_RULE = RULES + "StateRule";
    // Surface-rule classes the fold relies on; a foreign mixin on any of them disables it.
    private static final String[] CLASSES = {
            RULES + "SequenceRuleSource",            RULES + "SequenceRule",
            RULES + "TestRuleSource",                RULES + "TestRule",
            BLOCK_RULE_SOURCE,                        STATE_RULE,
            RULES + "NotConditionSource",            RULES + "NotCondition",
            RULES + "VerticalGradientConditionSource",
            RULES + "VerticalGradientConditionSource$1VerticalGradientCondition",
            RULES + "AbovePreliminarySurface",       RULES + "Context$AbovePreliminarySurfaceCondition",
            RULES + "LazyYCondition",                RULES + "LazyCondition",
    };
    private static final AtomicLong CHECKED = new AtomicLong();
    private static final AtomicLong MISMATCHES = new AtomicLong();
    private static final Logger LOGGER = LoggerFactory.getLogger("RalnoMex-Surface");

    private DeepSurfaceRules() {}

    private static Object marker(String name) {
        return new Object() {
            @Override
            public String toString() {
                return name;
            }
        };
    }

    /** State carried by the surface-rule context for the deep shortcut. */
    public interface ContextState {
        Table ralnomex$deepTable();

        void ralnomex$setDeepTable(Table table);

        Randoms ralnomex$deepRandoms();

        void ralnomex$setDeepRandoms(Randoms randoms);

        int ralnomex$skippedY();

        void ralnomex$setSkippedY(int y);
    }

    /**
     * answers has one slot per height from minY, or is null when the fold stood down or nothing
     * was known; minUnknown is the lowest UNKNOWN height, or Integer.MAX_VALUE if none; states
     * lists each distinct block state, including those inside gradients.
     */
    public record Table(SurfaceRules.RuleSource rules, int minY, int depth, Object[] answers, int minUnknown,
                        BlockState[] states) {
        public Object at(int y) {
            // With minY -64 and depth 384, y -64 reads slot 0, while y 320 gives index 384, past
            // the end, so it answers UNKNOWN.
            int i = y - minY;
            return answers != null && i >= 0 && i < answers.length ? answers[i] : DeepSurfaceRules.UNKNOWN;
        }
    }

    /**
     * ifTrue and ifFalse are answers themselves and may hold further gradients.
     */
    public record Gradient(ResourceLocation randomName, int trueAtAndBelow, int falseAtAndAbove,
                           Object ifTrue, Object ifFalse) {}

    /**
     * negated moves the guarded branch to the false side when gradient() builds the answer.
     */
    private record GradientTest(ResourceLocation randomName, int trueAtAndBelow, int falseAtAndAbove, boolean negated) {}

    /** Caches the last positional random factory looked up by name. */
    public static final class Randoms {
        private final RandomState randomState;
        private ResourceLocation name;
        private PositionalRandomFactory factory;

        public Randoms(RandomState randomState) {
            this.randomState = randomState;
        }

        PositionalRandomFactory factory(ResourceLocation name) {
            // Only one name is held, so lookups alternating between two names fetch a factory each
            // time.
            if (!name.equals(this.name)) {
                this.factory = randomState.m_224565_(name);
                this.name = name;
            }
            return factory;
        }
    }

    /** Resolves the gradients of an answer at the given cell. */
    public static Object resolve(Object node, int x, int y, int z, Randoms randoms) {
        Object answer = node;
        // Each step tests the current gradient at the cell with the named factory and follows the
        // chosen branch, ending at a block state, NONE or UNKNOWN.
        for (; answer instanceof Gradient g; answer = FirstPositionalFloat.testGradient(
                randoms.factory(g.randomName), x, y, z, g.trueAtAndBelow, g.falseAtAndAbove, FIRST_FLOAT) ? g.ifTrue : g.ifFalse) {
        }
        return answer;
    }

    // True when the answer resolves to a block state at every cell.
    public static boolean alwaysState(Object node) {
        // A NONE or UNKNOWN leaf on either side makes the whole answer fail.
        if (node instanceof Gradient g) return alwaysState(g.ifTrue) && alwaysState(g.ifFalse);
        return node instanceof BlockState;
    }

    // Per-thread cache of the most recently built tables.
    private static final ThreadLocal<Table[]> RECENT = ThreadLocal.withInitial(() -> new Table[4]);

    public static Table table(SurfaceRules.RuleSource source, WorldGenerationContext context,
                              SurfaceRules.Context fallback) {
        int minY = context.m_142201_();
        int depth = context.m_142208_();
        Table[] recent = RECENT.get();
        for (Table t : recent) {
            // Matches on identity of the rule source plus minY and depth; because the cache is per
            // thread, each thread builds its own tables.
            if (t != null && t.rules == source && t.minY == minY && t.depth == depth) return t;
        }
        Object[] answers = analyze(source, context, fallback, minY, depth);
        int minUnknown = Integer.MAX_VALUE;
        List<BlockState> states = new ArrayList<>();
        // With null answers the loop is skipped, leaving minUnknown at Integer.MAX_VALUE and no
        // states.
        for (int i = 0; answers != null && i < depth; i++) {
            if (answers[i] == UNKNOWN) minUnknown = Math.min(minUnknown, minY + i);
            collectStates(answers[i], states);
        }
        Table t = new Table(source, minY, depth, answers, minUnknown, states.toArray(new BlockState[0]));
        // Shifts the slots down one, dropping the oldest: [A, B, C, D] becomes [t, A, B, C].
        System.arraycopy(recent, 0, recent, 1, recent.length - 1);
        recent[0] = t;
        return t;
    }

    private static Object[] analyze(SurfaceRules.RuleSource source, WorldGenerationContext context,
                                    SurfaceRules.Context fallback, int minY, int depth) {
        // Another mod changing the surface rules disables the fold.
        String offender = MixinTargetScan.foreignMixinIfLoaded(CLASSES);
        // Method hooks are checked only when no foreign mixin was found on the rule classes.
        if (offender == null)
            offender = MixinTargetScan.foreignHook(RULES + "Context#updateY",
                    RULES + "Context#getMinSurfaceLevel",
                    "net.minecraft.world.level.levelgen.SurfaceSystem#buildSurface");
        if (offender != null) {
            LOGGER.info("[RalnoMex] The deep surface-rule shortcut stands down: {} also changes the surface rules.", offender);
            // A null result gives the table null answers, so at() answers UNKNOWN at every height.
            return null;
        }
        Object[] answers = new Object[depth];
        boolean any = false;
        for (int i = 0; i < depth; i++) {
            // Each height is folded on its own, starting from recursion depth 0.
            answers[i] = rule(source, minY + i, context, fallback, 0);
            any |= answers[i] != UNKNOWN;
        }
        // LOGGED holds identity hashes, so a given rule source is described at most once.
        if (any && LOGGED.add(System.identityHashCode(source))) LOGGER.info("[RalnoMex] Surface rules below the preliminary surface, by height: {}", describe(answers, minY));
        // All heights UNKNOWN is treated the same as standing down.
        return any ? answers : null;
    }

    private static final Set<Integer> LOGGED = ConcurrentHashMap.newKeySet();

    private static void collectStates(Object node, List<BlockState> into) {
        if (node instanceof Gradient g) {
            collectStates(g.ifTrue, into);
            collectStates(g.ifFalse, into);
        } else if (node instanceof BlockState s && !into.contains(s)) {
            into.add(s);
        }
    }

    private static String describe(Object[] answers, int minY) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < answers.length;) {
            int j = i;
            while (j + 1 < answers.length && Objects.equals(answers[j + 1], answers[i])) j++;
            String name = name(answers[i]);
            out.append(out.isEmpty() ? "" : ", ").append(minY + i).append("..").append(minY + j).append(' ').append(name);
            i = j + 1;
        }
        return out.toString();
    }

    private static String name(Object node) {
        if (node instanceof Gradient g) return g.randomName + " ? " + name(g.ifTrue) + " : " + name(g.ifFalse);
        // Blocks are named by their registry key; NONE prints as "nothing" and any other marker as
        // "unknown".
        return node instanceof BlockState s ? BuiltInRegistries.f_256975_.m_7981_(s.m_60734_()).toString()
                : node == NONE ? "nothing" : "unknown";
    }

    // Answer of a rule source at height y for any x and z; UNKNOWN where the height alone does not decide it.
    private static Object rule(SurfaceRules.RuleSource source, int y, WorldGenerationContext context,
                               SurfaceRules.Context fallback, int depth) {
        // Nesting past 64 levels answers UNKNOWN instead of recursing further.
        if (depth > 64) return UNKNOWN;
        if (source instanceof ISurfaceSequenceSourceAccess sequence) {
            // Children up to the first definite block or unknown answer, then folded from the back.
            List<Object> answers = new ArrayList<>();
            // A later child matters only when earlier ones can answer NONE, so the scan stops at
            // the first block state or UNKNOWN.
            for (SurfaceRules.RuleSource child : sequence.ralnomex$sequence()) {
                Object answer = rule(child, y, context, fallback, depth + 1);
                answers.add(answer);
                if (answer == UNKNOWN || answer instanceof BlockState) break;
            }
            Object tail = NONE;
            // Children answering [NONE, Gradient(g, A, NONE), B] fold to Gradient(g, A, B): the
            // gradient's NONE side falls through to B. A trailing UNKNOWN makes the whole sequence
            // UNKNOWN.
            for (int i = answers.size() - 1; i >= 0 && tail != UNKNOWN; i--) tail = then(answers.get(i), tail, 0);
            return tail;
        }
        if (source instanceof ISurfaceTestRuleSourceAccess test) {
            Object cond = condition(test.ralnomex$ifTrue(), y, context, depth + 1);
            // A false guard skips the branch, which lets the enclosing sequence fall through.
            if (cond == FALSE) return NONE;
            Object branch = rule(test.ralnomex$thenRun(), y, context, fallback, depth + 1);
            // With a MAYBE guard a NONE branch still answers NONE, since either way nothing is
            // placed.
            if (cond == TRUE || branch == NONE || branch == UNKNOWN) return branch;
            if (cond instanceof GradientTest g) return gradient(g, g.negated ? NONE : branch, g.negated ? branch : NONE);
            // A MAYBE guard over a branch that places something cannot be decided by height.
            return UNKNOWN;
        }
        // Block sources are matched by class name; the applied rule is queried at x and z of 0,
        // and only a StateRule result is used, with null read as NONE.
        if (source.getClass().getName().equals(BLOCK_RULE_SOURCE)) {
            SurfaceRules.SurfaceRule surfaceRule = source.apply(fallback);
            if (surfaceRule.getClass().getName().equals(STATE_RULE)) {
                BlockState state = surfaceRule.m_183550_(0, y, 0);
                return state != null ? state : NONE;
            }
        }
        return UNKNOWN;
    }

    // Answer of a sequence entry followed by the rest of the sequence.
    private static Object then(Object answer, Object then, int depth) {
        if (answer == NONE) return then;
        if (answer instanceof Gradient g) {
            // Combining nested gradients multiplies branches, so the depth is capped here.
            if (depth > MAX_GRADIENTS) return UNKNOWN;
            return gradient(new GradientTest(g.randomName, g.trueAtAndBelow, g.falseAtAndAbove, false),
                    then(g.ifTrue, then, depth + 1), then(g.ifFalse, then, depth + 1));
        }
        return answer;
    }

    private static Object gradient(GradientTest test, Object ifTrue, Object ifFalse) {
        // Equal branches collapse, so a gradient over the same block twice becomes that block.
        if (ifTrue == UNKNOWN || ifFalse == UNKNOWN) return UNKNOWN;
        if (ifTrue.equals(ifFalse)) return ifTrue;
        return new Gradient(test.randomName, test.trueAtAndBelow, test.falseAtAndAbove, ifTrue, ifFalse);
    }

    private static Object condition(SurfaceRules.ConditionSource source, int y, WorldGenerationContext context,
                                    int depth) {
        if (depth > 64) return MAYBE;
        // This condition source, compared by identity, always counts as false.
        if (source == SurfaceRules.m_189425_()) return FALSE;
        if (source instanceof ISurfaceNotSourceAccess not) {
            Object target = condition(not.ralnomex$target(), y, context, depth + 1);
            // Negating a gradient test only flips negated; TRUE and FALSE swap and MAYBE stays
            // MAYBE.
            if (target instanceof GradientTest g) return new GradientTest(g.randomName, g.trueAtAndBelow, g.falseAtAndAbove, !g.negated);
            return target == TRUE ? FALSE : target == FALSE ? TRUE : MAYBE;
        }
        if (source instanceof ISurfaceGradientSourceAccess gradient) {
            // Both bounds are resolved against the generation context. With bounds 0 and 8, y -3
            // is TRUE, y 8 is FALSE and y 4 stays a GradientTest.
            int trueAtAndBelow = gradient.ralnomex$trueAtAndBelow().m_142322_(context);
            int falseAtAndAbove = gradient.ralnomex$falseAtAndAbove().m_142322_(context);
            // Outside the gradient band the height decides; inside it the test stays symbolic.
            return y <= trueAtAndBelow ? TRUE
                    : y >= falseAtAndAbove ? FALSE
                    : new GradientTest(gradient.ralnomex$randomName(), trueAtAndBelow, falseAtAndAbove, false);
        }
        // Any other condition kind cannot be decided by height alone.
        return MAYBE;
    }

    /** Compares a table answer with the state vanilla placed and logs the first mismatches. */
    public static void verify(int x, int y, int z, Object lookup, BlockState vanilla) {
        CHECKED.incrementAndGet();
        // NONE is compared as null, so it matches when vanilla is null.
        Object table = lookup == NONE ? null : lookup;
        // Every mismatch is counted, but only the first 20 are logged.
        if (table != vanilla && MISMATCHES.incrementAndGet() <= 20) {
            LOGGER.warn("[deep-surface-rules] VERIFY MISMATCH at {},{},{}: table {} vanilla {}", x, y, z, table, vanilla);
        }
    }

    public static void report() {
        // Logs a PASS only when no mismatch was counted.
        if (VERIFY) {
            long mismatches = MISMATCHES.get();
            LOGGER.info("[deep-surface-rules] VERIFY: checked={} MISMATCHES={} -> {}", CHECKED.get(), mismatches, mismatches == 0 ? "PASS" : "FAIL");
        }
    }

}
