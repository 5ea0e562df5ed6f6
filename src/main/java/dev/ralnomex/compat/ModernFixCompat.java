package dev.ralnomex.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraftforge.fml.loading.LoadingModList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * When ModernFix is installed, switches off the ModernFix options that ModernFix itself switches off when C2ME is
 * installed. RalnoMex bundles C2ME's chunk system, which ModernFix's own check does not see.
 */
public final class ModernFixCompat {
    private static final Logger LOGGER = LoggerFactory.getLogger("RalnoMex-Compat");

    private static final String PLUGIN = "org.embeddedt.modernfix.core.ModernFixMixinPlugin";

    /** ModernFix options that conflict with C2ME. */
    private static final String[] C2ME_OPTIONS = {
            "mixin.bugfix.paper_chunk_patches",
            "mixin.perf.nbt_memory_usage",
            "mixin.bugfix.chunk_deadlock",
            "mixin.perf.release_protochunks"
    };

    private ModernFixCompat() {}

    public static void apply() {
        // On by default; any value but a case-insensitive "true" turns it off.
        if (!Boolean.parseBoolean(System.getProperty("ralnomex.compat.modernfix", "true"))) return;
        try {
            // Without ModernFix there is nothing to switch off.
            if (LoadingModList.get().getModFileById("modernfix") == null) return;
            Map<?, ?> options = loadedOptions();
            // Without ModernFix's loaded option map, fall back to the system properties its config reads.
            List<String> changed = new ArrayList<>();
            for (String name : C2ME_OPTIONS) {
                String property = "modernfix.config." + name;
                // In both paths an explicitly set property is left as the user set it.
                if (System.getProperty(property) != null) continue; // already set explicitly
                if (options == null) {
                    System.setProperty(property, "false");
                    changed.add(name);
                } else {
                    // Options are looked up by the names in C2ME_OPTIONS.
                    Object option = options.get(name);
                    if (option == null) continue; // option not present in this ModernFix
                    // The override value is false, attributed to "ralnomex".
                    option.getClass().getMethod("addModOverride", Object.class, String.class)
                            .invoke(option, Boolean.FALSE, "ralnomex");
                    changed.add(name);
                }
            }
            if (!changed.isEmpty()) {
                LOGGER.info("[RalnoMex-Compat] ModernFix: switching off {}, as ModernFix does itself when C2ME is installed (RalnoMex bundles C2ME's chunk system).",
                        String.join(", ", changed));
            }
        } catch (Throwable t) {
            LOGGER.warn("[RalnoMex-Compat] Could not turn off ModernFix's C2ME-conflicting options; they stay as ModernFix's config sets them.", t);
        }
    }

    /** Null when ModernFix's plugin, its instance or its config is not available. */
    private static Map<?, ?> loadedOptions() throws ReflectiveOperationException {
        Class<?> plugin;
        try {
            // Loaded without initialization, so no static initializer runs from this probe.
            plugin = Class.forName(PLUGIN, false, ModernFixCompat.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
        // instance is a static field of the plugin class; config is read from that instance.
        Object instance = plugin.getField("instance").get(null);
        if (instance == null) return null;
        Object config = plugin.getField("config").get(instance);
        // A missing field or method throws from here, which ends apply with a warning before any
        // option is touched.
        return config == null ? null : (Map<?, ?>) config.getClass().getMethod("getOptionMap").invoke(config);
    }
}
