/*
 * Starts the README example in a fresh JVM through ExampleJvm for each combination of
 * ralnomex.io.directPaletteEncode switches, because they are read once per JVM, and matches the
 * text it printed.
 */
package dev.ralnomex.chunkio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralnomex.ExampleJvm;

import org.junit.jupiter.api.Test;

/** The switches are read once per JVM: each mode runs the example, which saves chunks, in a JVM of its own. */
class ChunkSaveModesTest {
    private static final String ANNOUNCED = "chunk saves encode block and biome palettes directly (no codec).";

    @Test
    void verifyComparesEveryDirectTagWithTheCodec() throws Exception {
        // With verify on, each of the 144 containers the example saves is encoded both ways and
        // compared. All must match, and the startup announcement still appears.
        String output = ExampleJvm.run("-Dralnomex.io.directPaletteEncode.verify=true");
        assertTrue(output.contains(ANNOUNCED), output);
        assertTrue(output.contains("direct palette encode VERIFY: checked=144 mismatches=0 -> PASS"), output);
    }

    @Test
    void statsAndTimingReportTheCounts() throws Exception {
        String output = ExampleJvm.run("-Dralnomex.io.directPaletteEncode.stats=true", "-Dralnomex.io.directPaletteEncode.timing=true");
        // The patterns require nonzero counts of copied, renumbered and resized words, so the
        // example's chunks must exercise all three ways of writing storage. The timing mean must
        // also be nonzero, and verify output must stay absent.
        assertTrue(output.matches("(?s).*direct=144 codec=0 \\(words copied=[1-9]\\d* renumbered=[1-9]\\d* resized=[1-9]\\d*\\).*"), output);
        assertTrue(output.matches("(?s).*palette encode timing: containers=144 mean=[1-9]\\d* ns.*"), output);
        assertFalse(output.contains("direct palette encode VERIFY"), output);
    }

    @Test
    void switchedOffEverySaveTakesTheCodec() throws Exception {
        // Switched off, no announcement is printed and the stats line counts zero for both paths.
        String output = ExampleJvm.run("-Dralnomex.io.directPaletteEncode=false", "-Dralnomex.io.directPaletteEncode.stats=true");
        assertFalse(output.contains(ANNOUNCED), output);
        assertTrue(output.contains("direct palette encode: direct=0 codec=0"), output);
    }
}
