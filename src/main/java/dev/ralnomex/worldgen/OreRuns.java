package dev.ralnomex.worldgen;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.util.Mth;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ore placement helpers, split into independently switchable optimizations:
 *
 * - ralnomex.worldgen.oreHeightScan: a faster form of the OCEAN_FLOOR_WG height pre-scan.
 * - ralnomex.worldgen.oreRuns: per-row coverage runs of the vein spheres instead of a per-block test.
 * - ralnomex.worldgen.oreTargetMemo: memoized target checks.
 *
 * With -Dralnomex.worldgen.oreVerify=true the reference implementation runs alongside each
 * optimized call and every disagreement is counted and reported.
 */
public final class OreRuns {

    /**
     * Bit flags, combined by OR; the A/B experiment mask uses the same bits.
     */
    public static final int HEIGHT_SCAN = 1;
    public static final int RUNS = 2;
    public static final int TARGET_MEMO = 4;

    /** The enabled optimizations; each is on unless its property is set to false. */
    public static final int FAST_DEFAULT = (on("ralnomex.worldgen.oreHeightScan") ? HEIGHT_SCAN : 0)
            | (on("ralnomex.worldgen.oreRuns") ? RUNS : 0)
            | (on("ralnomex.worldgen.oreTargetMemo") ? TARGET_MEMO : 0);

    /** Runs the reference implementation alongside each optimized call and counts disagreements. */
    public static final boolean VERIFY = Boolean.getBoolean("ralnomex.worldgen.oreVerify");

    private static final AtomicLong SCANS = new AtomicLong();
    private static final AtomicLong SCAN_MISMATCHES = new AtomicLong();
    private static final AtomicLong PLACES = new AtomicLong();
    private static final AtomicLong PLACE_MISMATCHES = new AtomicLong();
    private static final AtomicLong BLOCKS = new AtomicLong();
    private static final AtomicLong MEMO_CHECKS = new AtomicLong();
    private static final AtomicLong MEMO_MISMATCHES = new AtomicLong();
    private static final Logger LOGGER = LoggerFactory.getLogger("RalnoMex-Ores");

    // How the height answer is obtained for one chunk of a vein range.
    private static final byte READ_HEIGHTMAP = 1;
    private static final byte NONE_REACH = 2;
    private static final byte CALL_GET_HEIGHT = 3;

    // Foreign-mod hooks are contract-checked once; 0 = not yet checked.
    private static byte heightHooks;

    private OreRuns() {
    }

    private static boolean on(final String property) {
        // Unset or any value other than "false" (in any case) counts as on.
        return !"false".equalsIgnoreCase(System.getProperty(property, "true"));
    }

    /** The optimization flags for a placement: A/B measurement turns the flags in AB_MASK off for one half. */
    public static int fast(final WorldGenLevel level) {
        // Only half 1 loses the flags; with AB_MASK = 2 that half runs without RUNS and half 0
        // keeps all defaults.
        return (OreTiming.AB_MASK != 0 && OreTiming.half(level) == 1) ? FAST_DEFAULT & ~OreTiming.AB_MASK : FAST_DEFAULT;
    }

