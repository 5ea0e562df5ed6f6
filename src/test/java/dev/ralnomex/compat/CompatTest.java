/*
 * Exercises the compatibility gates for Distant Horizons and ModernFix and the bridge that lets
 * mixin cancellers reach ralnomex's bundled mixins, all read against the loaded mod list. Each
 * test starts with no modernfix.config system properties and no ModernFixMixinPlugin instance, and
 * the Distant Horizons mod file is put back afterwards, so a test that removes it leaves the list
 * as it found it. The ModernFix tests cover both routes: changing options in a plugin config that
 * already exists, and falling back to system properties when none does.
 */
package dev.ralnomex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.embeddedt.modernfix.core.ModernFixMixinPlugin;
import org.embeddedt.modernfix.core.config.ModernFixEarlyConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.bawnorton.mixinsquared.canceller.MixinCancellerRegistrar;

import dev.ralnomex.LogCapture;
import net.minecraftforge.fml.loading.LoadingModList;
import net.minecraftforge.fml.loading.moddiscovery.ModFileInfo;

/** The compat gates and bridges as the config plugin starts them in the host. */
class CompatTest {
    /**
     * Simple names of the Distant Horizons compat mixins; the test checks each one under the
     * dev.ralnomex.mixin.compat package prefix.
     */
    private static final List<String> DH_PATCHES = List.of("MixinDhRegionFastChunk", "MixinDhFullDataSourceRemap",
            "MixinDhLodBuilderBiome", "MixinDhLodBuilderRuns", "MixinDhChunkHeightMaps", "MixinDhCullScope",
            "MixinDhOcclusionCuller", "MixinDhDataInputStream");
    /**
     * ModernFix option keys that the compat code switches off; as system properties, each key is
     * prefixed with modernfix.config.
     */
    private static final List<String> MODERNFIX_OPTIONS = List.of("mixin.bugfix.paper_chunk_patches",
            "mixin.perf.nbt_memory_usage", "mixin.bugfix.chunk_deadlock", "mixin.perf.release_protochunks");

    /**
     * Distant Horizons mod file looked up before each test, so a test that removes it from the
     * list can have it restored.
     */
    private ModFileInfo standIns;

    @BeforeEach
    void clearModernFixProperties() {
        standIns = LoadingModList.get().getModFileById("distanthorizons");
        // Clearing the properties and the plugin instance gives every test the state where
        // ModernFix has neither explicit settings nor a loaded config.
        MODERNFIX_OPTIONS.forEach(o -> System.clearProperty("modernfix.config." + o));
        ModernFixMixinPlugin.instance = null;
    }

    @AfterEach
    void restoreModFiles() {
        // Re-adding the file only when it is absent keeps the list from holding it twice after
        // tests that never removed it.
        if (!LoadingModList.get().getModFiles().contains(standIns)) LoadingModList.get().getModFiles().add(standIns);
        ModernFixMixinPlugin.instance = null;
    }

    @Test
    void distantHorizonsPatchesAreLeftOutWhenTheirMethodsAreNotTheKnownCode() {
        try (LogCapture log = new LogCapture()) {
            for (String patch : DH_PATCHES) {
                // For each patch, the gate must claim it and still refuse it, and the log must
                // name the patch with a reason that is not a null hash.
                assertTrue(DhFastPaths.governs("dev.ralnomex.mixin.compat." + patch));
                assertFalse(DhFastPaths.allows("dev.ralnomex.mixin.compat." + patch));
                assertTrue(log.text().contains("[dh] " + patch + " left out: Distant Horizons' "), log.text());
                assertFalse(log.text().contains("(hash null)"), log.text());
            }
        }
        // A mixin outside the compat package is not governed by this gate at all.
        assertFalse(DhFastPaths.governs("dev.ralnomex.mixin.MixinSurfaceSystemFast"));
    }

    @Test
    void withoutDistantHorizonsTheGateAnswersFalseBeforeReadingAnything() {
        // With the mod file gone, active() answers false and allows refuses, and no left-out line
        // is logged, which shows the gate stops before judging any patch.
        LoadingModList.get().getModFiles().remove(standIns);
        try (LogCapture log = new LogCapture()) {
            assertFalse(DistantHorizonsCompat.active());
            assertFalse(DhFastPaths.allows("dev.ralnomex.mixin.compat.MixinDhCullScope"));
            assertFalse(log.text().contains("left out"), log.text());
        }
    }

    @Test
    void modernFixOptionsAreOverriddenInItsLoadedConfig() {
        // Building the plugin first gives apply() a loaded config to change; each option must then
        // be disabled, with ralnomex as the overriding mod, and no system property written.
        ModernFixMixinPlugin plugin = new ModernFixMixinPlugin();
        ModernFixCompat.apply();
        for (String name : MODERNFIX_OPTIONS) {
            ModernFixEarlyConfig.Option option = plugin.config.getOptionMap().get(name);
            assertFalse(option.isEnabled(), name);
            assertEquals("ralnomex", option.getOverridingMod());
            assertNull(System.getProperty("modernfix.config." + name));
        }
    }

    @Test
    void withoutItsLoadedConfigModernFixIsSwitchedThroughPropertiesAndExplicitOnesStay() {
        // An explicit true set beforehand must survive apply(), while unset options are written as
        // false; a plugin built afterwards reads those properties, so release_protochunks comes
        // out disabled.
        System.setProperty("modernfix.config.mixin.perf.nbt_memory_usage", "true");
        ModernFixCompat.apply();
        assertEquals("false", System.getProperty("modernfix.config.mixin.bugfix.paper_chunk_patches"));
        assertEquals("true", System.getProperty("modernfix.config.mixin.perf.nbt_memory_usage"));
        assertFalse(new ModernFixMixinPlugin().config.getOptionMap().get("mixin.perf.release_protochunks").isEnabled());
    }

    @Test
    void withoutModernFixNothingChanges() {
        // Without the mod file, apply() must write no property for any option.
        LoadingModList.get().getModFiles().remove(standIns);
        ModernFixCompat.apply();
        MODERNFIX_OPTIONS.forEach(o -> assertNull(System.getProperty("modernfix.config." + o)));
    }

    @Test
    void cancellersNamingABundledModsMixinCancelRalnoMexsCopy() {
        // The canceller lists names without the dev.ralnomex prefix. A is cancelled under its own
        // lithium package, and B is cancelled even though the canceller lists it under the other
        // lithium package name. C is listed but its copy is not cancelled, so only the lithium
        // packages are mapped back, and D is not listed at all.
        MixinCancellerRegistrar.register((targets, mixin) -> List.of("net.caffeinemc.mods.lithium.mixin.A",
                "me.jellysquid.mods.lithium.mixin.B", "org.other.C").contains(mixin));
        assertTrue(MixinCancellerRegistrar.shouldCancel(List.of(), "dev.ralnomex.net.caffeinemc.mods.lithium.mixin.A"));
        assertTrue(MixinCancellerRegistrar.shouldCancel(List.of(), "dev.ralnomex.net.caffeinemc.mods.lithium.mixin.B"));
        assertFalse(MixinCancellerRegistrar.shouldCancel(List.of(), "dev.ralnomex.org.other.C"));
        assertFalse(MixinCancellerRegistrar.shouldCancel(List.of(), "dev.ralnomex.net.caffeinemc.mods.lithium.mixin.D"));
    }
}
