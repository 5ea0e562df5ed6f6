/*
 * Computes the packed bit width that a paletted-container strategy would use when serializing a
 * palette of a given size. The accessor is used when the strategy implements it. Otherwise a
 * nested holder looks up the strategy's own declared method once by reflection and invokes it on
 * every call.
 */
package dev.ralnomex.chunkio;

import dev.ralnomex.mixin.IPalettedContainerStrategyAccess;

import java.lang.reflect.Method;

import net.minecraft.core.IdMap;
import net.minecraft.world.level.chunk.PalettedContainer;

/**
 * Calls the strategy's bit-width computation through the mixin accessor, or
 * reflectively when the accessor is not present.
 */
final class PaletteStrategyBits {
    private PaletteStrategyBits() {}

    /**
     * The counter is the number of distinct serialized palette entries; the returned width is what
     * the encoder uses to pack data, and a result of zero means no data array.
     */
    static <A> int calculate(PalettedContainer.Strategy strategy,
                             IdMap<A> palette, int counter) {
        if (strategy instanceof IPalettedContainerStrategyAccess access) {
            return access.ralnomex$calculateBitsForSerialization(palette,
                    counter);
        }
        // Without the mixin, look the method up under its mapped or
        // obfuscated name.
        return Unmixed.calculate(strategy, palette, counter);
    }

    private static final class Unmixed {
        /**
         * Resolved when Unmixed is first initialized, so the reflective lookup happens only on the
         * fallback path and only once. A lookup failure surfaces as ExceptionInInitializerError on
         * that first use.
         */
        private static final Method METHOD = find();

        private static Method find() {
            // Names are tried in order and the first declared match wins; setAccessible is needed
            // because a declared method need not be public.
            for (String name : new String[] {
                    "calculateBitsForSerialization", "m_188151_"
            }) {
                try {
                    Method method = PalettedContainer.Strategy.class.
                            getDeclaredMethod(name, IdMap.class, int.class);
                    method.setAccessible(true);
                    return method;
                } catch (NoSuchMethodException ignored) {}
            }
            throw new IllegalStateException(
                    "PalettedContainer.Strategy.calculateBitsForSerialization not found");
        }

        static int calculate(PalettedContainer.Strategy strategy,
                             IdMap<?> palette, int counter) {
            try {
                // Checked reflective failures, including an exception thrown inside the target,
                // are rethrown unchecked so callers need no throws clause.
                return (Integer) METHOD.invoke(strategy, palette, counter);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
