/*
 * Differential check of the sky and block lighting engines. lightChunk snapshots every nibble
 * array and emptiness map of the 3x3 chunks around the target and runs the engines once with the
 * FAST shortcut mask. It snapshots again, rolls the chunks and the caller's emptySections back,
 * reruns with mask 0, and compares the two snapshots chunk by chunk. Snapshots are ChunkState
 * objects holding one NibbleState per section. Three static atomic counters shared by all callers
 * feed report(), and usable() fingerprints the 5x5 window so that a disturbed call is counted as
 * unstable rather than compared.
 */
package dev.ralnomex.ca.spottedleaf.starlight.common.light;

import dev.ralnomex.ca.spottedleaf.starlight.common.chunk.ExtendedChunk;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LightChunkGetter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks the lighting engine's fast paths against its shortcut-free paths.
 *
 * For each lit chunk it captures the nibble and emptiness state of the chunk's 3x3 neighbourhood,
 * lights it with the shortcuts under test, restores that state, lights it again with every shortcut
 * off, and reports any difference in the resulting lighting/emptiness. Enabled with
 * -Dralnomex.lighting.verify=true.
 *
 * A call is skipped rather than compared if the presence or status of any chunk in the surrounding
 * 5x5 window changed while it ran.
 */
public final class LightVerify {

    /**
     * Read once at class load. lightChunk does not test it and only report() does, so the caller
     * decides whether lighting is routed through here.
     */
    public static final boolean ENABLED = Boolean.getBoolean("ralnomex.lighting.verify");
    // The shortcut level under test (default = StarLightEngine.FAST_DEFAULT).
    private static final int FAST = Integer.getInteger(
        "ralnomex.lighting.verifyFast", StarLightEngine.FAST_DEFAULT);

    /**
     * CHUNKS counts every call that finished both runs, unstable ones included. MISMATCHES counts
     * every difference found, although only the first 20 are logged.
     */
    private static final AtomicLong CHUNKS     = new AtomicLong();
    private static final AtomicLong MISMATCHES = new AtomicLong();
    private static final AtomicLong UNSTABLE   = new AtomicLong();
    private static final Logger LOGGER = LoggerFactory.getLogger("RalnoMex-Lighting");

    /**
     * Deep copy of one SWMRNibbleArray's buffers and flags. When the updating and visible buffers
     * are the same array, only visible is copied, and shared records that aliasing so restore can
     * rebuild it.
     */
    private static final class NibbleState {
        final int stateUpdating;
        final int stateVisible;
        final boolean updatingDirty;
        final boolean shared;
        final byte[] updating;
        final byte[] visible;

        /**
         * Both buffers are cloned so that later writes by the engine cannot reach the snapshot.
         */
        NibbleState(final SWMRNibbleArray nibble) {
            this.stateUpdating = nibble.stateUpdating;
            this.stateVisible  = nibble.stateVisible;
            this.updatingDirty = nibble.updatingDirty;
            this.shared = nibble.storageUpdating == nibble.storageVisible;
            this.visible  = nibble.storageVisible  == null ? null : nibble.storageVisible.clone();
            this.updating = this.shared || nibble.storageUpdating == null
                ? null : nibble.storageUpdating.clone();
        }

        /**
         * Clones again, so the next engine run writes into fresh arrays and never into this
         * snapshot's own buffers. Whole references are replaced rather than copied into the
         * nibble's current arrays.
         */
        void restore(final SWMRNibbleArray nibble) {
            final byte[] visible = this.visible == null ? null : this.visible.clone();
            nibble.storageVisible  = visible;
            nibble.storageUpdating = this.shared
                ? visible : this.updating == null ? null : this.updating.clone();
            nibble.updatingDirty = this.updatingDirty;
            nibble.stateUpdating = this.stateUpdating;
            nibble.stateVisible  = this.stateVisible;
        }

