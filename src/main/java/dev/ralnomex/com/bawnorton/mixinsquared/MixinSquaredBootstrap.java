package dev.ralnomex.com.bawnorton.mixinsquared;

import dev.ralnomex.com.bawnorton.mixinsquared.selector.DynamicSelectorHandler;

import org.spongepowered.asm.mixin.injection.selectors.TargetSelector;

/**
 * Registers the relocated {@link DynamicSelectorHandler} under the
 * {@code RalnoMex} namespace. Idempotent: only the first call registers.
 */
public final class MixinSquaredBootstrap {
    public static final String NAMESPACE = "RalnoMex";

    private static boolean initialized = false;

    public static void init() {
        // Only the first call registers the handler; later calls return without touching
        // TargetSelector.
        if (initialized) return;
        // The flag is set before registering, so a failed registration is not retried.
        initialized = true;
        TargetSelector.register(DynamicSelectorHandler.class, NAMESPACE);
    }
}
