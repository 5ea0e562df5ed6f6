package dev.ralnomex.chunkio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.ralnomex.host.ExampleChunkSave;
import dev.ralnomex.host.Host;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The switches are read once per JVM: each mode saves the example's chunks in a JVM of its own, started like the game. */
class ChunkSaveModesTest {
    private static final String ANNOUNCED = "chunk saves encode block and biome palettes directly (no codec).";

    /** The session in the child JVM: start the mod, save the example's chunks, stop the server. */
    public static void main(String[] args) {
        Host.startMods();
        ExampleChunkSave.run();
        Host.stopServer();
    }

    private static String run(String... properties) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java"));
        for (String argument : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (argument.startsWith("-javaagent:")) command.add(argument);
        }
        command.addAll(List.of(properties));
        command.addAll(List.of("-cp", System.getProperty("java.class.path"), ChunkSaveModesTest.class.getName()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        return output;
    }

    @Test
    void verifyComparesEveryDirectTagWithTheCodec() throws Exception {
        String output = run("-Dralnomex.io.directPaletteEncode.verify=true");
        assertTrue(output.contains(ANNOUNCED), output);
        assertTrue(output.contains("direct palette encode VERIFY: checked=144 mismatches=0 -> PASS"), output);
    }

    @Test
    void statsAndTimingReportTheCounts() throws Exception {
        String output = run("-Dralnomex.io.directPaletteEncode.stats=true", "-Dralnomex.io.directPaletteEncode.timing=true");
        assertTrue(output.matches("(?s).*direct=144 codec=0 \\(words copied=[1-9]\\d* renumbered=[1-9]\\d* resized=[1-9]\\d*\\).*"), output);
        assertTrue(output.matches("(?s).*palette encode timing: containers=144 mean=[1-9]\\d* ns.*"), output);
        assertFalse(output.contains("VERIFY"), output);
    }

    @Test
    void switchedOffEverySaveTakesTheCodec() throws Exception {
        String output = run("-Dralnomex.io.directPaletteEncode=false", "-Dralnomex.io.directPaletteEncode.stats=true");
        assertFalse(output.contains(ANNOUNCED), output);
        assertTrue(output.contains("direct palette encode: direct=0 codec=0"), output);
    }
}
