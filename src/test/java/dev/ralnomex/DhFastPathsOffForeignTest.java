/*
 * Runs with the Distant Horizons fast-path switch off and checks that the named data-input-stream
 * patch is refused without any "left out" notice in the log.
 */
package dev.ralnomex;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import dev.ralnomex.compat.DhFastPaths;

/** This JVM runs with -Dralnomex.dh.fastPaths=false (mod/pom.xml). */
class DhFastPathsOffForeignTest {
    @Test
    void switchedOffTheDistantHorizonsPatchesStayOut() {
        try (LogCapture log = new LogCapture()) {
            assertFalse(DhFastPaths.allows("dev.ralnomex.mixin.compat.MixinDhDataInputStream"));
            assertFalse(log.text().contains("left out"), log.text());
        }
    }
}
