package dev.ralnomex.compat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Lets MixinSquared's cancellers see into RalnoMex.
 *
 * RalnoMex carries relocated copies of other mods' mixins. A MixinSquared canceller that names one of the
 * original mixins would not match the relocated copy, so this registers a canceller that asks MixinSquared about
 * the original names and cancels RalnoMex's copy when the original is cancelled.
 */
public final class MixinSquaredBridge {
    private static final Logger LOGGER = LoggerFactory.getLogger("RalnoMex-Compat");

    private static final String REGISTRAR = "com.bawnorton.mixinsquared.canceller.MixinCancellerRegistrar";
    private static final String CANCELLER = "com.bawnorton.mixinsquared.api.MixinCanceller";

    private static final String OURS = "dev.ralnomex.";

    /** Package roots of the bundled mods whose mixins RalnoMex carries copies of. */
    private static final String[] BUNDLED = {
            "net.caffeinemc.mods.lithium.",
            "com.ishland.c2me.",
            "com.ishland.vmp.",
            "ca.spottedleaf.starlight.",
            "io.github.steveplays28.noisium."
    };

    /** Lithium's current and former package roots; cancellers may name either. */
    private static final String LITHIUM = "net.caffeinemc.mods.lithium.";
    private static final String OLD_LITHIUM = "me.jellysquid.mods.lithium.";

    private MixinSquaredBridge() {}

    public static void register() {
        // On by default; any value but a case-insensitive "true" turns the bridge off.
        if (!Boolean.parseBoolean(System.getProperty("ralnomex.compat.mixinSquared", "true"))) return;
        Class<?> registrar;
        Class<?> cancellerApi;
        try {
            ClassLoader loader = MixinSquaredBridge.class.getClassLoader();
            // Loaded without initialization: this only probes whether MixinSquared is present, so
            // no static initializer runs here.
            registrar = Class.forName(REGISTRAR, false, loader);
            cancellerApi = Class.forName(CANCELLER, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return; // MixinSquared is not installed
        }
        try {
            // The proxy is defined in the API's own loader so that the interface it implements is
            // the one MixinSquared knows.
            Object bridge = Proxy.newProxyInstance(cancellerApi.getClassLoader(),
                    new Class<?>[]{cancellerApi}, new Bridge(registrar));
            registrar.getMethod("register", cancellerApi).invoke(null, bridge);
            LOGGER.info("[RalnoMex-Compat] MixinSquared is installed: cancellers that name a bundled mod's mixins also cancel RalnoMex's copies.");
        } catch (Throwable t) {
            LOGGER.warn("[RalnoMex-Compat] Could not register with MixinSquared; cancellers naming a bundled mod's mixins will not affect RalnoMex's copies.", t);
        }
    }

    /**
     * The names a RalnoMex mixin class had before relocation: the bundled mod's own name, and for Lithium also
     * the name under its former package. Empty for anything not relocated from a bundled mod.
     */
    static List<String> originalNames(String mixinClassName) {
        List<String> names = new ArrayList<>(2);
        // e.g. dev.ralnomex.net.caffeinemc.mods.lithium.mixin.Foo yields
        // net.caffeinemc.mods.lithium.mixin.Foo and me.jellysquid.mods.lithium.mixin.Foo.
        if (mixinClassName.startsWith(OURS)) {
            String original = mixinClassName.substring(OURS.length());
            for (String root : BUNDLED) {
                if (original.startsWith(root)) {
                    names.add(original);
                    if (root.equals(LITHIUM)) names.add(OLD_LITHIUM + original.substring(LITHIUM.length()));
                    // Only the first matching root counts.
                    break;
                }
            }
        }
        return names;
    }

    /** Answers shouldCancel for RalnoMex's copies by asking MixinSquared about their original names. */
    private static final class Bridge implements InvocationHandler {
        private Method shouldCancel;
        private Method shouldCancelLegacy;
        private Field cancellers;

        Bridge(Class<?> registrar) {
            // If the registrar has both forms, ask uses the three-argument one.
            for (Method m : registrar.getMethods()) {
                if (m.getName().equals("shouldCancel") && m.getParameterCount() == 3) shouldCancel = m;
                if (m.getName().equals("shouldCancel") && m.getParameterCount() == 2) shouldCancelLegacy = m;
            }
            // Without a registrar-level shouldCancel, ask each registered canceller directly.
            if (shouldCancel == null && shouldCancelLegacy == null) {
                try {
                    cancellers = registrar.getDeclaredField("cancellers");
                    cancellers.setAccessible(true);
                } catch (ReflectiveOperationException | RuntimeException ignored) {
                    // stays registered as a no-op
                }
            }
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "shouldCancel" -> {
                    // Only a (targets list, mixin class name) call is answered; any other shape is
                    // never cancelled.
                    if (args == null || args.length != 2
                            || !(args[0] instanceof List<?> targets) || !(args[1] instanceof String mixin)) {
                        return false;
                    }
                    return cancels(proxy, targets, mixin);
                }
                case "hashCode" -> {
                    // Object methods reach the handler too, so identity-based hashCode and equals
                    // are supplied here.
                    return System.identityHashCode(proxy);
                }
                case "equals" -> {
                    return proxy == args[0];
                }
                case "toString" -> {
                    return "RalnoMex MixinSquared bridge";
                }
                default -> {
                }
            }
            return null;
        }

        private boolean cancels(Object self, List<?> targets, String mixinClassName) {
            // The current name is asked before Lithium's former one, and the first match wins.
            for (String original : originalNames(mixinClassName)) {
                try {
                    String by = ask(self, targets, original);
                    if (by == null) continue;
                    LOGGER.info("[RalnoMex-Compat] {} cancels {}, so RalnoMex's copy {} is cancelled too.",
                            by, original, mixinClassName);
                    return true;
                } catch (Throwable t) {
                    // a faulty canceller elsewhere must not break our own mixins
                    LOGGER.warn("[RalnoMex-Compat] MixinSquared canceller check failed for {}", original, t);
                    // One failure ends the check at once; any remaining original names are not
                    // asked.
                    return false;
                }
            }
            return false;
        }

        private String ask(Object self, List<?> targets, String original) throws ReflectiveOperationException {
            if (shouldCancel != null) {
                String[] by = new String[1];
                // The registrar reports the matching canceller through this callback; with no
                // report, a generic name is logged.
                Consumer<String> record = name -> by[0] = name;
                return (boolean) shouldCancel.invoke(null, targets, original, record)
                        ? (by[0] != null ? by[0] : "a MixinSquared canceller") : null;
            }
            if (shouldCancelLegacy != null) {
                return (boolean) shouldCancelLegacy.invoke(null, targets, original)
                        ? "a MixinSquared canceller" : null;
            }
            if (cancellers != null && cancellers.get(null) instanceof Collection<?> all) {
                // Iterates over a snapshot, so cancellers registered meanwhile do not disturb the
                // loop.
                for (Object other : List.copyOf(all)) {
                    if (other == self) continue; // skip this bridge itself
                    // Looked up on each canceller's own class; a lookup or call failure propagates
                    // to cancels, which then answers false.
                    Method m = other.getClass().getMethod("shouldCancel", List.class, String.class);
                    if ((boolean) m.invoke(other, targets, original)) return other.getClass().getName();
                }
                return null;
            }
            return null; // nothing to ask
        }
    }
}