    /**
     * Whether any column of the square {@code x0..x0+span, z0..z0+span} has an OCEAN_FLOOR_WG height of
     * at least {@code minY}: the same answer as {@link #reachesVanilla}, which spans outside 0..64 use.
     */
    public static boolean reaches(final WorldGenRegion region, final int minY,
            final int x0, final int z0, final int span) {
        // The span caps the per-chunk slot arrays; a span of 64 touches at most 5 x 5 chunks.
        if (span < 0 || span > 64) {
            return reachesVanilla(region, minY, x0, z0, span);
        }
        final boolean direct = directHeights();
        // One slot per chunk the square overlaps: the chunk, its heightmap and how it is read.
        final int chunkX0 = x0 >> 4;
        final int chunkZ0 = z0 >> 4;
        // Chunk counts per axis from the shifted end points; x0 = 10, span = 20 covers chunks
        // 0..1, so 2 per axis and 4 slots. Shifting rounds down for negative coordinates too.
        final int chunkZC = ((z0 + span) >> 4) - chunkZ0 + 1;
        final int columns = (((x0 + span) >> 4) - chunkX0 + 1) * chunkZC;
        final ChunkAccess[] chunks = new ChunkAccess[columns];
        final Heightmap[] heightmaps = new Heightmap[columns];
        final byte[] how = new byte[columns];
        for (int x = x0; x <= x0 + span; x++) {
            final int row = ((x >> 4) - chunkX0) * chunkZC;
            int z = z0;
            while (z <= z0 + span) {
                // Last z in this chunk or in the square: z = 20 with z0 + span = 40 stops at 31.
                final int czEnd = Math.min(z0 + span, z | 15);
                final int idx = row + ((z >> 4) - chunkZ0);
                ChunkAccess chunk = chunks[idx];
                if (chunk == null) {
                    chunk = region.m_6325_(x >> 4, z >> 4);
                    chunks[idx] = chunk;
                }
                byte mode = how[idx];
                if (mode == 0) {
                    // A plain ProtoChunk with a primed OCEAN_FLOOR_WG heightmap is read directly, and
                    // skipped entirely when even its highest column is below minY.
                    mode = CALL_GET_HEIGHT;
                    // The exact class test excludes ProtoChunk subclasses, and direct reads are
                    // used only when no hooks were found.
                    if (direct && chunk.getClass() == ProtoChunk.class && chunk.m_187658_(Heightmap.Types.OCEAN_FLOOR_WG)) {
                        final Heightmap heightmap = chunk.m_6005_(Heightmap.Types.OCEAN_FLOOR_WG);
                        heightmaps[idx] = heightmap;
                        // When no column of the chunk reaches minY, the chunk is marked once and
                        // skipped for every later x row.
                        mode = highest(heightmap) < minY ? NONE_REACH : READ_HEIGHTMAP;
                    }
                    how[idx] = mode;
                }
                if (mode == NONE_REACH) {
                    // Skips the rest of this chunk's z range for the current x.
                    z = czEnd + 1;
                } else if (mode == READ_HEIGHTMAP) {
                    final Heightmap heightmap = heightmaps[idx];
                    for (; z <= czEnd; z++) {
                        if (minY <= heightmap.m_64242_(x & 15, z & 15)) {
                            return true;
                        }
                    }
                } else {
                    for (; z <= czEnd; z++) {
                        // The +1 keeps this comparison in line with the heightmap branch and
                        // reachesVanilla, which verifyReaches checks against.
                        if (minY <= chunk.m_5885_(Heightmap.Types.OCEAN_FLOOR_WG, x & 15, z & 15) + 1) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * A heightmap's maximum over its 256 columns, cached together with a copy of the raw data it was
     * computed from and reused while the raw data is unchanged.
     */
    static int highest(final Heightmap heightmap) {
        final long[] raw = heightmap.m_64239_();
        // Every Heightmap passed here must implement TopHolder, or the cast fails.
        final TopHolder holder = (TopHolder) heightmap;
        final Top cached = holder.ralnomex$top();
        // Arrays are compared by content, so a cached maximum is reused only for identical raw
        // data.
        if (cached != null && Arrays.equals(cached.raw(), raw)) {
            return cached.highest();
        }
        // The copy is taken before the walk so that a change made during the walk can be detected
        // afterwards.
        final long[] key = raw.clone();
        int highest = Integer.MIN_VALUE;
        for (int z = 0; z < 16; z++) {
            for (int x = 0; x < 16; x++) {
                highest = Math.max(highest, heightmap.m_64242_(x, z));
            }
        }
        // The data changed during the walk: the maximum is not trusted or cached.
        if (!Arrays.equals(key, raw)) {
            // MAX_VALUE is never below minY, so the chunk is read column by column instead of
            // being skipped.
            return Integer.MAX_VALUE;
        }
        holder.ralnomex$setTop(new Top(key, highest));
        return highest;
    }

    /**
     * The record's own equality compares the array by reference; highest() compares the contents
     * instead.
     */
    public record Top(long[] raw, int highest) {
    }

    /** Carrier of the cached maximum on a heightmap, used by {@link #highest}. */
    public interface TopHolder {
        Top ralnomex$top();

        void ralnomex$setTop(Top top);
    }

    /** Whether the heightmap reads used by {@link #reaches} are not hooked by other mods; checked once. */
    private static boolean directHeights() {
        // Not volatile: racing threads may each run the check before one of them stores the
        // result.
        byte state = heightHooks;
        if (state == 0) {
            state = ForeignHooks.state("The ore height check's heightmap reads (ChunkAccess.getHeight)",
                    "net.minecraft.world.level.chunk.ChunkAccess#getHeight",
                    "net.minecraft.world.level.chunk.ChunkAccess#hasPrimedHeightmap",
                    "net.minecraft.world.level.chunk.ChunkAccess#getOrCreateHeightmapUnprimed",
                    "net.minecraft.world.level.chunk.ProtoChunk#getHeight",
                    "net.minecraft.world.level.levelgen.Heightmap#getFirstAvailable",
                    "net.minecraft.world.level.levelgen.Heightmap#m_64240_",
                    "net.minecraft.world.level.levelgen.Heightmap#getRawData");
            heightHooks = state;
        }
        // Only state 1 allows direct heightmap reads; any other state goes through getHeight.
        return state == 1;
    }

    /** The reference answer: a getHeight scan over every column of the square. */
    private static boolean reachesVanilla(final WorldGenLevel level, final int minY,
            final int x0, final int z0, final int span) {
        for (int x = x0; x <= x0 + span; x++) {
            for (int z = z0; z <= z0 + span; z++) {
                if (minY <= level.m_6924_(Heightmap.Types.OCEAN_FLOOR_WG, x, z)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void verifyReaches(final WorldGenLevel level, final int minY,
            final int x0, final int z0, final int span, final boolean answer) {
        SCANS.incrementAndGet();
        // The reference scan runs on every call; all mismatches are counted, but only the first 20
        // are logged.
        if (reachesVanilla(level, minY, x0, z0, span) != answer
                && SCAN_MISMATCHES.incrementAndGet() <= 20) {
            LOGGER.warn("[ore-runs] VERIFY MISMATCH height scan at {},{},{} span {}: {}",
                    x0, minY, z0, span, answer);
        }
    }

    static boolean inside(final double s, final int k, final double c, final double r) {
        // The block centre is k + 0.5; s is the normalized squared distance already used by the
        // other axes.
        final double offset = (k + 0.5 - c) / r;
        return s + offset * offset < 1.0;
    }

    // Like inside, but decided with the reciprocal radius unless the sum is within 1e-9 of 1.0,
    // where the exact division decides.
    static boolean insideFast(final double s, final int k, final double c, final double r, final double invR) {
        final double delta = k + 0.5 - c;
        final double scaled = delta * invR;
        final double sum = s + scaled * scaled;
        // Multiplying by the reciprocal can differ from dividing by a rounding step, so inside the
        // 1e-9 band the exact division decides and the result matches inside().
        if (sum < 0.999999999) {
            return true;
        }
        if (sum > 1.000000001) {
            return false;
        }
        final double exact = delta / r;
        return s + exact * exact < 1.0;
    }

    /**
     * The coverage run of one row within {@code min..max}, as `(lo << 32) | (hi & 0xFFFFFFFF)`;
     * `lo > hi` means the row is empty. The closed-form bounds are used when their neighbours confirm
     * them; otherwise the row is scanned.
     */
    public static long run(final double s, final double c, final double r, final double invR,
            final int min, final int max) {
        // Half-width of the chord through this row; start is c - 0.5 because block k's centre is k
        // + 0.5. With c = 10.0, r = 4 and s = 0, the run is blocks 6..13.
        final double radius = r * Math.sqrt(1.0 - s);
        final double start = c - 0.5;
        int l = Mth.m_14165_(start - radius);
        int h = Mth.m_14107_(start + radius);
        // The closed form is accepted only if both ends are inside and both outer neighbours are
        // outside. An empty result (l > h) is accepted only if both candidates are outside.
        final boolean uniform = l <= h
                ? insideFast(s, l, c, r, invR) && insideFast(s, h, c, r, invR)
                        && !insideFast(s, l - 1, c, r, invR) && !insideFast(s, h + 1, c, r, invR)
                : (!insideFast(s, h, c, r, invR) && !insideFast(s, l, c, r, invR));
        if (!uniform) {
            // If no block in min..max is inside, l stays above h and the run is empty.
            l = max + 1;
            h = max;
            for (int k = min; k <= max; k++) {
                if (inside(s, k, c, r)) {
                    if (l > max) {
                        l = k;
                    }
                    h = k;
                }
            }
        }
        // Clamping can leave lo > hi, which also means empty.
        return pack(Math.max(l, min), Math.min(h, max));
    }

    static long pack(final int l, final int h) {
        // Masking keeps a negative h from sign-extending over the high word: pack(3, -1) is
        // 0x00000003_FFFFFFFF.
        return ((long) l << 32) | (h & 0xFFFFFFFFL);
    }

    public static int lo(final long run) {
        // The arithmetic shift restores a negative lo.
        return (int) (run >> 32);
    }

    public static int hi(final long run) {
        return (int) run;
    }

    /**
     * Whether the box size is sane and every sphere with a non-negative radius has finite, bounded
     * geometry and lies inside the {@code width x height x width} box at x,y,z.
     */
    public static boolean spheresFit(final double[] spheres, final int count,
            final int x, final int y, final int z, final int width, final int height) {
        // The caps keep the slot index (x + y*width + z*width*height) inside int range and bound
        // the BitSet at 2^26 bits.
        if (width <= 0 || height <= 0 || width > 1024 || height > 1024 || (long) width * width * height > 67_108_864L) {
            return false;
        }
        for (int i = 0; i < count; i++) {
            // Four doubles per sphere: cx, cy, cz, r. A negative radius means the sphere is
            // skipped, but a zero or non-finite radius fails the check.
            final double r = spheres[i * 4 + 3];
            if (r < 0.0) {
                continue;
            }
            final double cx = spheres[i * 4];
            final double cy = spheres[i * 4 + 1];
            final double cz = spheres[i * 4 + 2];
            // The upper bounds repeat the loop limits of vanillaBlocks, so every slot it computes
            // stays inside the box.
            if (r > 0.0 && r < 1.0e6 && Math.abs(cx) < 1.0e8 && Math.abs(cy) < 1.0e8 && Math.abs(cz) < 1.0e8
                    && Math.max(Mth.m_14107_(cx + r), Math.max(Mth.m_14107_(cx - r), x)) < x + width
                    && Math.max(Mth.m_14107_(cy + r), Math.max(Mth.m_14107_(cy - r), y)) < y + height
                    && Math.max(Mth.m_14107_(cz + r), Math.max(Mth.m_14107_(cz - r), z)) < z + width) {
                continue;
            }
            return false;
        }
        return true;
    }

    private static final ThreadLocal<long[]> TAKEN = ThreadLocal.withInitial(() -> new long[256]);

    /** A zeroed bit store of at least {@code bits} bits from a per-thread array, reused by the next call. */
    public static long[] taken(final int bits) {
        // Rounds up to whole words: 100 bits need 2 words.
        final int words = (bits + 63) >>> 6;
        long[] taken = TAKEN.get();
        // A new array starts zeroed. Reuse clears only the first words entries, so any longer tail
        // may hold stale bits.
        if (taken.length < words) {
            taken = new long[words];
            TAKEN.set(taken);
        } else {
            Arrays.fill(taken, 0, words, 0L);
        }
        // The same array is returned to the next call on this thread, so a caller must be done
        // with it first.
        return taken;
    }

    /**
     * The reference placement: every block inside any sphere and within build height, each once, as
     * x,y,z triples in placement order.
     */
    static IntArrayList vanillaBlocks(final double[] spheres, final int count,
            final int x, final int y, final int z, final int width, final int height,
            final int minBuild, final int maxBuildExcl) {
        final IntArrayList out = new IntArrayList();
        // Blocks already placed, so each is recorded only once.
        final BitSet bitset = new BitSet(width * height * width);
        for (int i = 0; i < count; i++) {
            final double r = spheres[i * 4 + 3];
            if (r < 0.0) {
                continue;
            }
            final double cx = spheres[i * 4 + 0];
            final double cy = spheres[i * 4 + 1];
            final double cz = spheres[i * 4 + 2];
            // Lower bounds are clamped to the box; upper bounds are only kept at or above them.
            final int ax0 = Math.max(Mth.m_14107_(cx - r), x);
            final int ay0 = Math.max(Mth.m_14107_(cy - r), y);
            final int az0 = Math.max(Mth.m_14107_(cz - r), z);
            final int ax1 = Math.max(Mth.m_14107_(cx + r), ax0);
            final int ay1 = Math.max(Mth.m_14107_(cy + r), ay0);
            final int az1 = Math.max(Mth.m_14107_(cz + r), az0);
            for (int xx = ax0; xx <= ax1; xx++) {
                final double dx = (xx + 0.5 - cx) / r;
                // Partial sums prune whole x and y slices before the inner loop.
                if (dx * dx < 1.0) {
                    for (int yy = ay0; yy <= ay1; yy++) {
                        final double dy = (yy + 0.5 - cy) / r;
                        if (dx * dx + dy * dy < 1.0) {
                            for (int zz = az0; zz <= az1; zz++) {
                                final double dz = (zz + 0.5 - cz) / r;
                                // Blocks outside minBuild..maxBuildExcl - 1 are skipped but still
                                // inside the sphere test.
                                if (dx * dx + dy * dy + dz * dz < 1.0 && yy >= minBuild && yy < maxBuildExcl) {
                                    final int slot = (xx - x) + (yy - y) * width + (zz - z) * width * height;
                                    if (!bitset.get(slot)) {
                                        bitset.set(slot);
                                        out.add(xx);
                                        out.add(yy);
                                        out.add(zz);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    public static void verifyPlace(final double[] spheres, final int count,
            final int x, final int y, final int z, final int width, final int height,
            final int minBuild, final int maxBuildExcl, final IntArrayList blocks) {
        PLACES.incrementAndGet();
        BLOCKS.addAndGet(blocks.size() / 3);
        final IntArrayList vanilla = vanillaBlocks(spheres, count, x, y, z, width, height,
                minBuild, maxBuildExcl);
        // List equality is element by element in order, so the same blocks in a different order
        // also count as a mismatch.
        if (!vanilla.equals(blocks) && PLACE_MISMATCHES.incrementAndGet() <= 20) {
            int i = 0;
            while (i < Math.min(vanilla.size(), blocks.size()) && vanilla.getInt(i) == blocks.getInt(i)) {
                i++;
            }
            // i counts ints, so i / 3 is the index of the first differing block.
            LOGGER.warn("[ore-runs] VERIFY MISMATCH ore at {},{},{} ({} spheres): {} blocks, vanilla {}; first difference at block {}",
                    x, y, z, count, blocks.size() / 3, vanilla.size() / 3, i / 3);
        }
    }

    public static void verifyMemo(final int memoMask, final int freshMask) {
        MEMO_CHECKS.incrementAndGet();
        if (memoMask != freshMask && MEMO_MISMATCHES.incrementAndGet() <= 20) {
            LOGGER.warn("[ore-runs] VERIFY MISMATCH target memo: {} vs {}", memoMask, freshMask);
        }
    }

    public static void report() {
        if (!VERIFY) {
            return;
        }
        // PASS only when all three mismatch counts are zero.
        final long mismatches = SCAN_MISMATCHES.get() + PLACE_MISMATCHES.get() + MEMO_MISMATCHES.get();
        LOGGER.info("[ore-runs] VERIFY: height scans={} mismatches={} (heightmaps read directly: {}); placements={} blocks={} mismatches={}; target memo blocks={} mismatches={} -> {}",
                SCANS.get(), SCAN_MISMATCHES.get(), directHeights(), PLACES.get(), BLOCKS.get(), PLACE_MISMATCHES.get(),
                MEMO_CHECKS.get(), MEMO_MISMATCHES.get(), mismatches == 0 ? "PASS" : "FAIL");
    }
}
