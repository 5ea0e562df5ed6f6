package dev.ralnomex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.othermod.Target;

import dev.ralnomex.worldgen.ForeignHooks;

/** Runs in the host that also loads another mod's mixins (test data, othermod.mixins.json). */
class ScanForeignTest {
    private static final String OTHER = "org.othermod.mixin.TargetMixin";

    @Test
    void foreignMixinIsNamedAndItsHookStandsDown() {
        assertEquals(1, new Target().a()); // loads the class through the host
        assertEquals(OTHER, MixinTargetScan.foreignMixin("org.othermod.Target"));
        assertEquals(OTHER, MixinTargetScan.foreignHook("org.othermod.Target#a"));
        assertNull(MixinTargetScan.foreignHook("org.othermod.Target#b"));
        try (LogCapture log = new LogCapture()) {
            assertEquals(2, ForeignHooks.state("The test path", "org.othermod.Target#b", "org.othermod.Target#a"));
            assertTrue(log.text().contains("The test path stands down: " + OTHER + " also hooks it."), log.text());
        }
        // untargeted gate class: recorded as scanned when the configs were selected
        assertEquals(1, ForeignHooks.state("Palette path", "net.minecraft.world.level.chunk.PalettedContainer#pack"));
        // targeted but not loaded yet: ask again later
        assertEquals(0, ForeignHooks.state("Unloaded path", "org.othermod.Unloaded#c"));
    }
}
