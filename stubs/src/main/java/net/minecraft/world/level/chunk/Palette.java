// Stand-in for Minecraft's Palette (ids for the values a container holds).
package net.minecraft.world.level.chunk;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.IdMap;

public interface Palette<T> {
    /** The value's id, adding it (and resizing through the container) when it is new. */
    int idFor(T value);

    boolean maybeHas(Predicate<T> filter);

    /** valueFor. */
    T m_5795_(int id);

    /** getSize. */
    int m_62680_();

    Palette<T> copy();

    interface Factory {
        /** create. */
        <A> Palette<A> m_188026_(int bits, IdMap<A> registry, PaletteResize<A> resize, List<A> values);
    }
}
