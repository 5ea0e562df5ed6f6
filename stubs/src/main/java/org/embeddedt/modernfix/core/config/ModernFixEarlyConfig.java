// Stand-in for ModernFix's config: its options, each on unless a modernfix.config.<name> property or a mod override says otherwise.
package org.embeddedt.modernfix.core.config;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModernFixEarlyConfig {
    private static final String[] OPTIONS = {
            "mixin.bugfix.paper_chunk_patches",
            "mixin.perf.nbt_memory_usage",
            "mixin.bugfix.chunk_deadlock",
            "mixin.perf.release_protochunks"
    };

    private final Map<String, Option> options = new LinkedHashMap<>();

    public static ModernFixEarlyConfig load() {
        ModernFixEarlyConfig config = new ModernFixEarlyConfig();
        for (String name : OPTIONS) {
            // ModernFix loads its options from a config file and has many more of them. This stub
            // has four, each read from a system property that defaults to true.
            config.options.put(name, new Option(name,
                    Boolean.parseBoolean(System.getProperty("modernfix.config." + name, "true"))));
        }
        return config;
    }

    public Map<String, Option> getOptionMap() {
        return options;
    }

    public static class Option {
        private final String name;
        private final boolean configured;
        private Boolean override;
        private String overridingMod;

        Option(String name, boolean configured) {
            this.name = name;
            this.configured = configured;
        }

        public void addModOverride(Object value, String modId) {
            this.override = (Boolean) value;
            this.overridingMod = modId;
        }

        public boolean isEnabled() {
            return override != null ? override : configured;
        }

        public String getOverridingMod() {
            return overridingMod;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
