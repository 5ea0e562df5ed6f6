// Stand-in for MixinSquared's canceller registrar: the registered cancellers, asked in turn for a mixin.
package com.bawnorton.mixinsquared.canceller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.bawnorton.mixinsquared.api.MixinCanceller;

public final class MixinCancellerRegistrar {
    private static final List<MixinCanceller> cancellers = new CopyOnWriteArrayList<>();

    private MixinCancellerRegistrar() {}

    public static void register(MixinCanceller canceller) {
        cancellers.add(canceller);
    }

    public static boolean shouldCancel(List<String> targetClassNames, String mixinClassName) {
        for (MixinCanceller canceller : cancellers) {
            if (canceller.shouldCancel(targetClassNames, mixinClassName)) return true;
        }
        return false;
    }
}
