/*
 * Forge mod entry point: the constructor puts this instance on the Forge event bus, and when the
 * server stops the handler calls each statistics class's report method in turn. The report methods
 * shown in the program check their own system-property switches, so the handler calls them all
 * without any checks of its own.
 */
package dev.ralnomex;

import dev.ralnomex.chunkio.DirectPaletteEncoder;
import dev.ralnomex.com.ishland.c2me.opts.worldgen.vanilla.aquifer.PreliminarySurfaceLevels;
import dev.ralnomex.com.ishland.c2me.opts.worldgen.vanilla.aquifer.ScAquiferCellCache;
import dev.ralnomex.gpu.dfc.BiomeClimateCache;
import dev.ralnomex.gpu.dfc.GpuFillStats;
import dev.ralnomex.worldgen.DeepSurfacePass;
import dev.ralnomex.worldgen.DeepSurfaceRules;
import dev.ralnomex.worldgen.LightTiming;
import dev.ralnomex.worldgen.OreRuns;
import dev.ralnomex.worldgen.OreTiming;
import dev.ralnomex.worldgen.RegionCenterChunk;
import dev.ralnomex.worldgen.SurfaceTiming;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The mod: its mixins do the work; on server stop it prints the reports of the switches that are on. */
@Mod("ralnomex")
public final class RalnoMex {
    public RalnoMex() {
        // The instance, not the class, is registered because the handler is an instance method;
        // without this line onServerStopping would never run.
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Each call is independent. The shown report methods log nothing when their switches are
        // off, so the order only sets the order of the log lines.
        ScAquiferCellCache.report();
        PreliminarySurfaceLevels.report();
        GpuFillStats.report();
        BiomeClimateCache.report();
        DirectPaletteEncoder.report();
        OreRuns.report();
        OreTiming.report();
        LightTiming.report();
        RegionCenterChunk.report();
        DeepSurfaceRules.report();
        DeepSurfacePass.report();
        SurfaceTiming.report();
    }
}
