/*
 * Runs the example JVM twice and compares what each run prints. The first run turns on only the
 * deep surface pass statistics. The second also splits the surface timing into halves A and B,
 * with 16 left out of B.
 */
package dev.ralnomex.worldgen;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.ralnomex.ExampleJvm;

class SurfaceTimingTest {
    private static final String HASH = "surface blocks and heightmaps hash ";

    /**
     * Returns the whole line that begins at the first occurrence of start, and fails with the full
     * output when start is absent. If no newline follows, indexOf gives -1 and substring throws.
     */
    private static String line(String output, String start) {
        int at = output.indexOf(start);
        assertTrue(at >= 0, output);
        return output.substring(at, output.indexOf('\n', at));
    }

    @Test
    void halfBRunsWithTheMaskedSectionsOffAndBothHalvesReport() throws Exception {
        String plain = ExampleJvm.run("-Dralnomex.worldgen.deepSurfacePass.stats=true");
        String split = ExampleJvm.run("-Dralnomex.worldgen.deepSurfacePass.stats=true",
                "-Dralnomex.debug.surfaceTiming=true", "-Dralnomex.debug.surfaceTimingAB=16");
        // Splitting the timing must leave the printed block and heightmap hash unchanged.
        assertTrue(line(split, HASH).equals(line(plain, HASH)), split);
        assertTrue(plain.contains("[deep-surface-pass] sections swapped=24 "), plain);
        // half B's chunks skip the deep pass (16)
        assertTrue(split.contains("[deep-surface-pass] sections swapped=12 "), split);
        // Each half must report 4 chunks and a per-chunk time with one decimal; (?s) lets .* run
        // across line breaks.
        assertTrue(split.matches("(?s).*\\[surface-timing A] chunks=4 \\d+\\.\\d us/chunk.*"), split);
        assertTrue(split.matches("(?s).*\\[surface-timing B \\(without 16\\)] chunks=4 \\d+\\.\\d us/chunk.*"), split);
    }
}
