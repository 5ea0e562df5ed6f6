// Host stand-in: the example's step for the ore, light and region helpers.
package dev.ralnomex.host;

/** Switches the ore, light and region reports on (unless set on the command line) so that server stop prints them. */
public final class ExampleHelpers {
    private ExampleHelpers() {}

    public static void run() {
        for (String property : new String[] {"ralnomex.worldgen.oreVerify", "ralnomex.debug.oreTiming",
                "ralnomex.debug.lightTiming", "ralnomex.worldgen.regionCenterChunk.verify"}) {
            if (System.getProperty(property) == null) System.setProperty(property, "true");
        }
        System.out.println("[host] ore, light and region reports switched on");
    }
}
