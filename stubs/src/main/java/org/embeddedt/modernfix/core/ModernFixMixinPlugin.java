// Stand-in for ModernFix's mixin config plugin: once constructed, it holds ModernFix's loaded config.
package org.embeddedt.modernfix.core;

import org.embeddedt.modernfix.core.config.ModernFixEarlyConfig;

public class ModernFixMixinPlugin {
    public static ModernFixMixinPlugin instance;

    public ModernFixEarlyConfig config;

    public ModernFixMixinPlugin() {
        instance = this;
        config = ModernFixEarlyConfig.load();
    }
}