        /**
         * When a side is shared, its visible buffer stands in for updating. A shared state
         * therefore equals an unshared one whose separate buffers hold identical bytes, because
         * the sharing flag itself is not compared.
         */
        boolean sameAs(final NibbleState other) {
            return this.stateUpdating == other.stateUpdating
                && this.stateVisible == other.stateVisible
                && this.updatingDirty == other.updatingDirty
                && Arrays.equals(this.visible, other.visible)
                && Arrays.equals(this.shared ? this.visible : this.updating,
                                 other.shared ? other.visible : other.updating);
        }
    }

    /**
     * Keeps both the live array references (sky, block, emptiness maps) and copies of their
     * contents, so restore can put the originals back even if the engine installed new arrays.
     */
    private static final class ChunkState {
        final ExtendedChunk chunk;
        final SWMRNibbleArray[] sky;
        final SWMRNibbleArray[] block;
        final NibbleState[] skyStates;
        final NibbleState[] blockStates;
        final boolean[] skyEmptiness;
        final boolean[] blockEmptiness;
        final boolean[] skyEmptinessCopy;
        final boolean[] blockEmptinessCopy;

        /**
         * capture casts every non-null chunk to ExtendedChunk, so a chunk of another type fails
         * there with ClassCastException.
         */
        ChunkState(final ExtendedChunk chunk) {
            this.chunk = chunk;
            this.sky   = chunk.getSkyNibbles();
            this.block = chunk.getBlockNibbles();
            this.skyStates   = states(this.sky);
            this.blockStates = states(this.block);
            this.skyEmptiness   = chunk.getSkyEmptinessMap();
            this.blockEmptiness = chunk.getBlockEmptinessMap();
            this.skyEmptinessCopy   = this.skyEmptiness   == null ? null : this.skyEmptiness.clone();
            this.blockEmptinessCopy = this.blockEmptiness == null ? null : this.blockEmptiness.clone();
        }

        /**
         * A null outer array stays null and null slots stay null, so diff can report a difference
         * in presence as well as in content.
         */
        private static NibbleState[] states(final SWMRNibbleArray[] nibbles) {
            if (nibbles == null) {
                return null;
            }
            final NibbleState[] ret = new NibbleState[nibbles.length];
            for (int i = 0; i < nibbles.length; ++i) {
                ret[i] = nibbles[i] == null ? null : new NibbleState(nibbles[i]);
            }
            return ret;
        }

        // Puts back the captured nibbles and emptiness maps, array references included.
        void restore() {
            // References are set back first, undoing any array replacement made during a run. The
            // per-slot restores below then mutate those same original objects.
            this.chunk.setSkyNibbles(this.sky);
            this.chunk.setBlockNibbles(this.block);
            restore(this.sky, this.skyStates);
            restore(this.block, this.blockStates);
            // The emptiness maps are refilled in place from the copies before being reattached, so
            // the chunk gets back the very array object it had at capture.
            if (this.skyEmptiness != null) {
                System.arraycopy(this.skyEmptinessCopy, 0, this.skyEmptiness, 0, this.skyEmptiness.length);
            }
            if (this.blockEmptiness != null) {
                System.arraycopy(this.blockEmptinessCopy, 0, this.blockEmptiness, 0, this.blockEmptiness.length);
            }
            this.chunk.setSkyEmptinessMap(this.skyEmptiness);
            this.chunk.setBlockEmptinessMap(this.blockEmptiness);
        }

        private static void restore(final SWMRNibbleArray[] nibbles, final NibbleState[] states) {
            if (nibbles == null) {
                return;
            }
            for (int i = 0; i < nibbles.length; ++i) {
                if (nibbles[i] != null) {
                    states[i].restore(nibbles[i]);
                }
            }
        }

        // Describes the first difference to the other state, or returns null if there is none.
        String diff(final ChunkState other) {
            String ret = diff("sky", this.skyStates, other.skyStates);
            if (ret != null) {
                return ret;
            }
            ret = diff("block", this.blockStates, other.blockStates);
            if (ret != null) {
                return ret;
            }
            if (!Arrays.equals(this.skyEmptinessCopy, other.skyEmptinessCopy)) {
                return "sky emptiness map";
            }
            if (!Arrays.equals(this.blockEmptinessCopy, other.blockEmptinessCopy)) {
                return "block emptiness map";
            }
            return null;
        }

