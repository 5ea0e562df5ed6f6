package dev.ralnomex.worldgen;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import dev.ralnomex.MixinTargetScan;

/** Decides whether a fast path may run, from the foreign mixins hooking the methods it reads or replaces. */
public final class ForeignHooks {
    private static final Logger LOGGER = LoggerFactory.getLogger("RalnoMex-Compat");
    private static final Set<String> ANNOUNCED = ConcurrentHashMap.newKeySet();

    private ForeignHooks() {}

    /**
     * 1 when no foreign mixin hooks any of the {@code class#method} names, 0 (ask again) while one of their classes
     * was not scanned yet, 2 when a foreign mixin hooks one: {@code what} stands down, logged once.
     */
    public static byte state(String what, String... classHashMethods) {
        String mixin = MixinTargetScan.foreignHook(classHashMethods);
        if (mixin == null) return 1;
        if (mixin.startsWith("<")) return 0;
        if (ANNOUNCED.add(what)) {
            LOGGER.info("[RalnoMex] {} stands down: {} also hooks it.", what, mixin);
        }
        return 2;
    }
}
