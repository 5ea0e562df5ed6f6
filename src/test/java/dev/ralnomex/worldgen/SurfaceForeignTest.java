/*
 * Builds surfaces in a host where another mod also changes the surface column and the holder's
 * biome test, and checks that the surface copy and the biome memo both stand down.
 */
package dev.ralnomex.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dev.ralnomex.LogCapture;
import dev.ralnomex.host.ExampleSurface;

import net.minecraft.world.level.chunk.ProtoChunk;

/** Runs in the host that also loads another mod's mixins on SurfaceSystem$1 and Holder$Reference#is. */
class SurfaceForeignTest {
    @Test
    void copyStandsDownUnderAForeignMixinOnTheColumn() {
        try (LogCapture log = new LogCapture()) {
            for (int cx = 0; cx < 2; cx++) {
                ProtoChunk chunk = ExampleSurface.chunk(cx, 0);
                ExampleSurface.buildSurface(chunk);
                // Stone left in section 2's palette shows that the original wrote those blocks one
                // by one.
                assertTrue(SurfacePassTest.paletteHas(chunk, 2, SurfacePassTest.STONE));
            }
            assertTrue(log.text().contains("The surface pass copy (SurfaceSystem.buildSurface) stands down: "
                    + "org.othermod.mixin.SurfaceColumnMixin also changes it."), log.text());
        }
    }

    @Test
    void biomeMemoStandsDownUnderAForeignMixinOnHolderIs() {
        // Three calls for three blocks means every block asked the holder; SurfacePassTest expects
        // one when the memo is active.
        assertEquals(3, SurfacePassTest.biomeTests());
    }
}
