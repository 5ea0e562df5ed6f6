package dev.ralnomex.worldgen;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.LoggerFactory;

/**
 * Flags and verify counters for the region center chunk handling.
 *
 * <p>Gate: {@code -Dralnomex.worldgen.regionCenterChunk=false}. Verify pass (default off):
 * {@code -Dralnomex.worldgen.regionCenterChunk.verify=true} counts identity checks, logs the
 * first mismatches and reports the totals via {@link #report}.
 */
public final class RegionCenterChunk {

    // On by default.
    public static final boolean ENABLED = !"false".equalsIgnoreCase(
            System.getProperty("ralnomex.worldgen.regionCenterChunk", "true"));

    // Off unless explicitly enabled.
    public static final boolean VERIFY = Boolean.getBoolean("ralnomex.worldgen.regionCenterChunk.verify");

    /**
     * Atomic because verify may run on several threads at once. Never reset, so report shows
     * totals since startup.
     */
    private static final AtomicLong CHECKS = new AtomicLong();
    private static final AtomicLong MISMATCHES = new AtomicLong();

    private RegionCenterChunk() {}

    /**
     * Verify-mode identity check: counts the call and logs the first 16 cases where
     * {@code actual} is not {@code center}.
     */
    public static void verify(Object center, Object actual, Object status) {
        CHECKS.incrementAndGet();
        // Identity comparison, not equals. Mismatches past 16 are still counted; only the logging
        // stops.
        if (actual != center && MISMATCHES.incrementAndGet() <= 16) {
            LoggerFactory.getLogger("RalnoMex-Region").warn(
                    "[region-center] VERIFY MISMATCH: center {} answered {} at status {}",
                    center, actual, status);
        }
    }

    public static void report() {
        // With verify off nothing is logged, even if verify() was called.
        if (!VERIFY) return;
        // Read once so the printed count and PASS/FAIL agree.
        long mismatches = MISMATCHES.get();
        LoggerFactory.getLogger("RalnoMex-Region").info(
                "[region-center] VERIFY: checked={} MISMATCHES={} -> {}", CHECKS.get(), mismatches,
                mismatches == 0 ? "PASS" : "FAIL");
    }
}
