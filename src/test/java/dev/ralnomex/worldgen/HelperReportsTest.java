/*
 * Turns the ore, light and region-centre diagnostics on through system properties and loads fresh
 * copies of the four helper classes and the mod class in a child-first class loader, so that their
 * switches are read again. It then drives each helper by reflection and checks the report lines in
 * the log after Host.stopServer. The finally block clears the properties so later tests in the
 * same JVM see them off.
 */
package dev.ralnomex.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.junit.jupiter.api.Test;

import dev.ralnomex.LogCapture;
import dev.ralnomex.RalnoMex;
import dev.ralnomex.host.Host;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.WorldGenLevel;

/** The helpers' switches are read once, so they are switched on in a fresh copy of the helpers and the mod class. */
class HelperReportsTest {
    private static final String[] SWITCHES = {"ralnomex.worldgen.oreVerify", "ralnomex.debug.oreTiming",
        "ralnomex.debug.lightTiming", "ralnomex.worldgen.regionCenterChunk.verify"};

    @Test
    void switchedOnTheHelpersSplitTheirHalvesAndReportAtServerStop() throws Exception {
        for (String property : SWITCHES) System.setProperty(property, "true");
        // The value names the bit that half B runs without: the expected reports read "B (without
        // 2)" and "B (without 4)".
        System.setProperty("ralnomex.debug.oreTimingAB", "2");
        System.setProperty("ralnomex.debug.lightTimingAB", "4");
        URL classes = RalnoMex.class.getProtectionDomain().getCodeSource().getLocation();
        // Only the mod class and the four helpers are loaded child-first. Every other class goes
        // to the parent, so WorldGenLevel, Host and LogCapture stay the same Class objects on both
        // sides, and the reflective calls accept the test's arguments.
        try (URLClassLoader fresh = new URLClassLoader(new URL[] {classes}, RalnoMex.class.getClassLoader()) {
            @Override protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(RalnoMex.class.getName()) && !(name.startsWith("dev.ralnomex.worldgen.")
                        && name.matches(".*\\.(OreRuns|OreTiming|LightTiming|RegionCenterChunk)"))) {
                    return super.loadClass(name, resolve);
                }
                // Loading under the class-loading lock and checking findLoadedClass first stops a
                // second loadClass call from defining the same class twice, which the JVM rejects
                // with a LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }
        }; LogCapture log = new LogCapture()) {
            Class<?> ores = fresh.loadClass(OreRuns.class.getName());
            int all = ores.getField("FAST_DEFAULT").getInt(null);
            var fast = ores.getMethod("fast", WorldGenLevel.class);
            assertEquals(all, fast.invoke(null, region(0, 0)));
            // Chunk (1, 0) gets FAST_DEFAULT with bit 2 cleared, while chunk (0, 0) and a level
            // that is not a WorldGenRegion get FAST_DEFAULT unchanged.
            assertEquals(all & ~2, fast.invoke(null, region(1, 0)));
            assertEquals(all, fast.invoke(null, (WorldGenLevel) (type, x, z) -> 0));
            // Half 1 with 2,000,000 ns becomes "calls=1 total=2 ms, 2000.000 us/call" in the B
            // report.
            fresh.loadClass(OreTiming.class.getName()).getMethod("add", int.class, long.class).invoke(null, 1, 2_000_000L);
            var light = fresh.loadClass(LightTiming.class.getName());
            assertEquals(1, light.getMethod("half", int.class, int.class).invoke(null, -3, 0));
            // Half 0 with 3000 and 1000 ns becomes sky 3.0 and block 1.0 us per chunk, 4.0 in
            // total, in the A report.
            light.getMethod("add", int.class, long.class, long.class).invoke(null, 0, 3000L, 1000L);
            var verify = fresh.loadClass(RegionCenterChunk.class.getName()).getMethod("verify", Object.class, Object.class, Object.class);
            verify.invoke(null, "c", "c", "features");
            // The differing answer for centre c is the one mismatch in two checks, so the report
            // ends in FAIL.
            verify.invoke(null, "c", "d", "features");
            fresh.loadClass(RalnoMex.class.getName()).getConstructor().newInstance();
            Host.stopServer();
            String text = log.text();
            for (String line : new String[] {"[ore-runs] VERIFY: height scans=0", "[ore-timing A] calls=0",
                    "[ore-timing B (without 2)] calls=1 total=2 ms, 2000.000 us/call",
                    "[light-timing A] chunks=1 sky=3.0 us/chunk block=1.0 us/chunk total=4.0 us/chunk",
                    "[light-timing B (without 4)] chunks=0", "VERIFY MISMATCH: center c answered d at status features",
                    "[region-center] VERIFY: checked=2 MISMATCHES=1 -> FAIL"}) {
                assertTrue(text.contains(line), line + " in\n" + text);
            }
        } finally {
            for (String property : SWITCHES) System.clearProperty(property);
            System.clearProperty("ralnomex.debug.oreTimingAB");
            System.clearProperty("ralnomex.debug.lightTimingAB");
        }
    }

    private static WorldGenRegion region(int chunkX, int chunkZ) {
        return new WorldGenRegion(List.of(OreRunsTest.chunk(chunkX, chunkZ)));
    }
}