        /**
         * For example, if one side has sky nibbles and the other has null, the result is "sky
         * nibble array presence". A differing section 5 in the block layer gives "block nibble 5".
         */
        private static String diff(final String layer, final NibbleState[] a, final NibbleState[] b) {
            if (a == null || b == null) {
                return a == b ? null : layer + " nibble array presence";
            }
            if (a.length != b.length) {
                return layer + " nibble array length";
            }
            for (int i = 0; i < a.length; ++i) {
                if (a[i] == null || b[i] == null ? a[i] != b[i] : !a[i].sameAs(b[i])) {
                    return layer + " nibble " + i;
                }
            }
            return null;
        }
    }

    /**
     * Slot i stays null where the neighbour was absent when the chunks array was filled.
     */
    private static ChunkState[] capture(final ChunkAccess[] chunks) {
        final ChunkState[] ret = new ChunkState[chunks.length];
        for (int i = 0; i < chunks.length; ++i) {
            ret[i] = chunks[i] == null ? null : new ChunkState((ExtendedChunk)chunks[i]);
        }
        return ret;
    }

    /**
     * On return the chunks and emptySections hold the result of the shortcut-free run, and the
     * fast run's result is discarded. Both engines' fastPaths end at FAST_DEFAULT.
     */
    public static void lightChunk(final LightChunkGetter lightAccess, final ChunkAccess chunk,
                                  final Boolean[] emptySections,
                                  final SkyStarLightEngine skyEngine, final BlockStarLightEngine blockEngine) {
        final int chunkX = chunk.m_7697_().f_45578_;
        final int chunkZ = chunk.m_7697_().f_45579_;

        // The 3x3 neighbourhood is captured and compared; usable() additionally watches the
        // surrounding 5x5 window.
        final ChunkAccess[] chunks = new ChunkAccess[9];
        // Index = (dx+1) + 3*(dz+1), so the target (0,0) lands at slot 4 and dx=-1,dz=1 lands at
        // slot 6. (dx|dz)==0 holds only when both are zero.
        for (int dz = -1; dz <= 1; ++dz) {
            for (int dx = -1; dx <= 1; ++dx) {
                chunks[(dx + 1) + 3 * (dz + 1)] = (dx | dz) == 0 ? chunk
                    : (ChunkAccess)lightAccess.m_6196_(chunkX + dx, chunkZ + dz);
            }
        }
        // Taken before the first snapshot and compared after both runs, so it covers the whole
        // span.
        final long usableBefore = usable(lightAccess, chunkX, chunkZ);
        final ChunkState[] before = capture(chunks);
        // Kept so that emptySections can be copied back before the second run, giving both runs
        // the same input.
        final Boolean[] emptySectionsBefore = emptySections.clone();

        // run 1: the shortcuts under test.
        run(lightAccess, chunk, emptySections, skyEngine, blockEngine, FAST);
        final ChunkState[] fast = capture(chunks);
        // Saved because emptySections is reset and reused by the second run.
        final Boolean[] emptySectionsFast = emptySections.clone();

        for (final ChunkState state : before) {
            if (state != null) {
                state.restore();
            }
        }
        System.arraycopy(emptySectionsBefore, 0, emptySections, 0, emptySections.length);

        // run 2: every shortcut off -- the reference result.
        run(lightAccess, chunk, emptySections, skyEngine, blockEngine, 0);
        // Same chunks array as the fast capture, so presence per slot matches between fast and
        // plain.
        final ChunkState[] plain = capture(chunks);

        // Counted before the stability test, so unstable calls are included in the total.
        CHUNKS.incrementAndGet();

        if (usable(lightAccess, chunkX, chunkZ) != usableBefore) {
            // A neighbour's presence or status changed during the runs: the results can't be compared.
            UNSTABLE.incrementAndGet();
            return;
        }

        // emptySections now holds the plain run's values. The loop stops at the first differing
        // chunk. Slot 5 gives i%3-1 = 1 and i/3-1 = 0, which names chunk (chunkX+1, chunkZ).
        String diff = Arrays.equals(emptySectionsFast, emptySections) ? null : "emptiness changes";
        for (int i = 0; i < chunks.length && diff == null; ++i) {
            if (plain[i] != null) {
                final String d = plain[i].diff(fast[i]);
                if (d != null) {
                    diff = "chunk " + (chunkX + i % 3 - 1) + "," + (chunkZ + i / 3 - 1) + ": " + d;
                }
            }
        }

        // Short-circuiting means the counter rises only on a mismatch, and logging stops after the
        // twentieth.
        if (diff != null && MISMATCHES.incrementAndGet() <= 20L) {
            LOGGER.warn("[light-verify] VERIFY MISMATCH lighting chunk {},{}: {}",
                        Integer.valueOf(chunkX), Integer.valueOf(chunkZ), diff);
        }
    }

    // Two bits per chunk of the 5x5 window: bit 2*idx = chunk present, bit 2*idx+1 = its status has
    // reached f_62323_ and m_6332_() holds.
    private static long usable(final LightChunkGetter lightAccess, final int chunkX, final int chunkZ) {
        long ret = 0L;
        // 25 chunks times 2 bits use bits 0 to 49. For example, dx=-2,dz=-2 is index 0 (bits 0 and
        // 1), the centre is index 12 (bits 24 and 25), and dx=2,dz=2 is index 24 (bits 48 and 49).
        // A change in either bit of any chunk changes the long.
        for (int dz = -2; dz <= 2; ++dz) {
            for (int dx = -2; dx <= 2; ++dx) {
                final ChunkAccess neighbour = (ChunkAccess)lightAccess.m_6196_(chunkX + dx, chunkZ + dz);
                if (neighbour == null) {
                    continue;
                }
                ret |= 1L << (2 * (dx + 2 + 5 * (dz + 2)));
                // The status bit can only be set for a chunk that is present, since absent ones
                // are skipped above.
                if (neighbour.m_6415_().m_62427_(ChunkStatus.f_62323_) && neighbour.m_6332_()) {
                    ret |= 2L << (2 * (dx + 2 + 5 * (dz + 2)));
                }
            }
        }
        return ret;
    }

    /**
     * The sky engine runs before the block engine, and a null engine is skipped. fastPaths is
     * reset to FAST_DEFAULT afterwards, not to whatever value it held before.
     */
    private static void run(final LightChunkGetter lightAccess, final ChunkAccess chunk,
                            final Boolean[] emptySections,
                            final SkyStarLightEngine skyEngine, final BlockStarLightEngine blockEngine,
                            final int fastPaths) {
        if (skyEngine != null) {
            skyEngine.fastPaths = fastPaths;
            skyEngine.light(lightAccess, chunk, emptySections);
            skyEngine.fastPaths = StarLightEngine.FAST_DEFAULT;
        }
        if (blockEngine != null) {
            blockEngine.fastPaths = fastPaths;
            blockEngine.light(lightAccess, chunk, emptySections);
            blockEngine.fastPaths = StarLightEngine.FAST_DEFAULT;
        }
    }

    /**
     * The counters accumulate from class load and are never reset, so each report shows running
     * totals.
     */
    public static void report() {
        if (ENABLED) {
            LOGGER.info("[light-verify] chunks={} mismatches={} unstable={} (first run's shortcuts {})",
                        Long.valueOf(CHUNKS.get()), Long.valueOf(MISMATCHES.get()),
                        Long.valueOf(UNSTABLE.get()), Integer.valueOf(FAST));
        }
    }

    /**
     * Static-only holder, never instantiated.
     */
    private LightVerify() {}
}
